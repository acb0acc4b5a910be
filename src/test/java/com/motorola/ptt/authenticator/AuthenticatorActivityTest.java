package com.motorola.ptt.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.motorola.ptt.HostTestRunner;
import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.ui.IdentificationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;

import operator.OperatorServers;

/**
 * Login through the login screen against the operator's servers (stand-in of stubs/servers): the
 * NDM server's configuration service and the engine's registration give the UFMI, then activation
 * and the XMPP login follow. (The branded builds' logins: SubscriptionLoginTest,
 * SimplifiedLoginTest.)
 */
@RunWith(HostTestRunner.class)
public class AuthenticatorActivityTest {
    private OperatorServers mServers;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=1001,user=alice,password=ndm-a,buid=b1,server=dig.example,"
                + "nii=alice@example.com:nii-pw");
        mServers.start(0, 0);
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // The handset's IMEI, which the XMPP login sends.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        // The app's hidden settings: the development environment's servers, no encryption.
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.Env.DEVELOPMENT.activationServer = mServers.activationUrl();
        AccountOverrides.Env.DEVELOPMENT.configRegServer = mServers.configRegUrl();
        AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = mServers.contactDiscoveryUrl();
        // Welcome and terms accepted; MainApp then binds its service.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("preferences_welcome_complete", true).commit();
        Robolectric.setupService(MainService.class);
    }

    @After
    public void tearDown() {
        MainApp.getInstance().detach();
        mServers.stop();
        AccountOverrides.resetToDefaults(mApp);
    }

    /** Runs the main looper until the app starts an activity of the class; gives that intent. */
    private Intent started(AuthenticatorActivity activity, Class<?> cls)
            throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(50);
            } else if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    /** The login screen in front of the app's task, filled in for user of business unit b1. */
    private AuthenticatorActivity loginScreen(String user) {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent(mApp, AuthenticatorActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(task));
        Intent intent = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
        intent.putExtra(AuthenticatorActivity.EXTRA_AUTO_LOGIN, false);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class,
                intent).setup().get();
        ((EditText) activity.findViewById(R.id.buid_edit)).setText("b1");
        ((EditText) activity.findViewById(R.id.server_edit)).setText("127.0.0.1");
        ((IdentificationView) activity.findViewById(R.id.username_idview)).setLogin(user);
        return activity;
    }

    @Test
    public void ndmLoginRegistersTheAccount() throws Exception {
        // The NDM server's configuration service on the https port, its certificate trusted by
        // the handset (host setup); the login screen in front.
        mServers.ndm.start(443, 0);
        AuthenticatorActivity activity = loginScreen("alice");

        // A wrong password: the configuration service refuses it; the app's error, no account.
        ((EditText) activity.findViewById(R.id.password_edit)).setText("wrong");
        activity.findViewById(R.id.ok_button).performClick();
        Intent error = started(activity, LoggedOutActivity.class);
        assertEquals(mApp.getString(R.string.login_activity_loginfail_text_pwonly),
                error.getStringExtra("dlg_message"));
        assertNull(AccountHelper.getCurrentAccount(mApp));

        // The right one: registered as 1001, the main screen opens (with the new account's
        // change-password prompt about then), the account is stored, and activation and the
        // XMPP login follow.
        ((EditText) activity.findViewById(R.id.password_edit)).setText("ndm-a");
        activity.findViewById(R.id.ok_button).performClick();
        started(activity, MainActivity.class);
        assertEquals("1001", MainApp.getInstance().getIpDispatch().getDispatchId());
        assertEquals("alice", AccountHelper.getCurrentAccount(mApp).name);
        assertEquals("alice;ndm-a;b1;127.0.0.1;0", AccountHelper.getNdmAccount(mApp));
        for (int i = 0; i < 300 && !mServers.xmpp.isOnline("1001@" + OperatorServers.DOMAIN); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(mServers.xmpp.isOnline("1001@" + OperatorServers.DOMAIN));
        assertTrue(AccountHelper.getXmppAccount(mApp).startsWith("1001@" + OperatorServers.DOMAIN));
    }

    @Test
    public void storedLoginLinkEndingWithAFieldOpensTheLoginScreen() {
        // A login link kept from a click, its last field without a following '&': the screen
        // opens and the incomplete link is dropped.
        SharedPreferences links = mApp.getSharedPreferences("clickable_link_prefs",
                Context.MODE_PRIVATE);
        links.edit().putString("preference_temp_omega_login_url",
                "ptt://login?usrname=alice&pwd=ndm-a&buid=b1").commit();
        Intent intent = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
        intent.putExtra(AuthenticatorActivity.EXTRA_AUTO_LOGIN, false);
        Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        assertNull(links.getString("preference_temp_omega_login_url", null));
    }

    @Test
    public void passwordWithQueryCharactersLogsIn() throws Exception {
        // A password with '&' and '+': the configuration service still gets it whole.
        mServers.directory.add("ufmi=1002,user=bob,password=b&b+1,buid=b1");
        mServers.ndm.start(443, 0);
        AuthenticatorActivity activity = loginScreen("bob");
        ((EditText) activity.findViewById(R.id.password_edit)).setText("b&b+1");
        activity.findViewById(R.id.ok_button).performClick();
        started(activity, MainActivity.class);
        assertEquals("1002", MainApp.getInstance().getIpDispatch().getDispatchId());
    }

    @Test
    public void passwordWithSemicolonLogsIn() throws Exception {
        mServers.directory.add("ufmi=1003,user=carol,password=c;c1,buid=b1");
        mServers.ndm.start(443, 0);
        AuthenticatorActivity activity = loginScreen("carol");
        ((EditText) activity.findViewById(R.id.password_edit)).setText("c;c1");
        activity.findViewById(R.id.ok_button).performClick();
        started(activity, MainActivity.class);
        assertEquals("1003", MainApp.getInstance().getIpDispatch().getDispatchId());
        assertEquals("c;c1", NdmAccount.getCurrentNdmAccount().getPassword());
        assertEquals("127.0.0.1", NdmAccount.getCurrentNdmAccount().getServer());
    }
}
