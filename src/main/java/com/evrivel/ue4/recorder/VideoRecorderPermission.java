package com.evrivel.ue4.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Lightweight runtime permission helpers for video recording.
 *
 * All methods are static - no instance state needed.
 */
public class VideoRecorderPermission {

    private static final String LOG_TAG = "VideoRecorderPermission";

    /** Request code for permission result */
    public static final int REQUEST_CODE = 95270;

    /**
     * Native callback reporting the permission result.
     */
    public static native void nativeOnPermissionResult(boolean granted);

    /**
     * Check if a permission is currently granted.
     */
    public static boolean checkPermission(Activity activity, String permission) {
        // A null activity reports false without calling nativeOnPermissionResult.
        if (activity == null) {
            Log.e(LOG_TAG, "checkPermission: activity is null");
            return false;
        }
        // Only PERMISSION_GRANTED counts as granted.
        boolean granted = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED;
        Log.d(LOG_TAG, "checkPermission: " + permission + " = " + (granted ? "granted" : "denied"));
        return granted;
    }

    /**
     * Request a runtime permission. Runs on UI thread.
     * Reports denied via nativeOnPermissionResult() when there is no activity.
     */
    public static void requestPermission(Activity activity, String permission) {
        // Without an activity nothing can be asked, so native code is told denied at once.
        if (activity == null) {
            Log.e(LOG_TAG, "requestPermission: activity is null, reporting denied");
            nativeOnPermissionResult(false);
            return;
        }
        Log.d(LOG_TAG, "requestPermission: requesting " + permission);
        // requestPermissions must run on the UI thread. The result comes back to the activity
        // tagged with REQUEST_CODE, not through this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
            }
        });
    }

    /**
     * Show an alert dialog directing the user to app settings for manual permission grant.
     */
    public static void showSettingsAlert(Activity activity) {
        if (activity == null) {
            Log.e(LOG_TAG, "showSettingsAlert: activity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling does nothing and reports no result to native code.
                new AlertDialog.Builder(activity)
                        .setTitle("Permission Required")
                        .setMessage("Recording requires storage write permission. Please enable it in Settings.")
                        .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package: URI opens this app's own details page in system
                                // settings.
                                i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(i);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setCancelable(true)
                        .show();
            }
        });
    }
}
