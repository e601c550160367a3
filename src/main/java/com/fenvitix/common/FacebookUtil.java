/*
 * Wraps Facebook SDK setup. initialize needs INTLSDK's activity; it takes the app id from
 * INTLConfig and starts the SDK only when FacebookSdk reports it is not yet initialized. On every
 * call with an activity, it then applies the debug flag from IT, turns on app-event logging and
 * reports the plugin with the live Facebook SDK version. getSDKVersion only reads and logs that
 * version.
 */
package com.fenvitix.common;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

public class FacebookUtil {
    public final static String FACEBOOK_CHANNEL = "Facebook";
    public final static String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public final static int FACEBOOK_CHANNELID = 4;
    public final static String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";
    public final static String FACEBOOK_PLUGIN = "INTLFacebook";

    public static String getSDKVersion(final String callFrom) {
        String sdkVersion = FacebookSdk.getSdkVersion();
        INTLLog.e("[ " + callFrom + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }

    public static void initialize(final String callFrom) {
        if (INTLSDK.getActivity() != null) {
            if (!FacebookSdk.isInitialized()) {
                // A missing FACEBOOK_APP_ID config falls back to an empty string, which is still
                // passed to setApplicationId.
                String app_id = INTLConfig.getConfig(FACEBOOK_APP_ID, "");
                INTLLog.i("[ " + callFrom + " ] facebook app id : " + app_id);
                FacebookSdk.setApplicationId(app_id);
                FacebookSdk.sdkInitialize(INTLSDK.getActivity().getApplicationContext());
            } else {
                INTLLog.w("[ " + callFrom + " ] Facebook has init, not need to init again");
            }
            // Runs on both branches, so a repeated initialize still refreshes debug mode and adds
            // APP_EVENTS logging again.
            FacebookSdk.setIsDebugEnabled(IT.getDebugMode("Facebook", false));
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            IT.reportPlugin(FACEBOOK_PLUGIN, "1.31.01.719", FACEBOOK_CHANNEL, FacebookSdk.getSdkVersion(), callFrom);
        } else {
            // Without an activity nothing is set up or reported, and the caller must call again
            // after INTLSDK is initialized.
            INTLLog.w("[ " + callFrom + "] must execute INTLSDK.initialize() first !!!");
        }
    }
}
