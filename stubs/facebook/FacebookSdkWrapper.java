// Stand-in for the Facebook SDK wrapper (the Facebook SDK can't be had here): it keeps the
// settings it is given and reports itself initialized once init() ran.
package facebook;

import android.content.Context;

public class FacebookSdkWrapper {
    public static final String SDK_VERSION = "1.0.0";
    private static String appId;
    private static Context context;
    private static boolean debugMode;
    private static FacebookLogType eventType;

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setEventType(FacebookLogType type) {
        eventType = type;
    }
}
