/*
 * Keeps the "bilinkConfig" object from a loaded configuration in a static field, which getConfig
 * returns later.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * @用途: BiLink功能相关配置信息
 */
public abstract class BilinkConfigHolder {
    private static JSONObject bilinkConfig;

    public static void loadConfig(JSONObject config) {
        if (config == null) {
            return;
        }

        JSONObject bilink = config.optJSONObject("bilinkConfig");
        // A null config, or a missing or non-object section, leaves any earlier value in place.
        if (bilink != null) {
            bilinkConfig = bilink;
        }
    }

    /**
     * 获取BiLink配置信息
     */
    public static JSONObject getConfig() {
        return bilinkConfig;
    }
}
