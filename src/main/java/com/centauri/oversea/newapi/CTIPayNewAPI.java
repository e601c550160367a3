package com.centauri.oversea.newapi;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Hands out the application context, read from the framework's ActivityThread.
 */
public final class CTIPayNewAPI {
    private static final CTIPayNewAPI instance = new CTIPayNewAPI();

    public static CTIPayNewAPI singleton() {
        return instance;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
