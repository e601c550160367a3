package com.belmeno.mgpa.superframe

/**
 * Events of the vendor ability service.
 */
interface VendorAbilityListener {
    fun isSupported(ability: VendorAbilityType, supported: Int, param: String)

    fun switchStateChange(ability: VendorAbilityType, switchState: Int, param: String)
}
