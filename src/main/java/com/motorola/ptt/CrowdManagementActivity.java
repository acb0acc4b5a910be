/*
 * Builds the member selection for a crowd and sends it to CrowdManager. onCreate reads the crowd
 * to edit when edit is set, loads every contact PTT number into mAllContacts for the autocomplete,
 * and seeds mSelectedContacts from the stored members. Picks and typed numbers go through
 * addContact, which keeps the list sorted and free of duplicates and of the user's own address.
 * save turns the selection into numbers and either creates the crowd or sends only the added and
 * removed members. The CrowdManager listener then closes the screen or shows an error through
 * onSaveResult, guarded by mSaving.
 */
package com.motorola.ptt;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.crowd.ui.AutoCompleteContacts;
import com.motorola.ptt.crowd.ui.CrowdCallAdapter;
import com.motorola.ptt.crowd.ui.CrowdMemberContact;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a crowd, or edits one (extras crowdId and edit): its name and its members, picked from
 * the PTT contacts or typed as PTT numbers. The user is a member of each crowd and is not listed.
 * Saving goes to the crowd server through CrowdManager; the screen closes when it succeeds.
 */
public class CrowdManagementActivity extends BaseActivity {

    private static final String TAG = "CrowdManagementActivity";

    public static final String EXTRA_CROWD_ID = "crowdId";

    public static final String EXTRA_EDIT = "edit";

    /**
     * Mimetype of contact data rows that also carry a PTT number; loadContacts reads them
     * alongside ordinary phone rows.
     */
    private static final String PTT_PROFILE_MIMETYPE = "vnd.android.cursor.item/vnd.iden20.profile";

    /**
     * Set from the edit extra; it decides both how save sends the crowd and which CrowdManager
     * callback counts as its result.
     */
    private boolean mEdit;

    /** The crowd being edited; null when creating one. */
    private Crowd mCrowd;

    /** Suggestions: every contact PTT number. */
    private final ArrayList<CrowdMemberContact> mAllContacts = new ArrayList<CrowdMemberContact>();

    /** The chosen members (ArrayList: CrowdCallAdapter's filter publishes it as one). */
    private final ArrayList<CrowdMemberContact> mSelectedContacts =
            new ArrayList<CrowdMemberContact>();

    /** The members of the edited crowd when the screen opened. */
    private final List<String> mOriginalMembers = new ArrayList<String>();

    private EditText mAliasEdit;

    private AutoCompleteContacts mMemberSearch;

    private CrowdCallAdapter mSelectionAdapter;

    private ProgressDialog mProgressDialog;

    /**
     * True from the moment a save is sent until its first result is handled, so a second or
     * unrelated callback does nothing.
     */
    private boolean mSaving = false;

    /**
     * Create results count only in create mode, and update results only for the edited crowd's
     * address, so a result for another crowd or request leaves this screen alone.
     */
    private final CrowdManager.CrowdManagerListener mCrowdManagerListener =
            new AbstractCrowdManagerListener() {
        @Override
        public void onCreateCrowdResultReceived(String crowdAddress,
                CrowdManager.CrowdManagerException ex) {
            if (!mEdit) {
                onSaveResult(ex);
            }
        }

        @Override
        public void onCrowdUpdated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            if (mEdit && mCrowd.getAddress().equals(crowdAddress)) {
                onSaveResult(ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEdit = getIntent().getBooleanExtra(EXTRA_EDIT, false);
        if (mEdit) {
            // -1 is passed when the extra is missing; a crowd that cannot be read ends the screen
            // before any view is set up.
            mCrowd = new CrowdDAO().getCrowd(this, getIntent().getLongExtra(EXTRA_CROWD_ID, -1),
                    true);
            if (mCrowd == null) {
                OLog.w(TAG, "No crowd to edit");
                finish();
                return;
            }
        }

        setContentView(R.layout.crowd_management);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mEdit ? R.string.crowd_edit_title
                : R.string.crowd_create_title);

        mAliasEdit = (EditText) findViewById(R.id.crowd_alias);
        // Contacts are loaded before the stored members are mapped, so getContact can give members
        // their contact name and photo.
        loadContacts();
        if (mEdit) {
            mAliasEdit.setText(mCrowd.getAlias());
            for (CrowdMember member : mCrowd.getCrowdMembers()) {
                // The user's own address is kept out of both the original and the selected lists,
                // so it is never sent as added or removed.
                if (!isMe(member.getAddress())) {
                    mOriginalMembers.add(member.getAddress());
                    mSelectedContacts.add(getContact(member.getAddress()));
                }
            }
            // Sorted the same way addContact sorts, so the list follows CrowdMemberContact's
            // natural ordering from the start.
            Collections.sort(mSelectedContacts);
        }

        mMemberSearch = (AutoCompleteContacts) findViewById(R.id.crowd_member_search);
        mMemberSearch.setAdapter(new CrowdCallAdapter(this, mAllContacts,
                CrowdCallAdapter.ACTION_SUGGESTION));
        mMemberSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addContact((CrowdMemberContact) parent.getItemAtPosition(position));
                mMemberSearch.setText("");
            }
        });
        // A PTT number that no contact holds can be typed in full.
        mMemberSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String number = v.getText().toString().trim();
                // Only the Done action with text matching a PTT number adds a member; any other
                // action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && ContactUtils.isPttNumberRex(number)) {
                    addContact(getContact(number));
                    mMemberSearch.setText("");
                    return true;
                }
                return false;
            }
        });

        mSelectionAdapter = new CrowdCallAdapter(this, mSelectedContacts,
                CrowdCallAdapter.ACTION_SELECTION);
        ((ListView) findViewById(R.id.crowd_member_list)).setAdapter(mSelectionAdapter);
        // Called once so the list shows the stored members before any change is made.
        refreshSelection();

        findViewById(R.id.crowd_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Registered only after the possible early finish above, so a screen that closed for lack
        // of a crowd never joins CrowdManager's listeners.
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener keeps CrowdManager from calling into a destroyed screen, and the
        // dialog is dismissed so it does not outlive the window.
        CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the members list when the user removes a member.
     */
    public void removeContact(CrowdMemberContact contact) {
        // Matching relies on CrowdMemberContact equality, as contains does in addContact.
        mSelectedContacts.remove(contact);
    }

    private void addContact(CrowdMemberContact contact) {
        // Duplicates are found through contains, so two entries count as the same member whenever
        // CrowdMemberContact.equals says so.
        if (!isMe(contact.getPttNumber()) && !mSelectedContacts.contains(contact)) {
            mSelectedContacts.add(contact);
            Collections.sort(mSelectedContacts);
            refreshSelection();
        }
    }

    // The selection adapter shows what its filter publishes: the whole list for no prefix.
    private void refreshSelection() {
        mSelectionAdapter.getFilter().filter(null);
    }

    private void save() {
        List<String> members = new ArrayList<String>();
        for (CrowdMemberContact contact : mSelectedContacts) {
            members.add(contact.getPttNumber());
        }
        // An empty selection is refused here, so neither createCrowd nor updateCrowd is ever sent
        // without members.
        if (members.isEmpty()) {
            Toast.makeText(this, R.string.crowd_no_members, Toast.LENGTH_SHORT).show();
            return;
        }

        // As for deleting a crowd: only while the OMICRON service is up.
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch == null
                || ipDispatch.getDispatchServiceState(Dispatch.Technology.OMICRON).getState() != DispatchServiceState.STATE_IN_SERVICE) {
            PttErrorMsg.showErrorMsgFromApp(MainApp.getInstance().getApplicationContext(), 5);
            return;
        }

        // The alias is trimmed but not checked; an empty name is sent as it is.
        String alias = mAliasEdit.getText().toString().trim();
        // mSaving is set before the request goes out, so a result that arrives at once is still
        // handled.
        mSaving = true;
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
        if (!mEdit) {
            CrowdManager.getInstance().createCrowd(alias, members);
        } else {
            // Update sends a diff against the members read at open: for originals [a, b] and
            // selection [b, c], added is [c] and removed is [a].
            List<String> added = new ArrayList<String>(members);
            added.removeAll(mOriginalMembers);
            List<String> removed = new ArrayList<String>(mOriginalMembers);
            removed.removeAll(members);
            CrowdManager.getInstance().updateCrowd(mCrowd.getAddress(), alias, added, removed);
        }
    }

    // CrowdManager calls its listeners on its own thread.
    private void onSaveResult(final CrowdManager.CrowdManagerException ex) {
        // Posted to the UI thread because dialogs, toasts and finish must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops results that arrive when no save from this screen is pending, such as a
                // second callback for the same request.
                if (!mSaving) {
                    return;
                }
                mSaving = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // On success the screen closes; on failure the selection stays, so the user can
                // save again.
                if (ex == null) {
                    finish();
                } else {
                    OLog.e(TAG, "Saving the crowd failed", ex);
                    Toast.makeText(CrowdManagementActivity.this, R.string.crowd_save_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads every PTT number of the contacts (phone or PTT profile rows shaped "a*b*c").
     */
    private void loadContacts() {
        if (!PermissionManager.hasContactsPermissions(this)) {
            return;
        }
        // LIKE with "_%*_%*_%" keeps numbers that have at least one character before, between and
        // after two asterisks; rows come sorted by display name.
        Cursor c = getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.DISPLAY_NAME, Phone.NUMBER, Data.PHOTO_ID },
                "(" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?) AND " + Phone.NUMBER
                        + " LIKE ?",
                new String[] { Phone.CONTENT_ITEM_TYPE, PTT_PROFILE_MIMETYPE, "_%*_%*_%" },
                Data.DISPLAY_NAME);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    CrowdMemberContact contact = new CrowdMemberContact();
                    contact.setName(c.getString(0));
                    contact.setPttNumber(c.getString(1));
                    contact.setPhotoId((int) c.getLong(2));
                    // Rows equal to one already read are skipped, as decided by
                    // CrowdMemberContact.equals.
                    if (!mAllContacts.contains(contact)) {
                        mAllContacts.add(contact);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    // The contact holding the number, or a contact of the bare number.
    private CrowdMemberContact getContact(String number) {
        // Linear scan by exact string match; a number typed with different formatting yields a
        // bare contact.
        for (CrowdMemberContact contact : mAllContacts) {
            if (number.equals(contact.getPttNumber())) {
                return contact;
            }
        }
        CrowdMemberContact contact = new CrowdMemberContact();
        contact.setPttNumber(number);
        return contact;
    }

    private boolean isMe(String address) {
        // Compares with the current dispatch id of the IP dispatch; a null address is never the
        // user.
        return address != null
                && address.equals(MainApp.getInstance().getIpDispatch().getDispatchId());
    }
}
