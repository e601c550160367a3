/*
 * Device identity from Build, plus version lookups of installed packages.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.os.Build;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static String getProductManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getProductBrand() {
        return Build.BRAND;
    }

    /**
     * Version code of an installed package, -1 when it is not installed.
     */
    public static long getAPPVersionCode(Context context, String pkg) {
        try {
            // Catches every Exception, not only NameNotFoundException, so any lookup failure reads
            // as not installed.
            return context.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode();
        } catch (Exception e) {
            return -1;
        }
    }
}
