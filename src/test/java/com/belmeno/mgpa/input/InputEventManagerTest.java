/*
 * Exercises InputEventManager, whose init picks one of three key monitors from the cached cloud
 * config. registerKeyListener attaches a Java listener, or the native one when called without an
 * argument. Keys then arrive through window dispatch, activity dispatch or vendor key-value calls.
 * Raw keys 102 and 103 are mapped from the config, per-key flags block delivery, and unregistering
 * lets keys reach the activity again. InputEventMonitor and ModuleConfig keep static state, so
 * reset rewrites their fields by reflection before each test and between phases of a test.
 */
package com.belmeno.mgpa.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.belmeno.mgpa.gradish.ConfigConstants;
import com.belmeno.mgpa.gradish.ModuleConfig;
import com.belmeno.mgpa.input.listener.WindowCallbackInterceptor;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import org.joor.Reflect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Shoulder keys 507/508 through the window, activity and vendor monitors, to a Java or the native listener. */
@RunWith(RobolectricTestRunner.class)
public class InputEventManagerTest {
    /**
     * A process-wide singleton, so state carries over between tests unless reset clears it.
     */
    private final InputEventManager manager = InputEventManager.INSTANCE;

    /** The game's activity; as the key listener it also records the keys forwarded to it. */
    public static class KeyActivity extends Activity implements InputEventListener {
        /**
         * Entries read "activity <code>" for keys the activity dispatches itself and
         * "<mapped>/<event code>/<action>" for keys forwarded to the listener.
         */
        final List<String> keys = new ArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add("activity " + event.getKeyCode());
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
            keys.add(keyCode + "/" + event.getKeyCode() + "/" + event.getAction());
            // Returning true marks every forwarded key as consumed, so the monitor reports it
            // handled.
            return true;
        }

        boolean press(int keyCode) {
            // Dispatching through the decor view goes via the window callback, where the window
            // monitor installs its interceptor.
            return getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    /** The monitor is set up once per process: each test starts from a fresh one, input key switch off, no module config. */
    @Before
    public void reset() {
        DataRecorder.FeatureStatus.inputKey = false;
        // Type 0 and mapped keys -1 leave no monitor type and no mapping until a config is read.
        Reflect module = Reflect.onClass(ModuleConfig.class).set("shoulderKeyType", 0);
        for (String f : new String[] {"firstMappedKey", "secondMappedKey"}) module.set(f, -1);
        Reflect monitor = Reflect.onClass(InputEventMonitor.class);
        for (String f : new String[] {"mIsInitialized", "mIsActive"}) monitor.set(f, false);
        for (String f : new String[] {"mWindowCallbackMonitor", "mActivityMonitor", "mVendorBridgeMonitor", "mKeyEventListener"}) {
            monitor.set(f, null);
        }
        // Both shoulder keys start enabled, since an earlier test may have disabled one through
        // setKeyEventEnabled.
        for (String f : new String[] {"mL1Enabled", "mR1Enabled"}) monitor.<AtomicBoolean>get(f).set(true);
    }

    /** The cached cloud config opens the input keys with this monitor type; raw keys 102/103 map to 507/508. */
    private static void openInputKeys(int type) throws Exception {
        // Written into the SDK cache dir where init reads it; a later call replaces the previous
        // config.
        Files.writeString(Paths.get(SdkUtil.getCacheDir(), ConfigConstants.CLOUD_CONFIG_FILE), "{\"switch\":{\"inputKey\":true},"
                + "\"config\":{\"shoulderKeyType\":" + type + ",\"firstMappedKeyCode\":102,\"secondMappedKeyCode\":103}}");
    }

    private static KeyActivity start(int type) throws Exception {
        openInputKeys(type);
        return Robolectric.buildActivity(KeyActivity.class).setup().get();
    }

    private boolean activityKey(int action, int keyCode) {
        // These events have no repeat and go straight to the manager's activity path, never
        // through the window.
        return manager.dispatchActivityKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void initRejectsThenKeepsOneMonitor() throws Exception {
        manager.init(EventMonitorType.WINDOW_CALLBACK);
        assertEquals(EventMonitorType.NONE, manager.getActiveMonitorType()); // no activity
        KeyActivity a = Robolectric.buildActivity(KeyActivity.class).setup().get();
        // The argument-free init, and init with an activity while the switch is off, both leave
        // the type NONE.
        manager.init();
        manager.init(EventMonitorType.WINDOW_CALLBACK, a);
        assertEquals(EventMonitorType.NONE, manager.getActiveMonitorType()); // no cached config: input key switch off
        openInputKeys(2);
        // 99 matches no monitor code, so init stays at NONE even with the switch on.
        manager.init(99);
        assertEquals(EventMonitorType.NONE, manager.getActiveMonitorType());
        manager.init(EventMonitorType.WINDOW_CALLBACK, a);
        // Once a monitor is active, a second init with another type keeps it: the code stays 1 and
        // the window interceptor remains.
        manager.init(EventMonitorType.ACTIVITY, a);
        assertEquals(1, manager.getActiveMonitorTypeInt());
        assertTrue(a.getWindow().getCallback() instanceof WindowCallbackInterceptor);

        // The game's first call: type and mapped keys from the cached config, the engine's activity.
        for (int type : new int[] {1, 3, 2}) {
            reset();
            openInputKeys(type);
            manager.init();
            assertEquals(EventMonitorType.Companion.fromCode(type), manager.getActiveMonitorType());
        }
        manager.registerKeyListener(a);
        // Raw 102 and 103 reach the listener as 507 and 508 with action 0, key down.
        assertTrue(activityKey(KeyEvent.ACTION_DOWN, 102));
        assertTrue(activityKey(KeyEvent.ACTION_DOWN, 103));
        assertEquals(List.of("507/507/0", "508/508/0"), a.keys);
    }

    @Test
    public void windowKeysReachJavaListener() throws Exception {
        KeyActivity a = start(1);
        manager.init(EventMonitorType.WINDOW_CALLBACK, a);
        // No listener is registered yet, so only the activity records this press.
        a.press(507);
        manager.registerKeyListener(a);
        assertTrue(manager.isMonitoringActive());
        assertTrue(a.press(507));
        // 102 maps to 507, so it is consumed and recorded as 507.
        assertTrue(a.press(102));
        // 29 is no shoulder key: it passes to the activity unconsumed.
        assertFalse(a.press(29));
        // With 507 disabled, its next press goes to the activity instead of the listener.
        manager.setKeyEventEnabled(507, false);
        a.press(507);
        assertEquals(List.of("activity 507", "507/507/0", "507/507/0", "activity 29", "activity 507"), a.keys);
    }

    @Test
    public void activityAndVendorKeysReachJavaListener() throws Exception {
        KeyActivity a = start(2);
        manager.init(EventMonitorType.ACTIVITY, a);
        manager.registerKeyListener(a);
        // 103 maps to 508 and the up event on 508 is forwarded with action 1; 29 is not consumed,
        // and the activity never sees it because these events skip the window.
        List<Boolean> consumed = List.of(activityKey(KeyEvent.ACTION_DOWN, 103), activityKey(KeyEvent.ACTION_UP, 508),
                activityKey(KeyEvent.ACTION_DOWN, 29));
        manager.setKeyEventEnabled(508, false);
        // A disabled 508 is neither consumed nor forwarded.
        assertFalse(activityKey(KeyEvent.ACTION_DOWN, 508));
        assertEquals(List.of(true, true, false), consumed);
        assertEquals(List.of("508/508/0", "508/508/1"), a.keys);

        // reset drops the activity monitor so the vendor monitor can be chosen for the same
        // activity.
        reset();
        a.keys.clear();
        manager.init(EventMonitorType.VENDOR_BRIDGE, a);
        manager.registerKeyListener(a);
        // The string value is the action: "0" down and "1" up, as the recorded entries show.
        manager.dispatchVendorKeyValueEvent(507, "0");
        manager.dispatchVendorKeyValueEvent(507, "1");
        manager.dispatchVendorKeyValueEvent(102, "0"); // the vendor path maps nothing
        assertEquals(List.of("507/507/0", "507/507/1"), a.keys);
    }

    @Test
    public void nativeListenerHandsKeysToGame() throws Exception {
        KeyActivity a = start(1);
        manager.init(EventMonitorType.WINDOW_CALLBACK, a);
        // Without an argument the native listener is registered, so the activity's Java listener
        // receives nothing.
        manager.registerKeyListener();
        assertTrue(a.press(103)); // mapped to 508, which the game consumes
        assertEquals(List.of(), a.keys);
        // 507 is a shoulder key the game consumes; key 1 is not.
        assertTrue(manager.dispatchKeyEventToGame(507, KeyEvent.ACTION_DOWN, 1));
        assertFalse(manager.dispatchKeyEventToGame(1, KeyEvent.ACTION_DOWN, 1));
    }

    @Test
    public void unregisterLetsKeysPass() throws Exception {
        KeyActivity a = start(1);
        manager.init(EventMonitorType.WINDOW_CALLBACK, a);
        manager.registerKeyListener(a);
        manager.unregisterKeyListener();
        assertFalse(manager.isMonitoringActive());
        // After unregistering, 508 reaches the activity unconsumed.
        a.press(508);
        manager.registerKeyListener(a);
        assertTrue(a.press(508));
        assertEquals(List.of("activity 508", "508/508/0"), a.keys);

        reset();
        manager.init(EventMonitorType.VENDOR_BRIDGE, a);
        manager.registerKeyListener(a);
        manager.unregisterKeyListener();
        // Nothing is delivered after unregistering on the vendor or activity path, so the list
        // keeps just the two entries from the window phase.
        manager.dispatchVendorKeyValueEvent(507, "0");
        reset();
        manager.init(EventMonitorType.ACTIVITY, a);
        manager.registerKeyListener(a);
        manager.unregisterKeyListener();
        assertFalse(activityKey(KeyEvent.ACTION_DOWN, 507));
        assertEquals(2, a.keys.size());
    }
}
