/*
 * Routes broadcasts by action to the app's components. It opens the in-call screen, joins a
 * talkgroup through the main service binder, updates the storage path on media events, clears or
 * restores preference flags around shutdown, boot and upgrade, and forwards notification and
 * roaming events. A null action is ignored, and most branches silently do nothing when the
 * singleton they need is unavailable. Only boot completion and the restart action start
 * MainService, and the original action is passed along.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

public class MainReceiver extends BroadcastReceiver {

    private static final String TAG = "MainReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to start the
        // screen; the other flags keep it out of recents and skip the open animation. The address
        // and name extras are copied unchanged, nulls included.
        if ("com.motorola.ptt.ACTION_LAUNCH_INCALLSCREEN".equals(action)) {
            Intent inCallIntent = new Intent(context,
                    PrivateCallActivity.class);
            inCallIntent
                    .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            inCallIntent.putExtra("address", intent.getStringExtra("address"));
            inCallIntent.putExtra("name", intent.getStringExtra("name"));
            context.startActivity(inCallIntent);
        } else if ("com.motorola.ptt.JOIN_TALKGROUP".equals(action)) {
            // The join happens only with a non-null address, a live app instance and an available
            // service binder; if any of these is missing, the request is dropped.
            if (intent.hasExtra("address")) {
                String address = intent.getStringExtra("address");
                if (address != null) {
                    MainApp app = MainApp.getInstance();
                    if (app != null) {
                        MainService.MainServiceBinder service = app.getMainServiceBinder();
                        if (service != null) {
                            service.joinGroup(address);
                        }
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_EJECT)
                || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            /* Setting the storage path */
            DeviceProfile.setStoragePath();
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            /* Removing the upgrade completed flag when turning off the phone */
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.edit().remove("preference_upgrade_completed").apply();
            }
        } else if (action.equals("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION")) {
            NotificationBoss notificationBoss = NotificationBoss
                    .getInstance();
            if (notificationBoss != null) {
                notificationBoss.onConfigurationRegistrationStart();
            }
        } else if (action.equals("com.motorola.ptt.ACTION_CALL_ALERT_CLEAR")) {
            NotificationBoss mBoss = NotificationBoss.getInstance();
            if (mBoss != null) {
                OLog.v(TAG,
                        "onReceive, INTENT_ACTION_CALL_ALERT_CLEAR");
                mBoss.notifyIncallAlertStatus(
                        5,
                        null);
            }
        } else if (action.equals("com.motorola.ptt.data_roaming_on_action")) {
            // The roaming state is set only when the tracker singleton exists; the off action
            // below mirrors this.
            IdenServiceStateTracker stateTracker = IdenServiceStateTracker.getInstance();
            if (stateTracker != null) {
                stateTracker.setDataRoamingState(true);
            }
        } else if (action.equals("com.motorola.ptt.data_roaming_off_action")) {
            IdenServiceStateTracker stateTracker = IdenServiceStateTracker.getInstance();
            if (stateTracker != null) {
                stateTracker.setDataRoamingState(false);
            }
        } else {
            // Any other action starts MainService only when it is the restart action or boot
            // completion; unmatched actions end here with no effect.
            Intent startServiceIntent = null;

            if ("com.motorola.ptt.RESTART_APP".equals(action)) {
                OLog.w(TAG, "ACTION_RESTART_APP");
                startServiceIntent = new Intent(context, MainService.class);
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                startServiceIntent = new Intent(context, MainService.class);
                // Boot also removes preference_vol_boost_warning.
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                prefs.edit()
                        .remove("preference_vol_boost_warning").apply();
            }

            if (startServiceIntent != null) {
                // The service intent carries the broadcast's action, for example
                // ACTION_BOOT_COMPLETED after a boot.
                startServiceIntent.setAction(action);
                context.startService(startServiceIntent);

                // If preference_upgrade_was_service_enabled is true, service_enabled is set to
                // true and that flag is removed, so this restore happens only once; when the flag
                // is absent or false, nothing changes.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean deviceBackedEnabled = preferences.getBoolean(
                        "preference_upgrade_was_service_enabled",
                        false);
                if(deviceBackedEnabled) {
                    preferences.edit().putBoolean( "service_enabled", true).apply();
                    preferences.edit().remove("preference_upgrade_was_service_enabled").apply();
                }
            }
        }

    }
}
