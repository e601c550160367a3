package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

import com.belmeno.mgpa.gradish.ConfigConstants;
import com.belmeno.mgpa.gradish.LegacyConfigManager;
import com.belmeno.mgpa.gradish.LocalConfigManager;

/**
 * SDK log output. print/warn/error/debug use the SDK tag; debug only writes while debug logging is
 * switched on by one of the two local configs.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.i(ConfigConstants.TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(ConfigConstants.TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(ConfigConstants.TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        Log.e(ConfigConstants.TAG, String.valueOf(msg), t);
    }

    public static void debug(String msg) {
        if (isDebugLogOpen()) {
            Log.d(ConfigConstants.TAG, String.valueOf(msg));
        }
    }

    /**
     * On when the v2 config (.tgpaconfig) sets a log level or the v1 config sets its debug key.
     */
    public static boolean isDebugLogOpen() {
        return LocalConfigManager.INSTANCE.isDebugLogEnabled() || LegacyConfigManager.INSTANCE.isDebug();
    }
}
