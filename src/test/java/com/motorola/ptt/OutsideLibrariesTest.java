/*
 * Exercises two screens that depend on outside libraries, under Robolectric. The first test turns
 * on end-user logging and checks that a logged line lands in the encrypted log file only in
 * unreadable form. The second opens the call's map screen for a location and checks the camera,
 * the marker's info window and the geo link that a tap starts. Both tests rely on setUp, which
 * grants permissions and binds the app's service before any activity is built.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Outside libraries as the app's screens use them: end-user logging through logback into an
 * encrypted file, and the call's map screen marking the caller's location.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideLibrariesTest {
    private MainApp mApp;

    @Before
    public void setUp() {
        mApp = MainApp.getInstance();
        // Permissions are granted before the service is bound, so the binding and every screen
        // built later find them already held.
        shadowOf(mApp).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(mApp).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        mApp.bindNdmService();
        // Runs the queued main-thread work so the service binding has finished before a test body
        // starts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void endUserLoggingWritesAnEncryptedLog() throws Exception {
        // Configuration registration allows log upload.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("preference_log_file_upload_enabled", "TRUE").commit();
        EndUserLoggingActivity activity = Robolectric.setupActivity(EndUserLoggingActivity.class);
        View toggle = activity.findViewById(R.id.toggleButton2);
        // The first click turns end-user logging on, and the upload preference set above makes the
        // screen ask through a dialog.
        toggle.performClick();
        // "Send" is still enabled, so the user confirms that a new session starts over.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        String secret = "ptt to 1002 granted, floor taken";
        OLog.i("OutsideLibrariesTest", secret);
        // The second click turns logging off again before the file is read.
        toggle.performClick();

        File log = new File(mApp.getFilesDir(), "encrypted.log");
        // The secret is 32 chars, so the file must hold more than 16 + 32 = 48 bytes.
        byte[] bytes = Files.readAllBytes(log.toPath());
        // More than the 16-byte IV: the line is there, but not as plain text.
        assertTrue(bytes.length > 16 + secret.length());
        // ISO-8859-1 maps every byte to exactly one char, so this searches the raw bytes for the
        // plain phrase.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("floor taken"));
    }

    @Test
    public void mapScreenMarksTheCallersLocation() {
        Intent intent = new Intent(mApp, PrivateCallActivity.class);
        intent.putExtra("address", "100*2*2");
        PrivateCallActivity activity = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                .setup().get();
        LocationInfo location = new LocationInfo();
        location.setCoordinates(48.8584, 2.2945);
        location.setDescription("Paris");
        // Passes null as the second argument and a name that the info window is expected to show.
        activity.setMapScreen(location, null, "Bob");
        ShadowLooper.idleMainLooper();

        // The map takes the place of the conversation: the map frame shows and the conversation
        // frame is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_space).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.conversation_frame).getVisibility());
        MapView mapView = (MapView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map_space).getView();
        GoogleMap map = mapView.getMap();
        // The camera centers on the given latitude at zoom 15.
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        // The marker's info window names the caller; a tap opens its position in a maps app.
        TextView name = (TextView) mapView.findViewById(R.id.name);
        assertEquals("Bob", name.getText().toString());
        assertEquals("Paris", ((TextView) mapView.findViewById(R.id.location)).getText().toString());
        // The map view's last child is clicked as the tap target, and the started intent must
        // carry a geo URI with both coordinates to six decimals and zoom 17.
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        assertEquals("geo:48.858400,2.294500?z=17&q=48.858400,2.294500",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
