/*
 * Derives an app-wide foreground or background state from the lifecycle callbacks of every
 * activity in the application. The first get call creates one instance and registers it. Listeners
 * sit in a copy-on-write list, so each notification loop runs over a snapshot and a listener added
 * meanwhile doesn't disturb it. Because a pause always notifies while a resume notifies only after
 * a pause, moving from activity A to activity B (A pauses, B resumes) gives one background event
 * followed by one foreground event.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app goes to the background (an activity pauses) and comes back (an
 * activity resumes after that).
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ForegroundCallbacks instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts true, so the first resume after registration sends no event.
     */
    private boolean foreground = true;

    /**
     * The first call registers the single instance on the application.
     */
    public static synchronized ForegroundCallbacks get(Context context) {
        if (instance == null) {
            instance = new ForegroundCallbacks();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (foreground) {
            return;
        }
        foreground = true;
        for (Listener listener : listeners) {
            listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // No check here: each pause notifies again, even when several pauses come back to back.
        foreground = false;
        for (Listener listener : listeners) {
            listener.onBecameBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
