/*
 * Routes on launch: with no current account it starts the login flow for adding one, otherwise it
 * brings MainActivity forward, and in both cases it finishes itself so it never stays in the back
 * stack.
 */
package com.motorola.ptt;

import android.content.Intent;
import android.os.Bundle;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Opened by MainActivity when the app has no account: the account is added through the login
 * screen (AuthenticatorActivity), as a new account; with an account already there the main
 * screen opens instead. Shows nothing itself.
 */
public class AccountSettingsActivity extends BaseActivity {

    private static final String TAG = "AccountSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (AccountHelper.getCurrentAccount(this) == null) {
            OLog.v(TAG, "no account, starting login");
            intent = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
            intent.putExtra("EXTRA_AUTO_LOGIN", false);
        } else {
            intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP drops any activities above an existing MainActivity in the task rather
            // than stacking another copy over them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        finish();
    }
}
