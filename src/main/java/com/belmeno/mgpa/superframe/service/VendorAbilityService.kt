package com.belmeno.mgpa.superframe.service

import com.belmeno.mgpa.superframe.VendorAbilityListener

/**
 * Holds the listener for the vendor ability service's events.
 */
object VendorAbilityService {
    var listener: VendorAbilityListener? = null
        private set

    fun init(listener: VendorAbilityListener) {
        this.listener = listener
    }
}
