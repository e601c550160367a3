package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * Fold-screen config from the cloud config's "config" object.
 */
public abstract class FoldScreenConfigHolder {
    private static JSONObject foldScreenConfig;

    /**
     * A null argument or a missing foldScreenConfig keeps the previous config.
     */
    public static void loadConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        JSONObject foldScreen = config.optJSONObject("foldScreenConfig");
        if (foldScreen != null) {
            foldScreenConfig = foldScreen;
        }
    }

    public static JSONObject getConfig() {
        return foldScreenConfig != null ? foldScreenConfig : new JSONObject();
    }
}
