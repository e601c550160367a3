/*
 * Tests the observers that receive data by key: FpsObserver stamps FpsMonitor only for the FPS
 * key, ThreadRulesObserver hands thread match rules to DataRecorder and ThreadMatcher,
 * DataForwarder sends configured keys as one-entry JSON to a vendor daemon at the address in a
 * system property, TransceiverObserver logs failures instead of throwing, and SceneRecorder logs a
 * scene change only when the id differs. Several checks read static singletons, so each test
 * resets the fields it asserts on.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import vendordaemon.VendorDaemon;

@RunWith(RobolectricTestRunner.class)
public class DataObserversTest {
    @Test
    public void onlyFpsReportsUpdateTheMonitor() {
        // Reset so that any later stamp must come from this test's calls.
        FpsMonitor.getInstance().lastUpdateTime = 0;
        new FpsObserver().onFloatData(KogKey.THREAD_MATCH_RULES.getKey(), new float[]{60});
        assertEquals(0, FpsMonitor.getInstance().lastUpdateTime);
        new FpsObserver().onFloatData(KogKey.FPS.getKey(), new float[]{60});
        assertTrue(FpsMonitor.getInstance().lastUpdateTime > 0);
    }

    @Test
    public void threadRulesReachRecorderAndMatcher() {
        new ThreadRulesObserver().onKeyValueData(KogKey.FPS.getKey(), "x");
        assertNull(ThreadMatcher.getInstance().rules);
        new ThreadRulesObserver().onKeyValueData(KogKey.THREAD_MATCH_RULES.getKey(), "r");
        assertEquals("r", DataRecorder.getThreadMatchRules());
        assertEquals("r", ThreadMatcher.getInstance().rules);
    }

    @Test
    public void forwarderSendsOnlyConfiguredKeysToTheVendor() throws Exception {
        try (VendorDaemon daemon = new VendorDaemon()) {
            // The daemon's address is set in this property before the forwarder is created.
            System.setProperty(VendorMessenger.ADDRESS_SETTING, daemon.address());
            DataForwarder forwarder = new DataForwarder();
            // Nothing is sent before a forward config exists, and key 8 is not sent once the
            // config names only key 7.
            forwarder.onKeyValueData(7, "unconfigured");
            EngineHolder.current().config.forwardConfig = new EngineHolder.ForwardConfig(7);
            forwarder.onKeyValueData(8, "b");
            forwarder.onKeyValueData(7, "abc");
            HashMap<String, String> map = new HashMap<>();
            map.put("x", "b");
            map.put("7", "a");
            // From a map, only the entry keyed "7" is forwarded, as a message of its own.
            forwarder.onMapData(map);
            assertEquals("{\"7\":\"abc\"}", daemon.received.poll(5, TimeUnit.SECONDS));
            assertEquals("{\"7\":\"a\"}", daemon.received.poll(5, TimeUnit.SECONDS));
            // A short extra wait confirms that no third message was sent.
            assertNull(daemon.received.poll(200, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void transceiverObserverNeverThrows() {
        TransceiverObserver observer = new TransceiverObserver();
        observer.onKeyValueData(1, "v");
        observer.onMapData(new HashMap<>());
        // The null map is caught and logged as the last line under the tag, not thrown.
        observer.onMapData(null);
        assertEquals("TransceiverObserver map data run exception.",
                ShadowLog.getLogsForTag(ConfigConstants.TAG).get(ShadowLog.getLogsForTag(ConfigConstants.TAG).size() - 1).msg);
    }

    @Test
    public void sceneSwitchesAreReportedOnce() {
        SceneRecorder recorder = new SceneRecorder() {
            @Override
            public void reportValue(int from, String stringValue) { }

            @Override
            public void reportValues(int from, float[] values) { }
        };
        // Starting from scene "-1", the first switch sets a start time and logs nothing; switching
        // to the current id does nothing; the switch from 1 to 2 logs the only line.
        DataRecorder.currentSceneId = "-1";
        DataRecorder.setSceneStartTime(0);
        recorder.switchScene("1");
        assertTrue(DataRecorder.getSceneStartTime() > 0);
        DataRecorder.currentSceneId = "1";
        recorder.switchScene("1");
        recorder.switchScene("2");
        assertEquals(1, ShadowLog.getLogsForTag(ProbeReporter.TAG).size());
        assertEquals("scene switch 1 -> 2", ShadowLog.getLogsForTag(ProbeReporter.TAG).get(0).msg);
    }
}
