/*
 * Forwards key events from the host activity to InputEventMonitor while this monitor is active.
 * Codes 507 and 508 pass straight through, and the two configured key codes are rewritten to them.
 * The Boolean result tells the caller whether to swallow the event.
 */
package com.belmeno.mgpa.input.listener

import android.view.KeyEvent
import com.belmeno.mgpa.gradish.ModuleConfig
import com.belmeno.mgpa.input.EventMonitorType
import com.belmeno.mgpa.input.InputEventMonitor

class ActivityEventMonitor : BaseEventMonitor() {
    override fun getMonitorType(): EventMonitorType {
        return EventMonitorType.ACTIVITY
    }

    /**
     * @return 返回true会拦截按键且不再向系统传递事件
     */
    fun dispatchKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        // An inactive monitor returns false, so the event continues to the system untouched.
        if (!mIsActive) return false

        /* 507/508 为自定义按键码，其他按键按配置映射到这两个按键码 */
        return when (keyCode) {
            507 -> {
                InputEventMonitor.processKeyEvent(keyCode, event)
            }

            508 -> {
                InputEventMonitor.processKeyEvent(keyCode, event)
            }
            else -> {
                var mappedKeyCode: Int? = null
                when {
                    // The first match wins, so if both configured codes are equal, that key always
                    // maps to 507.
                    keyCode == ModuleConfig.firstMappedKeyCode() -> mappedKeyCode = 507
                    keyCode == ModuleConfig.secondMappedKeyCode() -> mappedKeyCode = 508
                }
                mappedKeyCode?.let {
                    // The copy keeps the timing, action and repeat count but carries the
                    // substituted code and no meta state.
                    val mappedEvent = KeyEvent(
                        event.downTime, event.eventTime, event.action,
                        it, event.repeatCount
                    )
                    InputEventMonitor.processKeyEvent(it, mappedEvent)
                } ?: false
            }
        }
    }
}
