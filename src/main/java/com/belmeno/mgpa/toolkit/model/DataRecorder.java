package com.belmeno.mgpa.toolkit.model;

/**
 * Runtime state shared across the SDK.
 */
public class DataRecorder {
    public static String currentSceneId = "-1";
    private static long sceneStartTime;
    private static String threadMatchRules;

    public static long getSceneStartTime() {
        return sceneStartTime;
    }

    public static void setSceneStartTime(long time) {
        sceneStartTime = time;
    }

    public static String getThreadMatchRules() {
        return threadMatchRules;
    }

    public static void setThreadMatchRules(String rules) {
        threadMatchRules = rules;
    }

    /**
     * Asked by the native library. No config of this SDK switches these reports on.
     */
    public static boolean isSafeUniqueIdReportOpen() {
        return false;
    }

    public static boolean isDebugIdReportOpen() {
        return false;
    }

    /**
     * Feature switches, set from the cached cloud config (SharedConfig).
     */
    public static class FeatureStatus {
        public static boolean foldScreen;
        public static boolean inputKey;
        public static boolean superResolution;
        public static boolean frameInterpolation;
    }
}
