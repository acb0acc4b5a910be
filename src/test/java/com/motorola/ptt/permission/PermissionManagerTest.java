/*
 * Builds PermissionManager's permission-denied dialog on a plain AppCompatActivity and shows it.
 * It checks the dialog's full message text. It then presses the positive button and checks that
 * the app's own details settings page is started and that the activity finishes.
 */
package com.motorola.ptt.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.motorola.ptt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionManagerTest {

    /** The denied-permission dialog names the app in both texts and sends the user to its settings page. */
    @Test
    public void deniedDialogNamesAppAndOpensItsSettings() {
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        // Set before setup(), which runs onCreate and inflates the activity's views with whatever
        // theme is in force at that point.
        activity.setTheme(R.style.Theme_Moto);
        controller.setup();

        AlertDialog dialog = PermissionManager.getPermissionDeniedDialog(activity,
                R.string.permission_denied_message_min).create();
        dialog.show();
        // Idling lets the dialog finish showing, so findViewById can find its message view.
        ShadowLooper.idleMainLooper();

        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("PTT needs the mandatory permissions to turn the service on.\n\n"
                + "Open Settings, then Apps, PTT, Permissions, and allow them.",
                message.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records the start; this call takes the recorded intent off the queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The "package:" URI scopes the settings page to this app.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        // The positive button's handler also finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
