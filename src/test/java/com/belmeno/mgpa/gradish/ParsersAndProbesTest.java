/*
 * Checks three small JSON parsers, TimzLogger with and without a sink, and the external storage
 * free-space probe under Robolectric. The parser checks show which inputs count as success. They
 * also show that a failed later parse leaves the earlier result readable, and that VendorConfig
 * and BilinkConfigHolder keep static state the assertions read back. The storage check feeds fixed
 * stats through ShadowStatFs, then deletes the directory to reach the error value.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ParsersAndProbesTest {

    @Test
    public void parsers() throws Exception {
        ChannelList channels = new ChannelList();
        assertFalse(channels.parseChannels(null));
        // Numbers and strings are both accepted; the number 1 is read back as the string "1".
        assertTrue(channels.parseChannels(new JSONArray("[1,\"a\"]")));
        // An empty array reports false, and the list from the previous parse stays readable.
        assertFalse(channels.parseChannels(new JSONArray()));
        assertEquals(Arrays.asList("1", "a"), channels.getChannels());

        VendorConfig vendor = new VendorConfig();
        JSONObject json = new JSONObject("{\"permissionCode\":\"p\"}");
        assertTrue(vendor.parseConfig(json));
        // A null object fails without clearing the permission code parsed just before.
        assertFalse(vendor.parseConfig(null));
        assertEquals("p", vendor.getPermissionCode());
        // Keys absent from the JSON fall back to defaults: an empty game-flags string and a
        // thermal update interval of 5000.
        assertEquals("", vendor.getGameFlags());
        assertEquals(5000, vendor.thermalUpdateInterval);
        // The parsed object itself is cached statically, compared here by identity.
        assertSame(json, VendorConfig.getCachedConfig());

        // Nothing has been loaded yet in this process, so the holder starts empty.
        assertNull(BilinkConfigHolder.getConfig());
        BilinkConfigHolder.loadConfig(new JSONObject("{\"bilinkConfig\":{\"k\":1}}"));
        // An object without a bilinkConfig key does not replace the config loaded just before.
        BilinkConfigHolder.loadConfig(new JSONObject("{}"));
        assertEquals(1, BilinkConfigHolder.getConfig().getInt("k"));
    }

    @Test
    public void timzLoggerWithAndWithoutSink() {
        // With no sink set the call must simply not throw.
        TimzLogger.log("v=%d", 3);
        List<String> lines = new ArrayList<>();
        TimzLogger.setLogger(lines::add);
        TimzLogger.log("v=%d", 3);
        // The sink receives the formatted message with a "TIMZ: " prefix.
        assertEquals(Arrays.asList("TIMZ: v=3"), lines);
    }

    @Test
    public void externalStorageFreeBytes() {
        File dir = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(dir, 100, 10, 10);
        // 10 available blocks of 4096 bytes give 40960.
        assertEquals(40960, ExternalStorageProbe.getInstance().getAvailableExternalBytes());
        // Once the storage directory is gone the probe answers -1.
        assertTrue(dir.delete());
        assertEquals(-1, ExternalStorageProbe.getInstance().getAvailableExternalBytes());
    }
}
