/*
 * Checks MainActivity's volume control, its control menu, and its route back to login once the
 * account is removed. Mandatory and storage permissions are granted, the welcome flow is marked
 * complete, and an account is set up. The test then checks that the volume bar spans the
 * voice-call stream's maximum plus NDMAudioManager's boost steps, and that one volume-down key
 * press lowers both the level and the bar by one. After the account is removed, the activity is
 * cycled through the background, and the started intents must lead from MainActivity to
 * AccountSettingsActivity and on to AuthenticatorActivity.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.permission.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's controls (VolumeFragment) and its way back to login once the account is gone
 * (AccountSettingsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenControlsTest {

    /**
     * This drains the activity's queue of started intents until one names the given class. Intents
     * for other classes are consumed on the way, and null is returned once the queue is empty.
     * Each started intent is expected to carry an explicit component.
     */
    private static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void volumeKeysStepThePttVolumeAndALostAccountLeadsToLogin() {
        MainApp app = MainApp.getInstance();
        shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true).apply();
        // The account and its NDM account string are both stored before setup, so MainActivity
        // starts with an account present.
        AccountHelper.newAccount(app, "100*1*1", "pw");
        AccountHelper.setNdmAccount(app, "100*1*1;pw;1;server;");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.setup().get();
        NDMAudioManager audio = NDMAudioManager.getInstance();
        SeekBar volume = (SeekBar) main.findViewById(R.id.volume_seekbar);
        // The bar's maximum is the stream's own maximum plus the boost steps, so the boost levels
        // sit above the system range on the same bar.
        int max = app.getSystemService(AudioManager.class)
                .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + NDMAudioManager.AUDIO_BOOST_STEPS;
        assertEquals(max, volume.getMax());
        // The starting level is read after setup, so the check is relative: one key press must
        // move both values to level - 1.
        int level = audio.getCurrentVolumeLevel();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(level - 1, audio.getCurrentVolumeLevel());
        assertEquals(level - 1, volume.getProgress());

        main.expandControlMenu();
        assertEquals(View.VISIBLE, main.findViewById(R.id.deleteButton).getVisibility());
        // When expanded, the menu shows the delete button but keeps the location icon gone.
        assertEquals(View.GONE, main.findViewById(R.id.locationPhoto).getVisibility());

        // the account goes away while the screen is in the background
        AccountHelper.removeAccount(app);
        // A full pause-to-resume cycle makes the activity come back to the foreground after the
        // account has been removed, and this is where it must start AccountSettingsActivity.
        controller.pause().stop().restart().start().resume();
        Intent accountSettings = nextStarted(main, AccountSettingsActivity.class);
        assertNotNull(accountSettings);

        AccountSettingsActivity activity = Robolectric.buildActivity(
                AccountSettingsActivity.class, accountSettings).create().get();
        Intent login = nextStarted(activity, AuthenticatorActivity.class);
        // The login screen opened from account settings carries no username and has auto-login
        // turned off.
        assertEquals(null, login.getStringExtra("username"));
        assertEquals(false, login.getBooleanExtra(AuthenticatorActivity.EXTRA_AUTO_LOGIN, true));
    }
}
