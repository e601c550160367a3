/*
 * Tests VendorAbilityManager with the native library loaded and a VendorDaemon started with
 * ability type 7. MTKFRC goes through the native library, which here refuses to switch on with or
 * without a licence file, so its state stays off. Other types are forwarded to the daemon at the
 * address in the system property. Once the daemon is closed they fall back to unsupported, off and
 * -1. Switch changes reach the game as JSON lines on standard error only after the callback
 * delegate is registered.
 */
package com.belmeno.mgpa.superframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.gradish.VendorMessenger;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendordaemon.VendorDaemon;

@RunWith(RobolectricTestRunner.class)
public class VendorAbilityManagerTest {
    /**
     * The only type the daemon is started with; OTHER + 1 is therefore unsupported.
     */
    private static final int OTHER = 7;
    private VendorDaemon daemon;
    private VendorAbilityManager manager;

    @Before
    public void setUp() throws Exception {
        // MTKFRC calls need the native library, so a failed load stops the test here.
        assertTrue(MGPANative.tryLoadLibrary());
        daemon = new VendorDaemon(OTHER);
        System.setProperty(VendorMessenger.ADDRESS_SETTING, daemon.address());
        manager = new VendorAbilityManager();
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    @Test
    public void mtkfrcGoesThroughTheNativeLibraryWhichRefusesItsLicence() throws Exception {
        assertEquals(1, manager.isSupported(VendorAbilityType.MTKFRC));
        // Switching on fails while no licence file exists in the cache dir.
        assertNotEquals(0, manager.setAbilityState(VendorAbilityType.MTKFRC, SwitchState.ON));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.MTKFRC));
        // Even with an mfrc.pem file present the switch is still refused, as the next two
        // assertions show.
        Files.write(Paths.get(SdkUtil.getCacheDir(), "mfrc.pem"), "pem".getBytes());
        assertNotEquals(0, manager.setAbilityState(VendorAbilityType.MTKFRC, SwitchState.ON));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.MTKFRC));
        manager.setRenderFPS(VendorAbilityType.MTKFRC.getType(), 60);
        // A raw state value of 5 returns 0 yet leaves the state off.
        assertEquals(0, manager.setAbilityState(VendorAbilityType.MTKFRC.getType(), 5));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.MTKFRC));
    }

    @Test
    public void otherTypesGoToTheVendorService() throws Exception {
        assertEquals(1, manager.isSupported(OTHER));
        // A type the daemon was not started with is reported unsupported.
        assertEquals(0, manager.isSupported(OTHER + 1));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(OTHER));
        assertEquals(0, manager.setAbilityState(OTHER, SwitchState.ON.getState()));
        assertEquals(SwitchState.ON.getState(), manager.getAbilityState(OTHER));

        // With the daemon gone, queries fall back to 0 and off, and setting answers -1.
        daemon.close();
        assertEquals(0, manager.isSupported(OTHER));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(OTHER));
        assertEquals(-1, manager.setAbilityState(OTHER, SwitchState.ON.getState()));
    }

    @Test
    public void switchRequestsReachTheGameThroughTheDelegate() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        System.setErr(new PrintStream(game, true));
        try {
            // registerCallback alone writes nothing to the game's stream.
            manager.registerCallback();
            manager.setAbilityState(VendorAbilityType.MTKFRC, SwitchState.ON);
            assertEquals("", game.toString());
            // With the delegate registered, each switch request is reported as one JSON line.
            manager.registerCallbackDelegate();
            manager.setAbilityState(VendorAbilityType.MTKFRC, SwitchState.ON);
            manager.setAbilityState(VendorAbilityType.MTKFRC, SwitchState.OFF);
        } finally {
            System.setErr(err);
        }
        // Both lines share type, supported and switch state; only the param text differs, a
        // refusal for ON and "off" for OFF.
        String change = "{\"type\":1,\"action\":\"SwitchStateChange\",\"supported\":0,\"switchState\":0,\"param\":";
        assertEquals(List.of(change + "\"refused: the MFRC licence can't be checked\"}", change + "\"off\"}"),
                game.toString().lines().toList());
    }
}
