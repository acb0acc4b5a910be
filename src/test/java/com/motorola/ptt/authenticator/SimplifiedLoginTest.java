package com.motorola.ptt.authenticator;

import static com.motorola.ptt.authenticator.SubscriptionLoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ptt.HostTestRunner;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.StartProgram;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.permission.PermissionManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private OperatorServers mServers;
    private MainApp mApp;

    @Before
    public void setUp() throws Exception {
        // A process-wide singleton keeps the application of the test that made it.
        Field instance = OmicronConfigRegistration.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=1001,user=alice,password=ndm-a,buid=b1,server=127.0.0.1,"
                + "phone=5550101");
        mServers.start(0, 0);
        mApp = MainApp.getInstance();
        shadowOf(mApp).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(mApp).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        shadowOf(mApp).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        shadowOf(mApp).grantPermissions(PermissionManager.SMS_PERMISSIONS);
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.Env.DEVELOPMENT.activationServer = mServers.activationUrl();
        AccountOverrides.Env.DEVELOPMENT.configRegServer = mServers.configRegUrl();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("preferences_welcome_complete", true).commit();
        Robolectric.setupService(MainService.class);
    }

    @After
    public void tearDown() {
        mApp.detach();
        mServers.stop();
        AccountOverrides.resetToDefaults(mApp);
    }

    /** Runs the main looper until the screen shows the view. */
    private static View shown(AuthenticatorActivity activity, int id) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown");
    }

    @Test
    public void registeringThePhoneWithTheSmsCodeAndAPasswordLogsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                started(main, AuthenticatorActivity.class)).setup().get();
        login.findViewById(R.id.reg_sub).performClick();
        ((IdentificationView) shown(login, R.id.simp_login_phonenumber_idview))
                .setLogin("5550101");
        login.findViewById(R.id.simp_login_get_challenge_code_button).performClick();

        // A wrong code is refused and the code screen stays.
        EditText code = (EditText) shown(login, R.id.simp_login_challenge_code);
        String sent = mServers.http.sentSms.get("5550101");
        code.setText(sent.equals("123456") ? "654321" : "123456");
        login.findViewById(R.id.simp_login_send_challenge_code_button).performClick();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.simp_login_ERROR_04),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();

        // The code sent, then a password: the app logs in with the phone and the password.
        code.setText(sent);
        login.findViewById(R.id.simp_login_send_challenge_code_button).performClick();
        ((EditText) shown(login, R.id.simp_login_new_password_edit)).setText("secret-pw");
        ((EditText) login.findViewById(R.id.simp_login_confirm_password_edit))
                .setText("secret-pw");
        login.findViewById(R.id.simp_login_send_password_button).performClick();
        started(login, MainActivity.class);
        assertEquals("u5550101;c2VjcmV0LXB3\n", AccountHelper.getNIIAccount(mApp));
        assertEquals("alice;ndm-a;b1;127.0.0.1;0", AccountHelper.getNdmAccount(mApp));
        assertTrue(mServers.xmpp.isOnline("1001@" + OperatorServers.DOMAIN));
    }
}
