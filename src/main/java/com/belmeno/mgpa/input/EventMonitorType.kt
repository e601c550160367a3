package com.belmeno.mgpa.input

/**
 * Type of event monitor
 */
enum class EventMonitorType(val code: Int, val desc: String) {
    /**
     * No event monitor
     */
    NONE(0, "None"),

    /**
     * Window callback monitor
     */
    WINDOW_CALLBACK(1, "WindowCallback"),

    /**
     * Activity monitor
     */
    ACTIVITY(2, "Activity"),

    /**
     * Vendor Bridge monitor
     */
    VENDOR_BRIDGE(3, "VendorBridge");

    companion object {
        fun fromCode(code: Int): EventMonitorType {
            // Unknown codes map to NONE. InputEventMonitor.initialize rejects NONE's code 0 as an
            // unknown type.
            return values().find { it.code == code } ?: NONE
        }
    }
}
