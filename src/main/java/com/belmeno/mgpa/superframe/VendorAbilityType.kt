package com.belmeno.mgpa.superframe

/**
 * Vendor abilities by their type number; other vendor types are passed as plain numbers.
 */
enum class VendorAbilityType(val type: Int) {
    MTKFRC(1)
}
