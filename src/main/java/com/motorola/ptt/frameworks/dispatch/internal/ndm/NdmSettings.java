package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.accounts.NdmAccount;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class used to handle configuration settings in memory.
 */
public class NdmSettings {
    /**
     * Keys into the settings map. Each key's value type is fixed by the setter used for it in
     * refresh().
     */
    public static final int WIFI_PTT_ACCOUNT_CONFIGURED = 0;

    public static final int WIFI_PTT_USERID = 1;

    public static final int WIFI_PTT_PASSWORD = 2;

    public static final int WIFI_PTT_BUID = 3;

    public static final int WIFI_PTT_SERVER_ADDRESS = 4;

    public static final int WIFI_PTT_TALKGROUPID = 5;

    public static final int WIFI_PTT_TALKGROUP_SILENT = 6;

    /**
     * The singleton keeps the Context from its first getInstance call; later callers' contexts are
     * ignored.
     */
    private static NdmSettings instance = null;
    private Map settingsMap;
    private Context mContext;
    private SharedPreferences sharedPreferences;
    private boolean mTalkgroupSilent = false;

    /**
     * private constructor for singleton pattern
     * @param context Context of the application
     */
    private NdmSettings(Context context) {
        mContext = context;
        settingsMap = new Hashtable();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * get the instance of this class
     * @param context is the context of the application
     * @return instance is the NdmSettings instance
     */
    public static synchronized NdmSettings getInstance(Context context) {
        if (instance == null) {
            instance = new NdmSettings(context);
            // Only the first call loads account values; after an account changes, refresh() must
            // be called to see them.
            instance.refresh();
        }
        return instance;
    }

    /**
     * refresh settings map with values from NdmAccount
     */
    public void refresh() {
        String buId = "";
        String server = "";
        String userId = "";
        String password = "";
        int talkgroupId = 0;

        NdmAccount curAcct = NdmAccount.getCurrentNdmAccount();

        if (curAcct != null) {
            buId = curAcct.getBuid();
            server = curAcct.getServer();
            userId = curAcct.getUser();
            password = curAcct.getPassword();
            try {
                // A missing or non-numeric talkgroup leaves 0, since any Throwable is caught here.
                talkgroupId = Integer.parseInt(curAcct.getTalkgroup());
            } catch (Throwable t) {
                // nothing, keep 0.
            }
        }

        boolean bActivated = (buId != null && buId.length() > 0)
                && (server != null && server.length() > 0) && (userId != null && userId.length() > 0)
                && (password != null && password.length() > 0);

        if (bActivated == true) {
            setBoolean(WIFI_PTT_ACCOUNT_CONFIGURED, Boolean.TRUE);

            setString(WIFI_PTT_BUID, buId);
            setString(WIFI_PTT_SERVER_ADDRESS, server);
            setString(WIFI_PTT_USERID, userId);
            setString(WIFI_PTT_PASSWORD, password);
        } else {
            setBoolean(WIFI_PTT_ACCOUNT_CONFIGURED, Boolean.FALSE);
        }

        setInt(WIFI_PTT_TALKGROUPID, talkgroupId);
        // The silent flag is not held by the account, so it is re-applied from the field.
        // Otherwise a refresh would drop the value given to setTalkgroupSilent.
        setBoolean(WIFI_PTT_TALKGROUP_SILENT, mTalkgroupSilent);
    }

    /**
     * set boolean value into hash map
     * @param key property key
     * @param value property value
     */
    private void setBoolean(int key, Boolean value) {
        settingsMap.put(key, value);
    }

    /**
     * get boolean value from hash map
     * @param key defines which property
     * @return value boolean value from hashmap
     */
    public Boolean getBoolean(int key) {
        // Returns null for a key that was never set.
        return (Boolean) settingsMap.get(key);
    }

    /**
     * set string value into hash map
     * @param key property key
     * @param value string value to be placed into hashmap
     */
    private void setString(int key, String value) {
        settingsMap.put(key, value);
    }

    /**
     * get string value from hash map
     * @param key defines which property
     * @return value string from hashmap
     */
    public String getString(int key) {
        Object ret = settingsMap.get(key);
        return ret == null ? null : ret.toString();
    }

    /**
     * set integer value into hashmap
     * @param key property key
     * @param value integer value to be placed into hash map
     */
    private void setInt(int key, int value) {
        settingsMap.put(key, value);
    }

    /**
     * get integer value from hashmap
     * @param key defines which property
     * @return integer value from hashmap
     */
    public int getInt(int key) {
        // Throws for a key that was never set, or one holding a non-Integer value.
        return ((Integer) settingsMap.get(key)).intValue();
    }

    /**
     * set talkgroup silence apps setting
     * @param value talkgroup silence
     */
    public void setTalkgroupSilent(Boolean value) {
        setBoolean(WIFI_PTT_TALKGROUP_SILENT, value);
        // Kept in the field so that refresh() can write it back into the map.
        mTalkgroupSilent = value;
    }
}
