/*
 * Holds Twitter channel constants and two helpers. initialize reports the Twitter plugin through
 * IT when INTLSDK has an activity, passing empty channel and SDK-version fields. getSDKVersion
 * returns the versionName of the host app's own package.
 */
package com.fenvitix.common;

import android.content.pm.PackageManager;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class TwitterUtil {
    public final static String TWITTER_CHANNEL = "INTLTwitter";
    public final static String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public final static String TWITTER_Pugin = "INTLTwitter";
    public static String getSDKVersion(final String callFrom) {
        String sdkVersion = "";
        try {
            // On NameNotFoundException the stack trace is printed and an empty string is returned.
            sdkVersion = INTLSDK.getActivity().getPackageManager().getPackageInfo(INTLSDK.getActivity().getPackageName(), PackageManager.GET_SIGNATURES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        INTLLog.e("[ " + callFrom + " ] sdkVersion : sdkVersion" + sdkVersion);
        return sdkVersion;
    }

    public static void initialize(final String callFrom) {
        if (INTLSDK.getActivity() != null) {
            IT.reportPlugin(TWITTER_Pugin, "1.31.01.725", "", "", callFrom);
        } else {
            INTLLog.w("[ " + callFrom + "] must execute INTLSDK.initialize() first !!!");
        }
    }
}
