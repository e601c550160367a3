package com.belmeno.mgpa.superframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.gradish.VendorMessenger;
import com.belmeno.mgpa.superframe.service.VendorAbilityService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendordaemon.VendorDaemon;

@RunWith(RobolectricTestRunner.class)
public class VendorAbilityManagerTest {
    private static final int OTHER = 7;
    private VendorDaemon daemon;
    private VendorAbilityManager manager;

    @Before
    public void setUp() throws Exception {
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
    public void mtkfrcGoesThroughTheNativeLibrary() throws Exception {
        assertEquals(1, manager.isSupported(VendorAbilityType.MTKFRC));
        assertEquals(0, manager.setAbilityState(VendorAbilityType.MTKFRC, SwitchState.ON));
        assertEquals(SwitchState.ON.getState(), manager.getAbilityState(VendorAbilityType.MTKFRC));
        manager.setRenderFPS(VendorAbilityType.MTKFRC.getType(), 60);
        manager.setAbilityState(VendorAbilityType.MTKFRC.getType(), 5);
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.MTKFRC));
    }

    @Test
    public void otherTypesGoToTheVendorService() throws Exception {
        assertEquals(1, manager.isSupported(OTHER));
        assertEquals(0, manager.isSupported(OTHER + 1));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(OTHER));
        assertEquals(0, manager.setAbilityState(OTHER, SwitchState.ON.getState()));
        assertEquals(SwitchState.ON.getState(), manager.getAbilityState(OTHER));

        daemon.close();
        assertEquals(0, manager.isSupported(OTHER));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(OTHER));
        assertEquals(-1, manager.setAbilityState(OTHER, SwitchState.ON.getState()));
    }

    @Test
    public void serviceEventsReachTheGame() throws Exception {
        manager.registerCallback();
        VendorAbilityListener silent = VendorAbilityService.INSTANCE.getListener();
        manager.registerCallbackDelegate();
        VendorAbilityListener delegate = VendorAbilityService.INSTANCE.getListener();
        assertNotSame(silent, delegate);

        PrintStream err = System.err;
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        System.setErr(new PrintStream(game, true));
        try {
            delegate.switchStateChange(VendorAbilityType.MTKFRC, 1, "p");
        } finally {
            System.setErr(err);
        }
        assertEquals("{\"type\":1,\"action\":\"SwitchStateChange\",\"supported\":0,\"switchState\":1,\"param\":\"p\"}",
                game.toString().trim());
    }
}
