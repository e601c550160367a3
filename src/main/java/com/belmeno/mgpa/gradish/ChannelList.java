/*
 * Holds a list of channel names read from a JSON array. parseChannels fills the list, and
 * getChannels returns it, or null until a non-empty array has been parsed.
 */
package com.belmeno.mgpa.gradish;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 通道控量配置处理类
 */
public class ChannelList {
    private static final String channelControlKey = ConfigConstants.TAG + "_vendorChannelControl";

    /**
     * 配置通道控量名单
     */
    private ArrayList channels = null;

    /**
     * 获取通道名单
     * @return 通道名单
     */
    public ArrayList getChannels() {
        return this.channels;
    }

    /**
     * A null or empty array returns false and keeps the earlier list. Otherwise a new list
     * replaces it, with each element taken through optString.
     */
    public boolean parseChannels(JSONArray array) {
        if (array != null && array.length() > 0) {
            this.channels = new ArrayList();
            for (int i = 0; i < array.length(); ++i) {
                this.channels.add(array.optString(i));
            }
            return true;
        }
        return false;
    }


}
