/*
 * Offers the terms and two choices. Accept writes the welcome-complete flag and, when an upgrade
 * is pending, closes out the upgrade flags. It turns NDM back on if it was on before and the
 * mandatory permissions are held, then opens MainActivity with EXTRA_NEED_LOGIN. Decline only
 * closes the screen.
 */
package com.motorola.ptt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

/**
 * First run, and again after an upgrade or a removed account: the welcome text and the terms
 * (EulaDialog). Accepting completes the welcome flow and goes on to the main screen asking for
 * login; declining leaves the app unusable and closes this screen.
 */
public class WelcomeActivity extends BaseActivity {

    private static final String TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        findViewById(R.id.welcome_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the terms is optional; accept works whether or not they were viewed.
                new EulaDialog(WelcomeActivity.this).create();
            }
        });

        findViewById(R.id.welcome_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        findViewById(R.id.welcome_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No preference is written, so preferences_welcome_complete stays unset.
                finish();
            }
        });
    }

    private void accept() {
        OLog.v(TAG, "terms accepted");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // After an upgrade (MainApp.checkUpgradeScenarios) the terms have now been accepted again,
        // and the service comes back on if it was on before.
        boolean upgradePending = !prefs.getBoolean("preference_upgrade_completed", true);
        // For example, preference_upgrade_completed false and
        // preference_upgrade_was_service_enabled true restore the service. A missing
        // upgrade_completed key defaults to true, so no upgrade is pending and nothing is
        // restored.
        boolean restoreService = upgradePending
                && prefs.getBoolean("preference_upgrade_was_service_enabled", false);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preferences_welcome_complete", true);
        // The upgrade flags are only touched when an upgrade was pending; otherwise they stay as
        // they are.
        if (upgradePending) {
            editor.putBoolean("preference_upgrade_completed", true);
            editor.remove("preference_upgrade_was_service_enabled");
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();

        // Without the mandatory permissions the service stays off, even though the upgrade flags
        // were already cleared above.
        if (restoreService && PermissionManager.hasMandatoryPermissions(this)) {
            NdmAccount.setNdmEnabled(true);
        }

        // MainActivity logs in: the stored account automatically, else through the login screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_NEED_LOGIN, true);
        // CLEAR_TOP hands the intent to an existing MainActivity in the task and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
