/*
 * Checks that VideoRecorderPermission reports a permission once granted and requests it with its
 * own REQUEST_CODE. It also checks that the settings alert's positive button opens this app's
 * details screen, and that a request with no activity is answered to the native side as denied.
 * Each test uses a fresh, fully set-up activity.
 */
package com.evrivel.ue4.recorder;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderPermissionTest {
    /**
     * setup() takes the activity through create, start and resume, so dialogs and permission
     * requests can attach to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void checkAndRequestPermission() {
        // Robolectric starts with the permission not granted, so the check must report false
        // before grantPermissions.
        assertFalse(VideoRecorderPermission.checkPermission(activity, WRITE_EXTERNAL_STORAGE));
        shadowOf(activity).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(VideoRecorderPermission.checkPermission(activity, WRITE_EXTERNAL_STORAGE));

        VideoRecorderPermission.requestPermission(activity, WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the class constant, which is what callers must match on in their
        // result handler.
        assertEquals(VideoRecorderPermission.REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void settingsAlertOpensAppDetails() {
        VideoRecorderPermission.showSettingsAlert(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, so the looper is idled before looking for
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The intent data is a "package:" URI naming this app, so the settings screen opens on its
        // own entry.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.getData());
    }

    @Test
    public void engineHearsDeniedWithoutActivity() {
        System.loadLibrary("ue4engine"); // plays the engine, which loads its native side
        // With no activity to ask, the request cannot be made, and the result is passed straight
        // to the engine.
        VideoRecorderPermission.requestPermission(null, WRITE_EXTERNAL_STORAGE);
        // The loaded library stores the result it received in this system property. "false" means
        // a denial was delivered.
        assertEquals("false", System.getProperty("nativeOnPermissionResult"));
    }
}
