/*
 * Wraps a Window's callback so key events can be offered to InputEventMonitor before the window
 * handles them, while every other callback passes unchanged to the callback the window had at
 * construction. Construction installs this object on the main thread, and cleanup posts the
 * reverse swap. Key mapping matches ActivityEventMonitor, and any key that is not consumed falls
 * through to the original callback.
 */
package com.belmeno.mgpa.input.listener

import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.belmeno.mgpa.gradish.ModuleConfig
import com.belmeno.mgpa.input.InputEventMonitor
import java.lang.ref.WeakReference

class WindowCallbackInterceptor(
    window: Window
) : Window.Callback {
    /**
     * Held weakly so the interceptor does not keep a window alive on its own.
     */
    private val mWindowRef = WeakReference<Window>(window)
    /**
     * Volatile so that a cleanup call from any thread is seen by the main-thread dispatch path.
     */
    @Volatile
    private var mIsActive = true
    /**
     * Captured before the swap, so it holds the window's earlier callback. Every override
     * delegates to it and returns false or null when it is null.
     */
    private var mOriginalCallback: Window.Callback? = window.callback

    private var mKeyEventInterceptionEnabled = false

    init {
        // Off the main thread, the swap is posted. Until that task runs, the window keeps its old
        // callback and events bypass the interceptor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            window.callback = this
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                window.callback = this
            }
        }
    }

    fun setKeyEventInterceptionEnabled(enabled: Boolean) {
        mKeyEventInterceptionEnabled = enabled
    }

    /**
     * A second call returns at once. The restore runs only if this object is still the installed
     * callback, so a callback that someone else installs later is not overwritten.
     */
    fun cleanup() {
        if (!mIsActive) return
        mIsActive = false
        val window = mWindowRef.get()
        if (window != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                if (window.callback === this) {
                    window.callback = mOriginalCallback
                    mOriginalCallback = null
                }
            }
            // The posted lambda holds its own strong reference to the window, so clearing the
            // reference here does not cancel the restore.
            mWindowRef.clear()
        }
    }

    /**
     * The non-key callbacks below delegate unchanged.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return mOriginalCallback?.dispatchGenericMotionEvent(event) ?: false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Off by default and after cleanup; until enabled, every key event goes straight to the
        // original callback.
        if (mKeyEventInterceptionEnabled && mIsActive) {
            // Because of short-circuit evaluation, processKeyEvent runs only for 507 and 508. If
            // it returns false, the mapping check in the else branch still runs.
            val keyCode = event.keyCode

            /* 先检查是否是映射按键 */
            if ((keyCode == 507 || keyCode == 508)
                && InputEventMonitor.processKeyEvent(keyCode, event)) {
                return true
            } else {
                /* 检查是否有其他原始按键映射为507/508 */
                var mappedKeyCode: Int? = null
                when {
                    keyCode == ModuleConfig.firstMappedKeyCode() -> mappedKeyCode = 507
                    keyCode == ModuleConfig.secondMappedKeyCode() -> mappedKeyCode = 508
                }

                mappedKeyCode?.let {
                    // The rebuilt event copies timing, action and repeat count, but the
                    // five-argument constructor leaves meta state at zero.
                    val mappedEvent = KeyEvent(
                        event.downTime, event.eventTime, event.action,
                        it, event.repeatCount
                    )

                    // If the mapped event is not consumed, the original, unmapped event still goes
                    // to the window.
                    if (InputEventMonitor.processKeyEvent(it, mappedEvent)) {
                        return true
                    }
                }
            }
        }

        // Also reached when interception is off or after cleanup. A null original callback reports
        // the key as unhandled.
        return mOriginalCallback?.dispatchKeyEvent(event) ?: false
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return mOriginalCallback?.dispatchKeyShortcutEvent(event) ?: false
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return mOriginalCallback?.dispatchPopulateAccessibilityEvent(event) ?: false
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return mOriginalCallback?.dispatchTouchEvent(event) ?: false
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return mOriginalCallback?.dispatchTrackballEvent(event) ?: false
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        mOriginalCallback?.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        mOriginalCallback?.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
        mOriginalCallback?.onAttachedToWindow()
    }

    override fun onContentChanged() {
        mOriginalCallback?.onContentChanged()
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return mOriginalCallback?.onCreatePanelMenu(featureId, menu) ?: false
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return mOriginalCallback?.onCreatePanelView(featureId)
    }

    override fun onDetachedFromWindow() {
        mOriginalCallback?.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return mOriginalCallback?.onMenuItemSelected(featureId, item) ?: false
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return mOriginalCallback?.onMenuOpened(featureId, menu) ?: false
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        mOriginalCallback?.onPanelClosed(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return mOriginalCallback?.onPreparePanel(featureId, view, menu) ?: false
    }

    override fun onSearchRequested(): Boolean {
        return mOriginalCallback?.onSearchRequested() ?: false
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        mOriginalCallback?.onWindowAttributesChanged(params)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        mOriginalCallback?.onWindowFocusChanged(hasFocus)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return mOriginalCallback?.onWindowStartingActionMode(callback)
    }

    override fun onSearchRequested(event: SearchEvent?): Boolean {
        return mOriginalCallback?.onSearchRequested(event) ?: false
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return mOriginalCallback?.onWindowStartingActionMode(callback, type)
    }

}
