/*
 * Loads the XMPP account once from a semicolon-separated string supplied by AccountHelper and
 * keeps its parts in static fields shared by the whole process. initialize must run before the
 * getters return parsed values; until then they give empty strings and zero. Username, password,
 * host, port and encryption prefer values set in AccountOverrides, while the JID node, domain and
 * keep-alive interval come only from the parsed account.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * This class is a wrapper for the XMPP RIL Account basics: configuration and
 * credentials.
 */
public class XmppAccount {

    /**
     * 280 seconds times 1000 gives 280000 ms. initialize stores the millisecond value.
     */
    public static final int DEFAULT_KEEPALIVE_INTERVAL_SEC = 280; // 280sec =
                                                                  // 4min40sec
    public static final int DEFAULT_KEEPALIVE_INTERVAL_MSEC = DEFAULT_KEEPALIVE_INTERVAL_SEC * 1000;

    public static final String XMPP_PING_BOT = "ping-bot";

    private static final String TAG = "XmppAccount";

    private static Context mContext = null;

    private static String mUsername = "";
    private static String mJidNode = "";
    private static String mPassword = "";
    private static String mServerAddr = "";
    private static int mServerPort = 0;
    private static int mKeepAliveInterval = 0;
    private static String mDomain = "";

    public static final int DEFAULT_XMPP_PORT = 5222;

    /**
     * Fallback returned by getEncryptionType when AccountOverrides.encryption matches none of
     * NONE, SSL or TLS_UPGRADE.
     */
    private static int mEncryption = 1;

    public final static String OMICRON_XMPP_RESOURCE_BASE = "omicron";
    public final static String DEFAULT_OMICRON_XMPP_RESOURCE = OMICRON_XMPP_RESOURCE_BASE + "-1";
    public final static String DEFAULT_OMEGA_XMPP_RESOURCE = "omega";

    public final static String INTENT_XMPP_CONNECTION_REFRESH = "com.motorola.ptt.xmpp.refresh";

    public final static String OMICRON_PROTOCOL_VERSION = "1";

    /**
     * The username, password and server address are fields that end with ';'. Everything after the
     * third ';' is read as the port. Example: "a@b;pw;host;5222" sets username "a@b", domain "b",
     * password "pw", server "host" and port 5222.
     */
    public static void initialize(Context context) {
        mContext = context;
        String xmppAccount = AccountHelper.getXmppAccount(context);
        if (!TextUtils.isEmpty(xmppAccount)) {
            // format: username;password;server;port
            int count = 0;
            int start = 0;
            int end;
            // A field with no trailing ';' stops the loop. Fields not reached keep their earlier
            // values, because they are reset only when the whole string is empty.
            while (count < 3 && start < xmppAccount.length()) {
                end = xmppAccount.indexOf(";", start);
                if (end < 0)
                {
                    break;
                }
                String value = xmppAccount.substring(start, end);
                switch (count) {
                    case 0:
                        mUsername = value;
                        mJidNode = StringUtils.parseName(mUsername);
                        // Without an '@', indexOf returns -1, so the substring starts at 0 and the
                        // domain is the whole username.
                        mDomain = mUsername.substring(mUsername.indexOf("@") + 1);
                        break;
                    case 1:
                        mPassword = value;
                        break;
                    case 2:
                        mServerAddr = value;
                        break;
                    default:
                        break;

                }
                start = end + 1;
                count++;
            }

            // The port is parsed only if text remains. For "a@b;pw;host;" start equals the length,
            // so mServerPort keeps its previous value.
            if (start < xmppAccount.length()) {
                String port = xmppAccount.substring(start);
                try {
                    // Given "a@b;pw", the loop breaks after the username and "pw" reaches this
                    // parse. The NumberFormatException is caught and the port stays unchanged.
                    mServerPort = Integer.valueOf(port);
                } catch (Exception e) {
                    // malformed port is ignored
                }
            }
        } else {
            mUsername = "";
            mJidNode = "";
            mPassword = "";
            mServerAddr = "";
            mServerPort = 0;
            mDomain = "";
        }

        // Set on both branches, so the keep-alive interval is 280000 ms after any initialize call.
        mKeepAliveInterval = DEFAULT_KEEPALIVE_INTERVAL_MSEC;
    }

    public static boolean isXmppConfigured() {

        // Looks only at the parsed username. An AccountOverrides username alone does not count as
        // configured.
        return !mUsername.isEmpty();
    }

    public static String getUsername() {
        return AccountOverrides.xmppUsername != null ? AccountOverrides.xmppUsername
                : mUsername;
    }

    public static String getPassword() {
        return AccountOverrides.xmppPassword != null ? AccountOverrides.xmppPassword
                : mPassword;
    }

    public static String getJidNode() {
        return mJidNode;
    }

    public static String getServerAddr() {
        return AccountOverrides.xmppHost != null ? AccountOverrides.xmppHost
                : mServerAddr;
    }

    /**
     * A non-zero override is returned as is, even if it is 5222. Only a parsed port of 5222 is
     * replaced by 443, and a parsed port of 0 is returned as 0.
     */
    public static int getServerPort() {
        int port;
        if (AccountOverrides.xmppPort != 0) {
            port = AccountOverrides.xmppPort;
        } else {
            port = mServerPort;
            if (port == DEFAULT_XMPP_PORT) {
                OLog.i(TAG, "Using xmpp port 443 instead of " + DEFAULT_XMPP_PORT);
                port = 443;
            }
        }
        return port;
    }

    public static String getServiceName() {
        return mDomain;
    }

    /**
     * @return XMPP keep-alive interval in milliseconds
     */
    public static int getXmppKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    public static String getDomain() {
        return mDomain;
    }

    public static int getEncryptionType() {
        // The override enum maps NONE, SSL and TLS_UPGRADE to 0, 1 and 2. Any other value falls
        // back to mEncryption, which is 1.
        return AccountOverrides.encryption == AccountOverrides.Enc.NONE ? 0
                : AccountOverrides.encryption == AccountOverrides.Enc.SSL ? 1
                        : AccountOverrides.encryption == AccountOverrides.Enc.TLS_UPGRADE ? 2
                                : mEncryption;
    }
}
