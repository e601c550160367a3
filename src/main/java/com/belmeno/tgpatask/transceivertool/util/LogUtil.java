/*
 * Thin wrappers over android.util.Log with the caller's tag; debug instead formats its message
 * with the English locale under the fixed tag TransceiverTool.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import java.util.Locale;

public class LogUtil {
    private static final String TAG = "TransceiverTool";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(Locale.ENGLISH, format, args));
    }
}
