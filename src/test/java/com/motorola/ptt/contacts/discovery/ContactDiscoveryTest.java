package com.motorola.ptt.contacts.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.motorola.ptt.ContactsListFragment;
import com.motorola.ptt.ContactsListTest;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.sync.SyncAdapterPttNumbersTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import operator.OperatorServers;

/**
 * Contact discovery from the login on: the phone's contacts' numbers go to the operator's contact
 * discovery service (stand-in of stubs/servers); a number its directory holds comes back as a PTT
 * subscriber, and the account's sync then makes that contact, and only that one, a PTT contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDiscoveryTest {
    private OperatorServers mServers;
    private String mPackage = MainApp.sManifestPackage;

    @Before
    public void setUp() throws Exception {
        // process-wide singletons keep the application of the test that made them
        for (Class<?> type : new Class<?>[] {OmicronConfigRegistration.class,
            ContactDiscoveryRequestManager.class, ContactDiscoveryManager.class,
            LastSentContacts.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        MainApp.sManifestPackage = mPackage;
        MainApp.getInstance().detach();
        mServers.stop();
        AccountOverrides.resetToDefaults(MainApp.getInstance());
    }

    @Test
    public void discoveredSubscriberBecomesAPttContact() throws Exception {
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=101*55*2201,user=me,password=ndm-m,buid=b1,"
                + "server=dig.example,nii=me@example.com:nii-pw");
        mServers.directory.add("ufmi=101*55*2202,user=dan,password=ndm-d,phone=5550102");
        mServers.start(0, 0);
        MainApp app = MainApp.getInstance();
        shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.Env.DEVELOPMENT.activationServer = mServers.activationUrl();
        AccountOverrides.Env.DEVELOPMENT.configRegServer = mServers.configRegUrl();
        AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = mServers.contactDiscoveryUrl();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true).commit();
        // the subscription build of the app (its package name selects the login)
        MainApp.sManifestPackage = "com.motorola.ptt.pripww";
        Robolectric.setupService(MainService.class);
        ContactsListTest.saveContact(app, "Dan Subscriber", "5550102");
        ContactsListTest.saveContact(app, "Eve Outsider", "5550199");

        // logging in runs the first discovery
        Intent intent = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
        intent.putExtra(AuthenticatorActivity.EXTRA_AUTO_LOGIN, false);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                intent).setup().get();
        ((IdentificationView) login.findViewById(R.id.username_idview))
                .setLogin("me@example.com");
        ((EditText) login.findViewById(R.id.password_edit)).setText("nii-pw");
        login.findViewById(R.id.ok_button1).performClick();
        Account account = null;
        for (int i = 0; i < 800 && (account == null || ShadowContentResolver.getStatus(account,
                ContactsContract.AUTHORITY, true).syncRequests == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            account = AccountHelper.getCurrentAccount(app);
            Thread.sleep(50);
        }
        assertTrue("sync requested", ShadowContentResolver.getStatus(account,
                ContactsContract.AUTHORITY, true).syncRequests > 0);

        // the system runs the requested sync
        SyncAdapterPttNumbersTest.runSync(app, account);
        assertEquals(Arrays.asList("vnd.android.cursor.item/vnd.iden20.profile",
                "vnd.android.cursor.item/vnd.iden20.profile_alert"),
                SyncAdapterPttNumbersTest.actions(app, "101*55*2202"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContactsListTest.open(main, 1);
        ContactsListFragment contacts = (ContactsListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.contact_fragment);
        assertEquals(Collections.singletonList("Dan Subscriber"), ContactsListTest.listed(contacts));
        // its phone and PTT rows hold one PTT number: the call goes to it at once
        ContactsListTest.click(contacts, "Dan Subscriber");
        assertEquals("101*55*2202", ContactsListTest.calling(app));
    }
}
