/*
 * Identifies the device vendor or vendor OS by comparing the manufacturer and brand strings from
 * DeviceUtil, lowercased, against fixed names. For several vendors it then falls back to checking
 * for a non-empty vendor-specific system property, read through getSysProperty. It also reports
 * whether a package is installed, using PackageManager. The object keeps no state: manufacturer
 * and brand are fetched again on every access.
 */
package com.belmeno.mgpa.toolkit.util

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import java.util.Locale

object OSUtil {
    /**
     * A null from DeviceUtil becomes an empty string, so the comparisons below cannot throw and
     * simply fail to match.
     */
    private val manufacturer: String
        private get() {
            val value = DeviceUtil.getProductManufacture()
            return value ?: ""
        }

    private val brand: String
        private get() {
            val value = DeviceUtil.getProductBrand()
            return value ?: ""
        }

    /**
     * The checks run in order: manufacturer, then brand (which also accepts "redmi"), then the
     * MIUI property. The first match returns true.
     */
    fun isXiaomi(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "xiaomi" ||
            manufacturer.toLowerCase(Locale.getDefault()) == "blackshark"
        ) {
            return true
        }
        if (brand.toLowerCase(Locale.getDefault()) == "xiaomi" ||
            brand.toLowerCase(Locale.getDefault()) == "blackshark" ||
            brand.toLowerCase(Locale.getDefault()) == "redmi"
        ) {
            return true
        }
        // With an empty default, a missing property and a reflection failure both give an empty
        // value, so either counts as no match.
        val value = getSysProperty("ro.miui.ui.version.name", "")
        return !TextUtils.isEmpty(value)
    }

    fun isVivo(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "vivo") {
            return true
        }
        if (brand.toLowerCase(Locale.getDefault()) == "vivo") {
            return true
        }
        val value = getSysProperty("ro.vivo.os.version", "")
        return !TextUtils.isEmpty(value)
    }

    /**
     * OnePlus and realme devices return true here as well, by manufacturer or by brand.
     */
    fun isOppo(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "oneplus" ||
            manufacturer.toLowerCase(Locale.getDefault()) == "realme" ||
            manufacturer.toLowerCase(Locale.getDefault()) == "oppo"
        ) {
            return true
        }
        if (brand.toLowerCase(Locale.getDefault()) == "oneplus" ||
            brand.toLowerCase(Locale.getDefault()) == "realme" ||
            brand.toLowerCase(Locale.getDefault()) == "oppo"
        ) {
            return true
        }
        val value = getSysProperty("ro.build.version.opporom", "")
        return !TextUtils.isEmpty(value)
    }

    /**
     * Honor devices also return true here. A caller that must tell Huawei and Honor apart has to
     * test isHonor first.
     */
    fun isHuawei(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "huawei" ||
            manufacturer.toLowerCase(Locale.getDefault()) == "honor"
        ) {
            return true
        }
        if (brand.toLowerCase(Locale.getDefault()) == "huawei" ||
            brand.toLowerCase(Locale.getDefault()) == "honor"
        ) {
            return true
        }
        val value = getSysProperty("ro.build.version.emui", "")
        return !TextUtils.isEmpty(value)
    }

    /**
     * There is no system-property fallback here, only exact name matches on manufacturer or brand.
     */
    fun isSamsung(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "samsung") {
            return true
        }
        return if (brand.toLowerCase(Locale.getDefault()) == "samsung") {
            true
        } else false
    }

    fun isZTE(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "zte") {
            return true
        }
        return if (brand.toLowerCase(Locale.getDefault()) == "zte") {
            true
        } else false
    }

    /**
     * Only the property is checked. Manufacturer and brand are not consulted, so this can be true
     * alongside any vendor check.
     */
    fun isFreemeOS(): Boolean {
        val value = getSysProperty("ro.build.freeme.label", "")
        return !TextUtils.isEmpty(value)
    }

    fun isASUS(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "asus") {
            return true
        }
        return if (brand.toLowerCase(Locale.getDefault()) == "asus") {
            true
        } else false
    }

    fun isMeizu(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "meizu") {
            return true
        }
        return if (brand.toLowerCase(Locale.getDefault()) == "meizu") {
            true
        } else false
    }

    fun isNubia(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "nubia") {
            return true
        }
        return if (brand.toLowerCase(Locale.getDefault()) == "nubia") {
            true
        } else false
    }

    fun isHonor(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "honor") {
            return true
        }
        return if (brand.toLowerCase(Locale.getDefault()) == "honor") {
            true
        } else false
    }

    /**
     * "zuk" is accepted only as a brand, not as a manufacturer. There is no property fallback.
     */
    fun isLenovo(): Boolean {
        if (manufacturer.toLowerCase(Locale.getDefault()) == "lenovo" ||
            manufacturer.toLowerCase(Locale.getDefault()) == "motorola"
        ) {
            return true
        }
        if (brand.toLowerCase(Locale.getDefault()) == "lenovo" ||
            brand.toLowerCase(Locale.getDefault()) == "motorola" ||
            brand.toLowerCase(Locale.getDefault()) == "zuk"
        ) {
            return true
        }
        return false
    }

    fun checkAppExsits(context: Context, pkgName: String): Boolean {
        try {
            // Flag 0 asks for no extra package details. A package that is not installed throws,
            // and the catch below logs it and returns false.
            val info = context.packageManager.getPackageInfo(pkgName, 0)
            if (info != null) {
                return true
            }
        } catch (e: Exception) {
            LogUtil.debug("check app exsit exception! app: $pkgName")
        }
        return false
    }

    // Reads a system property through the hidden android.os.SystemProperties API
    fun getSysProperty(key: String?, defaultInfo: String?): String? {
        try {
            // Any failure, such as the class or method not being found or the invoke being
            // refused, is caught below and yields defaultInfo.
            @SuppressLint("PrivateApi") val spClz =
                Class.forName("android.os.SystemProperties")
            val method = spClz.getMethod(
                "get",
                String::class.java, String::class.java
            )
            // The get(String, String) method is static, so the receiver passed to invoke is
            // ignored.
            val value: String? = method.invoke(spClz, key, defaultInfo) as String?
            if (value == null) {
                return defaultInfo
            }
            return value
        } catch (e: Exception) {
            LogUtil.debug("get system property invoke error: $key")
        }
        return defaultInfo
    }

    fun isCoolpad(context: Context): Boolean {
        // Coolpad is detected by whether this package is installed, not by manufacturer or brand.
        val pkgName = "com.coolpad.deviceidsupport"
        try {
            context.packageManager.getPackageInfo(pkgName, 0)
            return true
        } catch (e: Exception) {
        }
        return false
    }
}
