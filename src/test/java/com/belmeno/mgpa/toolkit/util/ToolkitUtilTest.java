/*
 * Covers OSUtil's vendor checks from Build fields, system properties and installed packages. It
 * also covers CrashReportUtil with and without the crash SDK class on the classpath, and Logger's
 * debug level taken from the local config file. The crash test hides the SDK class file by
 * renaming it, then reads the static last array that class keeps.
 */
package com.belmeno.mgpa.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.belmeno.mgpa.gradish.LocalConfigManager;

import java.io.File;
import java.nio.file.Files;

import org.joor.Reflect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ToolkitUtilTest {
    private final OSUtil os = OSUtil.INSTANCE;

    @Test
    public void osVendorChecksAndAppPresence() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("unknown");
        // The brand alone satisfies the first check, although the manufacturer is "unknown".
        ShadowBuild.setBrand("Redmi");
        assertTrue(os.isXiaomi());
        assertFalse(os.isHuawei() || os.isVivo() || os.isOppo() || os.isSamsung() || os.isLenovo());
        // Setting this property is enough for the next check, with manufacturer and brand
        // unchanged.
        ShadowSystemProperties.override("ro.build.version.emui", "x");
        assertTrue(os.isHuawei());
        ShadowBuild.setManufacturer("HONOR");
        assertTrue(os.isHonor());
        assertFalse(os.isZTE() || os.isMeizu() || os.isNubia() || os.isASUS() || os.isFreemeOS());
        // An unset property returns the given default.
        assertEquals("d", os.getSysProperty("none", "d"));

        String coolpad = "com.coolpad.deviceidsupport";
        // This detection follows the presence of the package: false before it is installed, true
        // after.
        assertFalse(os.checkAppExsits(app, coolpad) || os.isCoolpad(app));
        PackageInfo info = new PackageInfo();
        info.packageName = coolpad;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(os.checkAppExsits(app, coolpad) && os.isCoolpad(app));
    }

    @Test
    public void crashReportSkippedWithoutSdkThenPosted() throws Exception {
        String name = "com.uqm.crashsight.crashreport.CrashReport";
        // Renaming the class file makes it unloadable; finally restores it even if the call
        // throws, so the rest of the test sees it again.
        File cls = new File(getClass().getClassLoader().getResource(name.replace('.', '/') + ".class").toURI());
        File hidden = new File(cls.getPath() + ".off");
        assertTrue(cls.renameTo(hidden));
        try {
            CrashReportUtil.INSTANCE.postInnerException(new RuntimeException("x"));
        } finally {
            assertTrue(hidden.renameTo(cls));
        }
        // The missing SDK is reported under the tag {CrashUtil}.
        assertTrue(ShadowLog.getLogsForTag("{CrashUtil}").get(0).msg.contains("haven't intergrated"));

        CrashReportUtil.INSTANCE.postInnerException(new IllegalStateException("boom"));
        // last holds the arguments of the latest report, indexed as the assertions read them.
        Object[] last = Reflect.onClass(name).get("last");
        assertEquals(4, last[0]);
        assertEquals(IllegalStateException.class.getName(), last[1]);
        assertTrue(((String) last[3]).contains("boom"));
    }

    @Test
    public void loggerDebugFollowsLocalConfig() throws Exception {
        Logger logger = new Logger("X");
        logger.print("m");
        // print logs without any config, under the name wrapped in braces.
        assertEquals("m", ShadowLog.getLogsForTag("{X}").get(0).msg);
        // Before a config is loaded neither debug nor warn adds an entry, as the final count of 2
        // shows.
        logger.debug(() -> "off");
        logger.warn("off");
        File config = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".tgpaconfig");
        // logLevel 2 in .tgpaconfig under the app cache dir enables debug, but only after
        // loadLocalConfig reads it.
        Files.write(config.toPath(), "{\"app\":{\"logLevel\":2}}".getBytes());
        assertTrue(LocalConfigManager.INSTANCE.loadLocalConfig());
        logger.debug(() -> "on");
        assertEquals(2, ShadowLog.getLogsForTag("{X}").size());
        assertEquals("on", ShadowLog.getLogsForTag("{X}").get(1).msg);
    }
}
