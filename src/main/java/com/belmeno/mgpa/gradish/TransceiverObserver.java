/*
 * DataListener that hands map data and key-value data to the TransceiverHelper singleton, catching
 * any Throwable and logging a debug line so a failing handler does not propagate to the caller;
 * float data is ignored.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.task.TransceiverHelper;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

/**
 * 收包工作的观察类
 */
public class TransceiverObserver implements DataListener {
    private static final String TAG = ConfigConstants.TAG;

    @Override
    public void onMapData(HashMap map) {
        try {
            TransceiverHelper.getInstance().handleHashMapData(map);
        } catch (Throwable e) {
            LogUtil.d(TAG, "TransceiverObserver map data run exception.");
        }
    }

    @Override
    public void onFloatData(int key, float[] value) { }

    @Override
    public void onKeyValueData(int key, String value) {
        try {
            TransceiverHelper.getInstance().handleKeyValueData(key, value);
        } catch (Throwable e) {
            LogUtil.d(TAG, "TransceiverObserver key data run exception.");
        }
    }
}
