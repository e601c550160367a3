/*
 * Base for recorders that take reported values and track scene changes in DataRecorder's shared
 * static scene state. It also provides an averaging helper for float samples.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

public abstract class SceneRecorder {
    private static final String tagPrefix = ConfigConstants.TAG;
    public abstract void reportValue(int from, String stringValue);
    public abstract void reportValues(int from, float [] values);

    /**
     * 更新场景
     * @param sceneId 场景ID
     */
    protected void switchScene(String sceneId) {
        long now = System.currentTimeMillis();
        // "-1" marks that no scene is current, so only the start time is set and no switch is
        // reported. The scene id in DataRecorder is not assigned here.
        if (DataRecorder.currentSceneId.compareTo("-1") == 0) {
            DataRecorder.setSceneStartTime(now);
        } else {
            if (DataRecorder.currentSceneId.compareTo(sceneId) != 0) {
                ProbeReporter.reportSceneSwitch(sceneId, DataRecorder.currentSceneId);
                DataRecorder.setSceneStartTime(now);    // 设置场景开始时间
            }
        }
    }

    protected float average(float [] values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        // An empty array gives 0f/0, which is NaN.
        return sum / values.length;
    }
}
