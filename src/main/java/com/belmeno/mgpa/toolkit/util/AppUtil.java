package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.pm.PackageManager;

import org.joor.Reflect;

/**
 * The host application, read from the framework whenever it is asked for.
 */
public final class AppUtil {
    private AppUtil() {
    }

    public static Context getAppContext() {
        return Reflect.onClass("android.app.ActivityThread").call("currentApplication").get();
    }

    public static String getGamePackageName() {
        return getAppContext().getPackageName();
    }

    /**
     * Throws when the package or its meta-data can't be read; callers catch it.
     */
    public static String getMetaString(String key) throws PackageManager.NameNotFoundException {
        Context context = getAppContext();
        return context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(key);
    }
}
