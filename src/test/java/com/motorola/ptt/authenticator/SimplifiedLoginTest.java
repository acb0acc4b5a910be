/*
 * Drives the simplified-login flow end to end on the host. A directory entry ties the device's
 * UFMI to a phone number, and the shared loginScreen helper starts the servers and opens the login
 * screen. The test then walks the phone, code and password screens by clicking. A wrong code must
 * raise an error dialog before the code the HTTP server recorded as sent is entered. Success is
 * judged by the activity started, the two stored account strings and the XMPP presence of the
 * device's UFMI.
 */
package com.motorola.ptt.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ptt.HostTestRunner;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.StartProgram;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.ui.IdentificationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import operator.OperatorServers;

/**
 * The simplified-login build (prip.br): the user registers the phone number with the code the
 * operator sends by SMS (the stand-in of stubs/servers says which) and a password, then the app
 * logs in with them.
 */
@RunWith(HostTestRunner.class)
@HostTestRunner.Brand("com.motorola.ptt.prip.br")
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class SimplifiedLoginTest {
    /**
     * One server set per test instance: loginScreen starts it and tearDown stops it.
     */
    private final OperatorServers mServers = new OperatorServers();

    @After
    public void tearDown() throws Exception {
        // The app singleton outlives the test, so it is detached and its account overrides are
        // reset; otherwise the next test would start with this one's state.
        MainApp.getInstance().detach();
        mServers.stop();
        AccountOverrides.resetToDefaults(MainApp.getInstance());
    }

    @Test
    public void registeringThePhoneWithTheSmsCodeAndAPasswordLogsIn() throws Exception {
        // The phone field links this entry to the number typed below. The other fields are what
        // getNdmAccount must return at the end, in the order user;password;buid;server followed by
        // a trailing 0.
        mServers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1,"
                + "server=127.0.0.1,phone=5550101");
        AuthenticatorActivity login = SubscriptionLoginTest.loginScreen(mServers);
        // Clicking reg_sub leads to the phone number view that is looked up next.
        login.findViewById(R.id.reg_sub).performClick();
        ((IdentificationView) StartProgram.shown(login, R.id.simp_login_phonenumber_idview))
                .setLogin("5550101");
        login.findViewById(R.id.simp_login_get_challenge_code_button).performClick();
        // Any permission requested by asking for the code is granted here, before the code screen
        // is read.
        StartProgram.grantAsked(login);

        // A wrong code is refused and the code screen stays.
        EditText code = (EditText) StartProgram.shown(login, R.id.simp_login_challenge_code);
        // The HTTP server keeps the code it texted, per phone number, so the test reads it back
        // instead of fixing it in advance.
        String sent = mServers.http.sentSms.get("5550101");
        // Picks a code that is certain to differ: if the sent code is 123456 the wrong one is
        // 654321, otherwise it is 123456.
        code.setText(sent.equals("123456") ? "654321" : "123456");
        login.findViewById(R.id.simp_login_send_challenge_code_button).performClick();
        // The refusal comes back asynchronously, so the main looper is idled for up to 100 rounds
        // of 50 ms (about 5 s) until an AlertDialog is the latest dialog. The cast below fails if
        // none appeared.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.simp_login_ERROR_04),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog leaves the same code field usable for the second attempt.
        refused.dismiss();

        // The code sent, then a password: the app logs in with the phone and the password.
        code.setText(sent);
        login.findViewById(R.id.simp_login_send_challenge_code_button).performClick();
        ((EditText) StartProgram.shown(login, R.id.simp_login_new_password_edit))
                .setText("secret-pw");
        ((EditText) login.findViewById(R.id.simp_login_confirm_password_edit))
                .setText("secret-pw");
        login.findViewById(R.id.simp_login_send_password_button).performClick();
        // started drains the main looper until MainActivity is launched, or throws after about 15
        // s.
        SubscriptionLoginTest.started(login, MainActivity.class);
        // Both stored account strings are checked exactly, and the XMPP server must see the
        // device's UFMI online in the operator domain, which shows the login went through.
        assertEquals("u5550101;c2VjcmV0LXB3\n", AccountHelper.getNIIAccount(login));
        assertEquals("alice;ndm-a;b1;127.0.0.1;0", AccountHelper.getNdmAccount(login));
        assertTrue(mServers.xmpp.isOnline(StartProgram.UFMI + "@" + OperatorServers.DOMAIN));
    }
}
