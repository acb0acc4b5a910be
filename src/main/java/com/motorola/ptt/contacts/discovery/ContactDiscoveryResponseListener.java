/*
 * Turns a contact discovery response into phone entries in the device's contacts. When there is no
 * error, contacts permission is granted and an account exists, parseResult groups the discovered
 * UFMIs by discovery type into key-to-UFMI maps. addUfmis2Contacts then walks contact data rows
 * grouped by contact and batch-inserts a labelled custom phone row for each UFMI a contact lacks,
 * and the ids of changed contacts go to NewContactDAO. cleanDiscoveredContacts then deletes
 * labelled rows whose number is no longer discovered, and a sync is requested. A volatile flag
 * reports whether this work is under way.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDiscoveryResponseListener implements ContactDiscoveryListener {

    private static final String TAG = ContactDiscoveryResponseListener.class.getSimpleName();

    /**
     * Number of queued insert operations at which a batch is applied in the middle of the scan;
     * smaller remainders are applied when the cursor ends.
     */
    private static final int BATCH_OPERATIONS_SIZE_TO_APPLY = 450;

    private final Context mContext;

    /**
     * Set only for the duration of the processing branch and read by isProcessing from other
     * threads, hence volatile.
     */
    private volatile boolean mProcessingResponse = false;

    public ContactDiscoveryResponseListener(final Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onContactDiscoveryResponse(
            final List<ContactDiscoveredInfo> contactDiscoveryResult,
            final ContactDiscoveryException exception) {
        // Only one branch runs: an error, missing contacts permission or a missing account each
        // end the call after logging, with no contacts change and no sync.
        if (exception != null) {
            OLog.e(TAG, "Error on processing contact discovery request.", exception);

        } else if (!PermissionManager.hasContactsPermissions(mContext)) {
            OLog.v(TAG, "Contact permission has not been granted to update contacts");

        } else if (AccountHelper.getCurrentAccount(mContext) == null) {
            OLog.v(TAG, "No account registered to update contacts information.");

        } else {
            try {
                mProcessingResponse = true;
                ContactDiscoveryResultsMap contactDiscoveryResultMap =
                        parseResult(contactDiscoveryResult);

                // Insertions run before the cleanup, so a UFMI just added to a contact is already
                // in the discovered set and survives the delete.
                Set<Long> updatedContacts = addUfmis2Contacts(contactDiscoveryResultMap);
                if (!updatedContacts.isEmpty()) {
                    try {
                        NewContactDAO newContactDAO = new NewContactDAO();
                        newContactDAO.addNewContact(mContext, updatedContacts);
                    } catch (RemoteException e) {
                        OLog.e(TAG, "Unable to store information about contacts update", e);
                    } catch (OperationApplicationException e) {
                        OLog.e(TAG, "Unable to store information about contacts update", e);
                    }
                }

                // The set merges UFMIs from both discovery types and drops duplicates; it becomes
                // the keep list for the delete below.
                Collection<String> discoveredUfmis = new HashSet<String>();
                discoveredUfmis.addAll(contactDiscoveryResultMap.get(ContactDiscoveryType.PTN).values());
                discoveredUfmis.addAll(contactDiscoveryResultMap.get(ContactDiscoveryType.EMAIL).values());
                cleanDiscoveredContacts(discoveredUfmis);

                // tells the SyncAdapter to start
                SyncAdapter.requestSync(mContext);
            } finally {
                // Reset in finally so isProcessing returns to false even when a query or delete
                // throws.
                mProcessingResponse = false;
            }
        }
    }

    /**
     * True only while an error-free, permitted response is being applied.
     */
    public boolean isProcessing() {
        return mProcessingResponse;
    }

    /**
     * Returns the ids of contacts that received at least one new UFMI phone row; the set is empty
     * when the cursor is null or every UFMI is already present.
     */
    private Set<Long> addUfmis2Contacts(
            final ContactDiscoveryResultsMap contactDiscoveryResultMap) {
        final Set<Long> updatedContacts = new HashSet<Long>();
        final Map<String, String> ptn2ufmi = contactDiscoveryResultMap
                .get(ContactDiscoveryType.PTN);
        final Map<String, String> email2ufmi = contactDiscoveryResultMap
                .get(ContactDiscoveryType.EMAIL);

        final ContentResolver resolver = mContext.getContentResolver();
        // Discovered email addresses become an escaped IN list, so only email rows matching a
        // discovered address are read, while every phone row is read so existing numbers can be
        // compared.
        final String emails = joinEscaped(email2ufmi.keySet());

        final String selection = String.format(
                "mimetype='%s' OR (mimetype='%s' AND %s IN (%s) )",
                Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE, Email.ADDRESS, emails);

        final String[] projection = new String[] {
                RawContacts.CONTACT_ID,
                Data.RAW_CONTACT_ID,
                Data.MIMETYPE,
                Phone.NUMBER };

        // Sorting by contact id keeps each contact's rows adjacent, which the grouping loop below
        // relies on.
        final Cursor cursor = resolver.query(Data.CONTENT_URI, projection,
                selection, null,
                Data.CONTACT_ID + " ASC");

        if (cursor != null) {
            try {
                final String nativeContactOmegaTitle = mContext
                        .getString(R.string.native_contact_omega_title);
                final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // State of the contact group being collected; -1 means no group or no raw contact
                // yet.
                long contactId = -1;
                long rawContactId = -1;
                List<String> contactPhoneNumbers = new ArrayList<String>();
                List<String> discoveredUfmis = new ArrayList<String>();
                // Each pass moves one row, and a change of contact id or reaching the end first
                // flushes the previous group. Example: contact 7 has phone A (raw contact 12,
                // mapped to U1) and phone U1; when contact 9 arrives, U1 is already among contact
                // 7's numbers, so nothing is inserted. Without the second row, a U1 phone row
                // would be inserted into raw contact 12 and 7 added to the result.
                while (!cursor.isAfterLast()) {
                    // At the end moveToNext fails, so cid is -1 and isAfterLast holds, which makes
                    // the check below flush the last group.
                    long cid = (cursor.moveToNext() ? cursor.getLong(0) : -1);
                    if (cursor.isAfterLast() || cid != contactId) {
                        for (String ufmi : discoveredUfmis) {
                            if (!contactPhoneNumbers.contains(ufmi)) {
                                ops.add(ContentProviderOperation
                                        .newInsert(Data.CONTENT_URI)
                                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                        .withValue(Phone.NUMBER, ufmi)
                                        .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                                        .withValue(Phone.LABEL, nativeContactOmegaTitle)
                                        .withValue(Phone.RAW_CONTACT_ID, rawContactId)
                                        .build());
                                updatedContacts.add(contactId);
                            }
                        }
                        // Applies the queued inserts once 450 are waiting, or all of them after
                        // the last row.
                        applyContactBatchOperations(ops, cursor.isAfterLast());

                        contactId = cid;
                        rawContactId = -1;
                        contactPhoneNumbers.clear();
                        discoveredUfmis.clear();
                    }

                    if (!cursor.isAfterLast()) {
                        String mimeType = cursor.getString(2);
                        String data = cursor.getString(3);
                        String ufmi = null;

                        if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                            // The raw contact id is taken from a phone row when one exists, and
                            // otherwise from an email row of the same contact.
                            rawContactId = cursor.getLong(1);
                            contactPhoneNumbers.add(data);
                            ufmi = ptn2ufmi.get(data);
                        } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                            if (rawContactId == -1) {
                                rawContactId = cursor.getLong(1);
                            }
                            ufmi = email2ufmi.get(data);
                        }

                        if (ufmi != null) {
                            // One UFMI is kept per matching row, so the flush sees every UFMI
                            // mapped from this contact's numbers and addresses.
                            discoveredUfmis.add(ufmi);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return updatedContacts;
    }

    /**
     * Deletes custom-type phone rows carrying the discovered label whose number is not in the
     * given set, which are rows of the kind addUfmis2Contacts inserts.
     */
    private void cleanDiscoveredContacts(final Collection<String> discoveredUfmis) {
        final String discoveredUfmisCsl = joinEscaped(discoveredUfmis);
        final String discoveredContactLabel = mContext
                .getString(R.string.native_contact_omega_title);
        // The label passes through sqlEscapeString, so any quote inside the translated string is
        // doubled rather than ending the literal.
        final String selection = Phone.NUMBER + " NOT IN (" + discoveredUfmisCsl + ") "
                + " AND " + Data.MIMETYPE + " ='" + Phone.CONTENT_ITEM_TYPE + "'"
                + " AND " + Phone.TYPE + " ='" + Phone.TYPE_CUSTOM + "'"
                + " AND " + Phone.LABEL + " = " + DatabaseUtils.sqlEscapeString(discoveredContactLabel);

        final ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(Data.CONTENT_URI, selection, null);
    }

    /**
     * Builds a comma separated list of quoted and escaped SQL string literals.
     * An empty collection gives a single empty literal.
     */
    private static String joinEscaped(final Collection<String> values) {
        if (values.isEmpty()) {
            return "''";
        }
        final List<String> escaped = new ArrayList<String>(values.size());
        for (String value : values) {
            // sqlEscapeString wraps each value in single quotes and doubles inner quotes, so a and
            // b'c give 'a','b''c'; String.valueOf turns a null element into the text null.
            escaped.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return TextUtils.join(",", escaped);
    }

    /**
     * Apply the {@link ArrayList} of {@link ContentProviderOperation} to Contacts Database in a
     * batch operation
     * 
     * @param ops - the operations
     */
    private void applyContactBatchOperations(ArrayList<ContentProviderOperation> ops,
            boolean force) {
        // Nothing runs for an empty list; otherwise the batch waits until 450 operations are
        // queued or a flush is forced.
        if (!ops.isEmpty() && (ops.size() >= BATCH_OPERATIONS_SIZE_TO_APPLY || force)) {
            try {
                mContext.getContentResolver()
                        .applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            } catch (OperationApplicationException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            }
            // The list is cleared even after a failed batch, so failed inserts are dropped rather
            // than retried.
            ops.clear();
        }
    }

    private ContactDiscoveryResultsMap parseResult(final List<ContactDiscoveredInfo> contactDiscoveryResult) {
        ContactDiscoveryResultsMap contactDiscoveryResultsMap = new ContactDiscoveryResultsMap();
        for (ContactDiscoveredInfo item : contactDiscoveryResult) {
            // A later item with the same type and key overwrites the earlier UFMI.
            contactDiscoveryResultsMap.get(item.getType()).put(item.getKey(), item.getUfmi());
        }
        return contactDiscoveryResultsMap;
    }

    /**
     * HashMap whose get creates and stores an empty inner map for any absent ContactDiscoveryType
     * key, so callers can use get with PTN or EMAIL without null checks even when the response had
     * no items of that type. Keys of any other type still return null when absent.
     */
    private static class ContactDiscoveryResultsMap
            extends
            HashMap<ContactDiscoveryType, Map<String, String>> {

        private static final long serialVersionUID = -8433252371266922673L;

        @Override
        public Map<String, String> get(final Object key) {
            Map<String, String> object = super.get(key);

            if (object == null && (key instanceof ContactDiscoveryType)) {
                object = new HashMap<String, String>();
                super.put((ContactDiscoveryType) key, object);
            }

            return object;
        }
    }
}
