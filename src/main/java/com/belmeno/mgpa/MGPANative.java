/*
 * Declares JNI entry points implemented in a native library, plus a loader that loads that
 * library. tryLoadLibrary loads it once through NativeLibLoader and caches success in a static
 * flag. That flag is what callers can check before any native call, because invoking a native
 * method whose library is not loaded throws UnsatisfiedLinkError.
 */
package com.belmeno.mgpa;

import android.content.Context;

import com.belmeno.mgpa.gradish.NativeLibLoader;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

public final class MGPANative {
    public MGPANative() {
    }

    public static native void init();

    /**
     * Being static synchronized, these Context-taking and debug calls lock on MGPANative.class, so
     * no two of them run at the same time.
     */
    public static synchronized native String dbg();

    public static synchronized native String live(Context context);

    public static synchronized native String zkf(Context context);

    public static synchronized native String yje(Context context);

    public static synchronized native String zkf_v8(Context context);

    public static synchronized native String yje_v8(Context context);

    public static synchronized native boolean yje_larysvc(Context context);

    /**
     * The handle* bridge calls and the ones after them are not synchronized, so the Java side does
     * not serialize them.
     */
    public static native int handleInit(String appId, String config, String extra, int type, int flags);

    public static native int handleClose();

    public static native int handleReportData(String key, String data);

    public static native int handleHeartBeat();

    public static native String handleFetchTuples();

    public static native int handleUpdateTuples(String tuples);

    public static native int handleHandshake(String id, String token, int type, String extra);

    public static native boolean isRouterSupported(String address, int port, int type, boolean strict);

    public static native boolean isRouterAvailable();

    public static native String handleGetParam(int key);

    public static native String getKey();

    public static native String getIVParameter();

    public static native long getThreadAffinity(int pid, int tid);

    public static native boolean setThreadAffinity(int tid, int[] cpus, int count);

    private static boolean isGradishEnable() {
        return DataRecorder.isSafeUniqueIdReportOpen();
    }

    private static boolean isGradishDebugIDEnable() {
        return DataRecorder.isDebugIdReportOpen();
    }

    private static boolean isDebug() {
        return LogUtil.isDebugLogOpen();
    }

    public static boolean tryLoadLibrary() {
        // A cached success returns at once; after a failure the flag stays false, so the next call
        // tries loading again.
        if (sIsSupportGradishWrapper) {
            return true;
        }
        sIsSupportGradishWrapper = NativeLibLoader.load(AppUtil.getAppContext(), "tgpa");
        if (sIsSupportGradishWrapper) {
            LogUtil.print("load native lib success!!!");
        } else {
            LogUtil.error("load native lib failed!!!");
        }
        return sIsSupportGradishWrapper;
    }

    /**
     * Set only by tryLoadLibrary; once true, nothing in this class resets it.
     */
    private static boolean sIsSupportGradishWrapper = false;
}
