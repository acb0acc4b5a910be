/*
 * Answers the account manager for this app's account type. Add, confirm and update do no work
 * here: each returns a bundle holding only an intent to AuthenticatorActivity, and intentBundle
 * attaches the caller's response to that intent so the activity can answer later. getAuthToken
 * returns the stored password as the token, or that same update intent when no password is stored.
 * Removal also clears the welcome-complete preference unless MainApp's keep flag is set.
 */
package com.motorola.ptt.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.content.AppConstants;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Account authenticator of the app's account: adding, confirming and updating credentials go to
 * AuthenticatorActivity; the auth token is the stored password.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "Authenticator";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // Only the token type is passed here; unlike confirm and update, no user name is set.
        intent.putExtra(NdmAccount.PARAM_AUTHTOKEN_TYPE, authTokenType);
        return intentBundle(intent, response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(NdmAccount.PARAM_USERNAME, account.name);
        // Confirm and update send the same user name extra and differ in this flag: true here,
        // false in updateCredentials.
        intent.putExtra(NdmAccount.PARAM_CONFIRMCREDENTIALS, true);
        return intentBundle(intent, response);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(NdmAccount.PARAM_USERNAME, account.name);
        intent.putExtra(NdmAccount.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(NdmAccount.PARAM_CONFIRMCREDENTIALS, false);
        return intentBundle(intent, response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Calling equals on the constant means a null type also lands here, as an error bundle
        // rather than an exception.
        if (!AppConstants.AUTHTOKEN_TYPE.equals(authTokenType)) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // No server is contacted: the token is simply the password stored with the account.
        final String password = AccountManager.get(mContext).getPassword(account);
        if (password == null) {
            // No stored credentials: ask the user to log in again.
            return updateCredentials(response, account, authTokenType, options);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, password);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Only the app's own token type has a label, the app name; any other type, null included,
        // gets null.
        return AppConstants.AUTHTOKEN_TYPE.equals(authTokenType)
                ? mContext.getString(R.string.app_name) : null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        final Bundle result = new Bundle();
        // Every feature query is answered false at once, whatever features were asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removing the account also undoes the welcome flow, unless the caller asked to keep it
     * (MainApp.setKeepWelcomeAndTCStatus) for a password recovery.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
            throws NetworkErrorException {
        if (!MainApp.getKeepWelcomeAndTCStatus()) {
            OLog.v(TAG, "account removed, welcome flow reset");
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putBoolean("preferences_welcome_complete", false).apply();
        }
        // Cleared on every removal, so a keep request covers just this one removal; a later
        // removal resets the welcome flow again.
        MainApp.setKeepWelcomeAndTCStatus(false);
        return super.getAccountRemovalAllowed(response, account);
    }

    /**
     * An intent-only result makes the account manager start the activity; the response travels
     * inside the intent so the activity can report back through it.
     */
    private Bundle intentBundle(Intent intent, AccountAuthenticatorResponse response) {
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
