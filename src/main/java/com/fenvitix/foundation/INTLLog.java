/*
 * Info, warning and error messages go to Log.i, Log.w and Log.e respectively, each under INTL.
 */
package com.fenvitix.foundation;

import android.util.Log;

/** The SDK's log, under one tag. */
public class INTLLog {
    public static final String TAG = "INTL";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
