/*
 * Tests three config sources: LocalConfigManager reads JSON from .tgpaconfig in the cache
 * directory; LegacyConfigManager reads key=value lines from MGPAConfig.ini, a file that its first
 * load creates with content; AppConfigManager takes a domain from manifest metadata, with an
 * override on top. Each manager is a singleton, so values from an earlier load persist after a
 * failed one.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalConfigManager v2 = LocalConfigManager.INSTANCE;
    private final LegacyConfigManager v1 = LegacyConfigManager.INSTANCE;

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void localConfigV2() throws Exception {
        File file = new File(app.getCacheDir(), ".tgpaconfig");
        // No file exists yet, so loading fails.
        assertFalse(v2.loadLocalConfig());
        write(file, "{\"version\":\"1\",\"app\":{\"logLevel\":1,\"domain\":\"d\",\"port\":\"3\"}}");
        assertTrue(v2.loadLocalConfig());
        assertEquals("d", v2.getAppDomain());
        // Dotted paths walk nested objects; the string "3" reads as int 3, but the numeric
        // logLevel is not returned as a string, so the default comes back.
        assertEquals(3, v2.getInt("app.port", 0));
        assertEquals("x", v2.getString("app.logLevel", "x"));
        assertEquals(7, v2.getInt("app.domain.none", 7));
        // logLevel 1 turns debug logging on.
        assertTrue(LogUtil.isDebugLogOpen());
        assertTrue(v2.isConfigValid());
        // A modification time 73 hours back makes the config invalid, so validity has an age limit
        // below 73 hours.
        file.setLastModified(System.currentTimeMillis() - 73 * 3600_000L);
        assertFalse(v2.isConfigValid());

        // A parse failure keeps the earlier domain; a file with no version loads but is not valid
        // and leaves debug logging off.
        write(file, "{bad");
        assertFalse(v2.loadLocalConfig());
        assertEquals("d", v2.getAppDomain());
        write(file, "{\"app\":{}}");
        assertTrue(v2.loadLocalConfig());
        assertFalse(v2.isConfigValid());
        assertFalse(v2.isDebugLogEnabled());
    }

    @Test
    public void legacyConfigV1FromAssets() throws Exception {
        File file = new File(app.getCacheDir(), "MGPAConfig.ini");
        assertTrue(v1.loadLocalConfig());
        assertTrue(file.length() > 0);
        assertFalse(v1.isDebug());
        assertNull(v1.getCloudUrl());

        // MGPA_DEBUG=TRUE turns debug and debug logging on, and the non-ASCII value reads back
        // intact.
        write(file, "MGPA_DEBUG=TRUE\nMGPA_CLOUD_URL=u\nflag=yes\nname=\u00fc\n");
        assertTrue(v1.loadLocalConfig());
        assertTrue(v1.isDebug());
        assertTrue(LogUtil.isDebugLogOpen());
        assertEquals("u", v1.getCloudUrl());
        assertEquals("\u00fc", v1.getString("name", null));
        assertTrue(v1.getBoolean("flag", true));
        // MGPA_DEBUG=0 turns debug off again.
        write(file, "MGPA_DEBUG=0\n");
        assertTrue(v1.loadLocalConfig());
        assertFalse(v1.isDebug());
    }

    @Test
    public void manifestDomainWithOverride() {
        AppConfigManager config = AppConfigManager.INSTANCE;
        // Without metadata, initialize still succeeds and the domain is null.
        assertTrue(config.initialize());
        assertNull(config.getDomain());
        Bundle meta = new Bundle();
        meta.putString("MGPA.Domain", "m");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        assertTrue(config.initialize());
        assertEquals("m", config.getDomain());
        // A non-empty override wins; an empty one falls back to the manifest value.
        config.setOverrideDomain("o");
        assertEquals("o", config.getDomain());
        config.setOverrideDomain("");
        assertEquals("m", config.getDomain());
    }
}
