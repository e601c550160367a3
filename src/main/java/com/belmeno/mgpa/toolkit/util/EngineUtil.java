package com.belmeno.mgpa.toolkit.util;

import android.app.Activity;

import org.joor.Reflect;

import java.util.Map;

/**
 * The game engine's activity, read from the framework's activity records.
 */
public final class EngineUtil {
    private EngineUtil() {
    }

    /**
     * The resumed activity among the framework's activity records, or null when there is none.
     */
    public static Activity getGameMainActivity() {
        try {
            Object thread = Reflect.onClass("android.app.ActivityThread").call("currentActivityThread").get();
            Map<?, ?> records = Reflect.on(thread).get("mActivities");
            for (Object record : records.values()) {
                Activity activity = Reflect.on(record).get("activity");
                if (activity != null && (Boolean) Reflect.on(activity).get("mResumed")) {
                    return activity;
                }
            }
        } catch (Exception e) {
            LogUtil.debug("get game main activity failed: " + e);
        }
        return null;
    }
}
