/*
 * Runnable that finishes the bridge's screen; it acts only when the bridge's context is an
 * Activity.
 */
package ui;

import android.app.Activity;

import app.webbridge.JsBridge;

/**
 * Kind 1 (the only one): finishes the bridge's screen.
 */
public final class CloseRunnable implements Runnable {
    public final JsBridge bridge;
    public final int kind;

    public CloseRunnable(JsBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any other context, such as an application context, has no screen to finish, so the run
        // does nothing.
        if (bridge.context instanceof Activity) {
            ((Activity) bridge.context).finish();
        }
    }
}
