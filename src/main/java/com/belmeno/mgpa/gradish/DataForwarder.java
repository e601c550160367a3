/*
 * Forwards reported key-value data through DataSender as small JSON messages when the current
 * engine's forward config accepts the source id. Map data is split into single entries first, and
 * float data is dropped.
 */
package com.belmeno.mgpa.gradish;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataForwarder implements DataListener {
    private static final String dataForwardKey = ConfigConstants.TAG + "_DataForward";
    @Override
    /**
     * 转发唯一上报key
     */
    public void onKeyValueData(int from, String stringValue) {
        // Nothing is sent when forwardConfig is null or rejects this source. For example, from 7
        // with "ok" is sent as {"7":"ok"}.
        if(EngineHolder.current().config.forwardConfig != null && EngineHolder.current().config.forwardConfig.shouldForward(from)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(String.valueOf(from), stringValue);
                DataSender.getInstance().send(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMapData(HashMap map) {
        for(Object o : map.entrySet()){
            Map.Entry entry = (Map.Entry) o;
            try {
                // Keys must be decimal strings. A key such as "abc" is printed and skipped, and
                // the remaining entries are still forwarded.
                onKeyValueData(Integer.parseInt((String)entry.getKey()), (String)entry.getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFloatData(int from, float [] floatValues) {

    }
}
