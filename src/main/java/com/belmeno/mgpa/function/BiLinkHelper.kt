/*
 * Answers BiLink queries from cloud config, engine module flags, system properties and the
 * wireless display detector, and forwards report events. Wi-Fi P2P support checks the cloud switch
 * first, then runs a manufacturer-specific check whose thresholds come from the same config.
 */
package com.belmeno.mgpa.function

import com.belmeno.mgpa.gradish.BilinkConfigHolder
import com.belmeno.mgpa.gradish.EngineHolder
import com.belmeno.mgpa.gradish.WirelessDisplayDetector
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.DeviceUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import org.joor.Reflect
import com.belmeno.mgpa.toolkit.util.SysProperty
import org.json.JSONObject

object BiLinkHelper {

    @JvmStatic
    fun getConfig(): JSONObject {
        // With no config loaded, the empty object makes every opt* lookup below return its
        // default.
        return BilinkConfigHolder.getConfig() ?: JSONObject()
    }

    @JvmStatic
    fun isFuncOpen(): Boolean {
        return EngineHolder.current().moduleConfig.funcOpen
    }

    fun isSupportedWifiP2p(sinkType: Int): Boolean {
        val manuf = DeviceUtil.getProductManufacture().lowercase()
        // The switch defaults to on, so a missing key leaves the answer to the vendor checks.
        if (!getConfig().optBoolean("wifi_p2p_enable", true)) {
            return false
        }
        return when (manuf) {
            "oppo", "oneplus", "realme" -> {
                isSupportedWifiP2pOnOPPO(sinkType)
            }
            "xiaomi" -> {
                isSupportedWifiP2pOnXiaomi(sinkType)
            }
            else -> {
                // other manufacture by default is true
                true
            }
        }
    }

    private fun isSupportedWifiP2pOnXiaomi(sinkType: Int): Boolean {
        val miUIVersion = getConfig().optInt("mi_ui_version", 12)
        val miOsVersion = getConfig().optInt("mi_os_version", 2)
        val miSecVersion = getConfig().optLong("mi_sec_version", 40001046)
        val miSecCode =
            DeviceUtil.getAPPVersionCode(AppUtil.getAppContext(), "com.miui.securitycenter")
        // A zero OS code means the property is absent or zero; only then is the older UI version
        // code read, otherwise it stays 0.
        val miOsCode = SysProperty.getProp("ro.mi.os.version.code", "0").toInt()
        var miUICode = 0
        if (miOsCode == 0) {
            miUICode = SysProperty.getProp("ro.miui.ui.version.code", "0").toInt()
        }
        LogUtil.print("mi os: $miOsCode, miui: $miUICode, mi sec: $miSecCode")
        // The result is false only when all three values are below their thresholds. For example,
        // OS 0, UI 11 and security 40001000 against the defaults 2, 12 and 40001046 gives false;
        // any one value reaching its threshold gives true.
        return if ((miOsCode < miOsVersion && miUICode < miUIVersion) && miSecCode < miSecVersion) {
            return false
        } else true
    }

    private fun isSupportedWifiP2pOnOPPO(sinkType: Int): Boolean {
        // Only sink type 1 is gated by the vendor API level. With the default of 35, a device
        // reporting 34 fails and one reporting 35 passes.
        return if (sinkType == 1) {
            val apiCode = getConfig().optInt("oplus_recv_api_code", 35)
            val oplusAPICode = SysProperty.getProp("ro.build.version.oplus.api", "0").toInt()
            LogUtil.print("oppo receive device apiCode: $oplusAPICode")
            oplusAPICode >= apiCode
        } else true
    }

    @JvmStatic
    fun isTurboRxEnable(): Boolean {
        return EngineHolder.current().moduleConfig.turboRxEnable
    }

    fun getDualWifiState(): Int {
        return WirelessDisplayDetector.refreshDualWifiState()
    }

    fun getSystemProperty(key: String, def: String): String {
        return SysProperty.getProp(key, def)
    }

    fun isWirelessDisplaying(): Int {
        return if (WirelessDisplayDetector.isWirelessDisplaying()) 1 else 0
    }

    /**
     * bilink event report
     */
    fun markEvent(key: String, value: String) {
        // The report class is looked up by name at run time, so this object holds no compile-time
        // reference to it.
        Reflect.onClass("com.belmeno.mgpa.bilink.BiLinkReportHelper")
            .call("markEvent", key, value)
    }

}
