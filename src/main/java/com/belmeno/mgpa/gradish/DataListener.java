package com.belmeno.mgpa.gradish;

import java.util.HashMap;

/**
 * Receives data the game reports.
 */
public interface DataListener {
    void onMapData(HashMap map);

    void onFloatData(int key, float[] value);

    void onKeyValueData(int key, String value);
}
