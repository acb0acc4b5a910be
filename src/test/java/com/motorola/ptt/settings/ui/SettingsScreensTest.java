/*
 * Builds SettingsActivity under Robolectric with the mandatory permissions granted and a PTT
 * account with NDM credentials stored, then follows what it starts. A pending upgrade sends it to
 * UpgradeAlertActivity and finishes it. A stored forced-upgrade campaign message leads to
 * UpgradeActivity. The about dialog and the MyInfo settings path are checked in their own test.
 * Each hand-off is replayed by building the started activity from the intent that nextStarted
 * captured.
 */
package com.motorola.ptt.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.UpgradeActivity;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.campaign.CampaignMessagesDAO;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.update.UpgradeAlertActivity;
import com.motorola.ptt.util.SerializationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private MainApp mApp;

    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mApp = MainApp.getInstance();
        // Granted before any activity is built, and the account is set up right after, so every
        // test starts from the same logged-in state.
        shadowOf(mApp).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        AccountHelper.newAccount(mApp, "100*1*1", "pw");
        AccountHelper.setNdmAccount(mApp, "100*1*1;pw;1;server;");
    }

    /**
     * Pops started intents until one targets type, discarding any before it. Returns null once the
     * queue is empty.
     */
    private Intent nextStarted(android.app.Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void pendingUpgradeIsAnnouncedOnceFromSettings() {
        // Marks an upgrade as not yet completed, the state the settings screen is asserted to hand
        // off and finish on.
        mPrefs.edit().putBoolean("preference_upgrade_completed", false).apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.isFinishing());
        Intent alert = nextStarted(settings, UpgradeAlertActivity.class);

        UpgradeAlertActivity activity = Robolectric.buildActivity(UpgradeAlertActivity.class, alert)
                .setup().get();
        // The latest dialog is the support-library AlertDialog, so its message view and positive
        // button can be read directly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.app_upgrade_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's dismissal is processed on the main looper, so the activity is only finishing
        // after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpgradeCannotBePutOffAndIsRecorded() throws Exception {
        CampaignMessage message = new CampaignMessage();
        message.setMessageId("c42");
        message.setAction("FORCE_UPGRADE");
        message.setInstructions("Install version 9");
        message.setUpgradeLink("https://ptt-service.example/app");
        // The campaign message is serialized into preferences, where SettingsActivity reads it on
        // creation.
        mPrefs.edit().putString("preference_config_reg_force_instruction",
                SerializationUtils.toString(message)).apply();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent upgrade = nextStarted(settings, UpgradeActivity.class);
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, upgrade)
                .setup().get();
        assertEquals("Install version 9",
                ((TextView) activity.findViewById(R.id.upgrade_message)).getText().toString());
        // A GONE later button leaves no way to put the upgrade off; the next line checks that the
        // message id c42 was recorded.
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_later_button).getVisibility());
        assertTrue(new CampaignMessagesDAO().hasCampaign(mApp, "c42"));

        // The upgrade button must open the message's upgrade link with ACTION_VIEW.
        activity.findViewById(R.id.upgrade_button).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://ptt-service.example/app", link.getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndMyInfoSettingsLeadToSharing() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Dialog id 0 is the about dialog. Its text is the about_message format filled with the
        // app name and the package's versionName.
        settings.showDialog(0);
        Dialog about = ShadowDialog.getLatestDialog();
        String version = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        assertEquals(mApp.getString(R.string.about_message, mApp.getString(R.string.app_name), version),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());

        MyInfoSettingsActivity myInfo = Robolectric.buildActivity(MyInfoSettingsActivity.class)
                .setup().get();
        MyInfoSettingsFragment fragment = (MyInfoSettingsFragment) myInfo.getFragmentManager()
                .findFragmentById(R.id.content_frame);
        android.preference.PreferenceScreen items = (android.preference.PreferenceScreen)
                fragment.findPreference("preferences_myinfo_items_enable");
        // The click listener is called directly rather than through a view click, and must start
        // MyInfoShareActivity.
        items.getOnPreferenceClickListener().onPreferenceClick(items);
        Intent share = shadowOf(myInfo).getNextStartedActivity();
        assertEquals(MyInfoShareActivity.class.getName(), share.getComponent().getClassName());

        MyInfoShareActivity shareActivity = Robolectric.buildActivity(MyInfoShareActivity.class, share)
                .setup().get();
        // The share screen hosts MyInfoShareFragment in content_frame.
        assertTrue(shareActivity.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof MyInfoShareFragment);
    }
}
