package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Probe reports. No report server is named by the code, so each report is written to the log.
 */
public abstract class ProbeReporter {
    public static final String TAG = ConfigConstants.TAG + "_Probe";

    public static void reportSceneSwitch(String newId, String oldId) {
        LogUtil.i(TAG, "scene switch " + oldId + " -> " + newId);
    }
}
