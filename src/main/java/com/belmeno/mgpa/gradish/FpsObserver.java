/*
 * DataListener that reacts only to float data keyed as FPS by calling update on the FpsMonitor
 * singleton; the float values themselves, map data and key-value data are ignored.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;

import java.util.HashMap;

/**
 * FPS 数据的观察类
 */
public class FpsObserver implements DataListener {
    @Override
    public void onMapData(HashMap map) { }

    @Override
    public void onFloatData(int key, float[] value) {
        if (key == KogKey.FPS.getKey()) {
            // 通知 FPS 监控
            FpsMonitor.getInstance().update();
        }
    }

    @Override
    public void onKeyValueData(int key, String value) { }
}
