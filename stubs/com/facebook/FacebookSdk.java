// Stand-in for the Facebook SDK's FacebookSdk (the Facebook SDK can't be had here): it keeps the
// settings it is given and reports itself initialized once sdkInitialize() ran.
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public class FacebookSdk {
    public static final String SDK_VERSION = "1.0.0";
    private static String appId;
    private static Context context;
    private static boolean debugMode;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void setApplicationId(String id) {
        appId = id;
    }

    public static void sdkInitialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setIsDebugEnabled(boolean debug) {
        debugMode = debug;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
