package com.motorola.ptt.contacts.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.motorola.ptt.ContactsListFragment;
import com.motorola.ptt.ContactsListTest;
import com.motorola.ptt.HostTestRunner;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.StartProgram;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.sync.SyncAdapterPttNumbersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import operator.OperatorServers;

/**
 * Contact discovery from the README's start: logging in sends the phone's contacts' numbers to the
 * operator's contact discovery service (stand-in of stubs/servers); a number its directory holds
 * comes back as a PTT subscriber, and the account's sync, which the app asks for and the host
 * runs, then makes that contact, and only that one, a PTT contact in the contacts list. A contact
 * added later becomes one after the app's next discovery.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class ContactDiscoveryTest {

    @Test
    public void discoveredSubscriberBecomesAPttContact() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.directory.add("ufmi=101*55*2208,phone=5550102");
        servers.directory.add("ufmi=101*55*2209,phone=5550103");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        MainApp app = MainApp.getInstance();
        try {
            StartProgram.phone(servers);
            ContactsListTest.saveContact(app, "Dan Subscriber", "5550102");
            ContactsListTest.saveContact(app, "Eve Outsider", "5550199");
            MainActivity main = StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            ContactsListFragment contacts = (ContactsListFragment) main
                    .getSupportFragmentManager().findFragmentById(R.id.contact_fragment);

            // the login's discovery asks for the account's sync, which the host runs
            Account account = AccountHelper.getCurrentAccount(app);
            pump(() -> !SyncAdapterPttNumbersTest.actions(app, "101*55*2208").isEmpty());
            assertTrue(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY)
                    .syncRequests > 0);
            assertEquals(Arrays.asList("vnd.android.cursor.item/vnd.iden20.profile",
                    "vnd.android.cursor.item/vnd.iden20.profile_alert"),
                    SyncAdapterPttNumbersTest.actions(app, "101*55*2208"));

            // the contacts list follows the change (its query answers on the main thread)
            for (int i = 0; i < 40 && ContactsListTest.listed(contacts).isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Collections.singletonList("Dan Subscriber"),
                    ContactsListTest.listed(contacts));
            // its phone and PTT rows hold one PTT number: the call goes to it at once
            ContactsListTest.click(contacts, "Dan Subscriber");
            assertEquals("101*55*2208", ContactsListTest.calling(app));

            // a contact added later gets them after the app's next discovery
            ContactsListTest.saveContact(app, "Fay Subscriber", "5550103");
            shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
            pump(() -> SyncAdapterPttNumbersTest.actions(app, "101*55*2209").size() == 2);
        } finally {
            app.detach();
            servers.stop();
        }
    }

    @Test
    public void subscriberFoundByEmailBecomesAPttContact() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.directory.add("ufmi=101*55*2209,phone=5550103");
        servers.directory.add("ufmi=101*55*2210,email=gil@example.com");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        MainApp app = MainApp.getInstance();
        try {
            StartProgram.phone(servers);
            StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            // emails sent too; a contact with only an email, and one with a phone number
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("preference_contact_discovery_email_enabled", true).commit();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, "gil@example.com").build());
            app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ContactsListTest.saveContact(app, "Fay Subscriber", "5550103");

            // the next discovery gives both their PTT numbers
            shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
            pump(() -> SyncAdapterPttNumbersTest.actions(app, "101*55*2210").size() == 2
                    && SyncAdapterPttNumbersTest.actions(app, "101*55*2209").size() == 2);
        } finally {
            app.detach();
            servers.stop();
        }
    }

    @Test
    public void requestOverTheSizeLimitIsNotReportedAsSent() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        MainApp app = MainApp.getInstance();
        try {
            StartProgram.phone(servers);
            StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            // a request larger than the allowed size is not sent, so it must not count as done
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong("preference_contact_discovery_max_request_size", 10).commit();
            assertFalse(ContactDiscoveryRequestManager.getInstance().requestContacts("us",
                    Collections.singletonList(
                            new ContactDiscoveryInfo(ContactDiscoveryType.PTN, "5550102")),
                    Collections.<String>emptyList(), false));
        } finally {
            app.detach();
            servers.stop();
        }
    }

    private static void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
