/*
 * Manages vendor abilities by type code, routing MTKFRC to native JNI calls and every other type
 * to ServiceManager. Queries, state changes and render-FPS updates each compare the type against
 * MTKFRC before choosing a path. Registration first runs native Initialize and then gives
 * VendorAbilityService a listener. The delegate listener turns each support or switch-state event
 * into a VendorAbilityStatus JSON string and sends it to the game through native code.
 */
package com.belmeno.mgpa.superframe

import com.belmeno.mgpa.superframe.cloud.SuperFrameHelper
import com.belmeno.mgpa.superframe.service.ServiceManager
import com.belmeno.mgpa.superframe.service.VendorAbilityService
import com.belmeno.mgpa.toolkit.util.AppUtil
import org.json.JSONException

class VendorAbilityManager {

    init {
        AppUtil.getAppContext()
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun getAbilityState(abilityType: VendorAbilityType): Int {
        return getAbilityState(abilityType.type)
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun getAbilityState(type: Int): Int {
        // Only MTKFRC is answered by the native layer, with its Boolean mapped to SwitchState ON
        // or OFF; any other type code, including unknown ones, goes to ServiceManager unchanged.
        return if (type == VendorAbilityType.MTKFRC.type) {
            if (GetMFRCState()) {
                SwitchState.ON.state
            } else {
                SwitchState.OFF.state
            }
        } else {
            ServiceManager.getAbilityState(type)
        }
    }

    fun getMFRCLicense(): ByteArray {
        return SuperFrameHelper.getMFRCLicense()
    }

    fun getVersionName(): String {
        return "4.1.1.3"
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun isSupported(abilityType: VendorAbilityType): Int {
        return isSupported(abilityType.type)
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun isSupported(type: Int): Int {
        // Same split as getAbilityState: MTKFRC support comes straight from the native Int result,
        // and every other type comes from ServiceManager.
        return if (type == VendorAbilityType.MTKFRC.type) {
            IsSupportedMFRC()
        } else {
            ServiceManager.isSupported(type)
        }
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun registerCallback() {
        // Both callbacks do nothing, so this call only performs the native Initialize and service
        // registration done by registerCallback(listener).
        val listener = object : VendorAbilityListener {
            override fun isSupported(
                ability: VendorAbilityType,
                supported: Int,
                param: String
            ) {
            }

            override fun switchStateChange(
                ability: VendorAbilityType,
                switchState: Int,
                param: String
            ) {
            }
        }
        registerCallback(listener)
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun registerCallbackDelegate() {
        registerCallback(object : VendorAbilityListener {
            override fun isSupported(
                ability: VendorAbilityType,
                supported: Int,
                param: String
            ) {
                try {
                    // Each support report becomes a status JSON that is pushed to the game; any
                    // exception from building or sending it is printed and swallowed, so the
                    // callback never throws.
                    val status = VendorAbilityStatus(ability, VendorAbilityAction.IsSupported)
                    status.setSupported(supported)
                    status.setParam(param)
                    NotifySuperFrameInfoToGame(status.toJson())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun switchStateChange(
                ability: VendorAbilityType,
                switchState: Int,
                param: String
            ) {
                try {
                    val status =
                        VendorAbilityStatus(ability, VendorAbilityAction.SwitchStateChange)
                    // Switch-state events always carry supported as 0 in the JSON; the switch
                    // state and param are the values they report.
                    status.setSupported(0)
                    status.setSwitchState(switchState)
                    status.setParam(param)
                    NotifySuperFrameInfoToGame(status.toJson())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun registerCallback(listener: VendorAbilityListener?) {
        // Native initialization with debug set to true runs before the service receives the
        // listener, on every registration; a null listener throws at the !! after Initialize has
        // already run.
        Initialize(true)
        VendorAbilityService.init(listener!!)
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun setAbilityState(abilityType: VendorAbilityType, state: SwitchState): Int {
        return setAbilityState(abilityType.type, state.state)
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun setAbilityState(type: Int, state: Int): Int {
        return if (type == VendorAbilityType.MTKFRC.type) {
            // The Int state becomes a Boolean: only a value equal to SwitchState.ON.state enables,
            // and any other value disables.
            SetMFRCState(SwitchState.ON.state == state)
        } else {
            ServiceManager.setAbilityState(type, state)
        }
    }

    fun setRenderFPS(type: Int, fps: Int) {
        // Render FPS is forwarded only for MTKFRC; other types are ignored without error.
        if (type == VendorAbilityType.MTKFRC.type) {
            SetRenderFPS(fps)
        }
    }

    /**
     * These are JNI entry points, so calling one before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    external fun GetMFRCState(): Boolean

    external fun Initialize(debug: Boolean)

    external fun IsSupportedMFRC(): Int

    external fun NotifySuperFrameInfoToGame(content: String)

    external fun SetMFRCState(enable: Boolean): Int

    external fun SetRenderFPS(fps: Int)
}
