/*
 * Tracks two device states: whether a presentation display route is active, and a code describing
 * how many Wi-Fi networks are in use. initialize records the process uid, computes both states,
 * registers a MediaRouter callback for live-video routes and adds a foreground listener. After
 * that, route added and removed events set the display flag directly, and each return to
 * foreground recomputes both states. The fields are plain vars without locking, written from
 * callbacks and read by callers.
 */
package com.belmeno.mgpa.gradish

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import android.media.MediaRouter.RouteInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.view.Display
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.DeviceUtil
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SysProperty
import java.util.Locale

/**
 * 无线投屏与双 wifi 状态检测
 */
object WirelessDisplayDetector {
    private var wirelessDisplaying: Boolean = false

    private var lastBackgroundTime: Long = 0
    /**
     * Holds -1 until it is computed and after any failure; computeDualWifiState describes the
     * other values.
     */
    private var dualWifiState: Int = -1

    // 是否在前台
    private var inForeground: Boolean = true

    fun setInForeground(foreground: Boolean) {
        inForeground = foreground
    }
    fun setWirelessDisplaying(displaying: Boolean) {
        wirelessDisplaying = displaying
    }
    fun setLastBackgroundTime(time: Long) {
        lastBackgroundTime = time
    }
    fun setDualWifiState(state: Int) {
        dualWifiState = state
    }
    /**
     * Only a false cache triggers a fresh probe, so a true value is returned as is until
     * onRouteRemoved or a foreground refresh sets it false.
     */
    fun isWirelessDisplaying(): Boolean{
        if (wirelessDisplaying) {
            return true
        }
        wirelessDisplaying = detectWirelessDisplay()
        return wirelessDisplaying
    }
    fun refreshDualWifiState(): Int{
        dualWifiState = computeDualWifiState()
        return dualWifiState
    }
    // 当前进程 uid
    private var processUid: String = ""

    private val routeCallback = RouteCallback()

    private var mediaRouter: MediaRouter? = null

    public fun getMediaRouter(): MediaRouter? {
        return mediaRouter
    }


    /**
     * Order matters here. processUid must be set before detectWirelessDisplay, because the uid
     * property check returns false while it is empty. Also, mediaRouter is still null during this
     * first probe, so hasWirelessRoute returns false and only the property check can report true.
     */
    fun initialize() {
        val context = AppUtil.getAppContext()
        processUid = android.os.Process.myUid().toString()
        wirelessDisplaying = detectWirelessDisplay()
        dualWifiState = computeDualWifiState()
        // 注册 media router 的信息
        mediaRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter?
        mediaRouter?.addCallback(
            MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
            routeCallback
        )
        // 注册前后台的函数
        registerForegroundListener(context)

        // These log calls go through isWirelessDisplaying and refreshDualWifiState, which can
        // re-probe and overwrite the cached state as a side effect.
        LogUtil.warn("[MediaRouter] init: count: " + mediaRouter?.routeCount + " , isWirelessDisplaying: " + isWirelessDisplaying() +", isWirelessDisplaying2: " + hasExternalDisplay())
        LogUtil.warn("[MediaRouter] init: getDualWifiState: " + refreshDualWifiState() + " , getDualWifiEnabledStateNormal: " + getDualWifiEnabledStateNormal())
    }


    // 回到前台的时候重新刷新一下配置
    fun registerForegroundListener(context: Context?) {
        // Each call adds another listener instance.
        ForegroundCallbacks.get(context).addListener(ForegroundListener())
    }


    class ForegroundListener : ForegroundCallbacks.Listener {
        override fun onBecameForeground() {
            // 回到前台的时候重新刷新一下配置
            setInForeground(true)
            // Recomputes rather than keeping the cached flag, so a true value set before going to
            // background can be cleared here.
            setWirelessDisplaying(detectWirelessDisplay())
            setDualWifiState(computeDualWifiState())
            LogUtil.warn("[MediaRouter] fg: " + getMediaRouter()?.routeCount + " , isWirelessDisplaying: " + isWirelessDisplaying() +", isWirelessDisplaying2: " + hasExternalDisplay())
            LogUtil.warn("[MediaRouter] fg: getDualWifiState: " + refreshDualWifiState() + " , getDualWifiEnabledStateNormal: " + getDualWifiEnabledStateNormal())

        }

        override fun onBecameBackground() {
            setLastBackgroundTime(System.currentTimeMillis())
            setInForeground(false)
        }
    }

    // 判断当前是否存在无线投屏路由
    private fun hasWirelessRoute(): Boolean {
        // No route is reported until initialize has assigned the router.
        val router = mediaRouter ?: return false
        for (i in 0 until router.routeCount) {
            val displayInfo = router.getRouteAt(i).presentationDisplay
            if(displayInfo != null) {
                // A route counts only when it has a presentation display carrying
                // FLAG_PRESENTATION; routes without a display are skipped.
                if ((displayInfo.flags and Display.FLAG_PRESENTATION) != 0) {
                    LogUtil.debug("[MediaRouter] displayInfo: $displayInfo")
                    return true
                }
            }

        }
        return false
    }

    // 使用另外一种方法判断有没有使用无线传输
    private fun hasExternalDisplay(): Boolean {
        val context = AppUtil.getAppContext() ?: return false
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager? ?: return false

        val displays = displayManager.displays
        for (display in displays) {
            val displayId = display.displayId
            if (displayId != Display.DEFAULT_DISPLAY) {
                if ((display.flags and Display.FLAG_PRESENTATION) != 0) {
                    LogUtil.debug("[MediaRouter] displayInfo: $display")
                    return true
                }
            }
        }
        return false
    }
    private fun hasVivoP2pChange(): Boolean {
        val uid: CharSequence = SysProperty.getProp("net.wifi.vivop2p.uid", "")
        // True only when both the stored uid and the property are non-empty and differ. For
        // example, property "10123" with own uid "10087" gives true, while equal or empty values
        // give false.
        return if (processUid.isNotEmpty()) {
            if (uid.isNotEmpty()) {
                if (processUid != uid) {
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun detectWirelessDisplay(): Boolean {
        return try {
            val vendor = DeviceUtil.getProductManufacture()
            // The system-property check is OR-ed in only for the manufacturer matched here; other
            // devices rely on routes alone.
            if (vendor.lowercase(Locale.ROOT) == "vivo") {
                hasWirelessRoute() || hasVivoP2pChange()
            } else {
                hasWirelessRoute()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }


    private fun getDualWifiEnabledStateNormal(): Int{
        // staConcurrencyForMultiInternetMode exists only from API 33 (TIRAMISU), so older devices
        // report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 0
        }
        val wifiManager = AppUtil.getAppContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        return wifiManager.staConcurrencyForMultiInternetMode
    }


    /**
     * The matched-manufacturer branch returns these codes: 0 for no Wi-Fi, 1 for one network with
     * reflective state 0, 2 for two networks with state 1, 3 for one network with state 1, 4 for
     * state 2 or 3, and -1 for an unknown state. Other devices return the raw Wi-Fi network count,
     * and any exception gives -1.
     */
    private fun computeDualWifiState(): Int {
        return try {
            val vendor = DeviceUtil.getProductManufacture()

            val context = AppUtil.getAppContext()
            if (vendor.lowercase(Locale.ROOT)=="vivo"){
                val wifiNumber = countWifiNetworks(1)
                LogUtil.debug("[MediaRouter] vivo wifiNumber: " + wifiNumber)
                if (wifiNumber == 0){
                    return 0
                }
                // The branches write the field and it is returned afterwards, so an unmatched case
                // keeps the previous value. For example, two networks with state 0 assign nothing.
                // A missing app context makes !! throw, which ends as -1.
                when (getDualWifiEnabledState(context!!)) {
                    0 -> { if (wifiNumber == 1) dualWifiState = 1 }
                    1 -> {if (wifiNumber == 2) dualWifiState = 2; if (wifiNumber == 1) dualWifiState = 3}
                    2,3 -> { dualWifiState = 4 }
                    else -> { dualWifiState = -1 }
                }
                dualWifiState
            } else {
                val wifiNumber = countWifiNetworks(0)
                LogUtil.debug("[MediaRouter] normal wifiNumber: " + wifiNumber)
                wifiNumber
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * 获取双 wifi 状态
     */
    private fun getDualWifiEnabledState(context: Context): Int {
        // Looked up by reflection, so it resolves only where the platform's WifiManager provides
        // such a method. Any failure returns 0, which the caller treats like state 0.
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            val method = wifiManager.javaClass.getMethod("getDualWifiEnabledState")
            method.invoke(wifiManager) as Int
        } catch (e: Exception) {
            0
        }
    }

    /**
     * - mode: 0 普通模式
     * - mode: 1 vivo 双 wifi
     */
    fun countWifiNetworks(mode: Int): Int {
        val context = AppUtil.getAppContext() ?: return 0
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A network with null capabilities is never counted; in mode 0 only the standard Wi-Fi
        // transport counts.
        return cm.allNetworks.count { network ->
            val caps = cm.getNetworkCapabilities(network)
            if (mode == 1) {
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    return@count true
                }
                // This is reached only for non-Wi-Fi networks; it reads TRANSPORT_EXTWIFI
                // reflectively from NetworkCapabilities. Where that field or method is absent, the
                // exception propagates out of countWifiNetworks, and computeDualWifiState turns it
                // into -1.
                if (caps != null) {
                    caps.javaClass
                        .getMethod("hasTransport", Int::class.java)
                        .invoke(caps, caps.javaClass.getDeclaredField("TRANSPORT_EXTWIFI").getInt(null)) as Boolean
                } else {
                    false
                }
            } else {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }
    }

    class RouteCallback : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, routeInfo: RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteAdded: $routeInfo")
            // Any added live-video route sets the flag, without the presentation-display check
            // that hasWirelessRoute applies.
            setWirelessDisplaying(true)
        }

        override fun onRouteChanged(router: MediaRouter, routeInfo: RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteChanged: $routeInfo")
        }

        override fun onRouteGrouped(
            router: MediaRouter,
            routeInfo: RouteInfo,
            group: MediaRouter.RouteGroup,
            index: Int
        ) {
            LogUtil.debug("[MediaRouter] onRouteGrouped: $routeInfo")
        }

        override fun onRouteRemoved(router: MediaRouter, routeInfo: RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteRemoved: $routeInfo")
            // Removing any single route clears the flag, even if other routes remain.
            setWirelessDisplaying(false)
        }

        override fun onRouteSelected(router: MediaRouter, type: Int, routeInfo: RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteSelected: $type")
        }

        override fun onRouteUngrouped(
            router: MediaRouter,
            routeInfo: RouteInfo,
            group: MediaRouter.RouteGroup
        ) {
            LogUtil.debug("[MediaRouter] onRouteUngrouped: $routeInfo")
        }

        override fun onRouteUnselected(router: MediaRouter, type: Int, routeInfo: RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteUnselected: $type")
        }

        override fun onRouteVolumeChanged(router: MediaRouter, routeInfo: RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteVolumeChanged: $routeInfo")
        }
    }
}
