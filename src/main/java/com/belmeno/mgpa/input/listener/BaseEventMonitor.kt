package com.belmeno.mgpa.input.listener

import com.belmeno.mgpa.input.EventMonitorType

/**
 * A key event source; it forwards keys only while registered.
 */
abstract class BaseEventMonitor {
    @Volatile
    protected var mIsActive = false

    open fun register() {
        mIsActive = true
    }

    open fun unregister() {
        mIsActive = false
    }

    abstract fun getMonitorType(): EventMonitorType
}
