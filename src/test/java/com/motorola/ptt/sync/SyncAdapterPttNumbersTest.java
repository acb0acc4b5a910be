/*
 * runSync and actions are public static helpers that take the app. runSync binds SyncService
 * through the sync adapter intent, calls startSync as the system uid and blocks until onFinished.
 * actions reads back the data rows that share a contact with a given phone number. The tests save
 * contacts, run the sync and compare those rows by mimetype: once across all contacts, and once
 * with a single contact id passed in the extras.
 */
package com.motorola.ptt.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.motorola.ptt.ContactsListTest;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.permission.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The account's contacts sync, run as the system runs it (SyncService's binder), links a
 * contact's PTT number to the PTT account: a PTT number (UFMI) gets a PTT and a call alert action,
 * a talk group only a PTT action, any other number nothing; the actions join the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterPttNumbersTest {

    /**
     * Mimetype of the PTT action row; ALERT_PROFILE is that of the call alert row.
     */
    private static final String PTT_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile";
    private static final String ALERT_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile_alert";

    /** Runs the account's sync as the system does: binds SyncService and starts it. */
    public static void runSync(MainApp app, Account account) throws Exception {
        runSync(app, account, new Bundle());
    }

    /** Runs the account's sync with these extras, e.g. one contact to update. */
    public static void runSync(MainApp app, Account account, Bundle extras) throws Exception {
        // A one-element array lets the anonymous connection hand the binder back, since a local
        // variable it captures cannot be assigned.
        final IBinder[] binder = new IBinder[1];
        // The sync adapter action, limited to this app's package, binds the app's own SyncService
        // the way the system finds sync adapters.
        app.bindService(new Intent("android.content.SyncAdapter").setPackage(
                app.getPackageName()), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Running the main looper delivers onServiceConnected; without it binder[0] would still be
        // null here.
        shadowOf(Looper.getMainLooper()).idle();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(binder[0]);
        final CountDownLatch finished = new CountDownLatch(1);
        // Calls then appear to come from the system uid, as a real sync does.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, account, extras);
        // Waits up to 10 s for onFinished and fails the test if the sync never reports.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    /** The PTT actions by number: the mimetypes of the rows that join that number's contact. */
    public static List<String> actions(MainApp app, String number) {
        List<String> actions = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.MIMETYPE},
                Data.DATA1 + "=? AND " + Data.CONTACT_ID + " IN (SELECT contact_id FROM view_data"
                        + " WHERE data1=? AND mimetype=?)", new String[] {number, number,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, Data.MIMETYPE);
        while (c.moveToNext()) {
            if (!c.getString(0).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                actions.add(c.getString(0));
            }
        }
        c.close();
        return actions;
    }

    @Test
    public void pttNumbersGetActionsByKind() throws Exception {
        MainApp app = MainApp.getInstance();
        shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        ContactsListTest.saveContact(app, "Carol", "100*3*3");
        ContactsListTest.saveContact(app, "Team", "#12");
        ContactsListTest.saveContact(app, "Dave", "555-1234");
        Account account = new Account("ptt user", "com.motorola.ptt");

        // One sync over all contacts; each saved number then gets the actions for its kind.
        runSync(app, account);

        assertEquals(Arrays.asList(PTT_PROFILE, ALERT_PROFILE), actions(app, "100*3*3"));
        assertEquals(Arrays.asList(PTT_PROFILE), actions(app, "#12"));
        assertEquals(0, actions(app, "555-1234").size());
        // a second run finds them linked and adds nothing
        runSync(app, account);
        assertEquals(2, actions(app, "100*3*3").size());
    }

    @Test
    public void syncOfOneContactKeepsTheOthersLinked() throws Exception {
        MainApp app = MainApp.getInstance();
        shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        ContactsListTest.saveContact(app, "Carol", "100*3*3");
        ContactsListTest.saveContact(app, "Dave", "100*3*4");
        Account account = new Account("ptt user", "com.motorola.ptt");
        runSync(app, account);

        // Dave's contact is edited, which syncs only his contact
        Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID},
                Data.DATA1 + "=?", new String[] {"100*3*4"}, null);
        assertTrue(c.moveToFirst());
        Bundle extras = new Bundle();
        // CONTACTS_TO_UPDATE carries Dave's contact id, which limits the sync to that contact.
        extras.putLong("CONTACTS_TO_UPDATE", c.getLong(0));
        c.close();
        runSync(app, account, extras);

        // Carol, left out of the second sync, must still have both actions.
        assertEquals(Arrays.asList(PTT_PROFILE, ALERT_PROFILE), actions(app, "100*3*3"));
        assertEquals(Arrays.asList(PTT_PROFILE, ALERT_PROFILE), actions(app, "100*3*4"));
    }
}
