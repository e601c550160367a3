package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.function.SharedConfig
import org.json.JSONObject

/**
 * Module settings from the cloud config's "config" object.
 */
object ModuleConfig {
    var funcOpen = false
    var turboRxEnable = false
    private var shoulderKeyType = 0
    private var firstMappedKey = -1
    private var secondMappedKey = -1

    /** While no cloud config is loaded, the cached one is read, as SharedConfig's switches do. */
    private fun loadCached() {
        if (EngineHolder.current().cloudConfig.isNullOrEmpty()) {
            SharedConfig.loadLocalCloudConfig()
        }
    }

    /** The input monitor type (EventMonitorType code); 0 until a config sets one. */
    fun getShoulderKeyType(): Int {
        loadCached()
        return shoulderKeyType
    }

    /** Raw key code handled as key 507, -1 for none. */
    fun firstMappedKeyCode(): Int {
        loadCached()
        return firstMappedKey
    }

    /** Raw key code handled as key 508, -1 for none. */
    fun secondMappedKeyCode(): Int {
        loadCached()
        return secondMappedKey
    }

    /** Null keeps every value; a missing key keeps its value. */
    fun loadConfig(obj: JSONObject?) {
        if (obj == null) return
        funcOpen = obj.optBoolean("funcOpen", funcOpen)
        turboRxEnable = obj.optBoolean("turboRxEnable", turboRxEnable)
        shoulderKeyType = obj.optInt("shoulderKeyType", shoulderKeyType)
        firstMappedKey = obj.optInt("firstMappedKeyCode", firstMappedKey)
        secondMappedKey = obj.optInt("secondMappedKeyCode", secondMappedKey)
    }

    override fun toString() = "ModuleConfig(funcOpen=$funcOpen, turboRxEnable=$turboRxEnable, " +
            "shoulderKeyType=$shoulderKeyType, firstMappedKeyCode=$firstMappedKey, secondMappedKeyCode=$secondMappedKey)"
}
