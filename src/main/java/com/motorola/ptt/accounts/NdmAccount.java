/*
 * Keeps the NDM account as one semicolon-joined string stored through AccountHelper, and gives an
 * object view whose fields are parsed out of that string and written back by commit. Static
 * helpers read and write the "service_enabled" flag in the default shared preferences and push
 * each change to the registered status observers. They also start the Android account manager
 * flows for confirming, adding or updating credentials. Initialize must run before any other
 * member, because every static method and commit use the shared mContext.
 */
package com.motorola.ptt.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.permission.PermissionManager;

import java.util.HashSet;
import java.util.Set;

public class NdmAccount {

    private static final String TAG = NdmAccount.class.getSimpleName();

    /**
     * Shared by every instance and static method; it stays null until Initialize sets it.
     */
    public static Context mContext;

    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_BUID = "buid";
    public static final String PARAM_SERVER = "server";
    public static final String PARAM_TG = "tg";

    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    public static final String PARAM_NDM_ACCOUNT = "ndm-account";
    public static final String PARAM_XMPP_ACCOUNT = "xmpp-account";

    private String name;
    private String password;
    private String buid;
    private String server;
    private String talkgroup;

    /**
     * A HashSet, so adding an observer that is already present returns false and it is still
     * notified only once.
     */
    private static Set<AccountStatusObserver> statusObservers = new HashSet<AccountStatusObserver>();

    public interface AccountStatusObserver{
        void notifyAccountStatusChanged(boolean enabled);
    }


    public String getServer() {
        return server;
    }

    public String getBuid() {
        return buid;
    }

    public String getUser() {
        return name;
    } 

    public String getPassword() {
        return password;
    }

    public String getTalkgroup() {
        return talkgroup;
    }

    public void setTalkgroup(String id) {
        talkgroup = id;
    }

    public void setPassword(String pass){
        password = pass;
    }

    @Override
    public String toString() {
        // Serialized form is name;password;buid;server;talkgroup, the same layout the private
        // constructor parses.
        return name + ";" + password + ";" + buid + ";" + server + ";" + talkgroup;
    }

    /**
     * Overwrites the stored account string with toString(), so changes made through the setters
     * persist only after this call; a null field is written as the text "null".
     */
    public void commit() {
        AccountHelper.setNdmAccount(mContext, toString());
    }

    //--------------------------------------------------------------------------
    //     NdmAccount Methods
    //--------------------------------------------------------------------------
    public static void Initialize(Context context) {
        mContext = context;
    }

    /**
     * Splits on ';' for at most four fields and leaves whatever follows the fourth separator as
     * the talkgroup. Example: "bob;pw;7;host;12" gives name "bob", password "pw", buid "7", server
     * "host", talkgroup "12". The password may hold ';', so it ends at the third ';' from the end.
     */
    private NdmAccount(String account_cred) {
        int start = 0;
        int end = 0;
        String value;
        // Walks back over the last three ';' to find where the password ends. For
        // "bob;p;w;7;host;12" this lands on the ';' before "7", so the password parses as "p;w".
        // With fewer than three separators passwordEnd becomes -1.
        int passwordEnd = account_cred.length();
        for (int n = 0; (n < 3) && (passwordEnd >= 0); n++)
            passwordEnd = account_cred.lastIndexOf(";", passwordEnd - 1);
        for (int i = 0; (i < 4) && (start < account_cred.length()); i++) {
            // Only the password field (i == 1) may end at passwordEnd; every other field, or a
            // password when passwordEnd is -1 or lies before start, ends at the next ';'.
            end = (i == 1) && (passwordEnd >= start) ? passwordEnd
                    : account_cred.indexOf(";", start);
            // If no separator remains, the loop stops and every later field stays null.
            if (end < 0)
                break;
            value = account_cred.substring(start, end);
            switch (i) {
            case 0:
                name = value;
                break;
            case 1:
                password = value;
                break;
            case 2:
                buid = value;
                break;
            case 3:
                server = value;
                break;
            default:
                break;
            }
            start = end + 1;
        }
        // Whatever text follows the last separator the loop consumed becomes the talkgroup; if the
        // string ends exactly there, talkgroup stays null.
        if (start < account_cred.length())
            talkgroup = account_cred.substring(start);
    }

    public static void setNdmEnabled(boolean enabled) {
        // Enabling without the mandatory permissions throws IllegalArgumentException, so callers
        // must check first. Disabling never throws.
        boolean hasMandatoryPerms = PermissionManager.hasMandatoryPermissions(mContext);

        if (enabled && !hasMandatoryPerms)
            throw new IllegalArgumentException("Missing mandatory permissions. " +
                                               "Check for them before starting the service");

        MainService.MainServiceBinder svc = MainApp.getInstance().getMainServiceBinder();
        // The service-status notification is sent only while the main service binder exists:
        // status 0 when enabling or when permissions are missing, status 2 otherwise. The
        // preference and observers are updated whether or not a binder exists.
        if (svc != null) {
            if (enabled || !hasMandatoryPerms)
                NotificationBoss.getInstance().notifyServiceStatus(0);
            else
                NotificationBoss.getInstance().notifyServiceStatus(2);
        }

        updateNdmEnabledPreference(enabled);
    }

    public static void updateNdmEnabledPreference(boolean enabled) {
        // apply() writes the preference asynchronously; the observers are told right away, without
        // waiting for the write.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putBoolean("service_enabled", enabled);
        edit.apply();

        notifyNdmStatusChanged(enabled);
    }

    public static boolean getNdmEnabled() {
        // With no stored NDM account the service reports enabled, whatever the preference holds;
        // otherwise the preference decides, defaulting to true.
        if (TextUtils.isEmpty(AccountHelper.getNdmAccount(mContext))) {
            return true;
        }

        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("service_enabled", true);
    }

    public static NdmAccount getCurrentNdmAccount() {
        // Each call parses a fresh copy from storage, so edits to the returned object stay local
        // until commit() is called on it.
        String ndm_info = AccountHelper.getNdmAccount(mContext);
        if (!TextUtils.isEmpty(ndm_info)) {

            return new NdmAccount(ndm_info);
        }
        return null;
    }

    //--------------------------------------------------------------------------
    //     Account public static methods
    //--------------------------------------------------------------------------
    public static void authAccount(Activity activity) {
        // Does nothing when no account is registered; the result of the confirmation flow is
        // ignored by the empty callback.
        final AccountManager am = AccountManager.get(mContext);
        final Account account = AccountHelper.getCurrentAccount(mContext);
        if (account != null) {
            am.confirmCredentials(account, null, activity,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {

                        }
                    }, null);
        }
    }

    public static boolean checkAccount(Activity activity, boolean create, boolean update) {
        // Returns false when it starts a flow, that is adding an account when none exists and
        // create is set, or updating credentials when one exists and update is set. Otherwise it
        // returns true, including when no account exists and create is false.
        final AccountManager am = AccountManager.get(activity);
        final Account account = AccountHelper.getCurrentAccount(mContext);
        if (account == null) {
            if (create) {
                am.addAccount(AccountHelper.getAccountType(activity),
                             "com.motorola.ptt",
                             null,
                             null,
                             activity,
                             new AccountManagerCallback<Bundle>() {
                                 public void run(AccountManagerFuture<Bundle> future) {}
                             },
                             null);
                return false;
            }
        } else if (update) {
            am.updateCredentials(account,
                                "com.motorola.ptt",
                                null,
                                activity,
                                new AccountManagerCallback<Bundle>() {
                                    public void run(AccountManagerFuture<Bundle> future) {}
                                },
                                null);
            return false;
        }
        return true;

    }

    public static void setTalkgroupId(String groupId) {
        // Does nothing without a stored account. The commit happens before the refresh so
        // NdmSettings reloads the new talkgroup.
        NdmAccount ndm = getCurrentNdmAccount();
        if (ndm != null) {
            ndm.setTalkgroup(groupId);
            ndm.commit();
            NdmSettings.getInstance(mContext).refresh();
        }
    }

    public static boolean addNdmStatusObserver(AccountStatusObserver so) {
        return statusObservers.add(so);
    }

    public static boolean removeNdmStatusObserver(AccountStatusObserver so) {
        return statusObservers.remove(so);
    }

    public static Intent getAutoLoginIntent(String accountName, String authTokenType,
            boolean confirmCredentials) {
        // The extras use the PARAM_* keys above plus "EXTRA_AUTO_LOGIN" set to true for
        // AuthenticatorActivity to read.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(PARAM_USERNAME, accountName);
        intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(PARAM_CONFIRMCREDENTIALS, confirmCredentials);
        intent.putExtra("EXTRA_AUTO_LOGIN", true);

        return intent;
    }

    private static void notifyNdmStatusChanged(boolean status) {
        // Each observer's exception is swallowed so that one failing observer does not stop the
        // rest from being notified.
        for(AccountStatusObserver so : statusObservers)
            try {
                so.notifyAccountStatusChanged(status);
            }catch (Exception e) {}
    }
}
