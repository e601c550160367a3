package com.belmeno.mgpa.toolkit.util

import android.util.Log

class Logger constructor(moduleTag: String) {

    /**
     * Braces are kept literally. For example, "CrashUtil" becomes the tag "{CrashUtil}".
     */
    private val TAG = "{$moduleTag}"

    /**
     * for debug, development phase can output plenty of logs
     */
    fun debug(msg: () -> String) {
        // The lambda runs only when debug logging is on, so message building costs nothing
        // otherwise.
        if (LogUtil.isDebugLogOpen()) {
            LogUtil.d(TAG, msg())
        }
    }

    /**
     * for error
     */
    fun error(msg: String, throwable: Throwable? = null) {
        // Errors are always logged, whatever the debug setting.
        LogUtil.e(TAG, msg)
        throwable?.let {
            LogUtil.e(TAG, Log.getStackTraceString(it))
        }
    }

    /**
     * for normal info, only be printed in debug mode
     */
    fun info(msg: String) {
        if (LogUtil.isDebugLogOpen()) {
            LogUtil.i(TAG, msg)
        }
    }

    /**
     * for important, key information, be printed both in debug and release mode
     */
    fun print(msg: String) {
        LogUtil.i(TAG, msg)
    }

    /**
     * for warn, only be printed in debug mode
     */
    fun warn(msg: String) {
        if (LogUtil.isDebugLogOpen()) {
            LogUtil.w(TAG, msg)
        }
    }
}
