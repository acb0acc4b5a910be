/*
 * Wraps the platform AccountManager for one account type equal to the package name. The first
 * account of that type is treated as the current one. The NDM, XMPP and NII strings are read and
 * written as user data of that account through getCurrentAccount; with no account, reads give null
 * and writes are dropped with a log line. clearLocalUserData deletes every row of the listed
 * provider tables. validateSubscriberId compares the SIM subscriber ids with the ids saved in
 * preferences and, on a change, saves the new ids and has the app's OmegaAccountActivator clean up
 * and activate again.
 */
package com.motorola.ptt.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.SecondaryTelephonyManagerWrapper;
import com.motorola.ptt.util.TelephonyUtils;

/**
 * The single platform account of the app and the NDM, XMPP and NII account strings kept as its
 * user data; each string is stored as the callers build it.
 */
public class AccountHelper {

    private static final String TAG = "AccountHelper";

    /**
     * The NDM and XMPP keys come from NdmAccount; only the NII key is defined here.
     */
    private static final String PARAM_NII_ACCOUNT = "nii-account";

    // Tables of NdmContentProvider that hold the user's own data.
    private static final Uri[] LOCAL_USER_DATA_URIS = {
            NdmContract.CONVERSATION_EVENTS_URI, NdmContract.CONVERSATION_URI,
            NdmContract.MEDIA_URI, NdmContract.LOCATION_URI, NdmContract.MYINFO_URI,
            NdmContract.CROWDS_MEMBER_URI, NdmContract.CROWDS_URI,
            NdmContract.CAPABILITIES_URI, NdmContract.CAMPAIGN_URI, NdmContract.NEW_CONTACTS_URI
    };

    public static String getAccountType(Context context) {
        // Using the package name means accounts added by other apps never match the lookups below.
        return context.getPackageName();
    }

    /**
     * Returns the app's account, or null when none is stored; only one account per device is
     * allowed, so the first of the type is the current one.
     */
    public static Account getCurrentAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(getAccountType(context));
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static Account getAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(getAccountType(context))) {
            // Names are compared exactly, case included; no match gives null.
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns null when the account manager refuses the account.
     */
    public static Account newAccount(Context context, String username, String password) {
        Account account = new Account(username, getAccountType(context));
        // addAccountExplicitly returns false, for example, when an account with this name and type
        // already exists.
        if (!AccountManager.get(context).addAccountExplicitly(account, password, null)) {
            OLog.e(TAG, "newAccount, unable to add account");
            return null;
        }
        return account;
    }

    /**
     * Sets the password of the current account and each account string that is not null.
     */
    public static void updateAccount(Context context, String password, String ndmAccount,
            String xmppAccount, String niiAccount) {
        Account account = getCurrentAccount(context);
        if (account == null) {
            OLog.e(TAG, "updateAccount, no account");
            return;
        }
        AccountManager am = AccountManager.get(context);
        // The password is set every time, while each of the three strings is only written when it
        // is not null.
        am.setPassword(account, password);
        if (ndmAccount != null) {
            am.setUserData(account, NdmAccount.PARAM_NDM_ACCOUNT, ndmAccount);
        }
        if (xmppAccount != null) {
            am.setUserData(account, NdmAccount.PARAM_XMPP_ACCOUNT, xmppAccount);
        }
        if (niiAccount != null) {
            am.setUserData(account, PARAM_NII_ACCOUNT, niiAccount);
        }
    }

    /**
     * Removes the account through the account manager; its stored strings go with it.
     */
    public static void removeAccount(Context context) {
        Account account = getCurrentAccount(context);
        if (account != null) {
            AccountManager am = AccountManager.get(context);
            // The three-argument call is used below API 22 and the four-argument one from API 22
            // on. With no callback, removal completes asynchronously, so the account may still be
            // listed right after this returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccount(account, null, null);
            } else {
                am.removeAccount(account, null, null, null);
            }
        }
    }

    /**
     * Deletes the conversations, crowds, MyInfo and other rows the user left in the app database.
     */
    public static void clearLocalUserData(Context context) {
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : LOCAL_USER_DATA_URIS) {
            // A null selection deletes all rows of each table, in array order.
            resolver.delete(uri, null, null);
        }
    }

    public static String getNdmAccount(Context context) {
        return getUserData(context, NdmAccount.PARAM_NDM_ACCOUNT);
    }

    public static void setNdmAccount(Context context, String ndmAccount) {
        setUserData(context, NdmAccount.PARAM_NDM_ACCOUNT, ndmAccount);
    }

    public static String getXmppAccount(Context context) {
        return getUserData(context, NdmAccount.PARAM_XMPP_ACCOUNT);
    }

    public static void setXmppAccount(Context context, String xmppAccount) {
        setUserData(context, NdmAccount.PARAM_XMPP_ACCOUNT, xmppAccount);
    }

    public static String getNIIAccount(Context context) {
        return getUserData(context, PARAM_NII_ACCOUNT);
    }

    public static void setNIIAccount(Context context, String niiAccount) {
        setUserData(context, PARAM_NII_ACCOUNT, niiAccount);
    }

    /**
     * SIM change check where subscription callbacks are missing (below API 22): a subscriber id
     * other than the stored ones is saved and the account activated again.
     */
    public static void validateSubscriberId(Context context) {
        String id1 = TelephonyUtils.getSubscriberId(context);
        String id2 = "";
        Object phone2 = context.getSystemService("phone2");
        // When no service by that name exists, the second id stays empty.
        if (phone2 != null) {
            String id = new SecondaryTelephonyManagerWrapper(phone2).getSubscriberId();
            // A null second id becomes "", so it compares equal to the stored default.
            id2 = id == null ? "" : id;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedId1 = prefs.getString("preference_subscriber_id1", "");
        String storedId2 = prefs.getString("preference_subscriber_id2", "");

        // For example, on first run both stored ids are "", so a non-empty id1 differs and the ids
        // are saved and activation reruns.
        if (!id1.equals(storedId1) || !id2.equals(storedId2)) {
            OLog.d(TAG, "validateSubscriberId: detected SIM changes");
            prefs.edit().putString("preference_subscriber_id1", id1)
                    .putString("preference_subscriber_id2", id2).apply();
            // The new ids are already saved, so if the activator is null this change is not seen
            // again by the next call.
            OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
            if (mgr != null) {
                // Cleanup runs before activate on the same activator.
                mgr.cleanup();
                mgr.activate();
            }
        }
    }

    // Null when there is no account or the value was never stored.
    private static String getUserData(Context context, String key) {
        Account account = getCurrentAccount(context);
        return account == null ? null : AccountManager.get(context).getUserData(account, key);
    }

    private static void setUserData(Context context, String key, String value) {
        Account account = getCurrentAccount(context);
        if (account == null) {
            // With no account the value is dropped, not kept for a later account.
            OLog.w(TAG, "setUserData, no account for " + key);
            return;
        }
        AccountManager.get(context).setUserData(account, key, value);
    }
}
