package com.fenvitix.tools;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;

import java.util.Locale;

/** Shared plugin tools: debug switches from the config, plugin reports and result delivery. */
public class IT {
    /** Receives every plugin result; the game sets it. */
    public interface Observer {
        void onResult(int callbackId, INTLResult result, String seqId);
    }

    public static volatile Observer observer;

    /** Reads "<NAME>_DEBUG" (e.g. FACEBOOK_DEBUG) from INTLConfig. */
    public static boolean getDebugMode(String name, boolean defaultValue) {
        return Boolean.parseBoolean(INTLConfig.getConfig(name.toUpperCase(Locale.ROOT) + "_DEBUG", String.valueOf(defaultValue)));
    }

    public static void reportPlugin(String plugin, String version, String channel, String sdkVersion, String callFrom) {
        INTLLog.i("reportPlugin " + plugin + " " + version + " " + channel + " " + sdkVersion + " " + callFrom);
    }

    /** Logs the result, then hands it to the observer on the calling thread. */
    public static void onPluginRetCallback(int callbackId, INTLResult result, String seqId) {
        INTLLog.i("onPluginRetCallback " + callbackId + " method " + result.method_id_ + " ret " + result.ret_code_
                + " third " + result.third_code_ + " " + result.third_msg_ + " seq " + seqId);
        Observer o = observer;
        if (o != null) {
            o.onResult(callbackId, result, seqId);
        }
    }
}
