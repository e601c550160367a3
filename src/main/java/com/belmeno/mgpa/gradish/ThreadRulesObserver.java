/*
 * DataListener that stores incoming thread-match rules in DataRecorder and then calls refresh on
 * the ThreadMatcher singleton; other keys and data kinds are ignored.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;

public final class ThreadRulesObserver implements DataListener {
    @Override
    public void onMapData(HashMap map) { }

    @Override
    public void onFloatData(int key, float[] value) { }

    @Override
    public void onKeyValueData(int key, String value) {
        // Comparing the key against THREAD_MATCH_RULES filters out every other key-value message.
        if (KogKey.THREAD_MATCH_RULES.getKey() == key) {
            DataRecorder.setThreadMatchRules(value);
            ThreadMatcher.getInstance().refresh();
        }
    }
}
