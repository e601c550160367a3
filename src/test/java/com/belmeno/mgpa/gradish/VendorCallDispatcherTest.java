/*
 * Drives VendorCallDispatcher against a VendorDaemon whose address is published through the
 * VendorMessenger.ADDRESS_SETTING system property. Each test starts a fresh daemon with both
 * feature switches on and closes it afterwards. The cases cover a round trip for every VendorKey,
 * the immediate answers for a closed switch or an empty parameter, and the synchronous failure
 * once the daemon is gone.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.vendor.VendorKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendordaemon.VendorDaemon;

@RunWith(RobolectricTestRunner.class)
public class VendorCallDispatcherTest {
    private VendorDaemon daemon;

    @Before
    public void startDaemon() throws Exception {
        daemon = new VendorDaemon();
        // The dispatcher finds the daemon only through this property.
        System.setProperty(VendorMessenger.ADDRESS_SETTING, daemon.address());
        // Both switches start open; a test closes one when it needs the closed-switch answer.
        DataRecorder.FeatureStatus.frameInterpolation = true;
        DataRecorder.FeatureStatus.superResolution = true;
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    @Test
    public void socketBridgeRepliesReachEachCallsQueue() throws Exception {
        for (VendorKey key : VendorKey.values()) {
            // The parameter carries the key's number, so each reply can be matched to its own
            // call: a key numbered n sends "pn" and must get back code n and a body echoing what n
            // and param "pn".
            JSONObject result = new JSONObject(VendorCallDispatcher.dispatchCall(key, "p" + key.getKey()));
            assertEquals(key.getKey(), result.getInt("code"));
            assertEquals("get result async success!", result.getString("msg"));
            assertEquals("{\"what\":" + key.getKey() + ",\"param\":\"p" + key.getKey() + "\"}",
                    result.getJSONObject("body").toString());
        }
    }

    @Test
    public void closedSwitchAndEmptyParamAnswerAtOnce() {
        DataRecorder.FeatureStatus.frameInterpolation = false;
        // With frameInterpolation off the call answers code 11 at once.
        assertEquals("{\"code\":11,\"msg\":\"cloud config is closed!\"}",
                VendorCallDispatcher.dispatchCall(VendorKey.FrameInterpolation, ""));
        // SuperResolution is still switched on, so this code 12 answer comes from the empty
        // parameter.
        assertEquals("{\"code\":12,\"msg\":\"param is is null\"}",
                VendorCallDispatcher.dispatchCall(VendorKey.SuperResolution, ""));
    }

    @Test
    public void withoutDaemonTheSyncCallFails() throws Exception {
        // Closing the daemon first leaves the synchronous call nothing to reach, so a non-empty
        // parameter still fails with code 12.
        daemon.close();
        assertEquals("{\"code\":12,\"msg\":\"get result sync fail\"}",
                VendorCallDispatcher.dispatchCall(VendorKey.SuperResolution, "p"));
    }
}
