/*
 * Turns game data into JSON and passes it to TransceiverBridge's local task API: a map becomes an
 * object of its entries, and a key and value pair becomes a one-entry object.
 */
package com.belmeno.mgpa.task;

import com.belmeno.mgpa.gradish.TransceiverBridge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands game data to the transceiver task SDK as JSON.
 */
public final class TransceiverHelper {
    private static final TransceiverHelper instance = new TransceiverHelper();

    public static TransceiverHelper getInstance() {
        return instance;
    }

    public void handleHashMapData(HashMap map) {
        TransceiverBridge.getInstance().invokeLocalTaskApi(new JSONObject(map).toString());
    }

    public void handleKeyValueData(int key, String value) throws JSONException {
        // The int key becomes the entry's name, so key 2 with value "x" gives {"2":"x"}.
        TransceiverBridge.getInstance().invokeLocalTaskApi(new JSONObject().put(String.valueOf(key), value).toString());
    }
}
