/*
 * Turns string-coded key states into synthetic KeyEvents and passes them to InputEventMonitor
 * while the monitor is active.
 */
package com.belmeno.mgpa.input.listener

import android.view.KeyEvent
import com.belmeno.mgpa.input.EventMonitorType
import com.belmeno.mgpa.input.InputEventMonitor

class VendorEventMonitor : BaseEventMonitor() {
    companion object {
        private const val KEY_DOWN_VALUE = "0"
        private const val KEY_UP_VALUE = "1"
    }

    override fun getMonitorType(): EventMonitorType {
        return EventMonitorType.VENDOR_BRIDGE
    }

    fun dispatchVenderKeyValue(keyCode: Int, value: String) {
        if (!mIsActive) return

        // Only "0" means down; every other string, not just "1", is treated as key up.
        val action = if (value == KEY_DOWN_VALUE) {
            KeyEvent.ACTION_DOWN
        } else {
            KeyEvent.ACTION_UP
        }

        val currentTimeMillis = System.currentTimeMillis()
        // Down and event time are both the current wall clock and repeat count is zero, so held
        // keys never appear as repeats.
        val event = KeyEvent(currentTimeMillis, currentTimeMillis, action, keyCode, 0)
        InputEventMonitor.processKeyEvent(keyCode, event)
    }
}
