/*
 * Keeps the current overrides in static fields shared by the whole process, and in static fields
 * of the Env constants. loadFromSharedPrefs first resets everything to defaults and then applies
 * whatever the stored JSON holds. saveToSharedPrefs writes every field back, and resetToDefaults
 * resets the fields and deletes the stored JSON. The Env server strings stay null until one of
 * load or reset has run, because only setDefaults fills them from resources.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.content.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hidden overrides of the servers and XMPP connection the app uses, kept as JSON in the shared
 * preference "preference_account_overrides". DEFAULT values mean "use the bundled settings".
 */
public class AccountOverrides {

    /**
     * Server environment. DEFAULT uses the bundled resources; the others use their own servers,
     * which come from the stored overrides and otherwise start as the bundled ones.
     */
    public enum Env {
        DEFAULT, PRODUCTION, DEVELOPMENT;

        /**
         * These are mutable fields on enum constants, so every user of an Env sees the same
         * values.
         */
        public String activationServer;
        public String configRegServer;
        public String contactDiscoveryServer;
    }

    public enum Enc {
        DEFAULT, NONE, SSL, TLS_UPGRADE
    }

    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_ENCRYPTION = "encryption";
    private static final String KEY_ALLOW_ANY_SSL_CERT = "allowAnySslCert";
    private static final String KEY_XMPP_USERNAME = "xmppUsername";
    private static final String KEY_XMPP_PASSWORD = "xmppPassword";
    private static final String KEY_XMPP_HOST = "xmppHost";
    private static final String KEY_XMPP_PORT = "xmppPort";
    private static final String KEY_ACTIVATION_SERVER = "activationServer";
    private static final String KEY_CONFIG_REG_SERVER = "configRegServer";
    private static final String KEY_CONTACT_DISCOVERY_SERVER = "contactDiscoveryServer";

    public static Env environment = Env.DEFAULT;
    public static Enc encryption = Enc.DEFAULT;
    public static boolean allowAnySslCert = false;
    // null (0 for the port) keeps the value of the stored XMPP account
    public static String xmppUsername = null;
    public static String xmppPassword = null;
    public static String xmppHost = null;
    public static int xmppPort = 0;

    /**
     * Only the flags and XMPP fields count. Server strings edited on PRODUCTION or DEVELOPMENT do
     * not make this true while environment is DEFAULT.
     */
    public static boolean enabled() {
        return environment != Env.DEFAULT || encryption != Enc.DEFAULT || allowAnySslCert
                || xmppUsername != null || xmppPassword != null || xmppHost != null
                || xmppPort != 0;
    }

    public static void loadFromSharedPrefs(Context context) throws JSONException {
        // Resetting first means a key missing from the JSON gives its default, not the value from
        // an earlier load.
        setDefaults(context);
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AppConstants.SHARED_PREF_ACCOUNT_OVERRIDES, null);
        if (json == null) {
            return;
        }
        JSONObject o = new JSONObject(json);
        // valueOf throws IllegalArgumentException for an unknown name, and that exception is not a
        // JSONException.
        environment = Env.valueOf(o.optString(KEY_ENVIRONMENT, Env.DEFAULT.name()));
        encryption = Enc.valueOf(o.optString(KEY_ENCRYPTION, Enc.DEFAULT.name()));
        allowAnySslCert = o.optBoolean(KEY_ALLOW_ANY_SSL_CERT, false);
        // The XMPP strings use has() so that an absent key gives null, meaning the account's own
        // value is kept.
        xmppUsername = o.has(KEY_XMPP_USERNAME) ? o.getString(KEY_XMPP_USERNAME) : null;
        xmppPassword = o.has(KEY_XMPP_PASSWORD) ? o.getString(KEY_XMPP_PASSWORD) : null;
        xmppHost = o.has(KEY_XMPP_HOST) ? o.getString(KEY_XMPP_HOST) : null;
        xmppPort = o.optInt(KEY_XMPP_PORT, 0);
        // DEFAULT is never read from the JSON; its servers always stay as the resources gave them.
        for (Env env : new Env[] {Env.PRODUCTION, Env.DEVELOPMENT}) {
            JSONObject servers = o.optJSONObject(env.name());
            if (servers != null) {
                // A missing key keeps the value setDefaults just took from resources.
                env.activationServer = servers.optString(KEY_ACTIVATION_SERVER, env.activationServer);
                env.configRegServer = servers.optString(KEY_CONFIG_REG_SERVER, env.configRegServer);
                env.contactDiscoveryServer = servers.optString(KEY_CONTACT_DISCOVERY_SERVER,
                        env.contactDiscoveryServer);
            }
        }
    }

    public static void saveToSharedPrefs(Context context) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(KEY_ENVIRONMENT, environment.name());
        o.put(KEY_ENCRYPTION, encryption.name());
        o.put(KEY_ALLOW_ANY_SSL_CERT, allowAnySslCert);
        // put() with a null value leaves the key out
        o.put(KEY_XMPP_USERNAME, xmppUsername);
        o.put(KEY_XMPP_PASSWORD, xmppPassword);
        o.put(KEY_XMPP_HOST, xmppHost);
        // Port 0 is written explicitly and reads back as 0.
        o.put(KEY_XMPP_PORT, xmppPort);
        // Only PRODUCTION and DEVELOPMENT are stored, each as a nested object under its enum name.
        for (Env env : new Env[] {Env.PRODUCTION, Env.DEVELOPMENT}) {
            JSONObject servers = new JSONObject();
            servers.put(KEY_ACTIVATION_SERVER, env.activationServer);
            servers.put(KEY_CONFIG_REG_SERVER, env.configRegServer);
            servers.put(KEY_CONTACT_DISCOVERY_SERVER, env.contactDiscoveryServer);
            o.put(env.name(), servers);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppConstants.SHARED_PREF_ACCOUNT_OVERRIDES, o.toString()).apply();
    }

    public static void resetToDefaults(Context context) {
        setDefaults(context);
        // With the key gone, the next loadFromSharedPrefs stops after setDefaults.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(AppConstants.SHARED_PREF_ACCOUNT_OVERRIDES).apply();
    }

    private static void setDefaults(Context context) {
        environment = Env.DEFAULT;
        encryption = Enc.DEFAULT;
        allowAnySslCert = false;
        xmppUsername = null;
        xmppPassword = null;
        xmppHost = null;
        xmppPort = 0;
        // All three constants, DEFAULT included, start from the same resource strings.
        for (Env env : Env.values()) {
            env.activationServer = context.getString(R.string.activation_path);
            env.configRegServer = context.getString(R.string.config_reg_server_path);
            env.contactDiscoveryServer = context.getString(R.string.contact_discovery_server);
        }
    }
}
