package com.fenvitix.api;

import android.app.Activity;

/**
 * Entry point of the SDK: the game hands in its activity once, and the helpers read it back.
 */
public class INTLSDK {
    private static volatile Activity activity;

    public static void initialize(Activity gameActivity) {
        activity = gameActivity;
    }

    /** Null until initialize() has run. */
    public static Activity getActivity() {
        return activity;
    }
}
