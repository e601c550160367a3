/*
 * Parses vendor settings from a JSON object into the permission code, game flags and thermal
 * update interval. The last parsed object is kept in a static cache shared by every instance.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * 厂商配置解析类
 */
public class VendorConfig {
    private static final String configKey = ConfigConstants.TAG + "_vendorConfig";
    // 最近一次解析的配置
    private static JSONObject cachedJson = null;
    public static JSONObject getCachedConfig() {
        return cachedJson;
    }
    /*
     * 配置管控参数: "permissionCode" 权限码, "gameFlags" 游戏标记, "thermalUpdateInterval" 发热上报间隔
     */
    private String permissionCode = null;
    private String gameFlags = null;



    public String getGameFlags() {
        return gameFlags;
    }
    public String getPermissionCode() {
        return permissionCode;
    } // 获取权限码

    /**
     * A null object returns false and leaves the fields and cache unchanged. Missing string keys
     * become "" through optString, and a missing interval falls back to 5000.
     */
    public boolean parseConfig(JSONObject json) {
        if (json == null) {
            return false;
        }
        cachedJson = json;
        this.permissionCode = json.optString("permissionCode");
        this.gameFlags = json.optString("gameFlags");
        this.thermalUpdateInterval = json.optInt("thermalUpdateInterval", 5 * 1000);
        return true;
    }
    // 发热上报器的上报间隔
    public int thermalUpdateInterval = 5 * 1000;
}
