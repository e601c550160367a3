package com.belmeno.mgpa.input

import android.app.Activity
import android.util.Log
import android.view.KeyEvent
import com.belmeno.mgpa.function.SharedConfig
import com.belmeno.mgpa.gradish.ModuleConfig
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.EngineUtil

/**
 * The entry point of the input-event module.
 *
 * This module intercepts key events and forwards them to the native layer via JNI.
 * It also exposes the monitor state and per-key switches.
 */
object InputEventManager {
    private const val TAG = "InputEventManager"

    /**
     * Runs on first access to this object. A failed load is only logged, so a later call to
     * dispatchKeyEventToGame throws UnsatisfiedLinkError.
     */
    init {
        try {
            System.loadLibrary("tgpa")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Load tgpa library failed")
        }
    }

    external fun dispatchKeyEventToGame(keyCode: Int, action: Int, eventTime: Long): Boolean

    fun isSupported(): Boolean {
        return SharedConfig.isInputKeyOpen()
    }

    /**
     * A null type passes a null code, so InputEventMonitor falls back to
     * ModuleConfig.getShoulderKeyType(). Without a main activity the context falls back to the app
     * context, but initialize still rejects the null activity.
     */
    fun init(type: EventMonitorType? = null, activity: Activity? = null) {
        val mainActivity = activity ?: EngineUtil.getGameMainActivity()
        val context = mainActivity?.applicationContext ?: AppUtil.getAppContext()

        InputEventMonitor.initialize(context, mainActivity, type?.code)
    }

    /**
     * Takes the activity from EngineUtil.getGameMainActivity().
     */
    fun init(type: EventMonitorType) {
        init(type, EngineUtil.getGameMainActivity())
    }

    /**
     * Initialize with the shoulder key type from the module config
     */
    fun init() {
        init(ModuleConfig.getShoulderKeyType());
    }

    fun registerKeyListener(listener: InputEventListener) {
        registerKeyListener(CallbackType.JAVA, listener)
    }

    fun unregisterKeyListener() {
        InputEventMonitor.unregisterKeyListener()
    }

    fun isMonitoringActive(): Boolean = InputEventMonitor.activeState

    /**
     * Directly get the type of active monitor
     */
    fun getActiveMonitorType(): EventMonitorType = InputEventMonitor.getActiveMonitorType()

    /**
     * Get int type of active monitor
     */
    fun getActiveMonitorTypeInt(): Int = InputEventMonitor.getActiveMonitorType().code

    /**
     * Set whether the key [keyCode] triggers the listener callback
     */
    fun setKeyEventEnabled(keyCode: Int, enable: Boolean) {
        InputEventMonitor.setKeyEventEnabled(keyCode, enable)
    }

    /**
     * Whether the key [keyCode] triggers the listener callback
     */
    fun isKeyEnabled(keyCode: Int): Boolean {
        return InputEventMonitor.isKeyEnabled(keyCode)
    }

    fun init(code: Int) {
        // Codes go through fromCode, so an unknown code becomes NONE and initialization is
        // rejected.
        init(EventMonitorType.fromCode(code))
    }

    fun registerKeyListener(type: CallbackType, listener: InputEventListener) {
        InputEventMonitor.registerKeyListener(type, listener);
    }

    /**
     * Dispatch key event from ActivityMonitor
     */
    fun dispatchActivityKeyEvent(keyEvent: KeyEvent): Boolean {
        return InputEventMonitor.dispatchActivityKeyEvent(keyEvent.getKeyCode(), keyEvent)
    }

    /**
     * Directly dispatch original keycode from vendor bridge
     */
    fun dispatchVendorKeyValueEvent(rawKeyCode: Int, keyValue: String) {
        InputEventMonitor.dispatchVenderKeyValue(rawKeyCode, keyValue)
    }

    /**
     * The monitor holds a single listener, so this replaces any listener registered earlier,
     * including a JAVA one.
     */
    fun registerKeyListener() {
        val cppListener = object : InputEventListener {
            override fun dispatchKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
                // The native result is returned as the listener's result for this key event.
                return dispatchKeyEventToGame(keyCode, event.action, event.eventTime)
            }
        }
        InputEventMonitor.registerKeyListener(CallbackType.CPP, cppListener)
    }


}
