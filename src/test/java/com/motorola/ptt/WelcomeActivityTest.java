/*
 * Walks the first-start flow across three activities: each started intent is read from
 * Robolectric's shadow, and the next activity is built from it by hand. Accepting must set both
 * the welcome-complete and upgrade-completed preferences and hand back to MainActivity, which then
 * opens the login screen with auto-login off. Declining must finish without storing the flag or
 * starting another activity.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.authenticator.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * First start: MainActivity sends the user to the welcome screen; accepting the terms completes
 * the welcome flow and MainActivity then goes on to login.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void acceptingTermsLeadsFromFirstStartToLogin() {
        // The flags are read from the default shared preferences of the app instance, the same
        // store the assertions below check.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
        // an upgrade is pending too (MainApp.checkUpgradeScenarios)
        prefs.edit().putBoolean("preference_upgrade_completed", false).apply();

        // Only create() runs, so the redirect to the welcome screen must already happen there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome)
                .setup().get();
        // Accepting is expected to write both flags, so the upgrade flag set to false above must
        // read true afterwards.
        activity.findViewById(R.id.welcome_accept).performClick();

        assertTrue(prefs.getBoolean("preferences_welcome_complete", false));
        assertTrue(prefs.getBoolean("preference_upgrade_completed", false));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // no account yet: MainActivity opens the login screen
        main = Robolectric.buildActivity(MainActivity.class, next).create().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        // The default is true here, so the check passes only when the intent carries an explicit
        // false.
        assertFalse(login.getBooleanExtra(AuthenticatorActivity.EXTRA_AUTO_LOGIN, true));
    }

    @Test
    public void decliningKeepsTheWelcomeFlowOpen() {
        // Built without an intent and on fresh preferences, so welcome-complete starts out false.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.welcome_decline).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("preferences_welcome_complete", false));
        // Null means declining started no activity at all.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
