/*
 * Tests the static override fields of AccountOverrides as a round trip: set them, save them to
 * shared preferences, wipe the fields by hand, load them, and see XmppAccount's server, port and
 * encryption follow the overrides instead of the stored XMPP account. setUp creates an account
 * with an XMPP string and loads whatever was saved, so each test starts from the saved state.
 * resetToDefaults must clear the saved copy as well as an environment's edited server. A malformed
 * saved value must make loading throw JSONException.
 */
package com.motorola.ptt.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The overrides as XmppConnectionSettingsActivity sets and saves them, MainApp loads them at
 * start, and the network code (XmppAccount, the environment servers) reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountOverridesTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The XMPP string is stored only when an account exists, so the account is created first.
        AccountHelper.newAccount(mContext, "bob", "pw");
        AccountHelper.setXmppAccount(mContext, "bob@ptt.example;xpw;xmpp.example;5222");
        XmppAccount.initialize(mContext);
        AccountOverrides.loadFromSharedPrefs(mContext);
    }

    @Test
    public void savedOverridesComeBackAtStartAndLeadTheConnection() throws Exception {
        assertFalse(AccountOverrides.enabled());
        assertEquals(AccountOverrides.Env.DEFAULT, AccountOverrides.environment);
        assertEquals("xmpp.example", XmppAccount.getServerAddr());
        // Without overrides, the port is 443 and the encryption type is 1, even though the stored
        // string ends in 5222.
        assertEquals(443, XmppAccount.getServerPort());
        assertEquals(1, XmppAccount.getEncryptionType());
        // Other environments start from the bundled servers.
        assertEquals(mContext.getString(R.string.activation_path),
                AccountOverrides.Env.DEVELOPMENT.activationServer);

        // Apply in the hidden settings, pointing at servers on this machine.
        AccountOverrides.xmppHost = "127.0.0.1";
        AccountOverrides.xmppPort = 5299;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        // This edit is made on the shared DEVELOPMENT object, so it has to be saved and reset like
        // the other fields.
        AccountOverrides.Env.DEVELOPMENT.activationServer = "http://127.0.0.1:8080/activate";
        AccountOverrides.saveToSharedPrefs(mContext);

        // A new start reads them back.
        AccountOverrides.xmppHost = null;
        // Zeroing the fields leaves the load below as the only source of the values checked
        // afterwards.
        AccountOverrides.xmppPort = 0;
        AccountOverrides.encryption = AccountOverrides.Enc.DEFAULT;
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT;
        AccountOverrides.loadFromSharedPrefs(mContext);

        assertTrue(AccountOverrides.enabled());
        assertEquals(AccountOverrides.Env.DEVELOPMENT, AccountOverrides.environment);
        assertEquals("http://127.0.0.1:8080/activate", AccountOverrides.environment.activationServer);
        // A server that was not edited keeps its bundled resource value through save and load.
        assertEquals(mContext.getString(R.string.config_reg_server_path),
                AccountOverrides.environment.configRegServer);
        assertEquals("127.0.0.1", XmppAccount.getServerAddr());
        assertEquals(5299, XmppAccount.getServerPort());
        // Enc.NONE is read back as encryption type 0.
        assertEquals(0, XmppAccount.getEncryptionType());
        // The username still comes from the stored XMPP account; only the connection settings are
        // overridden.
        assertEquals("bob@ptt.example", XmppAccount.getUsername());

        // Reset (logout, or the reset button) drops them for good.
        AccountOverrides.resetToDefaults(mContext);
        // Loading again after the reset shows that the saved copy was removed, not just the
        // fields.
        AccountOverrides.loadFromSharedPrefs(mContext);
        assertFalse(AccountOverrides.enabled());
        assertEquals("xmpp.example", XmppAccount.getServerAddr());
        assertEquals(mContext.getString(R.string.activation_path),
                AccountOverrides.Env.DEVELOPMENT.activationServer);
    }

    @Test
    public void unreadableOverridesAreReported() {
        // Stores a value under the overrides key that is not valid JSON.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("preference_account_overrides", "{not json").commit();
        try {
            AccountOverrides.loadFromSharedPrefs(mContext);
            fail("bad overrides must not load");
        } catch (JSONException expected) {
            // A failed load leaves the overrides disabled.
            assertFalse(AccountOverrides.enabled());
        }
    }
}
