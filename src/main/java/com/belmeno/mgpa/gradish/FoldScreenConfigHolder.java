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
    public static void loadConfig(JSONObject switches) {
        if (switches == null) {
            return;
        }
        JSONObject config = switches.optJSONObject("foldScreenConfig");
        if (config != null) {
            foldScreenConfig = config;
        }
    }

    public static JSONObject getConfig() {
        return foldScreenConfig != null ? foldScreenConfig : new JSONObject();
    }
}
