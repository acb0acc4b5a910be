/*
 * Tests the subscription login path and supplies two helpers that SimplifiedLoginTest also uses.
 * loginScreen brings the app from the launcher to the login screen, and started pumps the main
 * looper until a given activity is launched. setUp gives each test fresh servers with one
 * directory entry, and tearDown detaches the app, stops the servers and resets account overrides.
 * The single test first logs in with a wrong password, which must lead to the logged-out screen
 * with no account stored. It then logs in with the right one, after which the main screen opens
 * and the drawer's invite item yields a send intent carrying the download link.
 */
package com.motorola.ptt.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.HostTestRunner;
import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.StartProgram;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.ui.IdentificationView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import operator.OperatorServers;

/**
 * The subscription build (pripww): its login screen asks the operator's subscription service
 * (stand-in of stubs/servers) for the account, then activation and the XMPP login put the app in
 * service; its drawer has the invite item.
 */
@RunWith(HostTestRunner.class)
@HostTestRunner.Brand("com.motorola.ptt.pripww")
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class SubscriptionLoginTest {
    /**
     * Created fresh in setUp; it holds the directory the login is checked against.
     */
    private OperatorServers mServers;
    private MainApp mApp;

    /** The login screen of the brand, from the launcher, welcome done, permissions granted. */
    static AuthenticatorActivity loginScreen(OperatorServers servers) throws Exception {
        // Started first so the phone setup and the activities created below have servers to reach.
        servers.start(0, 0);
        StartProgram.phone(servers);
        // Marking the welcome as complete lets MainActivity go on to the authenticator. commit,
        // unlike apply, writes synchronously, so the value is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putBoolean("preferences_welcome_complete", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login activity is built from the exact intent MainActivity launched, so any extras
        // it carried reach AuthenticatorActivity.
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                started(main, AuthenticatorActivity.class)).setup().get();
        StartProgram.grantAsked(login);
        return login;
    }

    /** Runs the main looper until the activity starts one of the class; gives its intent. */
    static Intent started(Activity activity, Class<?> cls) throws InterruptedException {
        // Up to 300 rounds of idling plus a 50 ms sleep, about 15 s. Intents for other classes are
        // consumed and skipped, so a caller that expects one activity after another must wait for
        // them in that order.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // No launch yet: the sleep gives background threads time to post their work to the
            // looper.
            if (intent == null) {
                Thread.sleep(50);
            } else if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        // Reached when time runs out, or when only activities of other classes were started.
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        // The nii field holds the user and password the subscription service accepts. The other
        // fields are the account that service hands back, which the test later finds stored.
        mServers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1,"
                + "server=127.0.0.1,nii=alice@example.com:nii-pw");
        mApp = MainApp.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        mApp.detach();
        mServers.stop();
        AccountOverrides.resetToDefaults(mApp);
    }

    /**
     * Fills the username and password fields of the login screen and presses OK; the outcome is
     * read afterwards through started.
     */
    private static void login(Activity activity, String user, String password) {
        ((IdentificationView) activity.findViewById(R.id.username_idview)).setLogin(user);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.ok_button1).performClick();
    }

    @Test
    public void subscriptionLoginReachesTheMainScreenWhoseInviteItemSendsTheDownloadLink()
            throws Exception {
        // Confirms the runner's Brand annotation took effect, since the login flow under test
        // depends on the brand.
        assertEquals("com.motorola.ptt.pripww", mApp.getPackageName());
        AuthenticatorActivity login = loginScreen(mServers);

        // A wrong password: the app's login error, and no account.
        login(login, "alice@example.com", "wrong");
        // A failed login launches LoggedOutActivity, with the failure text carried in the
        // dlg_message extra.
        Intent error = started(login, LoggedOutActivity.class);
        assertEquals(mApp.getString(R.string.login_activity_loginfail),
                error.getStringExtra("dlg_message"));
        assertNull(AccountHelper.getCurrentAccount(mApp));

        // The right one: the account the subscription service gives is stored, activation and
        // the XMPP login put it in service, and the main screen opens.
        login(login, "alice@example.com", "nii-pw");
        // MainActivity is built from the intent the login launched, and then its permission
        // requests are granted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                started(login, MainActivity.class)).setup().get();
        StartProgram.grantAsked(main);
        assertEquals("alice;ndm-a;b1;127.0.0.1;0", AccountHelper.getNdmAccount(mApp));
        assertEquals("alice@example.com;nii-pw", AccountHelper.getNIIAccount(mApp));
        assertTrue(mServers.xmpp.isOnline(StartProgram.UFMI + "@" + OperatorServers.DOMAIN));

        // The drawer's invite item offers e-mail or messaging; e-mail sends the download link
        // and the user's PTT number.
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list_view);
        // Finds the invite item by matching the title text of each row the adapter builds, then
        // clicks that position.
        for (int i = 0; i < drawer.getCount(); i++) {
            TextView item = (TextView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.itemTitle);
            if (item.getText().toString().equals(
                    mApp.getString(R.string.invite_title_registration_dialog))) {
                drawer.performItemClick(null, i, i);
            }
        }
        // The click opens a dialog listing the share options, and position 0 is the e-mail one.
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        invite.getListView().performItemClick(null, 0, 0);
        // The app starts a chooser that wraps the real send intent in EXTRA_INTENT. Its text must
        // be the invitation string formatted with the download link and the device's UFMI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mApp.getString(R.string.invitation,
                mApp.getString(R.string.omega_server_download), StartProgram.UFMI),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
