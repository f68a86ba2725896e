/*
 * Tests a PermissionSession built as the game builds it, with a listener that records each
 * outcome, in order, in results. The tests call onRequestPermissionsResult directly, as the
 * activity would pass it on, and steer the shadow's rationale flags and AlertDialog buttons. They
 * cover these cases: a grant, either after a request or already held; a denial with a rationale
 * due, which asks again or ends in denied; a denial with no rationale, which reports denied and
 * offers the settings screen; and a null permission list.
 */
package com.telrano.game.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telrano.game.yxasg.R;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionSessionTest {
    private static final int REQUEST_CODE = 7;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Indexed with PERMISSIONS: camera granted, audio denied, so one denial among grants must
     * count as a denial.
     */
    private static final int[] AUDIO_DENIED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    private AppActivity activity;
    /**
     * Compared through toString, which checks the order and the number of callbacks in one
     * assertion.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** A session as the game builds it; the game hands on the activity's results. */
    private PermissionSession session(String[] permissions) {
        return new PermissionSession(REQUEST_CODE, activity)
                .setPermissions(permissions)
                .setRationaleText(R.string.permission_auth)
                .onPermission(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        results.add("granted");
                    }

                    @Override
                    public void onPermissionDenied() {
                        results.add("denied");
                    }
                });
    }

    /** Sets whether a rationale is due for the denied permission; the granted one before it says the opposite. */
    private void setRationale(boolean due) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, due);
        // Giving the granted permission the opposite answer shows that the session checks the
        // rationale for the denied permission, not for the first one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, !due);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the dialog's click handling that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedAlreadyOrAfterRequest() {
        PermissionSession session = session(PERMISSIONS);
        // Without the permissions held, start() requests them with the session's code and reports
        // nothing until a result arrives.
        session.start();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(REQUEST_CODE, request.requestCode);
        assertEquals(PERMISSIONS, request.requestedPermissions);
        assertTrue(results.isEmpty());

        session.onRequestPermissionsResult(REQUEST_CODE, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[granted]", results.toString());

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Once the permissions are held, start() reports granted at once, within the call.
        session.start();
        assertEquals("[granted, granted]", results.toString());
    }

    @Test
    public void deniedWithRationaleAsksAgainOrCancels() {
        setRationale(true);
        PermissionSession session = session(PERMISSIONS);
        session.onRequestPermissionsResult(REQUEST_CODE, PERMISSIONS, AUDIO_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // When a rationale is due, the positive button carries the rationale text, and the
        // listener stays silent while the dialog is open.
        assertEquals(activity.getString(R.string.permission_auth), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertTrue(results.isEmpty());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Pressing it requests the permissions again with the same code.
        assertEquals(REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        session.onRequestPermissionsResult(REQUEST_CODE, PERMISSIONS, AUDIO_DENIED);
        // A second denial followed by the negative button ends the session as denied, reported
        // once.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[denied]", results.toString());
    }

    @Test
    public void deniedWithoutRationaleOffersSettings() {
        setRationale(false);
        session(PERMISSIONS).onRequestPermissionsResult(REQUEST_CODE, PERMISSIONS, AUDIO_DENIED);
        // With no rationale due, denied is reported at once, before the user chooses anything in
        // the dialog.
        assertEquals("[denied]", results.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.auth_confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The positive button opens this app's details page in system settings, addressed by a
        // package: URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void noPermissionsIsDenied() {
        // A null permission list is reported as denied, and no request is made.
        session(null).start();
        assertEquals("[denied]", results.toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
