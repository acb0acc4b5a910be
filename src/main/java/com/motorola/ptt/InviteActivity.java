/*
 * Lets the user pick up to 25 contacts from the contacts provider and send them an invitation,
 * either by email or by SMS. The mode comes from the saved state or, on first start, from a
 * two-item chooser dialog. inviteList then sets the projection, selection and fallback label for
 * that mode, and startQuery loads the Data rows asynchronously into the list adapter. Each row's
 * checkbox adds or removes its address in mReceivers, which also drives the count text and the
 * send button. The send listener turns the selected addresses into an email or SMS intent carrying
 * a formatted invitation, then finishes the activity.
 */
package com.motorola.ptt;

import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;

public class InviteActivity extends BaseActivity
    implements DialogInterface.OnCancelListener {
    /**
     * Column order here must match the PHONE_*_COLUMN indexes below, because myAdapter reads the
     * cursor by fixed position; for example NUMBER is at index 1.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
            Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
            Phone.DISPLAY_NAME
    };

    /**
     * Column order must match the EMAIL_*_COLUMN indexes; Email.DATA at index 2 holds the address
     * itself.
     */
    public static final String[] EMAIL_PROJECTION = new String[] {
            Email._ID, Data.MIMETYPE, Email.DATA, Email.LABEL,
            Email.DISPLAY_NAME
    };

    public static final int PHONE_ID_COLUMN = 0;
    public static final int PHONE_NUMBER_COLUMN = 1;
    public static final int PHONE_TYPE_COLUMN = 2;
    public static final int PHONE_LABEL_COLUMN = 3;
    public static final int PHONE_CONTACT_NAME_COLUMN = 4;

    public static final int EMAIL_ID_COLUMN = 0;
    public static final int EMAIL_MIME_COLUMN = 1;
    public static final int EMAIL_DATA_COLUMN = 2;
    public static final int EMAIL_LABEL_COLUMN = 3;
    public static final int EMAIL_CONTACT_NAME_COLUMN = 4;

    /**
     * Token handed to AsyncQueryHandler; onQueryComplete does not check it, since startQuery is
     * the only place a query is started.
     */
    private static final int QUERY_TOKEN = 100;

    private static final String OMEGA_SERVER_DOWNLOAD =
            "https://downloads.example/Download/Omega.apk";

    private ListView mListView;
    private myAdapter mAdapter;
    private String[] mProjection;
    private String mWhere;
    private String[] mArgs;
    private Button mSendButton;
    private TextView mCount;
    /**
     * Row layout inflated for every list item; it is set once in onCreate.
     */
    private int mLayout;
    /**
     * Fallback label shown when a row's own label column is empty.
     */
    private String mLabel;
    private QueryHandler mQueryHandler;
    AlertDialog mDlg;
    /**
     * Holds "email" or "messaging" once a list is shown and is null before that; it is saved
     * across recreation and read by getView and the send listener.
     */
    private String listMode;
    /**
     * Addresses currently checked, in the order they were ticked. Shared by the row checkbox
     * listeners and the send listener, and capped at MAX_RECEIVERS.
     */
    private ArrayList<String> mReceivers = new ArrayList<String>();
    private static final int MAX_RECEIVERS = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.invite;

        setContentView(R.layout.invite_list);

        mListView = (ListView) findViewById(R.id.invite_list);
        mSendButton = (Button) findViewById(R.id.invite_send);
        mSendButton.setOnClickListener(sendListener);
        // Sending stays disabled until the first checkbox is ticked.
        mSendButton.setEnabled(false);
        mCount = (TextView) findViewById(R.id.invite_number);
        mCount.setText(R.string.select_contacts);
        String myList = "";
        // A restored mode skips the chooser: "email" reopens the email list and any other
        // non-empty value opens the SMS list.
        if (savedInstanceState != null) {
            myList = savedInstanceState.getString("listMode");
        }
        if (!TextUtils.isEmpty(myList)) {
            inviteList(myList.equals("email"));
        } else {
            // With no saved mode the user picks one; cancelling that dialog finishes the activity
            // through onCancel.
            showDialog();
        }
    }

    /**
     * Builds the mode chooser with email at position 0 and messaging at position 1;
     * mDialogItemListener turns that position into the inviteList argument.
     */
    private void showDialog() {
        ListView mlistView = new ListView(this);
        String[] items = {getResources().getString(R.string.email),
                    getResources().getString(R.string.messaging)};
        mlistView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items));
        mlistView.setOnItemClickListener(mDialogItemListener);
        mDlg = new AlertDialog.Builder(
            this).setTitle(R.string.invite_title)
                .setView(mlistView)
                .setOnCancelListener(this).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a chosen mode is saved, so if the activity is recreated while the chooser is still
        // open, the chooser appears again.
        if (!TextUtils.isEmpty(listMode)) {
            outState.putString("listMode", listMode);
        }
    }

    /**
     * Sets up the query and adapter for one mode and starts loading. Email rows are all Data rows
     * with the email MIME type. SMS rows must also have the mobile type, so a contact's home
     * number, for example, is not listed. The from columns map to the name, label and number
     * views, although getView fills those views itself.
     */
    private void inviteList(boolean emailInvite) {
        String[] from;
        if (emailInvite) {
            from = new String[] {
                Email.DISPLAY_NAME, Email.LABEL,
                Email.DATA
            };
            mWhere = Data.MIMETYPE + " =?";
            mArgs = new String[] {
                Email.CONTENT_ITEM_TYPE
            };

            mProjection = EMAIL_PROJECTION;
            listMode = "email";
            mLabel = getResources().getString(R.string.email);
        } else {
            from = new String[] {
                Phone.DISPLAY_NAME, Phone.LABEL,
                Phone.NUMBER
            };
            // Phone.TYPE is bound as a selection argument, so the int constant is turned into its
            // string form.
            String phoneType = Phone.TYPE_MOBILE + "";
            mArgs = new String[] {
                    Phone.CONTENT_ITEM_TYPE, phoneType
            };
            mWhere = Data.MIMETYPE + " =?" + " AND " + Phone.TYPE
                    + " =?";
            mProjection = PHONES_PROJECTION;
            listMode = "messaging";
            mLabel = getResources().getString(R.string.mobile_label);
        }

        mAdapter = new myAdapter(this, mLayout, null, from, new int[] {
                R.id.invite_name, R.id.invite_label, R.id.invite_number
        });
        mListView.setAdapter(mAdapter);

        startQuery();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Creates the handler lazily and detaches the current cursor before querying, so the list is
     * empty until onQueryComplete hands over the new cursor. Rows are sorted by display name with
     * localized collation.
     */
    public void startQuery() {
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler(this);
        }

        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }

        String order = Data.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC";
        mQueryHandler.startQuery(QUERY_TOKEN, null, Data.CONTENT_URI,
                mProjection, mWhere, mArgs, order);
    }

    /**
     * Position 0 is the email item and any other position is messaging; the chooser is dismissed
     * after the list is set up.
     */
    private AdapterView.OnItemClickListener mDialogItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            inviteList((position == 0));
            mDlg.dismiss();
        }
    };

    /**
     * Does nothing when no receivers are selected. Otherwise it copies them into an array for the
     * email recipient extra and into a semicolon-separated string for SMS, so ["a","b","c"] gives
     * "a;b;c". The invitation fills the template with the download address and this user's
     * dispatch id. Email goes through a chooser; SMS uses an smsto: intent that also carries the
     * address and body as extras. A missing handler is only logged, and the activity finishes
     * either way.
     */
    View.OnClickListener sendListener = new View.OnClickListener() {
        public void onClick(View view) {
            Resources res;
            Intent mIntent;

            if (mReceivers.size() == 0) {
                return;
            }

            int index = 0;
            String employees[] = new String[mReceivers.size()];
            StringBuilder all = new StringBuilder();
            for (String s : mReceivers) {
                employees[index++] = s;
                // A separator goes before every entry except the first.
                if (index != 1) {
                    all.append(";");
                }
                all.append(s);
            }
            res = InviteActivity.this.getResources();

            String template = res.getString(R.string.invitation);
            String omegaDownloadUrl = OMEGA_SERVER_DOWNLOAD;
            String pttId = MainApp.getInstance().ipDispatch
                            .getDispatchId();

            String myMsg = String.format(template, omegaDownloadUrl, pttId);
            if (listMode.equals("email")) {
                mIntent = new Intent(Intent.ACTION_SEND);
                mIntent.setType("plain/text");

                mIntent.putExtra(Intent.EXTRA_EMAIL, employees);
                mIntent.putExtra(Intent.EXTRA_SUBJECT, InviteActivity.this
                        .getResources().getText(R.string.invite_subject));

                mIntent.putExtra(Intent.EXTRA_TEXT, myMsg);
                try {
                    startActivity(Intent.createChooser(mIntent,
                            getResources().getText(
                                        R.string.invite_via)));
                } catch (ActivityNotFoundException e) {
                    OLog.e("InviteActivity",
                            "onClick, no activity found");
                }
            } else {
                mIntent = new Intent(Intent.ACTION_SENDTO);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mIntent.setType("vnd.android-dir/mms-sms");

                mIntent.setData(Uri.parse("smsto:" + all.toString()));
                mIntent.putExtra("address", all.toString());

                mIntent.putExtra(Intent.EXTRA_TEXT, myMsg);
                mIntent.putExtra("sms_body", myMsg);
                try {
                    startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                    OLog.e("InviteActivity",
                            "onClick, no activity found");
                }
            }
            finish();
        }
    };

    /**
     * Runs the contacts query off the main thread; when it completes, the result cursor replaces
     * the adapter's cursor.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Handles query completion.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mAdapter.changeCursor(cursor);
        }
    }

    /**
     * Cursor adapter whose getView builds each row by hand from the mode-specific columns and
     * wires up one checkbox per row.
     */
    class myAdapter extends SimpleCursorAdapter {
        public myAdapter(Context context, int layout, Cursor c, String[] from,
                int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every position; convertView is not reused.
            LayoutInflater inflater = InviteActivity.this.getLayoutInflater();
            View row = inflater.inflate(mLayout,
                    null);

            // Defaults used when listMode is null: the single-space label is non-empty, so it is
            // kept, and the number shows as empty.
            String label = " ";
            String name = null;
            String number = "";

            // The adapter's item at a position is its cursor, moved to that row.
            Cursor cursor = (Cursor) mAdapter.getItem(position);

            if (listMode != null) {
                if (listMode.equals("email")) {
                    name = cursor
                            .getString(EMAIL_CONTACT_NAME_COLUMN);
                    label = cursor.getString(EMAIL_LABEL_COLUMN);
                    number = cursor.getString(EMAIL_DATA_COLUMN);
                } else {
                    name = cursor
                            .getString(PHONE_CONTACT_NAME_COLUMN);
                    label = cursor.getString(PHONE_LABEL_COLUMN);
                    number = cursor
                            .getString(PHONE_NUMBER_COLUMN);
                }
            }

            // A null or empty label column falls back to the mode's label, for example the mobile
            // label for SMS rows.
            if (TextUtils.isEmpty(label)) {
                label = mLabel;
            }

            TextView tv = (TextView) row.findViewById(R.id.invite_label);
            tv.setText(label);

            tv = (TextView) row.findViewById(R.id.invite_name);
            // Contacts without a display name show their address in the name view.
            if (name == null || name.length() == 0) {
                tv.setText(number);
            } else {
                tv.setText(name);
            }

            tv = (TextView) row.findViewById(R.id.invite_number);
            if (number == null || number.length() == 0) {
                tv.setText("");
            } else {
                tv.setText(number);
            }

            CheckBox chk = (CheckBox) row.findViewById(R.id.invite_checkBox);
            // The tag carries the row's address to the shared listener below.
            chk.setTag(number);
            // The checked state is restored before the listener is attached, so restoring it does
            // not add the address to mReceivers a second time.
            chk.setChecked(mReceivers.contains(number));

            // Adds or removes the tagged address, then refreshes the count text and the send
            // button.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    int n = 0;
                    String number = (String) buttonView.getTag();
                    if (isChecked) {
                        // At the cap the new tick is undone. setChecked(false) re-enters this
                        // listener as an uncheck, which removes the address if it is present and
                        // refreshes the count, and then this call returns.
                        if (mReceivers.size() == MAX_RECEIVERS) {
                            buttonView.setChecked(false);
                            return;
                        }
                        mReceivers.add(number);
                    } else {
                        mReceivers.remove(number);
                    }

                    // The count text is the select_contacts string, a colon and the list size, for
                    // example ending in ": 3" after three ticks. The button is enabled only while
                    // at least one address is selected.
                    n = mReceivers.size();
                    String text = getResources()
                            .getText(R.string.select_contacts)
                            + " : " + n;
                    mCount.setText(text);
                    if (n > 0) {
                        mSendButton.setEnabled(true);
                    } else {
                        mSendButton.setEnabled(false);
                    }
                }
            };
            chk.setOnCheckedChangeListener(listener);

            return row;
        }
    }
}
