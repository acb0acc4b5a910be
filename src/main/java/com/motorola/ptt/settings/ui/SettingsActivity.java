/*
 * Hosts the push-to-talk settings screen by placing a SettingsFragment in the content frame. It
 * keeps the service-enabled checkbox, the action bar home/up buttons and related preferences in
 * step with account status. Each resume registers the activity as an NdmAccount status observer,
 * which onPause removes. It then reads default shared preferences to redirect to upgrade screens,
 * refreshes the fragment's sections, and applies intent extras that can force deactivation or
 * request mandatory permissions. The permission result feeds back into setServiceActive, which
 * switches the service, rebinds it and toggles home navigation.
 */
package com.motorola.ptt.settings.ui;

import android.accounts.Account;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.motorola.ptt.AboutDialog;
import com.motorola.ptt.EulaDialog;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.UpgradeActivity;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.update.UpgradeAlertActivity;
import com.motorola.ptt.util.SerializationUtils;

import java.io.IOException;

public class SettingsActivity extends BaseSettingsActivity implements NdmAccount.AccountStatusObserver {

    /**
     * Read once in checkMandatoryPermissions and then stripped from the intent, so a later resume
     * does not act on it again. The same holds for EXTRA_DEACTIVATE.
     */
    public static final String EXTRA_ASK_MANDATORY_PERMISSIONS = "EXTRA_ASK_MANDATORY_PERMISSIONS";

    public static final String EXTRA_DEACTIVATE = "EXTRA_DEACTIVATE";

    public static final String PREVIOUS_PTT_KEY_BUNDLE_KEY = "prev_ptt_key";

    /**
     * Passed to PermissionManager when asking for mandatory permissions, and matched in
     * onRequestPermissionsResult to pick out that answer.
     */
    public static final int REQUEST_MANDATORY_PERMISSIONS = 1000;

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Created in onCreate and read by almost every other method, several without a null check, so
     * they depend on onCreate having run first.
     */
    private SettingsFragment mSettingsFragment;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsFragment = new SettingsFragment();
        final FragmentManager fragmentManager = getFragmentManager();

        // Replacing on every onCreate, including recreation, puts a fresh fragment in place.
        // commitAllowingStateLoss lets the commit go through even after state has been saved,
        // instead of throwing.
        fragmentManager.beginTransaction().replace(R.id.content_frame, mSettingsFragment).commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_MANDATORY_PERMISSIONS) {
            // A full grant turns the service on, and any denial turns it off, before the dialog
            // logic below.
            boolean permissionGranted = PermissionManager.verifyPermissions(grantResults);
            setServiceActive(permissionGranted);
            // The dialog is shown only when the system prompt can no longer appear, because "never
            // ask again" is set. The only remaining route is the app's system details page.
            if (!permissionGranted && PermissionManager.isMandatoryNeverAskAgainChecked(this)) {
                AlertDialog.Builder dialog = PermissionManager.getPermissionDeniedDialog(SettingsActivity.this,
                        R.string.permission_denied_message_min);
                dialog.setPositiveButton(R.string.permission_denied_go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI with this app's package name opens the details page for
                        // this app specifically.
                        intent.setData(Uri.parse("package:" + SettingsActivity.this.getApplication().getPackageName()));
                        SettingsActivity.this.startActivity(intent);
                    }
                });
                dialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }
        // Always forwarded, so the base class still receives results for other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key defaults to true, so only an explicit false stored in preferences launches
        // the upgrade alert.
        boolean upgradeDone = aPrefs.getBoolean("preference_upgrade_completed", true);

        if (!upgradeDone) {
            Intent i = new Intent();
            i.setClass(this, UpgradeAlertActivity.class);
            i.putExtra("dlg_title", getString(R.string.app_name));
            i.putExtra("dlg_message", getString(R.string.app_upgrade_message));
            i.putExtra("dlg_type", UpgradeAlertActivity.ID_APP_UPGRADE_DIALOG);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // Finishing does not end this call, so the remaining refresh steps below still run on
            // this instance.
            finish();
        }
        // Registered here and removed in onPause, so status callbacks reach the activity only
        // while it is in the foreground.
        NdmAccount.addNdmStatusObserver(this);
        // Runs before checkForceDeactivattion and checkMandatoryPermissions, so both read the
        // checkbox as just restored from the "service_enabled" preference.
        updatePushToTalkStatus();
        checkForceUpgradeMessage();
        mSettingsFragment.updateBatteryOptimization();
        mSettingsFragment.updateTalkgroup();
        mSettingsFragment.updateCrowdCall();
        mSettingsFragment.dataRoamingCheckUpdate();
        checkForceDeactivattion();
        checkMandatoryPermissions();

    }

    /**
     * The mere presence of the stored string launches the upgrade screen. Its content only decides
     * which CampaignMessage is passed along.
     */
    private void checkForceUpgradeMessage() {
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String forceUpgradeString = aPrefs.getString("preference_config_reg_force_instruction", null);
        if (forceUpgradeString != null) {
            // Try to deserialize
            CampaignMessage forceUpgradeMessage = null;
            try {
                forceUpgradeMessage = (CampaignMessage) SerializationUtils.fromString(forceUpgradeString);
            } catch (ClassNotFoundException e) {
                OLog.e(TAG, "Unable to convert force upgrade information into object", e);
            } catch (IOException e) {
                OLog.e(TAG, "Unable to parse force upgrade information", e);
            }

            // If it was impossible to parse it then create a simple
            // CampaignMessage object.
            if (forceUpgradeMessage == null) {
                // If deserialization failed, a bare message whose action is FORCE_UPGRADE is
                // built, so a corrupt stored value still leads to the upgrade screen.
                forceUpgradeMessage = new CampaignMessage();
                forceUpgradeMessage.setAction("FORCE_UPGRADE");
            }
            Intent intent = new Intent(this, UpgradeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("campaign_message", forceUpgradeMessage);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no status callback touches the preferences after the
        // activity leaves the foreground.
        NdmAccount.removeNdmStatusObserver(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Up/home goes to MainActivity and closes settings, instead of the default up
            // navigation.
            case android.R.id.home:
                MainActivity.startMe(this);
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Called by NdmAccount and also directly by updatePushToTalkStatus. The checkbox, action bar
     * and statistics change only when the checkbox differs from the new status, so repeated
     * identical notifications log nothing. The summary and registry screen are updated on every
     * call.
     */
    @Override
    public void notifyAccountStatusChanged(boolean enabled) {

        CheckBoxPreference boxServiceEnabled = (CheckBoxPreference) mSettingsFragment.findPreference("service_enabled");
        if (boxServiceEnabled == null) {
            // The fragment may not have its preferences yet, and then nothing is updated.
            return;
        }

        if (boxServiceEnabled.isChecked() != enabled) {
            boxServiceEnabled.setChecked(enabled);
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
            getSupportActionBar().setHomeButtonEnabled(enabled);
            StatisticsLogger.getInstance().setServiceActivated(enabled);
            StatisticsLogger.getInstance().update(StatisticsLogger.OP_ACTIVATION, null, null);
        }

        boxServiceEnabled.setSummary(enabled ? R.string.preferences_enabled_summary : R.string.preferences_disabled_summary);

        final PreferenceScreen registry = (PreferenceScreen) mSettingsFragment.findPreference("preferences_registry");

        if (registry != null) {
            // In subscription or simple-login mode the registry screen is removed outright.
            // Otherwise it just follows the status; for example, enabled=false in normal mode
            // greys it out.
            if (MainApp.isSubscriptionModeOn() || MainApp.isSimpleLoginModeOn()) {
                final PreferenceScreen settingsScreen = (PreferenceScreen) mSettingsFragment.findPreference("settings_screen");
                if (settingsScreen != null) {
                    settingsScreen.removePreference(registry);
                }
            } else {
                registry.setEnabled(enabled);
            }
        }

        if (enabled) {
            // Turning the service on also checks that an account exists and prompts the user if
            // none does.
            displayAccountDialog();
        }

    }

    /**
     * Does nothing when an account is already configured. "Yes" reads the account again, since one
     * may exist by the time the user answers. If found, it starts that account's login intent with
     * auto-login off and closes settings; otherwise it hands off to NdmAccount.checkAccount.
     */
    private void displayAccountDialog() {
        // check if there is an account
        final Account pttAccount = AccountHelper.getCurrentAccount(this);
        if (pttAccount == null) {
            // if not, propose user to create one and display signup
            // popup
            new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.account_not_configured_title)
                    .setMessage(R.string.account_not_configured).setPositiveButton(R.string.yes_label, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final Account pttAccount = AccountHelper.getCurrentAccount(SettingsActivity.this);
                            if (pttAccount != null) {
                                Intent loginIntent = NdmAccount.getAutoLoginIntent(pttAccount.name,
                                        "com.motorola.ptt", true);
                                loginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
                                SettingsActivity.this.startActivity(loginIntent);
                                SettingsActivity.this.finish();
                            } else {
                                NdmAccount.checkAccount(SettingsActivity.this, true, true);
                            }

                        }

                    }).setNegativeButton(R.string.no_label, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            OLog.d(TAG, "setting NDM status: " + false);
                            // Declining to set up an account turns the service back off, and the
                            // resulting status notification then updates the checkbox.
                            NdmAccount.setNdmEnabled(false);
                        }
                    }).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 0 to 5 leaves this null, so no dialog is created.
        AlertDialog dialog = null;
        switch (id) {
            case 0:
                dialog = new AboutDialog(this).create();
                break;
            case 1:
                dialog = new EulaDialog(this).create();
                break;
            case 2:
                // "Yes" clears the Wi-Fi-only setting and "no" leaves it as it is. The dialog
                // cannot be cancelled, so the user must pick one.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.wifi_change_dialog_title)
                        .setMessage(R.string.wifi_change_dialog_message)
                        .setPositiveButton(android.R.string.yes, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mSettingsFragment != null) {
                                    mSettingsFragment.setWifiOnly(false);
                                }
                            }
                        }).setNegativeButton(android.R.string.no, null).setCancelable(false).create();
                break;
            case 3: {
                // "Yes" turns Wi-Fi-only on and opens the system Wi-Fi IP settings, and "no" turns
                // it off. It cannot be cancelled, so one of the two always applies.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.wifi_sleep_policy_dialog_title)
                        .setMessage(R.string.wifi_sleep_policy_dialog_message)
                        .setPositiveButton(android.R.string.yes, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mSettingsFragment != null) {
                                    mSettingsFragment.setWifiOnly(true);
                                }
                                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
                            }
                        })
                        .setNegativeButton(android.R.string.no, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mSettingsFragment != null) {
                                    mSettingsFragment.setWifiOnly(false);
                                }
                            }
                        }).setCancelable(false).create();
                break;
            }
            case 4:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.ptt_touch_button_warning_title)
                        .setMessage(R.string.ptt_touch_button_warning_desc).setPositiveButton(R.string.ok_label, null).create();
                break;
            case 5:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.ptt_camera_button_warning_title)
                        .setMessage(R.string.ptt_camera_button_warning_desc).setPositiveButton(R.string.ok_label, null).create();
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        // Defaults to true like the other reads. With the service off, the task goes to the
        // background; otherwise MainActivity is started. In both cases super then finishes this
        // activity.
        boolean ndmEnabled = aPrefs.getBoolean("service_enabled", true);

        if (!ndmEnabled) {
            moveTaskToBack(true);
        } else {
            MainActivity.startMe(SettingsActivity.this);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MainApp gets the first chance at every key, and a key it handles never reaches the
        // default handling.
        if (MainApp.handleKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the stored preference into the checkbox before notifying. The comparison in
     * notifyAccountStatusChanged then finds them equal, so this path only refreshes the summary,
     * registry and account check without logging. For example, if the pref is false, the checkbox
     * is set false, and notify(false) skips the toggle and shows the disabled summary.
     */
    private void updatePushToTalkStatus() {
        CheckBoxPreference boxServiceEnabled = (CheckBoxPreference) mSettingsFragment.findPreference("service_enabled");
        if (boxServiceEnabled != null) {
            SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
            boolean ndmEnabled = aPrefs.getBoolean("service_enabled", true);
            boxServiceEnabled.setChecked(ndmEnabled);
            notifyAccountStatusChanged(boxServiceEnabled.isChecked());
        }
    }

    private void checkForceDeactivattion() {
        ActionBar actionBar = getSupportActionBar();
        // Acts only when the service checkbox is unchecked. It hides home/up navigation and
        // disables the Wi-Fi-only option so the user cannot leave settings.
        if (actionBar != null && mSettingsFragment != null && !mSettingsFragment.isServiceEnabledChecked()) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            mSettingsFragment.enableWifiOnly(false);
        }
    }

    public void setServiceActive(boolean activate) {
        // The whole switch is skipped while the activation error equals "OMEGA_SIM_BLOCKED". The
        // string comparison needs getOmegaActivationError to return non-null.
        if (!MainApp.getOmegaActivationError().equals("OMEGA_SIM_BLOCKED")) {
            OLog.v(TAG, "setting NDM status: " + activate);
            NdmAccount.setNdmEnabled(activate);
            MainApp.getInstance().bindNdmService();
            ActionBar actionBar = getSupportActionBar();
            // The Wi-Fi-only option follows the service only when an action bar exists, because it
            // sits inside the same check.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(activate);
                actionBar.setHomeButtonEnabled(activate);
                mSettingsFragment.enableWifiOnly(activate);
            }
        }
    }

    /**
     * Runs last in onResume, after the checkbox has been synchronized from preferences.
     */
    private void checkMandatoryPermissions() {
        Intent intent = getIntent();
        boolean deactivateApp = false;
        boolean askMandatoryPermissions = false;

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            deactivateApp = bundle.getBoolean(EXTRA_DEACTIVATE, false);
            askMandatoryPermissions = bundle.getBoolean(EXTRA_ASK_MANDATORY_PERMISSIONS, false);
            if (deactivateApp) {
                intent.removeExtra(EXTRA_DEACTIVATE);
            }
            if (askMandatoryPermissions) {
                intent.removeExtra(EXTRA_ASK_MANDATORY_PERMISSIONS);
            }
            // The modified intent is stored back, so the removed extras stay gone when onResume
            // runs again.
            setIntent(intent);
        }

        // Forces the service off on an explicit deactivate request or when mandatory permissions
        // are missing. This happens only if the checkbox is still checked, so an already-disabled
        // service is not disabled again.
        if ((deactivateApp || !PermissionManager.hasMandatoryPermissions(this)) && mSettingsFragment.isServiceEnabledChecked()) {
            forceDisableNdmService();
        }

        if (askMandatoryPermissions) {
            // Uses REQUEST_MANDATORY_PERMISSIONS, so the answer is handled by
            // onRequestPermissionsResult, which may switch the service back on.
            PermissionManager.hasMandatoryPermissions(this, REQUEST_MANDATORY_PERMISSIONS);
        }
    }

    /**
     * Switches the service off first and then unchecks the box, so the stored status and the
     * screen agree.
     */
    private void forceDisableNdmService() {
        OLog.v(TAG, "Force setting NDM status: " + false);
        setServiceActive(false);
        mSettingsFragment.setServiceEnabledChecked(false);
    }

}
