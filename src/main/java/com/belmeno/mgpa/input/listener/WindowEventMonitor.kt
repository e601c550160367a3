package com.belmeno.mgpa.input.listener

import com.belmeno.mgpa.input.EventMonitorType

/**
 * Key events from the window callback: registering switches the interceptor's key interception on.
 */
class WindowEventMonitor(private val interceptor: WindowCallbackInterceptor) : BaseEventMonitor() {
    override fun getMonitorType(): EventMonitorType {
        return EventMonitorType.WINDOW_CALLBACK
    }

    override fun register() {
        super.register()
        interceptor.setKeyEventInterceptionEnabled(true)
    }

    override fun unregister() {
        interceptor.setKeyEventInterceptionEnabled(false)
        super.unregister()
    }
}
