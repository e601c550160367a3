/*
 * Loads a native library by name and turns any load error into a logged false instead of a throw.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;

import com.belmeno.mgpa.toolkit.util.LogUtil;

public final class NativeLibLoader {
    private NativeLibLoader() {
    }

    /**
     * True when the library is loaded; any failure gives false.
     */
    public static boolean load(Context context, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable t) {
            LogUtil.error("load library " + name + " failed: " + t);
            return false;
        }
    }
}
