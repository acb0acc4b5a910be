/*
 * Keeps the device's contacts in step with a sync account: each contact holding a number that
 * matches the UFMI or TG patterns gets a raw contact of the account type, with a profile data row
 * and, for non-group numbers, a profile_alert data row. onPerformSync first purges raw contacts of
 * the account type that are flagged deleted. It then walks a RawContactsEntity cursor sorted by
 * contact id, gathers each contact's rows into one reusable ContactInfo, and at each contact
 * boundary decides whether that contact's account raw contact is created, updated or deleted.
 * Writes are queued as ContentProviderOperations and sent through applyBatchOperations in batches
 * of about 450, while deletions are collected and applied after the walk. The static requestSync
 * and localeChanged methods start a manual sync, which can be limited to one contact or can also
 * rewrite the labels for the current locale.
 */
package com.motorola.ptt.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Runs on the framework's sync thread; all queries and writes go through the ContentProviderClient
 * passed to onPerformSync rather than through mContext.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Bundle key carrying a single contact id; when it is absent the sync covers every matching
     * contact.
     */
    private static final String CONTACTS_TO_UPDATE = "CONTACTS_TO_UPDATE";

    /**
     * Bundle key for a boolean that makes onPerformSync also relabel every profile and
     * profile_alert row.
     */
    private static final String LOCALE_CHANGED = "LOCALE_CHANGED";

    private static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * Threshold at which queued operations are sent to the provider; batches are only flushed
     * between contacts, so one can run a few operations past this.
     */
    private static final int MAX_BATCH_OPERATIONS = 450;

    /**
     * AND binds tighter than OR here, so the Phone MIME type check applies only to the LIKE
     * clause. The LIKE matches numbers with two '*' separators and non-empty parts, such as 1*2*3.
     * The GLOBs match '#' followed by a value from 1 to 255: #7, #07 and #255 match, but #0 and
     * #256 do not.
     */
    public static final String UFMI_OR_TG_SELECTION =
            "(" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" +
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                    "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '_%*_%*_%' OR " + // UFMI
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#[1-9]' OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#[0-9][0-9]' OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#[0-1][0-9][0-9]' OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#2[0-4][0-9]' OR " + // TG
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#25[0-5]')";
    /**
     * Same talk-group GLOBs as above without the UFMI clause or MIME type check; callers wrap it
     * in parentheses if they combine it with other terms.
     */
    public static final String TALKGROUP_SELECTION =
            ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#[1-9]' OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#[0-9][0-9]' OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#[0-1][0-9][0-9]' OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#2[0-4][0-9]' OR " + // TG
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB '#25[0-5]'";  // TG

    private Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // The application context is kept so the adapter does not hold on to a shorter-lived
        // context; it is used only for string resources.
        mContext = context.getApplicationContext();
    }

    /**
     * Accumulates the cursor rows of one aggregate contact: the account raw contact with its
     * profile and profile_alert data ids and defaults, plus the numbers found on the contact's
     * other raw contacts. The -1 values mean "not seen yet".
     */
    private class ContactInfo {
        private long mContactId;

        /**
         * Id of the raw contact of the sync account type; it stays -1 when the contact has none,
         * and processRawContactInfo then creates one.
         */
        private long mAccountRawContactId;
        /**
         * Id of the last raw contact from another account seen for this contact; createRawContact
         * joins the new raw contact to it.
         */
        private long mPhoneRawContactId;

        private long mPttDataId;
        private long mAlertDataId;
        /**
         * DATA1 of the account raw contact's rows; every such row overwrites it, so the last row
         * read wins.
         */
        private String mAssociatedUfmi;

        /**
         * Raw DATA1 values from other raw contacts, not yet filtered; getFirstUfmi chooses among
         * them.
         */
        private List<String> mPhoneNumbers;

        private String mDefaultPttUfmi;
        private String mDefaultAlertUfmi;

        public ContactInfo() {
            mContactId = -1;
            mAccountRawContactId = -1;

            mPttDataId = -1;
            mAlertDataId = -1;

            mPhoneNumbers = new ArrayList<String>();
        }

        public long getContactId() {
            return mContactId;
        }

        /**
         * Resetting only on a real change lets the cursor loop call this at every boundary; the
         * final call passes -1, which clears the state.
         */
        public void setContactId(long contactId) {
            if (contactId != mContactId) {
                clear();
                mContactId = contactId;
            }
        }

        public long getAccountRawContactId() {
            return mAccountRawContactId;
        }

        public void setAccountRawContactId(long accountRawContactId) {
            mAccountRawContactId = accountRawContactId;
        }

        public long getPhoneRawContactId() {
            return mPhoneRawContactId;
        }

        public void setPhoneRawContactId(long phoneRawContactId) {
            mPhoneRawContactId = phoneRawContactId;
        }

        public long getPttDataId() {
            return mPttDataId;
        }

        public void setPttDataId(long pttDataId) {
            mPttDataId = pttDataId;
        }

        public long getAlertDataId() {
            return mAlertDataId;
        }

        public void setAlertDataId(long alertDataId) {
            mAlertDataId = alertDataId;
        }

        public String getAssociatedUmfi() {
            return mAssociatedUfmi;
        }

        public void setAssociatedUmfi(String associatedUmfi) {
            mAssociatedUfmi = associatedUmfi;
        }

        public List<String> getPhoneNumbers() {
            return mPhoneNumbers;
        }

        public void addPhoneNumber(String phoneNumber) {
            mPhoneNumbers.add(phoneNumber);
        }

        public String getDefaultPttUfmi() {
            return mDefaultPttUfmi;
        }

        public void setDefaultPttUfmi(String defaultPtt) {
            mDefaultPttUfmi = defaultPtt;
        }

        public String getDefaultAlertUfmi() {
            return mDefaultAlertUfmi;
        }

        public void setDefaultAlertUfmi(String defaultAlertUfmi) {
            mDefaultAlertUfmi = defaultAlertUfmi;
        }

        /**
         * False when no associated value is set, unless a null was added to the list.
         */
        public boolean isAssociatedUfmiInPhoneNumbers() {
            return mPhoneNumbers.contains(mAssociatedUfmi);
        }

        /**
         * A null associated value never counts as correct, so an account raw contact whose DATA1
         * was null is always rewritten.
         */
        public boolean isAssociatedUfmiCorrect(String ufmi2Associate) {
            return mAssociatedUfmi != null && mAssociatedUfmi.equals(ufmi2Associate);
        }

        /**
         * Keeps the stored default while it is still one of the contact's numbers and turns it
         * into "" when it is not, so the update clears a stale default. A null default passes
         * through as null.
         */
        public String getNewDefaultPttUfmi() {
            String newDefaultPttUfmi = mDefaultPttUfmi;

            if (mDefaultPttUfmi != null && !mPhoneNumbers.contains(mDefaultPttUfmi)) {
                newDefaultPttUfmi = "";
            }

            return newDefaultPttUfmi;
        }

        public String getNewDefaultAlertUfmi() {
            String newDefaultAlertUfmi = mDefaultAlertUfmi;

            if (mDefaultAlertUfmi != null && !mPhoneNumbers.contains(mDefaultAlertUfmi)) {
                newDefaultAlertUfmi = "";
            }

            return newDefaultAlertUfmi;
        }

        /**
         * Empty or null defaults are not checked. For example, a default PTT of 1*2*3 with numbers
         * [1*2*4] gives false, and processRawContactInfo then schedules an update.
         */
        public boolean areDefaultUfmisCorrect() {
            boolean correct = true;

            if (!TextUtils.isEmpty(mDefaultPttUfmi)) {
                correct &= mPhoneNumbers.contains(mDefaultPttUfmi);
            }

            if (!TextUtils.isEmpty(mDefaultAlertUfmi)) {
                correct &= mPhoneNumbers.contains(mDefaultAlertUfmi);
            }

            return correct;
        }

        /**
         * mPhoneNumbers is emptied in place, not replaced, so the list returned by getPhoneNumbers
         * keeps working across contacts.
         */
        private void clear() {
            mContactId = -1;
            mAccountRawContactId = -1;
            mPhoneRawContactId = -1;

            mAlertDataId = -1;
            mPttDataId = -1;

            mAssociatedUfmi = null;
            mDefaultPttUfmi = null;
            mDefaultAlertUfmi = null;

            mPhoneNumbers.clear();
        }
    }

    /**
     * Without contacts permission the sync returns before touching the provider. The steps run in
     * a fixed order: purge, update, then relabel. A RemoteException in any step skips the later
     * steps and is only logged.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {

        if (!PermissionManager.hasContactsPermissions(mContext)) {
            OLog.v(TAG, "onPerformSync, contact permission has not been granted.");
            return;
        }

        OLog.v(TAG, "onPerformSync, starting contacts sync.");

        try {

            // Runs before the update query so flagged raw contacts are gone before contacts are
            // re-evaluated.
            deleteDeletedRawContacts(account, provider);

            List<Long> contacts2UpdateList = getContactsToUpdate(extras);

            updateRawContacts(account, provider, contacts2UpdateList);

            // Defaults to false, so syncs started by the framework rather than by requestSync
            // never relabel.
            boolean localeChanged = extras.getBoolean(LOCALE_CHANGED, false);
            if (localeChanged) {
                OLog.v(TAG, "onPerformSync, locale has been changed, updating actions labels");
                updateActionsLocalization(provider);
            }

        } catch (RemoteException e) {
            OLog.e(TAG, "onPerformSync, failed to perform sync.", e);
        }

        OLog.v(TAG, "onPerformSync, contacts sync finished.");
    }

    private List<Long> getContactsToUpdate(Bundle extras) {
        // A missing id gives an empty list, which means a full sync.
        if (!extras.containsKey(CONTACTS_TO_UPDATE)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(extras.getLong(CONTACTS_TO_UPDATE));
    }

    /**
     * The sync-adapter query parameter makes ContactsContract remove the flagged rows for good
     * instead of just keeping the deleted flag. Only raw contacts whose account type matches the
     * sync account are touched.
     */
    private void deleteDeletedRawContacts(Account account, ContentProviderClient provider)
            throws RemoteException {

        int deletedContacts =
                provider
                        .delete(
                                uriWithSyncAdapterParam(ContactsContract.RawContacts.CONTENT_URI),
                                ContactsContract.RawContacts.DELETED
                                        + " != 0 AND "
                                        + ContactsContract.RawContacts.ACCOUNT_TYPE
                                        + " = '" + account.type + "'",
                                null);

        OLog.v(TAG, "onPerformSync: " + deletedContacts
                + " contacts with deleted bit enabled were trully removed");

    }

    /**
     * Reads every matching row sorted by contact id, so the rows of one contact arrive together.
     * At each change of contact id the collected ContactInfo is handed to processRawContactInfo
     * and the batch may be flushed. The raw contacts marked for removal are deleted only after the
     * cursor is exhausted.
     */
    private void updateRawContacts(Account account, ContentProviderClient provider,
            List<Long> contactIds2Update) throws RemoteException {

        // The column order fixes the cursor indexes used below: 0 raw contact id, 1 contact id, 2
        // account type, 3 DATA1, 4 DATA5, 5 MIME type, 6 data row id.
        String[] projection = {
                ContactsContract.RawContactsEntity._ID, ContactsContract.RawContactsEntity.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContactsEntity.DATA1, ContactsContract.RawContactsEntity.DATA5,
                ContactsContract.RawContactsEntity.MIMETYPE,
                ContactsContract.RawContactsEntity.DATA_ID
        };

        String selection = null;

        // A null or empty list means a full sync; getContactsToUpdate returns an empty list when
        // no id was passed.
        if (contactIds2Update == null || contactIds2Update.isEmpty()) {
            // Get all raw contacts linked to Omega account, i.e., raw contacts
            // with the account's type or raw contacts
            // with Phone with valid number that should be linked to Omega
            // account.
            selection = "((" + ContactsContract.RawContactsEntity.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
                    + ContactsContract.RawContactsEntity.DATA1 + " LIKE '_%*_%*_%' OR " + // UFMI
                    ContactsContract.RawContactsEntity.DATA1 + " GLOB '#[1-9]' OR " +
                    ContactsContract.RawContacts.Data.DATA1 + " GLOB '#[0-9][0-9]' OR " +
                    ContactsContract.RawContactsEntity.DATA1 + " GLOB '#[0-1][0-9][0-9]' OR " +
                    ContactsContract.RawContactsEntity.DATA1 + " GLOB '#2[0-4][0-9]' OR " + // TG
                    ContactsContract.RawContactsEntity.DATA1 + " GLOB '#25[0-5]') OR " +
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "='"
                    + account.type + "') AND " + ContactsContract.RawContacts.DELETED + " != 1";

        } else {
            // Get the same list of raw contacts from previous condition but
            // applying filter to consider only a specific list of users ID.
            String contactIdsCsl = "'" + TextUtils.join("','", contactIds2Update) + "'";
            // In this branch every Phone row of the listed contacts is read, not only those that
            // match the patterns; getFirstUfmi filters the numbers later.
            selection =
                    "((" + ContactsContract.RawContactsEntity.MIMETYPE
                            + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            + "' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + "='" + account.type + "') AND "
                            + ContactsContract.RawContactsEntity.CONTACT_ID + " IN ("
                            + contactIdsCsl + ")) AND " + ContactsContract.RawContacts.DELETED
                            + " != 1";
        }

        // Grouping by contact id is what the boundary detection in the loop below relies on;
        // without it one contact's rows could be split and processed more than once.
        final String sortOrder = ContactsContract.RawContacts.CONTACT_ID + " ASC";

        Cursor cursor =
                provider.query(
                        uriWithSyncAdapterParam(ContactsContract.RawContactsEntity.CONTENT_URI),
                        projection,
                        selection,
                        null,
                        sortOrder);

        // A null cursor ends the update quietly; any queued deletions have not been collected yet,
        // so nothing is lost.
        if (cursor == null) {
            return;
        }

        try {
            ContactInfo contactInfo = new ContactInfo();
            List<Long> rawContactsToDelete = new ArrayList<Long>();

            // Only the initial capacity; the list is cleared and reused after each flush.
            int operationsSize = Math.min(cursor.getCount(), MAX_BATCH_OPERATIONS);
            ArrayList<ContentProviderOperation> updateOperations =
                    new ArrayList<ContentProviderOperation>(operationsSize);

            // Each pass moves one row. The pass after the last row, with contactId left at -1 and
            // the cursor after last, processes the final contact and forces the flush.
            while (!cursor.isAfterLast()) {
                long contactId = -1;

                if (cursor.moveToNext()) {
                    contactId = cursor.getLong(1);
                }

                // On the first row the ContactInfo is still empty: its account raw contact id is
                // -1 and it has no numbers, so processRawContactInfo adds nothing. A contact's
                // operations are always queued whole before any flush, so the back-references
                // built in createRawContact stay within one batch.
                if (contactId != contactInfo.getContactId() || cursor.isAfterLast()) {
                    // A new contact was found (or there is no more contacts),
                    // process all raw contacts for current contact
                    processRawContactInfo(account, contactInfo, rawContactsToDelete,
                            updateOperations, provider);

                    // Flushes only at 450 or more queued operations, or unconditionally once the
                    // cursor is exhausted.
                    applyBatchOperations(updateOperations, cursor.isAfterLast(), provider);

                    // Clears the collected state for the new contact before its first row is read
                    // just below.
                    contactInfo.setContactId(contactId);
                }

                // It is possible this is the "after last" when we just processed last contact info.
                if (!cursor.isAfterLast()) {
                    String contactAccountType = null;
                    if (!cursor.isNull(2)) {
                        contactAccountType = cursor.getString(2);
                    }

                    // A row of the sync account's own raw contact gives the associated number and,
                    // for profile rows, the data ids and stored defaults.
                    if (contactAccountType != null && contactAccountType.equals(account.type)) {
                        // Set raw contact id in Omega account type
                        contactInfo.setAccountRawContactId(cursor.getLong(0));

                        // Get the associated UFMI
                        contactInfo.setAssociatedUmfi(cursor.getString(3));

                        String mimeType = null;
                        if (!cursor.isNull(5)) {
                            mimeType = cursor.getString(5);
                        }

                        if (mimeType != null) {
                            // Rows of other MIME types on the account raw contact only update the
                            // associated number and raw contact id.
                            if (mimeType.equals("vnd.android.cursor.item/vnd.iden20.profile")) {
                                contactInfo.setPttDataId(cursor.getLong(6));

                                String defaultPttUfmi = cursor.getString(4);
                                if (defaultPttUfmi != null) {
                                    contactInfo.setDefaultPttUfmi(defaultPttUfmi);
                                }

                            } else if (mimeType
                                    .equals("vnd.android.cursor.item/vnd.iden20.profile_alert")) {
                                contactInfo.setAlertDataId(cursor.getLong(6));

                                String defaultAlertUfmi = cursor.getString(4);
                                if (defaultAlertUfmi != null) {
                                    contactInfo.setDefaultAlertUfmi(defaultAlertUfmi);
                                }
                            }
                        }
                    } else {
                        // It is a raw contact from another account. It can be
                        // linked to omega contact.
                        contactInfo.addPhoneNumber(cursor.getString(3));

                        // With several other raw contacts on one contact, the last one read is the
                        // one later joined to a newly created account raw contact.
                        contactInfo.setPhoneRawContactId(cursor.getLong(0));
                    }
                }
            } // cursor has more entries

            // Raw contacts are deleted only after the cursor is closed to updates, so the walk
            // never reads rows this sync has just removed.
            deleteRawContacts(rawContactsToDelete, provider);

        } finally {
            cursor.close();
        }
    }

    /**
     * Queues one delete per id and lets applyBatchOperations flush every 450 ids, forcing the last
     * partial batch when the iterator is exhausted. An empty list queues and applies nothing.
     */
    private void deleteRawContacts(List<Long> rawContactIdsToDelete, ContentProviderClient provider) {
        ArrayList<ContentProviderOperation> deleteOperations =
                new ArrayList<ContentProviderOperation>(MAX_BATCH_OPERATIONS);

        Iterator<Long> iter = rawContactIdsToDelete.iterator();
        while (iter.hasNext()) {
            Long rawContactId = iter.next();

            ContentProviderOperation deleteRawContactOperation =
                    ContentProviderOperation
                            .newDelete(
                                    uriWithSyncAdapterParam(ContactsContract.RawContacts.CONTENT_URI))
                            .withSelection(
                                    ContactsContract.RawContacts._ID + "=?",
                                    new String[] {
                                        rawContactId.toString()
                                    })
                            .withYieldAllowed(true)
                            .build();
            deleteOperations.add(deleteRawContactOperation);

            // For example, 1000 ids are sent as batches of 450, 450 and 100.
            applyBatchOperations(deleteOperations, !iter.hasNext(), provider);
        }
    }

    /**
     * Decides the outcome for one contact. If it has no usable number, its account raw contact is
     * queued for deletion. If the associated number or a default is out of date, update operations
     * are queued. If it has no account raw contact but a usable number, one is created. Otherwise
     * nothing is done.
     */
    private void processRawContactInfo(Account account, ContactInfo contactInfo,
            List<Long> rawContactsToDelete,
            ArrayList<ContentProviderOperation> updateOperations, ContentProviderClient provider)
            {
        // Null when no collected number passes the PttUtils checks.
        String ufmi2Associate = getFirstUfmi(contactInfo.getPhoneNumbers());

        if (contactInfo.getAccountRawContactId() != -1) {
            // Contact already linked to Omega account. Check if association
            // need to be updated.

            if (ufmi2Associate == null) {
                // Contact don't has a valid UFMI or TG. Remove the table entry
                // related to Omega.
                rawContactsToDelete.add(contactInfo.getAccountRawContactId());

            } else if (!contactInfo.isAssociatedUfmiInPhoneNumbers()
                    || !contactInfo.isAssociatedUfmiCorrect(ufmi2Associate)
                    || !contactInfo.areDefaultUfmisCorrect()) {

                // Triggered when the stored number is gone from the contact, differs from the
                // preferred one, or a default points at a number the contact no longer has.
                updateExistingRawContact(contactInfo, updateOperations, ufmi2Associate);
            }

        } else {
            // Contact doesn't link to omega account. Check if there is a valid UFMI or TG
            // associated to create omega account entry and associate it to this
            // contact.

            if (ufmi2Associate != null) {
                createRawContact(account, contactInfo, updateOperations, ufmi2Associate);
            }
        }
    }

    /**
     * Queues up to four operations whose order matters: the raw contact insert, the optional
     * profile_alert row, the profile row, and an aggregation exception. The later operations refer
     * back to the insert's result by its index in the list.
     */
    private void createRawContact(Account account, ContactInfo contactInfo,
            ArrayList<ContentProviderOperation> updateOperations, String ufmi2Associate) {


        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        // Sets the contact id on the new raw contact; the aggregation exception below then keeps
        // it joined with the contact's existing raw contact.
        values.put(ContactsContract.RawContacts.CONTACT_ID, contactInfo.getContactId());

        updateOperations.add(ContentProviderOperation
                .newInsert(uriWithSyncAdapterParam(ContactsContract.RawContacts.CONTENT_URI))
                .withValues(values)
                .build());

        // The insert is the last element just added; if the list already held 3 operations, the
        // data rows refer back to result 3 of the same batch.
        final int rawContactIdBackref = updateOperations.size() - 1;

        // Talk-group numbers get only the profile row; other numbers get the profile_alert row as
        // well.
        boolean isTalkgroup = ContactUtils.isTalkGroupNumberRex(ufmi2Associate);

        if (!isTalkgroup) {
            // Add alert entry
            values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                    "vnd.android.cursor.item/vnd.iden20.profile_alert");
            values.put(ContactsContract.CommonDataKinds.Phone.DATA1, ufmi2Associate);
            values.put(ContactsContract.Data.DATA2, mContext.getString(R.string.native_contact_omega_title));
            values.put(ContactsContract.Data.DATA3, mContext
                    .getString(R.string.native_contact_omega_alert_lable));

            updateOperations.add(ContentProviderOperation
                    .newInsert(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                    .withValues(values)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                            rawContactIdBackref)
                    .build());
        }

        // Add ptt entry
        values = new ContentValues();
        // The profile row stores the chosen number in DATA1; DATA2 and DATA3 take localized title
        // and label strings that updateActionsLocalization can rewrite later.
        values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                "vnd.android.cursor.item/vnd.iden20.profile");
        values.put(ContactsContract.CommonDataKinds.Phone.DATA1, ufmi2Associate);
        values.put(ContactsContract.Data.DATA2, mContext.getString(R.string.native_contact_omega_title));
        values.put(ContactsContract.Data.DATA3, mContext
                .getString(R.string.native_contact_omega_ptt_lable));

        // The next operation is an AggregationExceptions update with TYPE_KEEP_TOGETHER that pairs
        // the phone raw contact (RAW_CONTACT_ID1) with the just-inserted raw contact
        // (RAW_CONTACT_ID2, resolved by back-reference). It is sent without the sync-adapter
        // parameter.
        updateOperations.add(ContentProviderOperation
                .newInsert(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                .withValues(values)
                .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                        rawContactIdBackref)
                .build());

        // Aggregate contact entries
        updateOperations.add(ContentProviderOperation
                .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                .withValue(ContactsContract.AggregationExceptions.TYPE,
                        ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                        contactInfo.getPhoneRawContactId())
                .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                        rawContactIdBackref)
                .build());
    }

    /**
     * Rewrites the existing rows by their data ids instead of recreating the raw contact. DATA1
     * gets the preferred number and DATA5 the default, cleared to "" when it is no longer among
     * the contact's numbers.
     */
    private void updateExistingRawContact(ContactInfo contactInfo,
            ArrayList<ContentProviderOperation> updateOperations, String ufmi2Associate) {
        // Update ptt raw contact
        ContentProviderOperation updatePttOperation =
                ContentProviderOperation
                        .newUpdate(
                                uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                        .withSelection(ContactsContract.Data._ID + "=?", new String[] {
                                String.valueOf(contactInfo.getPttDataId())
                        })
                        .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, ufmi2Associate)
                        .withValue(ContactsContract.CommonDataKinds.Phone.DATA5,
                                contactInfo.getNewDefaultPttUfmi())
                        .build();
        updateOperations.add(updatePttOperation);

        // -1 means no profile_alert row was read for this contact.
        long alertDataId = contactInfo.getAlertDataId();

        if (alertDataId != -1) {

            // A number that became a group number loses its alert row; any other number keeps the
            // row, which is rewritten with the new number and default.
            if (PttUtils.isValidGroupNumber(ufmi2Associate)) {
                // It is a talk group, doesn't need an alert entry.
                ContentProviderOperation deleteAlertOperation =
                        ContentProviderOperation
                                .newDelete(
                                        uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                                .withSelection(ContactsContract.Data._ID + "=?",
                                        new String[] {
                                            String.valueOf(alertDataId)
                                        })
                                .withYieldAllowed(true)
                                .build();

                updateOperations.add(deleteAlertOperation);
            } else {
                // It is not a talk group, needs an alert entry anyway
                ContentProviderOperation updateAlertOperation =
                        ContentProviderOperation
                                .newUpdate(
                                        uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                                .withSelection(ContactsContract.Data._ID + "=?",
                                        new String[] {
                                            String.valueOf(alertDataId)
                                        })
                                .withValue(ContactsContract.CommonDataKinds.Phone.DATA1,
                                        ufmi2Associate)
                                .withValue(ContactsContract.CommonDataKinds.Phone.DATA5,
                                        contactInfo.getNewDefaultAlertUfmi())
                                .withYieldAllowed(true)
                                .build();

                updateOperations.add(updateAlertOperation);
            }
        } else if (!PttUtils.isValidGroupNumber(ufmi2Associate)) {
            // Create alert entry

            ContentValues values = new ContentValues();
            // Unlike createRawContact, the raw contact already exists, so its id is set directly
            // instead of by back-reference.
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactInfo.getAccountRawContactId());
            values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                    "vnd.android.cursor.item/vnd.iden20.profile_alert");
            values.put(ContactsContract.CommonDataKinds.Phone.DATA1, ufmi2Associate);
            values.put(ContactsContract.Data.DATA2, mContext.getString(R.string.native_contact_omega_title));
            values.put(ContactsContract.Data.DATA3, mContext
                    .getString(R.string.native_contact_omega_alert_lable));

            updateOperations.add(ContentProviderOperation
                    .newInsert(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                    .withValues(values)
                    .build());
        }
    }

    /**
     * Rewrites DATA3 on every profile and profile_alert row with the label string for the current
     * locale, in batches of 450 with a forced flush on the last row.
     */
    private void updateActionsLocalization(ContentProviderClient provider) throws RemoteException {
        String[] projection = {
                ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE
        };
        // Matches data rows from any account that carry either MIME type, not only rows created by
        // this adapter.
        String selection =
                "mimetype='" + "vnd.android.cursor.item/vnd.iden20.profile_alert" + "'" +
                        " OR mimetype='" + "vnd.android.cursor.item/vnd.iden20.profile"
                        + "'";

        final String sortOrder = ContactsContract.RawContacts.CONTACT_ID + " ASC";

        Cursor cursor =
                provider.query(ContactsContract.Data.CONTENT_URI, projection, selection, null,
                        sortOrder);

        if (cursor == null) {
            return;
        }

        try {
            int operationsSize = Math.min(cursor.getCount(), MAX_BATCH_OPERATIONS);
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>(operationsSize);

            // Built once and shared by every update; the sync-adapter parameter marks the writes
            // as coming from the sync adapter.
            Uri uri = uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI);

            // One ContentValues is reused and cleared after each row; this works only because
            // withValues copies the values when the operation is built.
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                long dataId = cursor.getLong(0);

                // Any MIME type other than profile_alert gets the PTT label, and the selection
                // admits only the two profile types.
                String localizedAction = "";
                if (cursor.getString(1).equals(
                        "vnd.android.cursor.item/vnd.iden20.profile_alert")) {
                    localizedAction =
                            mContext.getString(R.string.native_contact_omega_alert_lable);
                } else {
                    localizedAction = mContext.getString(R.string.native_contact_omega_ptt_lable);
                }

                values.put(ContactsContract.Data.DATA3, localizedAction);

                ContentProviderOperation operation = ContentProviderOperation
                        .newUpdate(uri)
                        .withValues(values)
                        .withSelection(ContactsContract.Data._ID + "=?", new String[] {
                                Long.toString(dataId)
                        })
                        .withYieldAllowed(true)
                        .build();

                operations.add(operation);

                // isLast forces the final partial batch; 1000 rows give batches of 450, 450 and
                // 100.
                applyBatchOperations(operations, cursor.isLast(), provider);

                values.clear();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sends the queued operations when they reach MAX_BATCH_OPERATIONS or when force is set and
     * the list is non-empty. A failure is logged and the list is cleared anyway, so failed
     * operations are dropped, not retried.
     */
    private void applyBatchOperations(ArrayList<ContentProviderOperation> operations,
            boolean force, ContentProviderClient provider) {
        if (operations.isEmpty() ||
                (operations.size() < MAX_BATCH_OPERATIONS && !force)) {
            return;
        }

        try {
            provider.applyBatch(operations);
        } catch (RemoteException e) {
            OLog.e(TAG, "Unable to perform batch operation", e);
        } catch (OperationApplicationException e) {
            OLog.e(TAG, "Unable to perform batch operation", e);
        }

        // Clearing after every attempt keeps the back-reference indexes of the next contact's
        // operations counting from zero in the new batch.
        operations.clear();
    }

    /**
     * Prefers a valid target that is not a group number. For [G1, P1, P2], where G1 is a group
     * number and P1 and P2 are not, the loop stops at P1. When only group numbers are valid, the
     * last one wins: [G1, G2] returns G2. With no valid entries it returns null.
     */
    private String getFirstUfmi(List<String> phoneNumbers) {
        String ufmi = null;
        String firstPtt = null;
        Iterator<String> iterator = phoneNumbers.iterator();
        while (firstPtt == null && iterator.hasNext()) {
            String phoneNumber = iterator.next();
            if (PttUtils.isValidTargetAddress(phoneNumber)) {
                ufmi = phoneNumber;
                if (!PttUtils.isValidGroupNumber(ufmi)) {
                    firstPtt = ufmi;
                }
            }
        }
        return (firstPtt == null ? ufmi : firstPtt);
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true so the contacts provider treats the call as coming from the
     * sync adapter, which among other things makes deletes permanent.
     */
    private Uri uriWithSyncAdapterParam(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    /**
     * contactId -1 leaves the key out, which onPerformSync treats as a full sync.
     */
    private static void requestSync(Context context, long contactId, boolean localeChanged) {
        Bundle extras = new Bundle();
        if (contactId != -1) {
            extras.putLong(CONTACTS_TO_UPDATE, contactId);
        }
        extras.putBoolean(LOCALE_CHANGED, localeChanged);
        // Marks the request as manual so the framework runs it even when automatic sync is off for
        // the account.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(AccountHelper.getCurrentAccount(context),
                ContactsContract.AUTHORITY, extras);
    }

    /**
     * Syncs one contact without relabeling.
     */
    public static void requestSync(Context context, long contactId) {
        requestSync(context, contactId, false);
    }

    /**
     * Requests a full sync without relabeling.
     */
    public static void requestSync(Context context) {
        requestSync(context, -1);
    }

    /**
     * Requests a full sync that also rewrites the profile labels for the new locale.
     */
    public static void localeChanged(Context context) {
        requestSync(context, -1, true);
    }

}
