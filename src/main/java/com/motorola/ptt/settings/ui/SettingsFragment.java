/*
 * Shows the push-to-talk app's settings screen. onCreate inflates it from XML, then runs one init
 * method per setting. Each init method either removes a preference the device or account cannot
 * use or attaches a listener. Those listeners show dialogs, send broadcasts to MainReceiver, open
 * system screens, or forward the new value to the host SettingsActivity. The public methods let
 * the host activity refresh checkbox states and summaries later. updateCrowdCall and
 * updateTalkgroup depend on the Dispatch and binder fields that onCreate fills, so they must run
 * after onCreate.
 */
package com.motorola.ptt.settings.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

/**
 * Several listeners pass the DLG_ constants to the activity's showDialog, so the host activity
 * builds those dialogs. SettingsActivity is also cast to directly when the service checkbox
 * changes.
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /* Dialogs' constants */
    public static final int DLG_ABOUT = 0;
    public static final int DLG_LEGAL = 1;
    /**
     * Dialog ids passed to the host activity's showDialog. Each must stay distinct so the activity
     * can tell the dialogs apart.
     */
    public static final int DLG_WARN_MOBILE_NETWORK = 2;
    public static final int DLG_WARN_WIFI_SLEEP_POLICY = 3;
    public static final int DLG_WARN_SCREEN_BUTTON = 4;
    public static final int DLG_WARN_CAMERA_BUTTON = 5;

    private CheckBoxPreference mWifiOnly;
    private CheckBoxPreference mDataRoamingFlag;
    private CheckBoxPreference mServiceEnabledCheckbox;
    private PreferenceScreen mSettingsScreen;
    private PreferenceScreen mBattery;
    /**
     * Filled at the end of onCreate. Only the crowd-call and talkgroup listeners use it, and those
     * are attached by the update methods.
     */
    private Dispatch mIpDispatch;
    private MainService.MainServiceBinder mMainServiceBinder;
    /**
     * Holds "#0" until onCreate replaces it with the account talkgroup. It is the group joined
     * when talkgroup silence is switched off.
     */
    private String mTgIdInAccount = "#0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Load settings from XML resource */
        addPreferencesFromResource(R.xml.settings);

        /* Get the whole preferences screen */
        mSettingsScreen = (PreferenceScreen) findPreference("settings_screen");

        // Each init method looks up its preference by key. Most of them cast the result and call
        // it without a null check, so the keys must exist in R.xml.settings.
        initServiceEnabledPrefs();
        initLocationPrefs();
        initWifiPrefs();
        initBatteryPrefs();
        initMyInfoPrefs();
        initPttKeyPrefs();
        initDataRoamingPrefs();
        initLegalPrefs();
        initAboutPrefs();

        // Read after the init methods have run. None of the listeners those methods attach uses
        // these two fields.
        mIpDispatch = MainApp.getInstance().getIpDispatch();
        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        // Prefixes the stored id with "#". For example, an account talkgroup id of 5 gives "#5".
        mTgIdInAccount = "#" + PttUtils.getNdmAccountTgId();
    }

    /**
     * Specific method to check for data roaming setting
     */
    private void initDataRoamingPrefs() {
        mDataRoamingFlag = (CheckBoxPreference) findPreference(
                "preferences_data_roaming_flag");
        // Both branches return true, so the new value is stored at once, before the user answers
        // the dialog that this listener opens.
        mDataRoamingFlag.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // A CheckBoxPreference delivers a Boolean, so the cast and the unboxing in the if
                // below hold.
                Boolean dataRoamingCheckValue = (Boolean) newValue;
                if(dataRoamingCheckValue) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.data_roaming_attention_title);
                    builder.setMessage(R.string.data_roaming_on_summary);
                    builder.setPositiveButton(R.string.yes_label,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // setClass makes the broadcast explicit, so only MainReceiver gets
                            // this action.
                            intent.setAction("com.motorola.ptt.data_roaming_on_action");
                            intent.setClass(getActivity(), MainReceiver.class);
                            getActivity().sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no_label,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The change was already accepted, so choosing No has to roll back
                            // both the visible checkbox and the stored value to false.
                            SharedPreferences sharedPrefs =
                                    PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor ineditor = sharedPrefs.edit();
                            mDataRoamingFlag.setChecked(false);
                            ineditor.putBoolean("preferences_data_roaming_flag", false);
                            ineditor.apply();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dataRoamingDialog = builder.create();
                    dataRoamingDialog.show();
                } else {
                    // Turning roaming off offers only OK, with no cancel. The off value is kept
                    // whichever way the dialog closes; the broadcast is sent only when OK is
                    // pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.data_roaming_attention_title);
                    builder.setMessage(R.string.data_roaming_off_summary);
                    builder.setPositiveButton(R.string.ok_label,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction("com.motorola.ptt.data_roaming_off_action");
                            intent.setClass(getActivity(), MainReceiver.class);
                            getActivity().sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dataRoamingDialog = builder.create();
                    dataRoamingDialog.show();
                }
                return true;
            }
        });
    }

    private void initWifiPrefs() {
        mWifiOnly = (CheckBoxPreference) findPreference("preferences_wifi_only");
        mWifiOnly.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            /**
             * Wi-Fi only can be turned on only while the Wi-Fi sleep policy
             * is "never"; otherwise a warning dialog is shown instead.
             */
            @SuppressLint("InlinedApi")
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                Boolean wifiOnlyCheckValue = (Boolean) newValue;

                // Returning false rejects the change and the checkbox keeps its old state.
                // Checking succeeds only when the sleep policy equals WIFI_SLEEP_POLICY_NEVER.
                // Clearing the box is always rejected here, and the mobile-network warning is
                // shown instead.
                if (wifiOnlyCheckValue) {
                    // Below API 17 the policy is read through Settings.System, and from 17 on
                    // through Settings.Global. Both reads use the same key and fall back to 0 when
                    // the setting is absent.
                    if (android.os.Build.VERSION.SDK_INT < 17) {
                        int sleepPolicy = Settings.System.getInt(
                                getActivity().getContentResolver(),
                                Settings.Global.WIFI_SLEEP_POLICY,
                                0);
                        if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != sleepPolicy) {
                            getActivity().showDialog(DLG_WARN_WIFI_SLEEP_POLICY);
                            return false;
                        }
                    } else {
                        int sleepPolicy = Settings.Global.getInt(
                                getActivity().getContentResolver(),
                                Settings.Global.WIFI_SLEEP_POLICY,
                                0);
                        if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != sleepPolicy) {
                            getActivity().showDialog(DLG_WARN_WIFI_SLEEP_POLICY);
                            return false;
                        }
                    }
                } else {
                    getActivity().showDialog(DLG_WARN_MOBILE_NETWORK);
                    return false;
                }
                return true;
            }
        });
    }

    private void initLocationPrefs() {
        // The share-location checkbox is dropped when CapabilityManager reports that this device
        // lacks self-location capability.
        if (!CapabilityManager.getInstance(getActivity()).isSelfLocationCapable()) {
            CheckBoxPreference deviceLocationPrefs = (CheckBoxPreference)
                    findPreference("preferences_share_location");
            mSettingsScreen.removePreference(deviceLocationPrefs);
        }
    }

    private void initPttKeyPrefs() {
        final ListPreference pttKeyPref = (ListPreference) findPreference("preferences_ptt_key");
        // The summary is set from the currently preferred key before the preference may be removed
        // just below.
        pttKeyPref.setSummary(PttUtils.getPreferredPttKeyName(getActivity()));

        // Any value other than -1 means a native key code was found. The user then has no key to
        // choose, so the whole preference is removed.
        if (PttUtils.getNativePttKeyCode(getActivity()) != -1) {
            mSettingsScreen.removePreference(pttKeyPref);
        } else {
            // Devices without PTT capability get a different list of keys to choose from.
            if(!DeviceProfile.mPttCapable){
                pttKeyPref.setEntries(R.array.preferences_ptt_key_no_native_labels);
                pttKeyPref.setEntryValues(R.array.preferences_ptt_key_no_native_values);
            }
            pttKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the selected entry value as a string. It is turned back into a
                    // display name for the summary.
                    pttKeyPref.setSummary(PttUtils.getPttKeyNameFromKeyCode(getActivity(),
                            newValue.toString()));

                    // Warn when the screen button or the camera key is chosen
                    if (newValue.toString().equals("-100")) {
                        // Only the entry values "-100" and "27" trigger a warning. Every other
                        // value just updates the summary and is accepted.
                        getActivity().showDialog(DLG_WARN_SCREEN_BUTTON);
                    } else if (newValue.toString().equals("27")) {
                        getActivity().showDialog(DLG_WARN_CAMERA_BUTTON);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Set up the battery optimization preference; it is removed below Android M
     */
    private void initBatteryPrefs() {
        mBattery = (PreferenceScreen) findPreference(
                "preferences_battery_optimization");

        // PowerManager.isIgnoringBatteryOptimizations and the two intents used below need API 23
        // (M). On older releases the entry is removed and mBattery is set to null, which turns
        // updateBatteryOptimization into a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBattery.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    PowerManager pm = getActivity().getSystemService(PowerManager.class);
                    boolean showBatteryOptimizationDialog =
                            !pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
                    // If the app is not yet exempt, the dialog asks for a per-app exemption. If it
                    // is already exempt, the click opens the system list of optimization settings
                    // instead.
                    if (showBatteryOptimizationDialog) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.battery_opt_dlg_title);
                        builder.setMessage(R.string.battery_opt_dlg_message);
                        builder.setNegativeButton(R.string.cancel_label,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.setPositiveButton(R.string.battery_opt_dlg_ok_btn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        final Intent intent =
                                                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        // Builds a "package:" URI for this app, which the
                                        // request-exemption screen needs in order to know which
                                        // app to exempt.
                                        intent.setData(Uri.fromParts("package",
                                                getActivity().getPackageName(), null));
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        final Intent intent =
                                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        } else {
            mSettingsScreen.removePreference(mBattery);
            mBattery = null;
        }
}

    private void initServiceEnabledPrefs() {

        mServiceEnabledCheckbox = (CheckBoxPreference) findPreference("service_enabled");

        mServiceEnabledCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // getActivity returns null once the fragment is detached. The change is then
                // rejected rather than risking a failing cast.
                if (getActivity() != null) {
                    // The change is rejected unless PermissionManager confirms the mandatory
                    // permissions. Only in that case is the new state pushed to
                    // SettingsActivity.setServiceActive.
                    if (PermissionManager.hasMandatoryPermissions(getActivity(), 1000)) {
                        ((SettingsActivity) getActivity()).setServiceActive((Boolean) newValue);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        });

        // Briefly disable the checkbox after a click to ignore repeated taps
        mServiceEnabledCheckbox
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        
                        // getOmegaActivationError must not return null, because equals is called
                        // on its result. A blocked SIM forces the box unchecked and shows the
                        // blocked-SIM dialog.
                        if(MainApp.getOmegaActivationError().equals("OMEGA_SIM_BLOCKED")){
                            mServiceEnabledCheckbox.setChecked(false);
                            MainApp.showSimBlockedDialog();
                        }
                        
                        // The checkbox stays disabled for 2000 ms, so quick repeated taps in that
                        // window are ignored.
                        mServiceEnabledCheckbox.setEnabled(false);

                        // The Handler is bound to the calling thread's looper, the UI thread for
                        // click callbacks, so the re-enable runs on that thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mServiceEnabledCheckbox.setEnabled(true);
                            }
                        }, 2000);

                        return true;
                    }
                });
    }

    private void initMyInfoPrefs() {
        PreferenceScreen myInfoPref =  (PreferenceScreen) findPreference(
                "preferences_share_myinfo");
        // The my-info entry is removed when PTX is off. Otherwise the null check covers a layout
        // that lacks the key, and a click opens MyInfoSettingsActivity.
        if(!MainApp.isPTXEnabled()){
            mSettingsScreen.removePreference(myInfoPref);
        }else{
            if (myInfoPref != null) {
                myInfoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent settingsActivityIntent = new Intent(
                                getActivity(), MyInfoSettingsActivity.class);
                        startActivity(settingsActivityIntent);
                        return true;
                    }
                });
            }
        }
    }

    private void initLegalPrefs() {

        PreferenceScreen legalPref = (PreferenceScreen) findPreference(
                "preferences_legal");

        // On PTT-capable devices the legal entry is removed. On other devices a click shows the
        // legal dialog through the activity.
        if (DeviceProfile.mPttCapable) {
            mSettingsScreen.removePreference(legalPref);
        } else {
            legalPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().showDialog(DLG_LEGAL);
                    return true;
                }
            });
        }
    }

    private void initAboutPrefs() {

        PreferenceScreen aboutPref = (PreferenceScreen) findPreference(
                "preferences_about");

        // No condition applies here, so the about entry is kept on every device and always opens
        // DLG_ABOUT.
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().showDialog(DLG_ABOUT);
                return true;
            }
        });
    }


    /**
     * Reloads the roaming checkbox from shared preferences, treating a missing key as true, and
     * re-enables it. setChecked does not call the change listener, so no dialog appears.
     */
    public void dataRoamingCheckUpdate() {
        if (mDataRoamingFlag != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mDataRoamingFlag.setChecked(sharedPrefs.getBoolean("preferences_data_roaming_flag", true));
            mDataRoamingFlag.setEnabled(true);
        }
    }

    public void updateBatteryOptimization() {
        // mBattery is non-null only on M and later, which keeps the API-23 PowerManager calls
        // below from running on older releases.
        if (mBattery != null) {
            int optimizationResId;

            PowerManager pm = getActivity().getSystemService(PowerManager.class);
            // Picks the "enabled" summary while the system still optimizes the app, and the
            // "disabled" one once the app is exempt.
            if (!pm.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                optimizationResId = R.string.preferences_battery_optmization_summary_enabled;
            } else {
                optimizationResId = R.string.preferences_battery_optmization_summary_disabled;
            }
            String appName = getString(R.string.app_name);
            // Formats the chosen string with the app name as its argument.
            mBattery.setSummary(String.format(getString(optimizationResId), appName));
        }
    }

    public void updateCrowdCall() {
        // Looked up on every call. After a removal the key is no longer found, so a later call
        // does nothing.
        CheckBoxPreference crowdSilentCheckBox = (CheckBoxPreference) findPreference("preferences_crowd");
        if (crowdSilentCheckBox != null) {
            // Without crowd-call capability the checkbox is removed. With it, each toggle is
            // passed to Dispatch.maskServices, which masks incoming crowd calls when checked and
            // unmasks them when cleared, tagged with the crowd-call feature source.
            if (!CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
                if (mSettingsScreen != null) {
                     mSettingsScreen.removePreference(crowdSilentCheckBox);
                }
            } else {
                crowdSilentCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean crowdSilent = (Boolean) newValue;
                        // mIpDispatch must have been set by onCreate before the user toggles this
                        // box, or this line throws.
                        mIpDispatch.maskServices(ServiceMask.INCOMING_CROWD_CALL, crowdSilent, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);
                        return true;
                    }
                });
            }
        }
    }

    public void updateTalkgroup() {
        CheckBoxPreference talkgroupSilentCheckBox = (CheckBoxPreference) findPreference("preferences_talkgroup");
        if (talkgroupSilentCheckBox != null) {
            // When the talkgroup feature is off the checkbox is removed; otherwise a change
            // listener is attached.
            if (!MainApp.isTalkGroupFeatureOn()) {
                if (mSettingsScreen != null) {
                     mSettingsScreen.removePreference(talkgroupSilentCheckBox);
                }
            } else {
                talkgroupSilentCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean talkgroupSilent = (Boolean) newValue;
                        // One toggle updates three places in order: Dispatch, the joined group and
                        // NdmSettings. The NdmSettings value is stored first and then refreshed.
                        mIpDispatch.setTalkgroupSilentSetting(talkgroupSilent);
                        if (mMainServiceBinder != null) {
                            // Going silent joins "#0". Leaving silence rejoins the account group,
                            // for example "#5". The binder can be null if the service was not
                            // bound when onCreate ran, and the join is then skipped.
                            mMainServiceBinder.joinGroup(talkgroupSilent ? "#0"
                                    : mTgIdInAccount, true);
                        }
                        NdmSettings.getInstance(getActivity()).setTalkgroupSilent(talkgroupSilent);
                        NdmSettings.getInstance(getActivity()).refresh();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The null guards in this and the following setters let the host activity call them before
     * onCreate without failing. setChecked does not fire the change listener, so the wifi-only
     * checks are skipped.
     */
    public void setWifiOnly(boolean value) {
        if (mWifiOnly != null) {
            mWifiOnly.setChecked(value);
        }
    }

    /**
     * Only toggles whether the user can interact with the box; the stored value is left unchanged.
     */
    public void enableWifiOnly(boolean value) {
        if (mWifiOnly != null) {
            mWifiOnly.setEnabled(value);
        }
    }

    public boolean isServiceEnabledChecked() {
        // Reports false before onCreate has found the checkbox.
        return mServiceEnabledCheckbox != null && mServiceEnabledCheckbox.isChecked();
    }

    public void setServiceEnabledChecked(boolean value) {
        if (mServiceEnabledCheckbox != null) {
            // Setting the state from code bypasses the permission check in the change listener and
            // does not call setServiceActive.
            mServiceEnabledCheckbox.setChecked(value);
        }
    }
}
