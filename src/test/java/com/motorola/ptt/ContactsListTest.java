/*
 * Checks the main screen's contacts and talk-group lists against contacts written directly into
 * the Contacts provider, the way the phone's own app writes them. The static helpers save
 * contacts, read the names a list shows, map a name to its list row, click or long-press that row,
 * and read which call screen the app started; several are public for use by other tests. The first
 * test needs no servers and works on a signed-in app. The second starts OperatorServers, logs in
 * through NDM and waits for the account sync, so sync requests and PTT profile rows can be
 * checked.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.sync.SyncAdapterPttNumbersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import operator.OperatorServers;

/**
 * Contacts and talk groups saved on the phone, as its Contacts app saves them, in the main
 * screen's contacts and talk-group lists: listed, searched, called from a row, and viewed or
 * edited from its menu.
 */
@RunWith(HostTestRunner.class)
public class ContactsListTest {

    /** Saves a contact as the phone's Contacts app does: a raw contact, its name and number. */
    public static void saveContact(Context context, String name, String number) throws Exception {
        // Three inserts in one batch: the raw contact, then its name row and number row, which
        // refer back to it.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A null account type and name make a local, phone-only raw contact.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference with index 0 fills RAW_CONTACT_ID with the id produced by the
        // first insert.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** The names the list shows. */
    public static List<String> listed(ContactsListFragment fragment) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Disabled rows are left out, and names are read from the cursor column at
            // SUMMARY_NAME_COLUMN_INDEX.
            if (adapter.isEnabled(i)) {
                names.add(((Cursor) adapter.getItem(i)).getString(
                        ContactsListFragment.SUMMARY_NAME_COLUMN_INDEX));
            }
        }
        return names;
    }

    public static void open(MainActivity main, int drawerPosition) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list_view);
        // Clicks the drawer item at that position, using the position as its id. The tests use 1
        // for contacts and 2 for talk groups.
        drawer.performItemClick(null, drawerPosition, drawerPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's position of the row showing that name. */
    private static int row(ContactsListFragment fragment, String name) {
        ListView list = fragment.getListView();
        // The row's index among enabled rows, taken from listed.
        int position = listed(fragment).indexOf(name);
        assertTrue(name + " listed", position >= 0);
        // Turns that index into a ListView position by adding one for every disabled row up to it.
        // Because position grows inside the loop, the loop also reaches rows past the first
        // estimate. Example: disabled rows at 0 and 3 with the name at index 2 give 3 at i=0 and 4
        // at i=3, ending at position 4.
        for (int i = 0; i <= position; i++) {
            position += list.getAdapter().isEnabled(i) ? 0 : 1;
        }
        return position;
    }

    /** Clicks the list row showing that name. */
    public static void click(ContactsListFragment fragment, String name) {
        ListView list = fragment.getListView();
        int position = row(fragment, name);
        // Passes the adapter's item id for that position, as a real click would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** Long-presses the row showing that name and picks the menu item of that title. */
    private static void pick(ContactsListFragment fragment, String name, String title) {
        ListView list = fragment.getListView();
        // getChildAt uses the position as a child index, which only matches while the list's first
        // visible row is row 0.
        list.showContextMenuForChild(list.getChildAt(row(fragment, name)));
        // The context menu is shown as an AlertDialog whose list holds the item titles.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks every item whose title matches; a missing title clicks nothing.
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address of the call screen the app opened next, null when it opened none. */
    public static String calling(MainApp app) {
        Intent intent;
        // Consumes started intents until one is for PrivateCallActivity. Others are discarded, and
        // null means none was queued.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PrivateCallActivity.class.getName().equals(
                    intent.getComponent().getClassName())) {
                return intent.getStringExtra("address");
            }
        }
        return null;
    }

    private static void search(MainActivity main, String text) throws Exception {
        main.findViewById(R.id.searchButton).performClick();
        ((EditText) main.findViewById(R.id.search_edit_text)).setText(text);
        // the list's filter runs on its own thread and answers on the main one
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 50 ms, one second in all: a fixed wait, not a condition.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app after its welcome, with its permissions and its PTT account. */
    private static MainApp signedIn() {
        MainApp app = MainApp.getInstance();
        // Permissions are granted and the welcome is marked done, so MainActivity opens straight
        // to the lists.
        shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true).apply();
        // Creates the PTT account and then sets its NDM account string.
        AccountHelper.newAccount(app, "101*55*2201", "pw");
        AccountHelper.setNdmAccount(app, "101*55*2201;pw;1;server;");
        // as MainApp binds its service once welcome is done
        app.bindNdmService();
        return app;
    }

    @Test
    public void savedContactsAndTalkGroupsAreListedSearchedAndCalled() throws Exception {
        MainApp app = signedIn();
        // Three PTT numbers, one plain phone number and two numbers starting with # for talk
        // groups.
        saveContact(app, "Bob Stone", "101*55*2208");
        saveContact(app, "Alice Green", "101*55*2207");
        saveContact(app, "Carl Wrong", "101*55*99999");
        saveContact(app, "Dora Plain", "5550199");
        saveContact(app, "Yard Team", "#5");
        saveContact(app, "Depot Crew", "#7");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContactsListFragment contacts = (ContactsListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.contact_fragment);
        open(main, 1);
        // The contacts list is sorted by name and leaves out the plain phone number and the talk
        // groups. The out-of-range PTT number is still listed.
        assertEquals(Arrays.asList("Alice Green", "Bob Stone", "Carl Wrong"),
                listed(contacts));

        // A search matches part of a name regardless of case, and later a whole number.
        search(main, "sto");
        assertEquals(Arrays.asList("Bob Stone"), listed(contacts));
        click(contacts, "Bob Stone");
        // Clicking a row opens the call screen for that row's number.
        assertEquals("101*55*2208", calling(app));
        search(main, "101*55*2207");
        assertEquals(Arrays.asList("Alice Green"), listed(contacts));
        // a long press offers the call alert
        pick(contacts, "Alice Green", "Send alert");
        // the alert names the contact, as the caller lookup finds it
        assertEquals("Alice Green", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.ca_mt_name)).getText().toString());

        // a PTT number out of range is refused
        search(main, "");
        // With the search cleared, the full list is back.
        click(contacts, "Carl Wrong");
        // No call screen opens for this number, and a toast gives the reason.
        assertNull(calling(app));
        assertEquals(app.getString(R.string.msg_dispatch_invalid_number),
                ShadowToast.getTextOfLatestToast());

        open(main, 2);
        // The talk-group list, sorted by name.
        assertEquals(Arrays.asList("Depot Crew", "Yard Team"), listed(contacts));
        search(main, "yar");
        assertEquals(Arrays.asList("Yard Team"), listed(contacts));
        click(contacts, "Yard Team");
        // The talk group's number, including its #, becomes the call address.
        assertEquals("#5", calling(app));
    }

    @Test
    @Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
    public void talkGroupAndContactAreViewedAndEditedFromTheirMenus() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        // This entry maps the PTT number to the phone number saved for the contact below. The wait
        // after login looks for actions on that PTT number.
        servers.directory.add("ufmi=101*55*2208,phone=5550102");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        MainApp app = MainApp.getInstance();
        try {
            StartProgram.phone(servers);
            // Saved before login, so the login's discovery and sync can see it.
            saveContact(app, "Alice Green", "5550102");
            MainActivity main = StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            ContactsListFragment contacts = (ContactsListFragment) main
                    .getSupportFragmentManager().findFragmentById(R.id.contact_fragment);
            // the login's discovery and the account's sync have run
            for (int i = 0; i < 200 && SyncAdapterPttNumbersTest.actions(app, "101*55*2208")
                    .isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // talk groups saved since have no PTT action yet
            saveContact(app, "Yard Team", "#5");
            saveContact(app, "Depot Crew", "#7");
            // Contact ids used for the view URI and the hasPtt checks.
            long yard = contactId(app, "Yard Team");
            long depot = contactId(app, "Depot Crew");
            // Empties the started-activity queue, so the next intent read is the one the menu
            // opens.
            while (shadowOf(app).getNextStartedActivity() != null) {
            }

            // viewing one opens it, and a sync of it alone is asked for
            open(main, 2);
            pick(contacts, "Yard Team", "View talk group");
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, yard), view.getData());
            Account account = AccountHelper.getCurrentAccount(app);
            // The account's latest sync request for the Contacts authority must name the viewed
            // talk group in CONTACTS_TO_UPDATE.
            Bundle extras = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY)
                    .syncExtras;
            assertEquals(yard, extras.get("CONTACTS_TO_UPDATE"));
            // the sync that the host runs for it gives that talk group alone its action
            for (int i = 0; i < 100 && !hasPtt(app, yard); i++) {
                // Polls for about five seconds for the viewed talk group's profile row.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Only the viewed talk group got its profile row; the other one was not synced.
            assertEquals(Arrays.asList(true, false),
                    Arrays.asList(hasPtt(app, yard), hasPtt(app, depot)));

            // a contact is viewed and edited on the phone through its lookup URI
            open(main, 1);
            // Both the view and edit intents must carry the lookup URI, not the plain id URI.
            Uri alice = Contacts.getLookupUri(app.getContentResolver(),
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId(app, "Alice Green")));
            for (String[] item : new String[][] {{"View contact", Intent.ACTION_VIEW},
                {"Edit contact", Intent.ACTION_EDIT}}) {
                pick(contacts, "Alice Green", item[0]);
                Intent intent = shadowOf(app).getNextStartedActivity();
                assertEquals(item[1], intent.getAction());
                assertEquals(alice, intent.getData());
                // resolveType asks the provider for the URI's MIME type, which must be that of a
                // single contact.
                assertEquals(Contacts.CONTENT_ITEM_TYPE, intent.resolveType(app));
            }
        } finally {
            // Cleanup is in finally because this test starts its own servers, outside setUp.
            app.detach();
            servers.stop();
        }
    }

    private static long contactId(Context context, String name) {
        // Matches the display name exactly. A missing name fails the assertion, named in the
        // message.
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] {Contacts._ID}, Contacts.DISPLAY_NAME + "=?", new String[] {name}, null);
        try {
            assertTrue(name, c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** Whether the contact has its PTT action (the sync's profile row). */
    private static boolean hasPtt(Context context, long contactId) {
        // Queries the contact's data rows of the sync's profile MIME type; any such row means the
        // PTT action exists.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), "data"), null,
                "mimetype='vnd.android.cursor.item/vnd.iden20.profile'", null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }
}
