package com.belmeno.mgpa.input

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import com.belmeno.mgpa.function.SharedConfig
import com.belmeno.mgpa.gradish.ModuleConfig
import com.belmeno.mgpa.input.listener.ActivityEventMonitor
import com.belmeno.mgpa.input.listener.VendorEventMonitor
import com.belmeno.mgpa.input.listener.WindowCallbackInterceptor
import com.belmeno.mgpa.input.listener.WindowEventMonitor
import com.belmeno.mgpa.toolkit.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Key event monitor that manages three types of event listeners:
 * 1. Window callback monitoring - Monitors events through Window.Callback
 * 2. Activity monitoring - Monitors events through Activity key event methods
 * 3. Vendor bridge monitoring - Monitors events from vendor bridges
 *
 * This monitor dispatches key events to registered InputEventListener.
 * Only one monitor is created, selected by the given type or the module config.
 */
internal object InputEventMonitor {
    private val _logger = Logger("EventMonitor")

    /**
     * These fields are read without locking by the dispatch paths. Writes happen in the
     * synchronized initialize and register/unregister methods.
     */
    @Volatile
    private var mIsInitialized = false
    @Volatile
    private var mIsActive = false

    @Volatile
    private var mWindowCallbackMonitor: WindowEventMonitor? = null
    @Volatile
    private var mActivityMonitor: ActivityEventMonitor? = null
    @Volatile
    private var mVendorBridgeMonitor: VendorEventMonitor? = null
    @Volatile
    private var mKeyEventListener: InputEventListener? = null

    /**
     * Whether a key listener is active
     */
    internal val activeState: Boolean
        get() = mIsActive

    /**
     * L1 按键（keyCode=507）是否已允许触发回调
     * true: 允许触发（默认），false: 不触发回调但按键响应不受影响
     */
    private val mL1Enabled = AtomicBoolean(true)

    /**
     * R1 按键（keyCode=508）是否已允许触发回调
     * true: 允许触发（默认），false: 不触发回调但按键响应不受影响
     */
    private val mR1Enabled = AtomicBoolean(true)

    /**
     * Whether initialized
     */
    fun isInitialized() = mIsInitialized

    /**
     * Forward a key event to the registered listener if the key is enabled.
     */
    fun processKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        // unregisterKeyListener clears mIsActive before the listener, so either check can be the
        // one that stops dispatch.
        if (!mIsActive || mKeyEventListener == null) {
            // Not active (either uninitialized or unregistered)
            return false
        }

        // Only key codes 507 and 508 are ever forwarded. Every other code returns false without
        // reaching the listener.
        if (!isKeyEnabled(keyCode)) {
            // Key is disallowed by switch, do not trigger callback
            return false
        }

        return try {
            // The listener is read again here. If unregister cleared it after the check above, the
            // ?: false covers the null.
            mKeyEventListener?.dispatchKeyEvent(keyCode, event) ?: false
        } catch (e: Exception) {
            // Listener exceptions are logged and reported as not handled, so they never reach the
            // caller.
            _logger.error("Process key error: $keyCode", e)
            false
        }
    }

    /**
     * Dispatch key event from **VendorBridgeMonitor**
     */
    fun dispatchVenderKeyValue(rawKeyCode: Int, keyValue: String) {
        // Vendor values are dropped while no listener is registered.
        if (!mIsActive) {
            return
        }
        mVendorBridgeMonitor?.dispatchVenderKeyValue(rawKeyCode, keyValue)
    }

    /**
     * Set whether the key [keyCode] triggers the listener callback
     */
    fun setKeyEventEnabled(keyCode: Int, enable: Boolean) {
        // The switches can change only after a successful initialize. Nothing resets them, so
        // their values survive unregister and register.
        if (!mIsInitialized) {
            _logger.error("Set key failed: not initialized")
            return
        }

        // Other key codes are ignored without logging.
        when (keyCode) {
            507 -> mL1Enabled.set(enable)
            508 -> mR1Enabled.set(enable)
        }
    }

    /**
     * Whether the key [keyCode] triggers the listener callback
     */
    fun isKeyEnabled(keyCode: Int): Boolean {
        return when (keyCode) {
            507 -> mL1Enabled.get()
            508 -> mR1Enabled.get()
            else -> false
        }
    }

    /**
     * Dispatch a key event to the activity monitor
     */
    fun dispatchActivityKeyEvent(keyCode: Int, event: KeyEvent) = run {
        if (!mIsActive) {
            return@run false
        }

        // Returns false when the monitor was initialized with a type other than ACTIVITY.
        return@run mActivityMonitor?.dispatchKeyEvent(keyCode, event) ?: false
    }

    /**
     * Initialize
     * Main entry point for initialization
     *
     * @param type Input event type code
     */
    @Synchronized
    fun initialize(context: Context?, activity: Activity?, type: Int? = null) {
        _logger.print("init start, type=$type, ${ModuleConfig}")

        // Preliminary check: parameters must be valid
        if (context == null) {
            _logger.error("init failed, context is null")
            return
        }

        // An activity is required for every type, not only the window callback type.
        if (activity == null) {
            _logger.error("init failed, activity is null")
            return
        }

        // Check whether functionality is enabled
        if (!SharedConfig.isInputKeyOpen()) {
            _logger.error("init failed, input key func is disabled")
            return
        }

        // apply returns its receiver, so the condition is the initialized flag itself. Nothing
        // resets the flag, so the first successful type stays fixed and later calls are ignored.
        if (isInitialized().apply {
                if(this) {
                    _logger.warn("Already initialized")
                }
            }) {
            // Already initialized, return directly
            return
        }


        // Create monitors based on type
        val actualType = type ?: ModuleConfig.getShoulderKeyType()
        // Exactly one monitor is created, which getActiveMonitorType relies on.
        if (actualType == EventMonitorType.WINDOW_CALLBACK.code) {
            // Type 1: Create window callback monitor
            mWindowCallbackMonitor = WindowEventMonitor(
                WindowCallbackInterceptor(activity.getWindow())
            )
        } else if (actualType == EventMonitorType.ACTIVITY.code) {
            mActivityMonitor = ActivityEventMonitor()
        } else if (actualType == EventMonitorType.VENDOR_BRIDGE.code) {
            mVendorBridgeMonitor = VendorEventMonitor()
        } else {
            // NONE and any other unknown type leave mIsInitialized false, so a later call can
            // still initialize.
            _logger.error("Unknown shoulder key type: $actualType")
            return
        }

        // Set last, after the monitor field is assigned.
        mIsInitialized = true
        _logger.info("init success, type=$actualType")
    }

    /**
     * 注册按键监听器
     * 激活事件监听（事先必须已初始化）
     *
     * @param type Callback type
     * @param listener Key event listener
     */
    @Synchronized
    fun registerKeyListener(type: CallbackType, listener: InputEventListener) {
        if (!mIsInitialized) {
            _logger.error("Register failed: not initialized")
            return
        }

        // Reset previous state
        if (mIsActive && mKeyEventListener != null) {
            _logger.warn("Listener exists, unregistering old")

            unregisterKeyListener()
        }

        // The listener and mIsActive are set before the monitors register, so events arriving
        // during registration already find a listener.
        mKeyEventListener = listener
        mIsActive = true

        mActivityMonitor?.let { monitor ->
            monitor.register()
        }
        mWindowCallbackMonitor?.register();
        mVendorBridgeMonitor?.register()
        _logger.info("Listener registered, type=${type.name}")
    }
    /**
     * 注销按键监听器
     * Unregister key event listener
     */
    @Synchronized
    fun unregisterKeyListener() {
        if (!mIsInitialized) {
            _logger.error("Unregister failed: not initialized")
            return
        }
        // mIsActive drops first, so dispatch stops before the monitors are torn down and the
        // listener is cleared.
        mIsActive = false

        mActivityMonitor?.unregister()
        mWindowCallbackMonitor?.unregister()
        mVendorBridgeMonitor?.unregister()

        mKeyEventListener = null

        _logger.info("Key listener unregistered successfully")
    }

    /**
     * Get currently active monitor type
     */
    fun getActiveMonitorType(): EventMonitorType {
        // Reports the monitor that was created, not whether a listener is registered. Use
        // activeState for that.
        if (!mIsInitialized) return EventMonitorType.NONE
        return when {
            mWindowCallbackMonitor != null -> EventMonitorType.WINDOW_CALLBACK
            mActivityMonitor != null -> EventMonitorType.ACTIVITY
            mVendorBridgeMonitor != null -> EventMonitorType.VENDOR_BRIDGE
            else -> EventMonitorType.NONE
        }
    }

}
