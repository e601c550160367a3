package com.fenvitix.api.config;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK settings in assets/INTLConfig.ini ("KEY = value" lines), read once at the first call
 * made after INTLSDK.initialize().
 */
public class INTLConfig {
    public static final String FILE_NAME = "INTLConfig.ini";
    private static Properties config;

    /** Without an activity, the file or the key, defaultValue is returned. */
    public static synchronized String getConfig(String key, String defaultValue) {
        if (config == null) {
            Activity activity = INTLSDK.getActivity();
            if (activity == null) {
                return defaultValue;
            }
            config = new Properties();
            try (InputStream in = activity.getAssets().open(FILE_NAME)) {
                config.load(in);
            } catch (IOException e) {
                INTLLog.w("INTLConfig " + FILE_NAME + " not read: " + e);
            }
        }
        return config.getProperty(key, defaultValue);
    }
}
