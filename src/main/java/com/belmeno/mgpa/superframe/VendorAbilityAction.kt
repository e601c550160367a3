/*
 * Ability event kinds; the constant's name becomes the JSON action field.
 */
package com.belmeno.mgpa.superframe

enum class VendorAbilityAction {
    IsSupported,
    SwitchStateChange
}
