package com.motorola.ptt.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContactsEntity;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts sync links a contact's PTT number to the PTT account: a PTT number (UFMI) gets a
 * PTT and a call alert action, a talk group only a PTT action, any other number nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncAdapterPttNumbersTest {

    private static final String PTT_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile";
    private static final String ALERT_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile_alert";

    /**
     * The platform contacts provider, which Robolectric lacks: phone rows of three contacts of
     * another account, and a record of what the sync writes.
     */
    public static class ContactsProvider extends ContentProvider {
        static final List<ContentValues> sDataInserts = new ArrayList<ContentValues>();
        static final Map<Long, Long> sRawContactOfData = new HashMap<Long, Long>();
        private long mNextId = 100;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith(RawContactsEntity.CONTENT_URI.getPath())) {
                // _id, contact_id, account_type, data1, data5, mimetype, data_id
                cursor.addRow(new Object[] {11L, 1L, "other", "100*3*3", null, Phone.CONTENT_ITEM_TYPE, 21L});
                cursor.addRow(new Object[] {12L, 2L, "other", "#12", null, Phone.CONTENT_ITEM_TYPE, 22L});
                cursor.addRow(new Object[] {13L, 3L, "other", "555-1234", null, Phone.CONTENT_ITEM_TYPE, 23L});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = ++mNextId;
            if (uri.getPath().startsWith(ContactsContract.Data.CONTENT_URI.getPath())) {
                sDataInserts.add(values);
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static void setMainApp(MainApp mainApp) throws Exception {
        Field field = MainApp.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, mainApp);
    }

    @After
    public void tearDown() throws Exception {
        setMainApp(null);
    }

    @Test
    public void pttNumbersGetActionsByKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Number checks ask the dispatch phone for the own number: the application with its
        // dispatch phone over the two command interfaces, as MainApp joins them.
        MainApp mainApp = new MainApp();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(mainApp, app);
        mainApp.ipDispatch = new IdenDispatchPhone(mainApp, new NdmRil(app), new XmppRil(app));
        setMainApp(mainApp);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        MainApp.sManifestPackage = app.getPackageName();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProvider.sDataInserts.clear();

        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        new SyncAdapter(app, true).onPerformSync(new Account("ptt user", "com.motorola.ptt"),
                new Bundle(), ContactsContract.AUTHORITY, client, new SyncResult());

        Map<String, List<String>> actions = new HashMap<String, List<String>>();
        for (ContentValues values : ContactsProvider.sDataInserts) {
            String number = values.getAsString(ContactsContract.Data.DATA1);
            if (!actions.containsKey(number)) {
                actions.put(number, new ArrayList<String>());
            }
            actions.get(number).add(values.getAsString(ContactsContract.Data.MIMETYPE));
        }
        assertEquals(2, actions.size());
        List<String> ufmi = actions.get("100*3*3");
        assertEquals(2, ufmi.size());
        assertEquals(ALERT_PROFILE, ufmi.get(0));
        assertEquals(PTT_PROFILE, ufmi.get(1));
        List<String> talkGroup = actions.get("#12");
        assertEquals(1, talkGroup.size());
        assertEquals(PTT_PROFILE, talkGroup.get(0));
    }
}
