/*
 * Keeps a table of contact IDs flagged as new, reached only through the content provider at
 * NdmContract.NEW_CONTACTS_URI, with methods to add, remove, test and list those IDs. Both add
 * methods call hasNewContact for each ID first, so an ID already stored is logged and skipped
 * instead of inserted twice. The set variant gathers its inserts into one list of provider
 * operations and applies them together after the loop. The class holds no state beyond static
 * constants; every method takes a Context and works through its ContentResolver.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class NewContactDAO {

    private static final String TAG = NewContactDAO.class.getSimpleName();

    /**
     * Columns requested by hasNewContact, which reads only the row count, not the values.
     */
    private static final String[] NEW_CONTACTS_PROJECTION_ALL = {"_id",
            "contact_id"};

    /**
     * Method to add new contact ID into database
     */
    public void addNewContact(Context contextIN, long newContactIdIN) {

        // Negative IDs are rejected before any query; zero is accepted.
        if (newContactIdIN < 0) {
            throw new IllegalArgumentException("New Contact ID is invalid.");
        }

        // Query before insert so an ID already in the table is logged as a warning and left alone
        // rather than duplicated.
        if (hasNewContact(contextIN, newContactIdIN)) {
            OLog.w(TAG, "New Contact ID [" + newContactIdIN + "] already exists.");
        }
        else {
            OLog.v(TAG, "addNewContact, adding a New Contact ID [newContactId: " + newContactIdIN
                    + "] into database");

            ContentValues values = new ContentValues();

            values.put("contact_id", newContactIdIN);

            contextIN.getContentResolver().insert(NdmContract.NEW_CONTACTS_URI, values);
        }
    }

    /**
     * Method to add new contacts ID into database
     */
    public void addNewContact(Context contextIN, Set<Long> newContactsIdIN)
            throws RemoteException, OperationApplicationException {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (Long newContactId : newContactsIdIN) {
            // A negative ID throws before applyBatch runs, so none of the inserts collected for
            // earlier IDs in the set are applied.
            if (newContactId < 0) {
                throw new IllegalArgumentException("New Contact ID is invalid.");
            }

            if (hasNewContact(contextIN, newContactId)) {
                OLog.w(TAG, "New Contact ID [" + newContactId + "] already exists.");
            }
            else {
                OLog.v(TAG, "addNewContact, adding a New Contact ID [newContactId: " + newContactId
                        + "] into database");

                operations.add(ContentProviderOperation
                        .newInsert(NdmContract.NEW_CONTACTS_URI)
                        .withValue("contact_id", newContactId)
                        .build());
            }
        }

        // The batch runs once, after the loop; if every ID already existed, the list is empty.
        // RemoteException and OperationApplicationException from the provider reach the caller.
        contextIN.getContentResolver().applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt.prip",
                operations);
    }

    /**
     * Method to deletes all new contacts data from the database.
     */
    public void deleteAllNewContacts(Context contextIN) {
        // Null selection and arguments match every row, clearing the whole table.
        contextIN.getContentResolver()
                .delete(NdmContract.NEW_CONTACTS_URI, null, null);
    }

    /**
     * Method to deletes new contact data from the database.
     */
    public void deleteNewContact(Context contextIN, long newContactIdIN) {
        String selection = "contact_id = ?";
        String[] selectionArgs = new String[1];

        // The ID is passed as text through the single placeholder rather than written into the
        // clause.
        selectionArgs[0] = String.valueOf(newContactIdIN);

        contextIN.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, selection,
                selectionArgs);
    }

    /**
     * Method to deletes new contact data from the database.
     */
    public void deleteNewContact(Context contextIN, Collection<Long> newContactIdsIN) {

        // IDs are written straight into the clause with no bound arguments; for IDs 3 and 7 the
        // selection reads contact_id IN (3,7).
        String selection = "contact_id IN (" + TextUtils
                .join(",", newContactIdsIN) + ")";

        contextIN.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, selection, null);
    }

    /**
     * Method to check if contact data is on the new contacts table or not.
     *
     * @return true if the contact is on the New Contacts table.
     */
    public boolean hasNewContact(Context contextIN, long contactIdIN) {

        boolean contactFound = false;

        // Negative IDs skip the query and report false.
        if (contactIdIN > -1) {
            String selection = "contact_id = ?";
            String[] selectionArgs = new String[1];

            selectionArgs[0] = String.valueOf(contactIdIN);

            Cursor cursor = contextIN.getContentResolver().query(NdmContract.NEW_CONTACTS_URI,
                    NEW_CONTACTS_PROJECTION_ALL, selection, selectionArgs, null);

            // A null cursor counts as not found.
            if (cursor != null) {
                try {
                    contactFound = cursor.getCount() != 0;
                }
                finally {
                    cursor.close();
                }
            }
        }

        return contactFound;
    }

    /**
     * Method to get all new contacts data from database.
     */
    public List<Long> getAllNewContacts(Context contextIN) {

        List<Long> newContacts = new ArrayList<Long>();

        String[] projection = {String
                .valueOf("contact_id")};

        Cursor cursor = contextIN.getContentResolver()
                .query(NdmContract.NEW_CONTACTS_URI, projection, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Index 0 is contact_id, the only column in the projection; with no sort order
                    // given, rows come in whatever order the provider returns.
                    newContacts.add(cursor.getLong(0));
                }
            }
            finally {
                cursor.close();
            }
        }

        // An empty list, not null, when the table has no rows or the query returns no cursor.
        return newContacts;
    }
}
