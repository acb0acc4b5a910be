/*
 * Builds a dialog that lists the phone-type rows of a contact's PTT number cursor. On selection it
 * can save the chosen number as the contact's default profile number, and it can dial a private
 * call or a call alert. The constructor turns the cursor into DCItem entries, collapses duplicates
 * through Collapser using DCItem's matching rule, and wraps them in PhonesAdapter inside a view
 * that also carries a set-primary checkbox. The checkbox state lands in mMakePrimary, which
 * onItemClick reads, so it must be set before an item is picked. show() skips the dialog when only
 * one entry remains and acts on that entry directly; the cursor stays open until onDismiss closes
 * it.
 */
package com.motorola.ptt;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.util.Collapser;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;

public class MultipleTargetDialog implements AdapterView.OnItemClickListener, 
    DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set from the checkbox in onCheckedChanged; when true, onItemClick also writes the chosen
     * number into the contact's profile data row.
     */
    private boolean mMakePrimary = false;
    /**
     * Title and contact id come from the cursor's first row. mContactId stays 0 when the cursor is
     * empty, and the background thread in makeDefaultPttNumber later reads it to locate the
     * contact.
     */
    private String mName = null;
    private long mContactId = 0;
    private Context mContext;
    private boolean mSendAlert;

    private ListAdapter mPhonesAdapter;
    private Cursor mPhonesCursor;
    private ArrayList<DCItem> mPhoneItemList;
    /**
     * When false, picking an item only records it in mChosenTarget and dismisses the dialog; no
     * call is dialed.
     */
    final private boolean mPerformAction;
    public AlertDialog mDialog;
    /**
     * Becomes true only when onItemClick dials a call alert, and nothing in this class resets it.
     */
    public boolean mDialogIsLaunchPrivateCallAlert = false;
    /**
     * Null until an item is chosen; read back through getChosenTarget.
     */
    private String mChosenTarget = null;

    public MultipleTargetDialog(Context context, Cursor pttNumbersCursor,
            boolean sendAlert, boolean performAction) {
        mContext = context;
        mSendAlert = sendAlert;
        mPhonesCursor = pttNumbersCursor;
        mPerformAction = performAction;

        // Collapsing runs after the list is built and before the adapter wraps it, so adapter
        // positions and the index onItemClick uses into mPhoneItemList refer to the same collapsed
        // list.
        mPhoneItemList = makePhoneItemsList(mPhonesCursor);
        Collapser.collapseList(mPhoneItemList);

        mPhonesAdapter = new PhonesAdapter(mContext, mPhoneItemList, mSendAlert);

        LayoutInflater layoutInflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View checkBoxView = layoutInflater.inflate(
                R.layout.set_primary_checkbox, null);
        final CheckBox checkBox = (CheckBox)checkBoxView
                .findViewById(R.id.setPrimary);
        checkBox.setOnCheckedChangeListener(this);

        // makePhoneItemsList leaves the cursor past its last row, so it is moved back to the first
        // row to read the name; that first row is used whatever its mimetype.
        if (pttNumbersCursor.moveToFirst()) {
            mName = pttNumbersCursor.getString(pttNumbersCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            mContactId = pttNumbersCursor
                    .getLong(pttNumbersCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        }

        // The list lives inside the inflated checkbox layout, so one view carries both the
        // checkbox and the numbers into the dialog.
        ListView list = (ListView)checkBoxView.findViewById(R.id.list);
        list.setAdapter(mPhonesAdapter);
        list.setOnItemClickListener(this);

        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(mContext,
                R.style.MyAlertDialogStyle)).setTitle(mName).setView(
                checkBoxView);
        mDialog = adb.create();
        mDialog.setOnDismissListener(this);
    }

    public AlertDialog show() {
        // With a single number there is nothing to choose, so that entry is acted on directly at
        // position 0 and the dialog is never shown. The dialog is still returned, so callers get
        // the same value either way.
        if (mPhoneItemList.size() == 1) {
            onItemClick(null, null, 0, 0);
            return mDialog;
        } else {
            mDialog.show();
            return mDialog;
        }
    }

    /**
     * Picks the alert profile mimetype when sendMyInfo is true and the plain profile otherwise. It
     * then searches that contact's data rows of that mimetype on a new thread: a match has its
     * DATA5 column overwritten with the number, and otherwise ContactUtils.createRawContact is
     * called. A null or empty number does nothing. The thread is not joined, so the write may
     * finish after the dialog closes.
     */
    private void makeDefaultPttNumber(final String pttNumber,
            boolean sendMyInfo) {
        String mimeType = sendMyInfo ? "vnd.android.cursor.item/vnd.iden20.profile_alert"
                : "vnd.android.cursor.item/vnd.iden20.profile";

        if (!TextUtils.isEmpty(pttNumber)) {
            final String mimeProfile = mimeType;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    Uri rawContactUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, mContactId);
                    Uri entityUri = Uri.withAppendedPath(rawContactUri,
                            ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    String[] projection = new String[] {
                        ContactsContract.Data._ID
                    };
                    String selection = ContactsContract.Data.MIMETYPE + "='"
                            + mimeProfile + "'";
                    Cursor c = mContext.getContentResolver().query(entityUri,
                            projection, selection, null, null);
                    try {
                        // Only the first matching row is updated when several exist; a null cursor
                        // is handled like no match.
                        if (c != null && c.moveToFirst()) {
                            ContentValues values = new ContentValues(1);
                            values.put(ContactsContract.Data.DATA5, pttNumber);
                            long dataId = c.getLong(0);
                            Uri uri = ContentUris
                                    .withAppendedId(
                                            ContactsContract.Data.CONTENT_URI,
                                            dataId);
                            mContext.getContentResolver().update(uri, values,
                                    null, null);
                        } else {
                            ContactUtils.createRawContact(mContext, mContactId,
                                    pttNumber, pttNumber);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if the update or insert
                        // throws.
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Out-of-range positions are ignored, and the dialog is then left open.
        if (mPhoneItemList.size() > position && position >= 0) {
            DCItem pi = mPhoneItemList.get(position);

            // The primary-number write starts before dialing and runs on its own thread while the
            // call is placed.
            if (mMakePrimary) {
                makeDefaultPttNumber(pi.phoneNumber, mSendAlert);
            }
            mChosenTarget = pi.phoneNumber;
            String alias = pi.phoneNumber;
            if (mPerformAction) {
                if (mSendAlert) {
                    mDialogIsLaunchPrivateCallAlert = true;
                    PttUtils.dialCallAlert(mContext, alias);
                } else {
                    PttUtils.dialPrivate(mContext, alias);
                }
            }
            mDialog.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mMakePrimary = isChecked;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every needed column was already copied into mPhoneItemList, so closing the constructor's
        // cursor here does not affect the adapter.
        mPhonesCursor.close();
    }

    public String getChosenTarget() {
        return mChosenTarget;
    }

    /**
     * Rewinds to before the first row so the loop sees every row wherever the caller left the
     * cursor, and keeps only phone-mimetype rows. DATA1 becomes the number, DATA2 the type and
     * DATA5 the domain used for collapsing, and CONTACT_ID is stored as rawContactId.
     */
    private ArrayList<DCItem> makePhoneItemsList(Cursor pttNumbersCursor) {
        ArrayList<DCItem> DCList = new ArrayList<DCItem>();
        pttNumbersCursor.moveToPosition(-1);
        while (pttNumbersCursor.moveToNext()) {
            String mimetype = pttNumbersCursor.getString(pttNumbersCursor
                    .getColumnIndex(ContactsContract.Data.MIMETYPE));
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    .equals(mimetype)) {
                long id = pttNumbersCursor.getLong(pttNumbersCursor
                        .getColumnIndex(ContactsContract.Data._ID));
                long rawContactId = pttNumbersCursor.getLong(pttNumbersCursor
                        .getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String phone = pttNumbersCursor.getString(pttNumbersCursor
                        .getColumnIndex(ContactsContract.Data.DATA1));
                int type = pttNumbersCursor.getInt(pttNumbersCursor
                        .getColumnIndex(ContactsContract.Data.DATA2));
                String dcDomain = pttNumbersCursor.getString(pttNumbersCursor
                        .getColumnIndex(ContactsContract.Data.DATA5));
                long photoId = pttNumbersCursor.getLong(pttNumbersCursor
                        .getColumnIndex(ContactsContract.Data.PHOTO_ID));
                DCList.add(new DCItem(id, phone, dcDomain, type, rawContactId,
                        photoId));
            }
        }
        return DCList;
    }

    /**
     * represents the phone item data
     */
    private class DCItem implements Collapser.Collapsible<DCItem> {
        final long rawContactId;

        final long id;

        final String phoneNumber;

        final String dcDomain;

        final int type;

        final long photoId;

        public DCItem(long id, String phone, String dcDomain, int type,
                long rawContactId, long photoId) {
            this.id = id;
            // A null number becomes empty, so toString, the adapter and PhoneNumberUtils.compare
            // never get null from this field.
            this.phoneNumber = (phone == null ? "" : phone);
            this.dcDomain = dcDomain;
            this.type = type;
            this.rawContactId = rawContactId;
            this.photoId = photoId;
        }

        /**
         * Merges nothing into this item; it only reports whether t matches, and the kept item's
         * fields stay as they are.
         */
        @Override
        public boolean collapseWith(DCItem t) {
            if (shouldCollapseWith(t)) {
                return true;
            }

            return false;
        }

        /**
         * Items whose domain is null never collapse, even with identical numbers. Numbers are
         * compared through PhoneNumberUtils.compare, so differently formatted forms of one number
         * can still match.
         */
        @Override
        public boolean shouldCollapseWith(DCItem t) {
            // Collapse the PTT numbers if they match and share the same
            // domain.
            if (PhoneNumberUtils.compare(mContext, phoneNumber, t.phoneNumber)
                    && dcDomain != null && dcDomain.equals(t.dcDomain)) {
                return true;
            }
            return false;
        }

        /**
         * String representation for the drop down list.
         */
        @Override
        public String toString() {
            // The number alone is the item's text; ArrayAdapter puts it into text2 before getView
            // sets that view again.
            StringBuilder sb = new StringBuilder();
            sb.append(phoneNumber);
            return sb.toString();
        }
    }

    /**
     * Shows each DCItem in dc_disambig_item, with a label in text1 chosen once from sendAlert and
     * the number in text2.
     */
    private static class PhonesAdapter extends ArrayAdapter<DCItem> {
        private final boolean sendAlert;
        private Context mContext;

        public PhonesAdapter(Context context, List<DCItem> objects,
                boolean sendAlert) {
            super(context, R.layout.dc_disambig_item, android.R.id.text2,
                    objects);
            this.sendAlert = sendAlert;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView handles view reuse and fills text2 from toString; both text views are
            // then set explicitly.
            View view = super.getView(position, convertView, parent);
            DCItem data = getItem(position);

            TextView text1 = (TextView)view.findViewById(android.R.id.text1);
            TextView text2 = (TextView)view.findViewById(android.R.id.text2);

            String number = data.phoneNumber;
            String displayDCNumber = number;

            // Every row shows the same label, because it depends only on whether the dialog is for
            // call alerts.
            String typeLabel = mContext
                    .getString(sendAlert ? R.string.native_contact_omega_alert_lable
                            : R.string.native_contact_omega_ptt_lable);

            text1.setText(typeLabel);

            text2.setText(displayDCNumber);

            return view;
        }
    }
}
