/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, part of Android),
 * which Robolectric lacks; registered by ShadowContactsPackageManager. A plain SQLite store with
 * only the URIs, columns and operations the app uses:
 *   contacts, contacts/#, contacts/#/data, contacts/#/photo, contacts/filter/*  (query; delete #)
 *   data, data/#, data/phones                                    (query, insert, update, delete)
 *   raw_contacts, raw_contacts/#                                 (query, insert, update, delete)
 *   raw_contact_entities, phone_lookup/*, profile                (query)
 *   contacts/lookup/<key>/#                                      (type, for VIEW and EDIT)
 *   aggregation_exceptions                                       (update)
 * and applyBatch (back-references as ContentProviderOperation resolves them) in one transaction.
 * Aggregation: a new raw contact is a contact of its own (contact id = its raw contact id);
 * KEEP_TOGETHER joins raw contact 2's contact into raw contact 1's, KEEP_SEPARATE splits raw
 * contact 2 off. A contact's name is its structured name, else its first phone number.
 * Deleting a raw contact of an account marks it deleted until its sync adapter deletes it
 * (CALLER_IS_SYNCADAPTER); one of no account goes at once.
 */
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_DATA = 3;
    private static final int CONTACTS_PHOTO = 4;
    private static final int CONTACTS_FILTER = 5;
    private static final int DATA = 6;
    private static final int DATA_ID = 7;
    private static final int PHONES = 8;
    private static final int RAW_CONTACTS = 9;
    private static final int RAW_CONTACTS_ID = 10;
    private static final int RAW_CONTACT_ENTITIES = 11;
    private static final int PHONE_LOOKUP = 12;
    private static final int AGGREGATION_EXCEPTIONS = 13;
    private static final int PROFILE = 14;
    private static final int CONTACTS_LOOKUP = 15;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/data", CONTACTS_DATA);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        MATCHER.addURI(a, "contacts/filter", CONTACTS);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "raw_contact_entities", RAW_CONTACT_ENTITIES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
        MATCHER.addURI(a, "profile", PROFILE);
    }

    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, "
            + "data8, data9, data10, data11, data12, data13, data14, data15";

    /** The contact of each raw contact that is not deleted, with its computed name and photo. */
    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, "
                + "starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0, "
                + "send_to_voicemail INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, "
                + "is_super_primary INTEGER NOT NULL DEFAULT 0, data1, data2, data3, data4, data5, "
                + "data6, data7, data8, data9, data10, data11, data12, data13, data14, data15)",
        "CREATE VIEW view_contacts AS SELECT c._id AS _id, c.starred AS starred, "
                + "c.times_contacted AS times_contacted, c.send_to_voicemail AS send_to_voicemail, "
                + "c.custom_ringtone AS custom_ringtone, CAST(c._id AS TEXT) AS lookup, "
                + "NULL AS contact_presence, "
                + "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                + "WHERE r.contact_id = c._id AND r.deleted = 0 AND d.mimetype IN ('"
                + StructuredName.CONTENT_ITEM_TYPE + "', '" + Phone.CONTENT_ITEM_TYPE + "') "
                + "ORDER BY d.mimetype <> '" + StructuredName.CONTENT_ITEM_TYPE + "', d._id "
                + "LIMIT 1) AS display_name, "
                + "(SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                + "WHERE r.contact_id = c._id AND r.deleted = 0 AND d.mimetype = '"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' "
                + "AND d.data15 IS NOT NULL LIMIT 1) AS photo_id "
                + "FROM (SELECT contact_id AS _id, MAX(starred) AS starred, "
                + "SUM(times_contacted) AS times_contacted, "
                + "MIN(send_to_voicemail) AS send_to_voicemail, "
                + "MAX(custom_ringtone) AS custom_ringtone FROM raw_contacts WHERE deleted = 0 "
                + "GROUP BY contact_id) c",
        "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, "
                + "r.contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary, "
                + "d.is_super_primary AS is_super_primary, " + DATA_COLUMNS + ", "
                + "r.account_name AS account_name, r.account_type AS account_type, "
                + "1 AS in_visible_group, c.display_name AS display_name, c.starred AS starred, "
                + "c.times_contacted AS times_contacted, c.contact_presence AS contact_presence, "
                + "c.photo_id AS photo_id, c.lookup AS lookup FROM data d "
                + "JOIN raw_contacts r ON d.raw_contact_id = r._id "
                + "JOIN view_contacts c ON r.contact_id = c._id",
        "CREATE VIEW view_raw_entities AS SELECT r._id AS _id, r.contact_id AS contact_id, "
                + "r.account_name AS account_name, r.account_type AS account_type, "
                + "r.deleted AS deleted, r.starred AS starred, d._id AS data_id, "
                + "d.mimetype AS mimetype, d.is_primary AS is_primary, "
                + "d.is_super_primary AS is_super_primary, " + DATA_COLUMNS + " "
                + "FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case CONTACTS:
            case CONTACTS_FILTER:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            default:
                return Data.CONTENT_TYPE;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        String where = null;
        String[] args = {};
        int match = match(uri);
        switch (match) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACTS_ID:
                table = "view_contacts";
                where = "_id = ?";
                args = new String[] {uri.getLastPathSegment()};
                break;
            case CONTACTS_DATA:
                table = "view_data";
                where = "contact_id = ?";
                args = new String[] {uri.getPathSegments().get(1)};
                break;
            case CONTACTS_PHOTO:
                table = "view_data";
                where = "contact_id = ? AND _id = photo_id";
                args = new String[] {uri.getPathSegments().get(1)};
                break;
            case CONTACTS_FILTER: {
                // a name matches when one of its words starts with the filter
                String filter = uri.getLastPathSegment().replace("!", "!!").replace("%", "!%")
                        .replace("_", "!_");
                table = "view_contacts";
                where = "display_name LIKE ? ESCAPE '!' OR display_name LIKE ? ESCAPE '!'";
                args = new String[] {filter + "%", "% " + filter + "%"};
                break;
            }
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                where = "_id = ?";
                args = new String[] {uri.getLastPathSegment()};
                break;
            case PHONES:
                table = "view_data";
                where = "mimetype = ?";
                args = new String[] {Phone.CONTENT_ITEM_TYPE};
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACTS_ID:
                table = "raw_contacts";
                where = "_id = ?";
                args = new String[] {uri.getLastPathSegment()};
                break;
            case RAW_CONTACT_ENTITIES:
                table = "view_raw_entities";
                break;
            case PROFILE:
                // the phone owner's own contact, which a phone keeps apart: the app writes none
                table = "view_contacts";
                where = "0";
                break;
            default:
                return phoneLookup(uri.getLastPathSegment(), projection);
        }
        // the caller's selection stands in parentheses, as the phone's provider puts it
        if (!TextUtils.isEmpty(selection)) {
            where = (where == null ? "" : "(" + where + ") AND ") + "(" + selection + ")";
        }
        selectionArgs = concat(args, selectionArgs);
        Cursor cursor = mHelper.getReadableDatabase().query(table, projection, where,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The contacts with a phone number that is the same number as the one looked up. */
    private Cursor phoneLookup(String number, String[] projection) {
        String[] columns = {"_id", "lookup", "display_name", "photo_id", "data1", "data2", "data3"};
        if (projection == null) {
            projection = new String[] {"_id", "lookup", "display_name", "photo_id", "photo_uri",
                "number", "type", "label"};
        }
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = mHelper.getReadableDatabase().query("view_data",
                new String[] {"contact_id", "lookup", "display_name", "photo_id", "data1", "data2",
                    "data3"}, "mimetype = ?", new String[] {Phone.CONTENT_ITEM_TYPE}, null, null,
                "_id");
        try {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(4))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i].equals("number") ? "data1"
                            : projection[i].equals("type") ? "data2"
                            : projection[i].equals("label") ? "data3" : projection[i];
                    int index = Arrays.asList(columns).indexOf(column);
                    if (index >= 0) {
                        row[i] = phones.getString(index);
                    } else if (column.equals("photo_uri") && !phones.isNull(3)) {
                        row[i] = ContentUris.withAppendedId(Data.CONTENT_URI, phones.getLong(3));
                    }
                }
                result.addRow(row);
            }
        } finally {
            phones.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        values = new ContentValues(values);
        long id;
        switch (match(uri)) {
            case RAW_CONTACTS:
                // the contact is the aggregator's to choose: a contact of its own
                values.remove(RawContacts.CONTACT_ID);
                // The raw contact is never joined to another contact by a matching name, as the
                // real aggregator may do; only an aggregation exception joins it.
                id = db.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put(RawContacts.CONTACT_ID, id);
                db.update("raw_contacts", contact, "_id = ?", new String[] {String.valueOf(id)});
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (match(uri)) {
            case DATA:
            case DATA_ID:
                count = db.update("data", values, idsOf(uri, "view_data", "_id", selection),
                        idArgs(uri, selectionArgs));
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                values = new ContentValues(values);
                values.remove(RawContacts.CONTACT_ID);
                count = db.update("raw_contacts", values,
                        idsOf(uri, "raw_contacts", "_id", selection), idArgs(uri, selectionArgs));
                break;
            case AGGREGATION_EXCEPTIONS:
                aggregate(db, values.getAsInteger(AggregationExceptions.TYPE),
                        values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
                        values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2));
                count = 1;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return count;
    }

    private void aggregate(SQLiteDatabase db, int type, long rawContactId1, long rawContactId2) {
        String[] ids = {String.valueOf(rawContactId1), String.valueOf(rawContactId2)};
        // TYPE_AUTOMATIC changes nothing here, while the real provider lets its aggregator decide
        // again.
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts "
                    + "WHERE _id = ?) WHERE contact_id = (SELECT contact_id FROM raw_contacts "
                    + "WHERE _id = ?)", ids);
        } else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?",
                    new String[] {ids[1]});
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (match(uri)) {
            case DATA:
            case DATA_ID:
                count = db.delete("data", idsOf(uri, "view_data", "_id", selection),
                        idArgs(uri, selectionArgs));
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                count = deleteRawContacts(db, uri, idsOf(uri, "raw_contacts", "_id", selection),
                        idArgs(uri, selectionArgs));
                break;
            case CONTACTS_ID:
                count = deleteRawContacts(db, uri, "contact_id = ?",
                        new String[] {uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return count;
    }

    private int deleteRawContacts(SQLiteDatabase db, Uri uri, String where, String[] args) {
        boolean syncAdapter = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                false);
        String removed = syncAdapter ? where : "(" + where + ") AND account_type IS NULL";
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + removed + ")",
                args);
        int count = db.delete("raw_contacts", removed, args);
        if (!syncAdapter) {
            ContentValues deleted = new ContentValues();
            deleted.put(RawContacts.DELETED, 1);
            count += db.update("raw_contacts", deleted, where, args);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** The rows of a URI's own id, or of the selection as read on the view. */
    private static String idsOf(Uri uri, String view, String column, String selection) {
        if (match(uri) == DATA_ID || match(uri) == RAW_CONTACTS_ID) {
            return "_id = ?";
        }
        return TextUtils.isEmpty(selection) ? null
                : "_id IN (SELECT " + column + " FROM " + view + " WHERE " + selection + ")";
    }

    private static String[] idArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) == DATA_ID || match(uri) == RAW_CONTACTS_ID) {
            return new String[] {uri.getLastPathSegment()};
        }
        return selectionArgs;
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** Contacts, their data and their phones all change with any write, as the app observes. */
    private void notifyChange() {
        Context context = getContext();
        for (Uri uri : new Uri[] {Contacts.CONTENT_URI, Data.CONTENT_URI, Phone.CONTENT_URI,
            RawContacts.CONTENT_URI}) {
            context.getContentResolver().notifyChange(uri, null, false);
        }
    }
}
