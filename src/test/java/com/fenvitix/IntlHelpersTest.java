/*
 * Checks FacebookUtil and TwitterUtil around INTLSDK. Both refuse to initialize with a warning
 * until INTLSDK.initialize has been given an activity. Facebook is set up once from config while
 * the plugin report is logged on every call, and INTLConfig.getConfig falls back to the default
 * passed in. setUp clears the static SDK, config and FacebookSdk fields through jOOR reflection,
 * so each test starts uninitialized, and `logs` reads the "INTL" tag by level.
 */
package com.fenvitix;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.Log;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.common.TwitterUtil;

import com.facebook.FacebookSdk;

import java.util.List;
import java.util.stream.Collectors;

import org.joor.Reflect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IntlHelpersTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Given null, the SDK counts as not initialized, which the first test depends on.
        INTLSDK.initialize(null);
        // Clears the static config so values loaded in an earlier test do not carry over.
        Reflect.onClass(INTLConfig.class).set("config", null);
        Reflect.onClass(FacebookSdk.class).set("context", null).set("appId", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static List<String> logs(int level) {
        // Keeps only messages at the given Log level, in the order they were logged.
        return ShadowLog.getLogsForTag("INTL").stream().filter(l -> l.type == level).map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void initializeIsRefusedBeforeSdkInit() {
        FacebookUtil.initialize("a1");
        TwitterUtil.initialize("a1");
        // Each helper logs the same refusal warning, so exactly two are expected.
        assertEquals(2, logs(Log.WARN).stream().filter(m -> m.endsWith("must execute INTLSDK.initialize() first !!!")).count());
        assertFalse(FacebookSdk.isInitialized());
        // No info lines means neither helper reached its setup or plugin report.
        assertTrue(logs(Log.INFO).isEmpty());
        // Without config the lookup returns the supplied default.
        assertEquals("dflt", INTLConfig.getConfig(FacebookUtil.FACEBOOK_APP_ID, "dflt"));
    }

    @Test
    public void facebookIsSetUpOnceAndReportedEveryCall() {
        INTLSDK.initialize(activity);
        FacebookUtil.initialize("g");
        // The second call must not set up the SDK again. It logs one "Facebook has init" warning
        // and still reports the plugin.
        FacebookUtil.initialize("g");
        Reflect fb = Reflect.onClass(FacebookSdk.class);
        // The app id comes from the loaded config, not from the "g" argument, which only tags the
        // log line.
        assertEquals("1234567890123456", fb.get("appId"));
        assertEquals(Boolean.FALSE, fb.get("debugMode"));
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("[ g ] facebook app id : 1234567890123456", logs(Log.INFO).get(0));
        assertEquals(1, logs(Log.WARN).stream().filter(m -> m.contains("Facebook has init")).count());
        // The report line joins plugin name, plugin version, SDK name, SDK version and the
        // sequence argument with spaces.
        String report = "reportPlugin INTLFacebook 1.31.01.719 Facebook " + FacebookSdk.getSdkVersion() + " g";
        // Logged on both calls, so two matching lines are expected.
        assertEquals(2, logs(Log.INFO).stream().filter(report::equals).count());
        assertEquals("d", INTLConfig.getConfig("NO_SUCH_KEY", "d"));
    }

    @Test
    public void twitterReportsAndSdkVersionsAreRead() {
        INTLSDK.initialize(activity);
        TwitterUtil.initialize("t");
        // The Twitter report has empty SDK name and version fields, which leaves three spaces
        // before the sequence argument.
        assertTrue(logs(Log.INFO).contains("reportPlugin INTLTwitter 1.31.01.725   t"));
        assertEquals("1.0", TwitterUtil.getSDKVersion("t"));
        assertEquals(FacebookSdk.getSdkVersion(), FacebookUtil.getSDKVersion("f"));
        // Exactly two error lines are expected from this sequence of calls.
        assertEquals(2, logs(Log.ERROR).size());
    }
}
