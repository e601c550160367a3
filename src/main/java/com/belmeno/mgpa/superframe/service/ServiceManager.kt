package com.belmeno.mgpa.superframe.service

import com.belmeno.mgpa.gradish.VendorMessenger
import com.belmeno.mgpa.superframe.SwitchState

/**
 * Vendor abilities other than MTKFRC, asked of the vendor daemon. Without an answer: not
 * supported, OFF, and -1 for a set.
 */
object ServiceManager {
    private const val MSG_IS_SUPPORTED = 30
    private const val MSG_GET_STATE = 31
    private const val MSG_SET_STATE = 32

    fun isSupported(type: Int): Int = ask(MSG_IS_SUPPORTED, "$type") ?: 0

    fun getAbilityState(type: Int): Int = ask(MSG_GET_STATE, "$type") ?: SwitchState.OFF.state

    fun setAbilityState(type: Int, state: Int): Int = ask(MSG_SET_STATE, "$type,$state") ?: -1

    private fun ask(what: Int, param: String): Int? =
        VendorMessenger.getInstance().request(what, param)?.toIntOrNull()
}
