/*
 * Connects the authenticator's response object to the activity lifecycle. onCreate reads the
 * response from the intent extra and tells the account manager that the request is continuing. A
 * subclass calls setAccountAuthenticatorResult while it runs, and finish delivers either that
 * bundle or a cancel.
 */
package com.motorola.ptt.compat;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * AppCompat form of android.accounts.AccountAuthenticatorActivity: the response passed by the
 * authenticator gets the result set with setAccountAuthenticatorResult when the activity
 * finishes, or a cancel when none was set.
 */
public class SupportAccountAuthenticatorActivity extends AppCompatActivity {

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;

    private Bundle mResultBundle = null;

    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            // Set to null after answering, so a second call to finish does not answer the response
            // twice.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
