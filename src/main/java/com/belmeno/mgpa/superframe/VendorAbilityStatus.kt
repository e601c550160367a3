/*
 * Collects one ability event's values through setters and writes them, with defaults for any not
 * set, into a flat JSON object.
 */
package com.belmeno.mgpa.superframe

import org.json.JSONObject

/**
 * One ability event as the JSON handed to the game.
 */
class VendorAbilityStatus(private val ability: VendorAbilityType, private val action: VendorAbilityAction) {
    private var supported = 0
    private var switchState = SwitchState.OFF.state
    private var param = ""

    fun setSupported(supported: Int) {
        this.supported = supported
    }

    fun setSwitchState(switchState: Int) {
        this.switchState = switchState
    }

    fun setParam(param: String) {
        this.param = param
    }

    /**
     * Values never set still appear as supported 0 and switchState 0 (OFF); action is the enum
     * name, for example "IsSupported".
     */
    fun toJson(): String = JSONObject()
        .put("type", ability.type)
        .put("action", action.name)
        .put("supported", supported)
        .put("switchState", switchState)
        .put("param", param)
        .toString()
}
