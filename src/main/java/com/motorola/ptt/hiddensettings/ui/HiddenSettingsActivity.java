/*
 * Hosts the hidden settings fragment and, on builds that are not debuggable, shows a password
 * dialog in front of it that closes the activity on a wrong password or on Cancel. openSesame is a
 * static entry point: it matches a typed command against dial codes and starts either this
 * activity or the end-user logging activity. The Up button returns to MainActivity and clears the
 * activities above it.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.hiddensettings.HiddenSettingsUnlocker;
import com.motorola.ptt.settings.ui.BaseSettingsActivity;

public class HiddenSettingsActivity extends BaseSettingsActivity {
    private static final String TAG = HiddenSettingsActivity.class.getSimpleName();

    /**
     * Holds the same value as HiddenSettingsUnlocker.UNLOCK_EUL_STRING; openSesame compares
     * against this local copy.
     */
    private static final String ENDUSER_LOG_STRING = "##33284#";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();
        // Debuggable builds skip the password prompt and open the settings directly.
        if (!MainApp.isDebuggable(context)) {
            FrameLayout layout = new FrameLayout(context);
            final EditText text = new EditText(context);
            text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            text.setPadding(20, 40, 20, 40);
            layout.addView(text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) keeps Back and taps outside from dismissing the prompt, so the
            // user has to choose OK or Cancel.
            builder.setMessage("Password")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A match only dismisses the dialog; any mismatch, including an empty
                            // entry, finishes the activity.
                            boolean password_matches = HiddenSettingsUnlocker.checkPassword(text.getText().toString());
                            if(!password_matches){
                                HiddenSettingsActivity.this.finish();
                            }
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            HiddenSettingsActivity.this.finish();
                        }
                    });
            builder.setView(layout);

            AlertDialog passwordDialog = builder.create();
            passwordDialog.show();
        }

        // The fragment is attached without waiting for the password, so it sits behind the dialog;
        // commitAllowingStateLoss avoids an exception if state has already been saved.
        HiddenSettingsFragment hiddenSettingFragment = new HiddenSettingsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, hiddenSettingFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accepted = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and closes the
                // activities above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                accepted = true;
                break;
            default:
                accepted = super.onOptionsItemSelected(item);
                break;
        }
        return accepted;
    }

    /**
     * Returns true only when the command matched one of the two codes and an activity was started;
     * the intent is built on the application context but started through the given context.
     */
    public static boolean openSesame(Context context, String command) {
        boolean openSesame = false;
        if (HiddenSettingsUnlocker.UNLOCK_STRING.equals(command)) {
            Intent intent = new Intent(context.getApplicationContext(), HiddenSettingsActivity.class);
            context.startActivity(intent);
            openSesame = true;
        } else if (ENDUSER_LOG_STRING.equals(command)) {
            Intent eulIntent = new Intent(context.getApplicationContext(), EndUserLoggingActivity.class);
            context.startActivity(eulIntent);
            openSesame = true;
        }

        return openSesame;
    }
}
