/*
 * Runs contacts-provider queries for PTT numbers: data rows limited to phone or iDEN profile
 * mimetypes, looked up by contact id or exact number, or searched by name either through an
 * AsyncQueryHandler or synchronously. The *_COLUMN_INDEX constants are positions into the matching
 * projection arrays. addAttachmentToConversationEvent uses DispatchCallTracker to find who sent a
 * received PTX contact and passes MyInfo items on to MyInfoManager.
 */
package com.motorola.ptt.ptx.app;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Contact and call log queries for PTT numbers, and delivery of received PTX contacts.
 */
public class ContactUtils {
    private static final String TAG = "ContactUtils";

    /**
     * The LIKE pattern needs at least one character, '*', at least one character, '*', and at
     * least one character. For example, "100*20*5" matches but "100*205" and "1**5" do not.
     */
    private static final String CONTACT_SELECTION = "data1 like '_%*_%*_%' and " + "(mimetype = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR mimetype = '"
            + "vnd.android.cursor.item/vnd.iden20.profile')";

    // QUERY_ constants define token used to match result when query is finished
    // using AsyncQueryHandler.
    public static final int QUERY_CALLS_TOKEN = 1000;
    /**
     * Only SUBTYPE_PTX_MYINFO is acted on by addAttachmentToConversationEvent below.
     */
    public static final int QUERY_CONTACTS_TOKEN = 1001;

    public static final int SUBTYPE_PTX_MYINFO = 2001;
    public static final int SUBTYPE_PTX_CONTACT = 2002;

    public static final int SUBTYPE_PTX_LINK = 2006;
    public static final int SUBTYPE_PTX_LOCATION = 2007;

    /*
     * _id , number , date , duration , type , name , numbertype , numberlabel
     */
    public static final String[] CALL_LOG_PROJECTION = new String[] { Calls._ID, Calls.NUMBER,
            Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE,
            Calls.CACHED_NUMBER_LABEL };

    /**
     * Positions into CALL_LOG_PROJECTION; reordering that array means renumbering these.
     */
    static final int CALLS_ID_COLUMN_INDEX = 0;
    static final int CALLS_NUMBER_COLUMN_INDEX = 1;
    static final int CALLS_DATE_COLUMN_INDEX = 2;
    static final int CALLS_DURATION_COLUMN_INDEX = 3;
    static final int CALLS_CALL_TYPE_COLUMN_INDEX = 4;
    static final int CALLS_NAME_COLUMN_INDEX = 5;
    static final int CALLS_NUMBERTYPE_COLUMN_INDEX = 6;
    static final int CALLS_NUMBERLABEL_COLUMN_INDEX = 7;

    /*
     * _id , display_name , starred , times_contacted , contact_presence , photo_id , lookup , data1
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] { "_id",
            "display_name", "starred", "times_contacted",
            "contact_presence", "photo_id", "lookup", "data1" };

    /**
     * Positions into CONTACTS_SUMMARY_PROJECTION, which must keep this order.
     */
    public static final int CONTACTS_ID_COLUMN_INDEX = 0;
    public static final int CONTACTS_NAME_COLUMN_INDEX = 1;
    public static final int CONTACTS_STARRED_COLUMN_INDEX = 2;
    public static final int CONTACTS_TIMES_CONTACTED_COLUMN_INDEX = 3;
    public static final int CONTACTS_PRESENCE_STATUS_COLUMN_INDEX = 4;

    public static final int CONTACTS_PHOTO_ID_COLUMN_INDEX = 5;

    public static final int CONTACTS_LOOKUP_KEY = 6;
    public static final int CONTACTS_DATA_COLUMN_INDEX = 7;

    public static final String[] PTT_PROJECTION = new String[] { ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.Data.CONTACT_ID };

    /**
     * Positions into PTT_PROJECTION; getContactByPTT reads the contact id through
     * PTT_CONTACT_ID_COLUMN.
     */
    public static final int PTT_ID_COLUMN = 0;
    public static final int PTT_NUMBER_COLUMN = 1;
    public static final int PTT_IS_SUPER_PRIMARY_COLUMN = 2;
    public static final int PTT_NAME_COLUMN = 3;
    public static final int PTT_CONTACT_ID_COLUMN = 4;

    /**
     * Returns every phone or iDEN data row of one contact, unsorted. The caller owns the returned
     * cursor, which may be null, and must close it.
     */
    public static Cursor getPTTByContactId(ContentResolver resolver, Long contactId) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId + "/"
                + ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Uri.Builder builder = uri.buildUpon();
        uri = builder.build();

        Cursor ptx = resolver.query(uri, PTT_PROJECTION, "mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR mimetype = '"
                + "vnd.android.cursor.item/vnd.iden20.profile'", null, null);

        return ptx;
    }

    /**
     * Matches data1 exactly (bound as an argument) and sorts by display name. The caller closes
     * the cursor.
     */
    public static Cursor getPTTByNumber(ContentResolver resolver, String number) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        Uri.Builder builder = uri.buildUpon();
        uri = builder.build();

        Cursor ptx = resolver.query(uri, PTT_PROJECTION, "data1=? and " + "(mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR mimetype = '"
                + "vnd.android.cursor.item/vnd.iden20.profile')", new String[] { String.valueOf(number) },
                ContactsContract.Data.DISPLAY_NAME);

        return ptx;
    }

    public static Uri getContactByPTT(ContentResolver resolver, String number) {
        Uri result = null;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        Uri.Builder builder = uri.buildUpon();
        uri = builder.build();

        Cursor ptx = resolver.query(uri, PTT_PROJECTION, "data1=? and " + "(mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR mimetype = '"
                + "vnd.android.cursor.item/vnd.iden20.profile')", new String[] { String.valueOf(number) }, null);

        try {
            if (ptx != null && ptx.moveToFirst()) {
                long id = ptx.getLong(ContactUtils.PTT_CONTACT_ID_COLUMN);
                Uri baseUri = Uri.parse("content://com.android.contacts/contacts");
                result = ContentUris.withAppendedId(baseUri, id);
            }
        }
        finally {
            if (ptx != null) {
                ptx.close();
            }
        }
        return result;
    }

    /**
     * Starts an asynchronous query of PTT-capable contacts whose name contains the filter (all
     * of them when it is empty). Result of the query will be reported with QUERY_CONTACTS_TOKEN.
     * @param contactsHandler , asynchronous query handler.
     * @param filter , the text typed to search, or null.
     */
    public static void queryContacts(AsyncQueryHandler contactsHandler, String filter) {
        // Cancel any pending queries
        contactsHandler.cancelOperation(QUERY_CONTACTS_TOKEN);

        // The filter is wrapped in '%' for a substring match, so '%' or '_' typed by the user also
        // act as LIKE wildcards.
        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "data");
        // only phone or iDEN entries whose number has two '*' separators.
        contactsHandler.startQuery(QUERY_CONTACTS_TOKEN, null, uri, CONTACTS_SUMMARY_PROJECTION,
                CONTACT_SELECTION + (TextUtils.isEmpty(filter) ? "" : " and display_name like ?"),
                TextUtils.isEmpty(filter) ? null : new String[] { "%" + filter + "%" },
                "display_name" + " COLLATE LOCALIZED ASC");
    }

    /**
     * Queries PTT-capable contacts whose name contains the constraint (all of them when it is
     * empty), one row per contact. It returns Cursor for the query.
     */
    public static Cursor getContactsCursor(ContentResolver resolver, CharSequence constraint) {
        // The appended ") group by (contact_id" closes the parenthesis that the provider's query
        // builder puts around the selection, giving one row per contact; the selection argument is
        // bound only when a constraint is given.
        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "data");
        // only phone or iDEN entries whose number has two '*' separators, grouped by contact.
        Cursor cursor = resolver.query(uri, CONTACTS_SUMMARY_PROJECTION, CONTACT_SELECTION
                + (TextUtils.isEmpty(constraint) ? "" : " and display_name like ?") +
                ") group by (" + "contact_id ",
                TextUtils.isEmpty(constraint) ? null : new String[] { "%" + constraint + "%" },
                "display_name" + " COLLATE LOCALIZED ASC");

        return cursor;
    }

    /**
     * Hands a received PTX contact to MyInfoManager, attributed to the private call peer or to the
     * current talker of a talkgroup call.
     */
    public static void addAttachmentToConversationEvent(Context context, VContacts vcontact,
            int subtype) {
        // A peer number from the last private call takes precedence over the talkgroup talker.
        String from = DispatchCallTracker.getInstance().getLastPTT();

        if (!TextUtils.isEmpty(from)) {
            OLog.i(TAG, "save ptx from PTT " + from);
            // Other subtypes are logged but not stored.
            if (subtype == ContactUtils.SUBTYPE_PTX_MYINFO) {
                MyInfoManager.getInstance().newMyInfoReceived(context, from, vcontact);
            }

        }
        else if (DispatchCallTracker.getInstance().isInTalkgroupCall()) {
            // This id already carries an urban prefix (see getTalkerIdForTalkgroup), so it can be
            // used as a full PTT address.
            String talkerId = DispatchCallTracker.getInstance().getTalkerIdForTalkgroup();
            if (!TextUtils.isEmpty(talkerId)) {
                OLog.i(TAG, "received ptx while in TG for TalkerId " + talkerId);
                if (subtype == ContactUtils.SUBTYPE_PTX_MYINFO) {
                    MyInfoManager.getInstance().newMyInfoReceived(context, talkerId, vcontact);
                }
            }
            else {
                OLog.e(TAG, "we are asked to save ptx, but the Talkgroup does not have TalkerId");
            }
        }
        else {
            OLog.e(TAG, "we are asked to save ptx, but there is no from and it is not in Talkgroup call");
        }
    }

}
