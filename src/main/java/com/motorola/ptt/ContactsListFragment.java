/*
 * Lists callable contacts, talk groups or active crowds in one fragment. The mode comes from the
 * launching intent action or a "mode" argument, and defaults to contacts. startQuery sends the
 * mode's projection, URI, selection and sort through an AsyncQueryHandler, and onQueryComplete
 * hands the cursor to ContactItemListAdapter, which interleaves alphabet header rows and loads
 * photos through the shared photo cache. Text typed in the host's search field goes through the
 * adapter's Filter to doFilter on a worker thread, and clearing the text falls back to startQuery.
 * Row taps and context menus start calls, alerts, joins, edits and deletes, while a separate
 * loader watches the new-contacts table so newly discovered contacts get a badge.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.ContactsContract.StatusUpdates;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.ContactEntryAdapter;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.sync.SyncAdapter;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.Collapser;
import com.motorola.ptt.util.ContactAlphabetIndexer;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttPhotoCache;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.StringUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment is its own context-menu listener: onActivityCreated registers it on the list, and
 * the menu it builds depends on mMode.
 */
public class ContactsListFragment extends ListFragment implements
        View.OnCreateContextMenuListener {

    private final static String TAG = "ContactsListFragment";

    private static final String BUNDLE_MODE_KEY = "mode";

    /**
     * The mode values are not contiguous. Any value other than these four falls through to the
     * contact selection, the summary projection, no sort and the generic data URI in the query
     * helpers.
     */
    static final int MODE_UNKNOWN = 0;

    static final int MODE_CONTACT = 4;

    static final int MODE_TALK_GROUP = 8;

    static final int MODE_CROWD_CALL = 9;

    private static final String ESCAPE_CHAR = "!";

    // Mode of contact list
    int mMode;

    /**
     * Stays true from onCreate until the first onResume, so only that first resume runs the full
     * query. Later resumes in contact mode only refresh the new-contact ids.
     */
    private boolean mJustCreated;

    /**
     * Read once from the device profile. When true, talk groups come from a separate
     * group-contacts provider with its own projection and column indices. Otherwise talk groups
     * are ordinary contacts picked out by their number pattern.
     */
    private boolean mIdenTalkgroupEnable = DeviceProfile.mIdenTalkGroupCapable;

    private QueryHandler mQueryHandler;

    private ContactItemListAdapter mAdapter;

    /**
     * The two tokens let onQueryComplete tell a list result (42) from a raw-contact entity result
     * (0). startQuery cancels only the list token.
     */
    private static final int QUERY_TOKEN = 42;

    private static final int TOKEN_ENTITIES = 0;

    /**
     * Single-contact data cursor opened by startEntityQuery. It carries mObserver and is replaced
     * through closeCursor on each re-run.
     */
    private Cursor mCursor;

    private ContentResolver mResolver;

    /**
     * Replaced as a whole from the AsyncTask's background thread in onQueryComplete, just before
     * buildEntries reads it.
     */
    private ArrayList<Entity> mEntities = new ArrayList<Entity>();

    ArrayList<ViewEntry> mPrivateCallEntries = new ArrayList<ViewEntry>();

    /**
     * Set by setupContactCursor from the display name of the contact it accepted.
     */
    String mDisplayName = null;

    /**
     * Keeps contacts that own a phone or profile data row whose data1 has at least three non-empty
     * parts split by two asterisks and contains no comma. For example "123*45*6" matches, while
     * "12*3" (one asterisk) and "1*2*3,4" (comma) do not.
     */
    static String CONTACT_QUERY_SELECTION = " _id IN ( select _id from view_contacts where _id in "
            + "(select contact_id from view_data where (mimetype = '"
            + Phone.CONTENT_ITEM_TYPE
            + "' OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile') "
            + "and data1 LIKE '_%*_%*_%' AND data1 NOT LIKE '%,%' ))";

    /**
     * Null when the group-contacts provider is used, because those rows are not filtered here.
     * Otherwise keeps contacts with a data1 of "#" followed by one digit 1–9, any two digits, or
     * three digits up to 255; the length check caps it at four characters.
     */
    private String TALK_GROUP_QUERY_SELECTION = mIdenTalkgroupEnable ? null
            : " _id IN ( select _id from view_contacts where _id in "
                    + "(select contact_id from view_data where (mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE
                    + "' OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile') "
                    + "AND (data1 GLOB '#[1-9]' OR data1 GLOB '#[0-9][0-9]' OR data1 GLOB '#[0-1][0-9][0-9]' OR data1 GLOB '#2[0-4][0-9]' OR data1 GLOB '#25[0-5]') "
                    + "AND (length(data1) between 2 and 4)))";

    /**
     * The placeholder is bound to "1" both in startQuery and in doFilter, so only active crowds
     * are listed.
     */
    private String CROWD_QUERY_SELECTION = "crowd.is_active= ?";

    private TextView mSearchHeaderText = null;

    private MenuItem mSearchMenuItem;

    private EditText mSearchEditText = null;

    OnContactSearchListener mSearchCallback = null;

    /**
     * Ids of newly discovered contacts, read by bindView for the badge. It starts as the immutable
     * empty list and is replaced on the UI thread by the loader's result.
     */
    private List<Long> mNewContacts = Collections.emptyList();

    private NewContactsLoader mNewContactsLoader = new NewContactsLoader();

    /**
     * Crowd operations report back here. Success re-runs the list query, and failure goes through
     * checkNoDataConnection, which reacts only when the device has no connection.
     */
    private CrowdManager.CrowdManagerListener mCrowdManagerListener = new AbstractCrowdManagerListener() {
        @Override
        public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException ex) {
            if (ex == null) {
                startQuery();
            } else {
                checkNoDataConnection();
            }
        }

        @Override
        public void onCrowdDeleted(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            if (ex == null) {
                startQuery();
            } else {
                checkNoDataConnection();
            }
        }

        // Toasts and view updates are posted to the UI thread. A success toast always shows. An
        // error toast shows only when a connection exists, since checkNoDataConnection has already
        // shown its own message otherwise. Success reloads the list; failure only removes the
        // spinner that doDeleteCrowd showed.
        @Override
        public void onDeleteCrowdResultReceived(String crowdAddress,
                final CrowdManager.CrowdManagerException ex) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = MainApp.getInstance()
                            .getApplicationContext();
                    boolean isSuccess = ex == null;
                    if (ex == null || !checkNoDataConnection()) {
                        int resId = ex == null ? R.string.crowd_deleted
                                : R.string.crowd_delete_error;
                        Toast toast = Toast.makeText(context,
                                getString(resId), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }

                    if (isSuccess) {
                        startQuery();
                    } else {
                        hideLoading();
                    }
                }
            });
        }

        // Returns true when there is no connection. The no-connection toast and hideLoading are
        // posted to the UI thread, so callers on any thread can use it.
        private boolean checkNoDataConnection() {
            boolean hasConnection = MainService
                    .hasConnection(ContactsListFragment.this.getActivity());
            if (!hasConnection) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = MainApp.getInstance()
                                .getApplicationContext();
                        Toast.makeText(context,
                                getString(R.string.no_data_connection),
                                Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }
                });
            }
            return !hasConnection;
        }
    };

    /**
     * Column order must match the SUMMARY_* indices below, because bindView, getSelectedUri and
     * pttOrAlertContact read these columns by position.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Contacts.STARRED, // 2
            Contacts.PHOTO_ID, // 3
            Contacts.LOOKUP_KEY, // 4
    };

    /**
     * Used only with the group-contacts provider. The contact id at index 1 is what menus, calls
     * and lookup URIs use, and data1 at index 6 holds the group number that bindView shows when a
     * row has no name.
     */
    private static final String[] TALK_GROUPS_ENABLE_PROJECTION = new String[] {
            "_id", // 0
            "contact_id", // 1
            "display_name", // 2
            "starred", // 3
            "photo_id", // 4
            "lookup", // 5
            "data1", // 6
    };

    /**
     * alias at index 2 drives sorting, the section indexer and the row title. address at index 1
     * is what dialing, viewing and deleting act on.
     */
    private static final String[] CROWD_LIST_PROJECTION = new String[] {
            "_id", // 0
            "address", // 1
            "alias", // 2
            "owner_address", // 3
            "is_active", // 4
            "number_members" // 5
    };

    static final String[] PHONES_PROJECTION = new String[] {
            CommonDataKinds.Phone._ID, // 0
            CommonDataKinds.Phone.TYPE, // 1
            CommonDataKinds.Phone.LABEL, // 2
            CommonDataKinds.Phone.NUMBER, // 3

            CommonDataKinds.Phone.DISPLAY_NAME, // 4
            CommonDataKinds.Phone.CONTACT_ID, // 5
    };

    /**
     * Indices into CONTACTS_SUMMARY_PROJECTION. Reordering that array requires changing these.
     */
    static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 0;

    static final int SUMMARY_NAME_COLUMN_INDEX = 1;

    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;

    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 3;

    static final int SUMMARY_LOOKUP_KEY = 4;

    /**
     * Indices into TALK_GROUPS_ENABLE_PROJECTION, used only when the group-contacts provider is
     * enabled.
     */
    static final int TALKGROUP_DATA_ID_COLUMN_INDEX = 0;

    static final int TALKGROUP_CONTACT_ID_COLUMN_INDEX = 1;

    static final int TALKGROUP_CONTACT_DISPLAY_NAME_COLUMN_INDEX = 2;

    static final int TALKGROUP_STARRED_COLUMN_INDEX = 3;

    static final int TALKGROUP_PHOTO_ID_COLUMN_INDEX = 4;

    static final int TALKGROUP_LOOKUP_KEY_COLUMN_INDEX = 5;

    static final int TALKGROUP_NUMBER_COLUMN_INDEX = 6;

    /**
     * Indices into CROWD_LIST_PROJECTION.
     */
    private static final int CROWD_ADDRESS_COLUMN_INDEX = 1;

    private static final int CROWD_ALIAS_COLUMN_INDEX = 2;

    static final int PHONE_ID_COLUMN_INDEX = 0;

    static final int PHONE_TYPE_COLUMN_INDEX = 1;

    static final int PHONE_LABEL_COLUMN_INDEX = 2;

    static final int PHONE_NUMBER_COLUMN_INDEX = 3;

    static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 4;

    static final int PHONE_CONTACT_ID_COLUMN_INDEX = 5;

    /**
     * Reset to idle on each resume. While it holds the fling state, bindView suspends photo-loaded
     * notifications instead of resuming them.
     */
    private int mScrollState;

    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int bofore,
                int count) {
            // Do Nothing.
        }

        // Non-empty text runs the adapter's Filter, which calls doFilter on a worker thread, and
        // clears the empty-list text first so it does not show during filtering. Empty text drops
        // back to the full unfiltered query.
        @Override
        public void afterTextChanged(Editable s) {
            if (mSearchEditText != null) {
                String mFilterText = s.toString();
                if (!TextUtils.isEmpty(mFilterText)) {
                    setBackgroundText(true);
                    Filter filter = mAdapter.getFilter();
                    filter.filter(mFilterText);
                } else {
                    startQuery();
                }

            }
        }
    };

    /**
     * Registered on the data URI in onCreate. Any change reported there re-runs the main list
     * query.
     */
    private ContentObserver mProviderStatusObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            startQuery();
        }
    };

    private ProgressBar mProgressBar;

    /**
     * Watches the single-contact cursor. Self notifications are accepted, so this fragment's own
     * writes also trigger a reload, and a reload happens only while the cursor is still open.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null && !mCursor.isClosed()) {
                startEntityQuery();
            }
        }
    };

    /**
     * Lets other components start a search by sending a "Query" extra. Nothing happens until the
     * options menu has supplied mSearchMenuItem. The search view is expanded first. If the field
     * has not been obtained yet, it is taken from the menu item and given the watcher. The text is
     * then placed with the caret at its end and filtered at once.
     */
    private BroadcastReceiver mRequestSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OLog.v(TAG, "onReceive, starting the request search");
            String filterText = intent.getStringExtra("Query");
            if (mSearchMenuItem == null) {
                return;
            }
            mSearchMenuItem.expandActionView();
            if (filterText != null) {
                if (mSearchEditText == null) {
                    mSearchEditText = (EditText) mSearchMenuItem
                            .getActionView();
                    if (mSearchEditText == null) {
                        return;
                    }
                    mSearchEditText.addTextChangedListener(mSearchTextWatcher);
                }
                mSearchEditText.setText(filterText);
                mSearchEditText.setSelection(filterText.length());
                setBackgroundText(true);
                Filter filter = mAdapter.getFilter();
                filter.filter(filterText);
            }
        }
    };

    /**
     * Contact URI that startEntityQuery and buildEntries work on; buildEntries logs and returns
     * when it is null.
     */
    protected Uri mLookupUri;

    /**
     * Undoes the three registrations made in onCreate: the crowd listener, the data observer and
     * the search broadcast receiver.
     */
    @Override
    public void onDestroy() {
        CrowdManager.getInstance().removeCrowdManagerListener(
                mCrowdManagerListener);
        super.onDestroy();
        unregisterProviderStatusObserver();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mRequestSearchReceiver);
    }

    /**
     * Fails fast with a clearer message when the host does not implement OnContactSearchListener,
     * because the search expand and collapse paths call it without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mSearchCallback = (OnContactSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactSearchListener");
        }
    }

    /**
     * Container Activity must implement this interface and we ensure that it
     * does during the onAttach() callback
     */
    public interface OnContactSearchListener {
        public void onSearchStart();

        public void onSearchStop();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final Intent intent = getActivity().getIntent();
        final String action = intent.getAction();

        // The intent action is checked first, then the "mode" argument, and anything still unknown
        // becomes contact mode. An argument is only consulted when the action did not decide the
        // mode.
        mMode = MODE_UNKNOWN;

        OLog.v(TAG, "onCreate, action = " + action);
        // See if we were invoked with a list action
        if ("com.motorola.contacts.action.LIST_CONTACT".equals(action)) {
            mMode = MODE_CONTACT;
        } else if ("com.android.contacts.action.LIST_TALK_GROUP".equals(action)) {
            mMode = MODE_TALK_GROUP;
        } // See if we were invoked with a specific mode argument
        if (mMode == MODE_UNKNOWN && getArguments() != null) {
            int modeOverride = getArguments().getInt(BUNDLE_MODE_KEY,
                    MODE_UNKNOWN);
            if (modeOverride != MODE_UNKNOWN) {
                mMode = modeOverride;
            }
        }
        if (mMode == MODE_UNKNOWN) {
            mMode = MODE_CONTACT;
        }
        mQueryHandler = new QueryHandler(getActivity());
        mJustCreated = true;

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);
        // Observers and listeners are registered here rather than in onStart, so they stay active
        // while the fragment is stopped and are removed only in onDestroy.
        registerProviderStatusObserver();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mRequestSearchReceiver,
                new IntentFilter("com.motorola.ptt.ACTION_SEARCH_CONTACTS"));
        CrowdManager.getInstance().addCrowdManagerListener(
                mCrowdManagerListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_list_fragment, container,
                false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        ListView lv = getListView();
        lv.setOnCreateContextMenuListener(this);
        lv.setFocusable(true);
        // Any touch on the list hides the soft keyboard. Returning false lets the list still
        // handle the same touch for scrolling and clicks.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow()
                        .getDecorView().getWindowToken(), 0);
                return false;
            }

        });
        // The adapter starts with no cursor; the first query result installs one through
        // changeCursor.
        mAdapter = new ContactItemListAdapter(getActivity());
        setListAdapter(mAdapter);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mSearchHeaderText = (TextView) (getView()
                .findViewById(R.id.search_header));
        // The header starts hidden with the zero-count text. setupSearchActionExpand shows it, and
        // changeCursor keeps its count current.
        mSearchHeaderText
                .setText(String.format(getResources().getQuantityString(
                        R.plurals.search_found_count, /* quantity= */0,
                        /* count= */0)));
        mSearchHeaderText.setVisibility(View.GONE);

        lv.setTextFilterEnabled(false);
        lv.setFastScrollEnabled(true);
        // Set initial value of divider height to 0
        lv.setDividerHeight(0);
        lv.setTextFilterEnabled(false);

        super.onActivityCreated(savedState);
    }

    /**
     * A search left open is cleared on pause. New-contact observation stops until the next query
     * result or resume restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if ((mSearchMenuItem != null) && (mSearchMenuItem.isActionViewExpanded())) {
            setupSearchActionCollapse(mSearchMenuItem);
        }

        mNewContactsLoader.stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Invalidating the photo cache makes photos changed while the fragment was paused load
            // again.
            PttPhotoCache.getInstance(getActivity()).invalidate();
        }
        mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        // The first resume after onCreate runs the full query, and its completion starts the
        // new-contact loader. Later resumes in contact mode only reload the new-contact ids.
        if (mJustCreated) {
            startQuery();
        } else if (mMode == MODE_CONTACT) {
            mNewContactsLoader.loadNewContacts();
            mNewContactsLoader.startObserving();
        }
        mJustCreated = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // See if we are re-starting after previously being in search mode
        if (TextUtils.isEmpty(getTextFilter())) {
            // With no search text, or no search field at all (getTextFilter returns null), the
            // list is reloaded. Otherwise onContentChanged re-runs the current filter so restored
            // search results are refreshed.
            startQuery();
        } else {
            ((ContactItemListAdapter) getListAdapter()).onContentChanged();
        }
    }

    /**
     * Passing null lets CursorAdapter close the current cursor while the fragment is stopped;
     * onStart queries again.
     */
    @Override
    public void onStop() {
        super.onStop();

        mAdapter.changeCursor(null);
    }

    /**
     * Builds an {@link Uri} for the selected list item.
     *
     * @param position The position of the selected item.
     */
    private Uri getSelectedUri(int position) {
        Uri ret = null;
        // position is an adapter position that includes header rows, and mAdapter.getItem maps it
        // to a cursor row. Group-contacts talk-group rows keep the contact id and lookup key in
        // columns 1 and 5 instead of 0 and 4.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            ret = null;
            int idColumn = SUMMARY_CONTACT_ID_COLUMN_INDEX;
            int lookupColumn = SUMMARY_LOOKUP_KEY;
            if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                idColumn = TALKGROUP_CONTACT_ID_COLUMN_INDEX;
                lookupColumn = TALKGROUP_LOOKUP_KEY_COLUMN_INDEX;
            }
            if (idColumn >= 0 && lookupColumn >= 0) {
                final long contactId = cursor.getLong(idColumn);
                final String lookupKey = cursor.getString(lookupColumn);
                ret = Contacts.getLookupUri(contactId, lookupKey);
            }
        }
        return ret;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // The search is terminated when the menu is destroyed,
        // not just collapsed.
        clearSearch();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        AdapterView.AdapterContextMenuInfo info;
        // The cast fails when the menu is raised for something other than an adapter row. That
        // case is logged and no menu is built.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return;
        }
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        if (c == null) {
            return;
        } else if (mMode == MODE_CONTACT) {
            menu.setHeaderTitle(c.getString(c
                    .getColumnIndex(Contacts.DISPLAY_NAME)));
            inflater.inflate(R.menu.contact_list_menu, menu);
            menu.removeItem(R.id.menu_share_contact);

        } else if (mMode == MODE_TALK_GROUP) {
            String name = c
                    .getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.Omega_Talk_Group);
            }
            menu.setHeaderTitle(name);
            inflater.inflate(R.menu.group_list_menu, menu);
            MenuItem joinMenuItem = menu.findItem(R.id.menu_join_talk_group);
            // look up the talk group numbers of this contact
            Cursor addrCursor;
            long id;
            // Group-contacts rows carry the contact id in Data.CONTACT_ID, while plain contact
            // rows use Contacts._ID.
            if (mIdenTalkgroupEnable) {
                id = c.getLong(c
                        .getColumnIndex(Data.CONTACT_ID));
            } else {
                id = c.getLong(c
                        .getColumnIndex(Contacts._ID));
            }
            // queryTalkGroupAddress leaves the cursor on its first row, so the loop reads every
            // address from the start into an array sized to the row count.
            addrCursor = queryTalkGroupAddress(id);
            String[] mAddrsg = new String[addrCursor.getCount()];
            int index = 0;
            while (!addrCursor.isAfterLast()) {
                mAddrsg[index++] = addrCursor.getString(addrCursor
                        .getColumnIndex(Data.DATA1));
                addrCursor.moveToNext();
            }
            // The join item is hidden when any of the group's addresses equals "#" followed by the
            // account's talk-group id. For example, with an id of 7, the address "#7" hides it.
            String tgId = "#" + PttUtils.getNdmAccountTgId();
            for (int i = 0; i < mAddrsg.length; i++) {
                if (!TextUtils.isEmpty(mAddrsg[i]) && tgId.equals(mAddrsg[i])) {
                    joinMenuItem.setVisible(false);
                }
            }

        } else if (mMode == MODE_CROWD_CALL) {
            menu.setHeaderTitle(c.getString(c.getColumnIndex("alias")));
            inflater.inflate(R.menu.crowd_list_menu, menu);
            String ownerAddres = c.getString(c.getColumnIndex("owner_address"));
            // The crowd's owner_address is compared with this device's own dispatch id. Owners
            // lose the remove-self item, and everyone else loses edit and delete.
            String myUfmi = MainApp.getInstance().ipDispatch.getDispatchId();
            if(ownerAddres.equals(myUfmi)){ // If you own the selected crowd
                for(int i = 0; i < menu.size(); i++){
                    if(menu.getItem(i).getItemId() == R.id.menu_remove_self_crowd){
                        menu.getItem(i).setVisible(false);
                        break;
                    }
                }
            }else{ // If it's a crowd of another owner
                for(int i = 0; i < menu.size(); i++){
                    if(menu.getItem(i).getItemId() == R.id.menu_edit_crowd || menu.getItem(i).getItemId() == R.id.menu_delete_crowd ){
                        menu.getItem(i).setVisible(false);
                    }
                }

            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Android offers a context item selection to every fragment, so this returns false unless
        // the host reports the contacts list as visible.
        if (!((MainActivity) getActivity()).isContactsFragmentVisible()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return false;
        }
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);

        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return false;
        }

        if (mMode == MODE_TALK_GROUP) {
            long id;
            // Plain talk-group mode uses the summary projection, so column 0 (named
            // TALKGROUP_DATA_ID) is the contact _id. Group-contacts rows take the contact id from
            // column 1.
            if (mIdenTalkgroupEnable) {
                id = cursor.getLong(TALKGROUP_CONTACT_ID_COLUMN_INDEX);
            } else {
                id = cursor.getLong(TALKGROUP_DATA_ID_COLUMN_INDEX);
            }
            switch (item.getItemId()) {
                case R.id.menu_view_group: {
                    doViewTalkGroup(id);
                    return true;
                }
                case R.id.menu_join_talk_group: {
                    joinGroup(id);
                    return true;
                }
                case R.id.menu_talk_group_call: {
                    callGroup(id);
                    return true;
                }
                case R.id.menu_edit_group: {
                    doEditTalkGroup(id);
                    return true;
                }

                case R.id.menu_delete_group: {
                    doDeleteTalkGroup(id);
                    return true;
                }

                default:
                    break;
            }
        } else if (mMode == MODE_CONTACT) {
            // Any context action on a contact clears its new badge first. info.id comes from the
            // adapter's getItemId, which for a row is the cursor's _id.
            long contactId = info.id;
            deleteNewContact(contactId);
            switch (item.getItemId()) {
                case R.id.menu_view_contact: {
                    Uri selectedUri = getSelectedUri(info.position);
                    Intent intent = new Intent(Intent.ACTION_VIEW, selectedUri);
                    startActivity(intent);
                    return true;
                }

                case R.id.menu_private_call:
                    callContact(cursor);
                    return true;

                case R.id.menu_private_alert:
                    alertContact(cursor);
                    return true;

                case R.id.menu_edit_contact: {
                    Uri selectedUri = getSelectedUri(info.position);
                    Intent intent = new Intent(Intent.ACTION_EDIT, selectedUri);
                    startActivity(intent);
                    return true;
                }

                case R.id.menu_delete_contact:
                    deleteContact(cursor.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX));
                    return true;

                // Shares the contact's lookup URI as a stream through a chooser. If no activity
                // can handle it, the exception is swallowed and the item still counts as handled.
                case R.id.menu_share_contact: {
                    Uri uri = getSelectedUri(info.position);
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    final CharSequence chooseTitle = getText(R.string.share_via);
                    final Intent chooser = Intent.createChooser(intent,
                            chooseTitle);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        // No activity can handle the share.
                    }
                    return true;

                }
            }
        } else if (mMode == MODE_CROWD_CALL) {
            // Crowd cases break instead of returning, so each action runs and the method then
            // returns the superclass result.
            final String crowdAddress = cursor.getString(cursor.getColumnIndex("address"));
            long crowdId = cursor.getLong(cursor.getColumnIndex("_id"));
            switch (item.getItemId()) {

                case R.id.menu_start_crowd: {
                    PttUtils.dialCrowd(getActivity(), crowdAddress);
                    break;
                }

                case R.id.menu_view_crowd: {
                    doViewCrowd(crowdAddress);
                    break;
                }

                case R.id.menu_delete_crowd: {
                    doDeleteCrowd(crowdAddress);
                    break;
                }

                case R.id.menu_edit_crowd: {
                    doEditCrowd(crowdId);
                    break;
                }

                // Leaving a crowd needs confirmation. The dialog cannot be cancelled by tapping
                // outside it, and only "yes" calls removeMe with the captured address.
                case R.id.menu_remove_self_crowd: {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(R.string.warn_remove_self_title);
                    alertDialog.setMessage(R.string.warn_remove_self_message);

                    alertDialog.setPositiveButton(android.R.string.yes,
                                          new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               CrowdManager.getInstance().removeMe(crowdAddress);
                           }
                    });
                    alertDialog.setNegativeButton(android.R.string.no,
                                          null);
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    break;
                }

                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Deletes the whole aggregated contact by id after confirmation, then reloads the list at once
     * instead of waiting for the data observer.
     */
    private void deleteContact(final long id) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_delete)
                .setMessage(R.string.contacts_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int arg1) {
                                Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                                        String.valueOf(id));
                                getActivity().getContentResolver().delete(uri,
                                        null, null);
                                startQuery();
                            }
                        }).create().show();
    }

    /**
     * Returns the contact's phone and profile rows whose data1 has the three-part asterisk
     * pattern, passed through ContactUtils.cursorFilterMultiData. The cursor is positioned on its
     * first row, or the method returns null when nothing is left, closing the empty cursor itself.
     */
    private Cursor queryPttAddress(long contactId) {
        final Uri uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                Contacts.Data.CONTENT_DIRECTORY);
        final String selection = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'  OR "
                + Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile') "
                + " AND data1 LIKE '_%*_%*_%' AND data1 NOT LIKE '%,%' ";
        Cursor c = getActivity().managedQuery(uri, new String[] {
                Data._ID, // 0
                Data.DATA1, // 1
                Data.IS_SUPER_PRIMARY, // 2
                RawContacts.ACCOUNT_TYPE, // 3
                Data.DATA2, // 4
                Data.DATA3, // 5
                Data.DATA5, // 6
                Contacts.DISPLAY_NAME, // 7
                Contacts.PHOTO_ID, // 8
                Data.RAW_CONTACT_ID, // 9
                Data.MIMETYPE, // 10
                Data.CONTACT_ID // 11
        }, selection, null, null);
        c = ContactUtils.cursorFilterMultiData(c, c.getColumnIndex(Data.DATA1));
        if (c != null) {
            if (c.moveToFirst()) {
                return c;
            } else {
                c.close();
            }
        }
        return null;
    }

    /**
     * Ids of zero or less return null without querying. With the group-contacts provider the rows
     * are the contact's talk groups; otherwise they are the contact's phone or profile rows whose
     * data1 starts with "#". A non-null cursor is returned open and moved to its first row.
     */
    private Cursor queryTalkGroupAddress(long contactId) {
        Uri uri;
        String selection;
        Cursor cr = null;
        if (contactId > 0) {
            if (mIdenTalkgroupEnable) {
                uri = Uri.withAppendedPath(
                        Uri.withAppendedPath(Uri.parse("content://com.motorola.qchat.groupcontacts"),
                                "contacts"),
                        "talkgroups");
                selection = "contact_id="
                        + contactId;
            } else {
                uri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                        Contacts.Data.CONTENT_DIRECTORY);
                selection = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR "
                        + Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile"
                        + "') "
                        + " AND data1 LIKE '#%'";
            }
            ContentResolver cv = getActivity().getContentResolver();
            cr = cv.query(uri, null, selection, null, null);
            if (cr != null) {
                cr.moveToFirst();
            }
        }
        return cr;
    }

    /**
     * A single address is used directly. With several, ContactUtils picks the contact's default;
     * an empty result makes the callers show a chooser dialog instead.
     */
    private String getDefaultTgAddr(long contactId, Cursor c) {
        String defaultPttData = null;

        if (c.getCount() == 1) {
            defaultPttData = c.getString(c.getColumnIndex(Data.DATA1));
        } else {
            defaultPttData = ContactUtils.getDefaultOmegaPttData(getActivity(),
                    contactId);
        }
        return defaultPttData;
    }

    /**
     * Joins the group's default address, or shows the chooser when there is none. This dialog gets
     * false as its last flag, unlike callGroup, and the join happens in the dismiss listener only
     * if a target was chosen.
     */
    private void joinGroup(long id) {

        Cursor addrCursor = queryTalkGroupAddress(id);
        if (addrCursor == null || addrCursor.getCount() == 0) {
            OLog.e(TAG, "callGroup, address lookup cursor came back null or empty");
            return;
        }

        final String defaultTgAddr = getDefaultTgAddr(id, addrCursor);
        if (TextUtils.isEmpty(defaultTgAddr)) {
            final MultipleTargetDialog pttDialog = new MultipleTargetDialog(getActivity(),
                    addrCursor, false, false);
            pttDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (pttDialog.getChosenTarget() != null) {
                        PttUtils.joinGroup(getActivity(), pttDialog.getChosenTarget());
                    }
                }
            });
        } else {
            PttUtils.joinGroup(getActivity(), defaultTgAddr);
        }
    }

    /**
     * Same address lookup as joinGroup, but dials the default address. With no default, the
     * chooser is shown with its last flag true and nothing else is done here.
     */
    private void callGroup(long id) {
        Cursor addrCursor = queryTalkGroupAddress(id);
        if (addrCursor == null || addrCursor.getCount() == 0) {
            OLog.e(TAG, "callGroup, address lookup cursor came back null or empty");
            return;
        }

        final String defaultTgAddr = getDefaultTgAddr(id, addrCursor);
        if (TextUtils.isEmpty(defaultTgAddr)) {
            final MultipleTargetDialog pttDialog = new MultipleTargetDialog(getActivity(),
                    addrCursor, false, true);
            pttDialog.show();
        } else {
            PttUtils.dialGroup(getActivity(), defaultTgAddr);
        }
    }

    boolean pttOrAlertContact(Cursor c, boolean isAlert) {
        if (c == null) {
            return false;
        }
        Cursor addrCursor = queryPttAddress(c.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX));
        if (addrCursor == null || addrCursor.getCount() == 0) {
            OLog.e(TAG, "pttOrAlertContact, address lookup cursor came back null or empty");
            return false;
        }
        String address = null;
        // One address needs no default lookup and is dialed directly.
        if (addrCursor.getCount() == 1) {
            address = addrCursor.getString(addrCursor.getColumnIndex(Data.DATA1));
        } else {
            // With several addresses, the contact's default is kept only if it is one of them.
            // found ends true only when no row equals the default. For example, a default of
            // "1*2*3" against rows "4*5*6" and "7*8*9" gives true, so the default is dropped and
            // the chooser is shown.
            address = ContactUtils.getDefaultOmegaPttData(getActivity(),
                    c.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX));
            if (!TextUtils.isEmpty(address)) {
                boolean found = false;
                if (addrCursor.moveToFirst()) {
                    do {
                        String addr = addrCursor
                                .getString(addrCursor.getColumnIndex(Data.DATA1));
                        if (addr.equals(address)) {
                            found = false;
                            break;
                        }
                        found = true;
                    } while (addrCursor.moveToNext());
                }
                if (found) {
                    address = null;
                }
            }
        }
        // isAlert selects a call alert over a private call, both in the chooser and for a direct
        // dial. The method returns true whenever a dialog or dial was started, and false for a
        // null row or a contact with no addresses.
        if (TextUtils.isEmpty(address)) {
            MultipleTargetDialog pttDialog = new MultipleTargetDialog(getActivity(),
                    addrCursor, isAlert, true);
            pttDialog.show();
        } else {
            if (isAlert) {
                PttUtils.dialCallAlert(getActivity(), address);
            } else {
                PttUtils.dialPrivate(getActivity(), address);
            }
        }
        return true;
    }

    private void callContact(Cursor c) {
        pttOrAlertContact(c, false);
    }

    private void alertContact(Cursor c) {
        pttOrAlertContact(c, true);
    }

    /**
     * Header rows are disabled, so taps only reach cursor rows. A contact tap starts a private
     * call and clears its badge, a talk-group tap starts a group call, and a crowd tap dials the
     * crowd address in column 1.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor item = (Cursor) mAdapter.getItem(position);
        if (item != null) {
            if (mMode == MODE_CONTACT) {
                callContact(item);
                long contactId = item.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX);
                deleteNewContact(contactId);
            } else if (mMode == MODE_TALK_GROUP) {
                long id2;
                if (mIdenTalkgroupEnable) {
                    id2 = item.getLong(TALKGROUP_CONTACT_ID_COLUMN_INDEX);
                } else {
                    id2 = item.getLong(TALKGROUP_DATA_ID_COLUMN_INDEX);
                }
                callGroup(id2);
            } else if (mMode == MODE_CROWD_CALL) {
                PttUtils.dialCrowd(getActivity(), item.getString(CROWD_ADDRESS_COLUMN_INDEX));
            }
        }
    }

    /**
     * Reopens the single-contact cursor for mLookupUri and attaches mObserver, so data changes
     * repeat this method. It then loads all raw-contact entities of that contact asynchronously;
     * onQueryComplete turns them into entities on a background task.
     */
    private synchronized void startEntityQuery() {
        closeCursor();
        mCursor = setupContactCursor(mResolver, mLookupUri);
        long contactId = ContentUris.parseId(mLookupUri);
        if (mCursor != null) {
            mCursor.registerContentObserver(mObserver);
        }
        mQueryHandler.startQuery(TOKEN_ENTITIES, null,
                RawContactsEntity.CONTENT_URI,
                null, RawContacts.CONTACT_ID + "=?",
                new String[] {
                    String.valueOf(contactId)
                }, null);
    }

    /**
     * Unregisters before closing so the observer is not left on a closed cursor. The field is
     * nulled, so a second call does nothing.
     */
    private void closeCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    private Cursor setupContactCursor(ContentResolver resolver, Uri lookupUri) {
        Cursor cursor = null;
        if (lookupUri != null) {
            final List<String> pathSegments = lookupUri.getPathSegments();
            if (pathSegments.size() == 4) { // contact Uri
                long contactId = Long
                        .parseLong(pathSegments.get(3));
                String lookupKey = Uri.encode(pathSegments
                        .get(2));
                Uri dataUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(Contacts.CONTENT_URI,
                                contactId),
                        Contacts.Data.CONTENT_DIRECTORY);
                Cursor c = resolver
                        .query(dataUri,
                                new String[] {
                                        Contacts.LOOKUP_KEY,
                                        Contacts.DISPLAY_NAME,
                                        Contacts.PHOTO_ID,
                                }, null,
                                (String[]) null, null);
                if (c.moveToFirst()) {
                    String realLookup = c.getString(c
                            .getColumnIndex(Contacts.LOOKUP_KEY));
                    if (realLookup.equals(lookupKey)) {
                        cursor = c;
                        mDisplayName = c.getString(1);
                    } else {
                        c.close();
                    }
                } else {
                    c.close();
                }
            }
        }
        return cursor;
    }

    /**
     * Build display entry from current entries.
     */
    private final void buildEntries() {
        if (mLookupUri == null) {
            OLog.e(TAG, "buildEntries, invalid contact uri");
            return;
        }
        final Context context = MainApp.getInstance().getApplicationContext();
        boolean haspttActionProfile = false;

        // Walks every data row of every raw contact. Rows with no mimetype, or with a kind
        // FallbackSource does not know, are skipped. Each row's raw contact id is written into its
        // values before a ViewEntry is built. Only the fact that a profile or profile-alert row
        // exists is kept from the loop.
        final FallbackSource fallbackSource = new FallbackSource();

        if (mLookupUri != null) {
            // iterate through the entities
            for (Entity entity : mEntities) {
                // Build data rows
                ContentValues baseValues = entity.getEntityValues();
                long rawContactId = baseValues.getAsLong(RawContacts._ID);

                for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                    final ContentValues entryValues = subValue.values;
                    entryValues.put(Data.RAW_CONTACT_ID, rawContactId);

                    final long dataId = entryValues.getAsLong(Data._ID);

                    final String mimeType = entryValues.getAsString(Data.MIMETYPE);
                    if (mimeType == null)
                        continue;

                    final FallbackSource.DataKind kind = fallbackSource
                            .getKindForMimetype(mimeType);
                    if (kind == null)
                        continue;

                    final ViewEntry entry = ViewEntry.fromValues(context, mimeType, kind,
                            rawContactId, dataId, entryValues);
                    final boolean hasData = !TextUtils.isEmpty(entry.data);

                    if ("vnd.android.cursor.item/vnd.iden20.profile".equals(mimeType)
                            || "vnd.android.cursor.item/vnd.iden20.profile_alert".equals(mimeType)) {
                        String tag = entryValues.getAsString(Data.DATA5);
                        if (!TextUtils.isEmpty(tag)) {
                            tag = entryValues.getAsString(Data.DATA5);
                        }
                        haspttActionProfile = true;
                    }
                }
            }
        }
        // A contact without any profile row triggers a sync request for its id; ids of zero or
        // less are skipped. This runs on the AsyncTask's background thread.
        if (!haspttActionProfile) {
            long contactId = ContentUris.parseId(mLookupUri);
            if (contactId > 0) {
                OLog.v(TAG, "buildEntries, the contact with id = " + contactId
                        + " does not have a ptt profile so starting an add profile thread");
                SyncAdapter.requestSync(context, contactId);
            }
        }
    }

    /**
     * One displayable data row. Collapser merges duplicate rows through shouldCollapseWith and
     * collapseWith, gathering their ids into the surviving entry.
     */
    static class ViewEntry extends ContactEntryAdapter.Entry implements Collapser.Collapsible<ViewEntry> {
        public Context context = null;

        public String resPackageName = null;

        public int actionIcon = -1;

        public boolean isPrimary = false;

        public Intent intent;

        public Intent secondaryIntent = null;

        public int maxLabelLines = 1;

        public ArrayList<Long> ids = new ArrayList<Long>();

        public int collapseCount = 0;

        public int presence = -1;

        /**
         * Build a {@link ViewEntry} from the given values, using the given
         * kind to build its label and data.
         */
        public static ViewEntry fromValues(Context context, String mimeType,
                FallbackSource.DataKind kind,
                long rawContactId, long dataId, ContentValues values) {
            final ViewEntry entry = new ViewEntry();
            entry.context = context;
            entry.uri = ContentUris.withAppendedId(Data.CONTENT_URI, entry.id);
            entry.mimetype = mimeType;
            // The label comes from the kind's action header and the data from its action body,
            // both filled from the row values. type is read only when the kind names a type column
            // that the row contains, and the icon only when the kind has one.
            entry.label = buildActionString(kind, values, false, context);
            entry.data = buildDataString(kind, values, context);

            if (kind.typeColumn != null && values.containsKey(kind.typeColumn)) {
                entry.type = values.getAsInteger(kind.typeColumn);
            }

            if (kind.iconRes > 0) {
                entry.actionIcon = kind.iconRes;
            }

            return entry;
        }

        private ViewEntry() {
        }

        @Override
        public boolean collapseWith(ViewEntry entry) {
            // After shouldCollapseWith agrees, this entry takes the larger line limits, the
            // higher-precedence presence and the primary flag of either entry, and records the
            // other id. Merging two duplicates into one entry leaves two ids and a collapseCount
            // of 2.
            if (!shouldCollapseWith(entry)) {
                return false;
            }

            if (this.maxLines < entry.maxLines) {
                // Choose the larger number of max lines among all the collapsed
                // views
                this.maxLines = entry.maxLines;
            }

            if (this.maxLabelLines < entry.maxLabelLines) {
                this.maxLabelLines = entry.maxLabelLines;
            }

            // Choose presence with the highest precedence
            if (StatusUpdates.getPresencePrecedence(this.presence) < StatusUpdates
                    .getPresencePrecedence(entry.presence)) {
                this.presence = entry.presence;
            }

            // Once primary, an entry stays primary; otherwise it takes the other entry's flag.
            this.isPrimary = this.isPrimary ? this.isPrimary : entry.isPrimary;

            ids.add(entry.id);

            collapseCount++;

            return true;
        }

        @Override
        public boolean shouldCollapseWith(ViewEntry entry) {
            // Phone rows compare numbers with PhoneNumberUtils.compare, so formats such as
            // "555-1234" and "5551234" still match. Other rows need equal data. Mimetype, intent
            // actions and action icon must match as well.
            if (entry == null) {
                return false;
            }

            if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    .equals(this.mimetype)
                    && CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            .equals(entry.mimetype)) {
                if (!PhoneNumberUtils.compare(context, this.data, entry.data)) {
                    return false;
                }
            } else {
                if (!(equals(this.data, entry.data))) {
                    return false;
                }
            }

            if (!equals(this.mimetype, entry.mimetype)) {
                return false;
            }

            if (!intentCollapsible(this.intent, entry.intent)) {
                return false;
            }

            if (!intentCollapsible(this.secondaryIntent, entry.secondaryIntent)) {
                return false;
            }

            if (this.actionIcon != entry.actionIcon) {
                return false;
            }

            return true;
        }

        /**
         * Equality that tolerates null: two nulls are equal, and one null is not equal to anything
         * else.
         */
        private boolean equals(Object a, Object b) {
            return a == b || (a != null && a.equals(b));
        }

        /**
         * Two null intents match and one null does not; otherwise only the actions are compared,
         * not data or extras.
         */
        private boolean intentCollapsible(Intent a, Intent b) {
            return a == b || (a != null && b != null && equals(a.getAction(), b.getAction()));
        }
    };

    /**
     * Returns null when the kind has no action body or it inflates to null.
     */
    static String buildDataString(FallbackSource.DataKind kind, ContentValues values,
            Context context) {
        if (kind.actionBody == null) {
            return null;
        }
        final CharSequence actionBody = kind.actionBody.inflateUsing(context, values);
        return (actionBody == null) ? null : actionBody.toString();
    }

    /**
     * Returns null when the kind has no action header or it inflates to null. lowerCase uses the
     * default locale's lowercasing.
     */
    static String buildActionString(FallbackSource.DataKind kind, ContentValues values,
            boolean lowerCase, Context context) {
        if (kind.actionHeader == null) {
            return null;
        }
        final CharSequence actionHeader = kind.actionHeader.inflateUsing(context, values);
        if (actionHeader == null) {
            return null;
        }
        return lowerCase ? actionHeader.toString().toLowerCase() : actionHeader.toString();
    }

    /**
     * Any profile-mimetype data row on the contact means true; a null cursor counts as no profile.
     */
    private boolean hasTalkGroupProfile(long contactID) {
        boolean hasProfile = false;
        Cursor c = getActivity()
                .getContentResolver()
                .query(
                        Uri.withAppendedPath(Contacts.CONTENT_URI,
                                String.valueOf(contactID) +
                                        "/data"),
                        null,
                        "mimetype='vnd.android.cursor.item/vnd.iden20.profile'",
                        null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                hasProfile = true;
            }
            c.close();
        }
        return hasProfile;
    }

    /**
     * Group-contacts talk groups open through a custom action with an "id" extra. Plain-contact
     * groups open the contact viewer, and a missing profile row first triggers a sync request for
     * that contact.
     */
    private void doViewTalkGroup(long id) {
        Intent intent = null;
        if (mIdenTalkgroupEnable) {
            intent = new Intent("com.motorola.contacts.VIEW_TALK_GROUP");
            intent.putExtra("id", id);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
            if (!hasTalkGroupProfile(id)) {
                OLog.v(TAG, "bindData, group = " + id
                        + " does not have a ptt profile so starting an add profile thread");
                SyncAdapter.requestSync(getActivity(), id);
            }
        }
        startActivity(intent);
    }

    /**
     * The group-contacts editor gets edit_talk_group_mode 2 and the id here, and mode 3 with no id
     * in doAddTalkGroup. Plain groups use the standard contact editor.
     */
    private void doEditTalkGroup(long id) {
        Intent intent = null;
        if (mIdenTalkgroupEnable) {
            intent = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
            intent.putExtra("edit_talk_group_mode", 2);
            intent.putExtra("id", id);
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_EDIT,
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
            startActivity(intent);
        }
    }

    /**
     * Without the group-contacts provider, a talk group is added as an ordinary new contact.
     */
    private void doAddTalkGroup() {
        Intent intent = null;
        if (mIdenTalkgroupEnable) {
            intent = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
            intent.putExtra("edit_talk_group_mode", 3);
            startActivity(intent);
        } else {
            ContactUtils.addContact(getActivity(),
                    "add new contact", null);
        }
    }

    /**
     * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
     */
    private void doAddCrowdGroup() {
        Intent i = new Intent(MainApp.getInstance()
                .getApplicationContext(), CrowdManagementActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApp.getInstance().getApplicationContext().startActivity(i);
    }

    /**
     * Passes the crowd's row id with "edit" set to true.
     */
    private void doEditCrowd(long id) {
        Intent i = new Intent(MainApp.getInstance().getApplicationContext(),
                CrowdManagementActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("crowdId", id);
        i.putExtra("edit", true);
        startActivity(i);
    }

    /**
     * Opens the call screen in view mode for the crowd address and requests its member list.
     */
    private void doViewCrowd(String crowdAddr) {
        Intent i = new Intent(MainApp.getInstance().getApplicationContext(),
                PrivateCallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("view", true);
        i.putExtra("is_crowd", true);
        i.putExtra("address", crowdAddr);
        i.putExtra("show_member_list_crowd", true);
        startActivity(i);
    }

    /**
     * Hides the list and the search header while a crowd deletion is pending; hideLoading reverses
     * this.
     */
    private void showLoading() {
        getListView().setVisibility(View.GONE);
        getView().findViewById(R.id.search_header).setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the spinner is showing. The changes are posted to the spinner's view, so
     * they run on the UI thread even when doFilter calls this from the filter's worker thread. The
     * list reappears only if it has rows, and the search header only while the search view is
     * expanded.
     */
    private void hideLoading() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    if (getListView().getCount() > 0) {
                        getListView().setVisibility(View.VISIBLE);
                    }
                    // Show the search header again while searching
                    if ((mSearchMenuItem != null) && (mSearchMenuItem.isActionViewExpanded())) {
                        getView().findViewById(R.id.search_header).setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Deletion needs the dispatch service to be in service for the OMICRON technology; otherwise
     * an app error message with code 5 is shown. On the other path the spinner stays until a
     * CrowdManager callback reloads the list or hides it.
     */
    private void doDeleteCrowd(final String crowdAddress) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.crowd_delete)
                .setMessage(R.string.crowd_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int arg1) {
                                Dispatch ipDispatch = MainApp.getInstance()
                                        .getIpDispatch();
                                if (ipDispatch == null
                                        || ipDispatch.getDispatchServiceState(
                                                Dispatch.Technology.OMICRON).getState() != DispatchServiceState.STATE_IN_SERVICE) {
                                    PttErrorMsg.showErrorMsgFromApp(MainApp
                                            .getInstance()
                                            .getApplicationContext(),
                                            5);
                                } else {
                                    showLoading();
                                    CrowdManager
                                            .getInstance()
                                            .deleteCrowd(crowdAddress);
                                }
                            }
                        }).create().show();
    }

    /**
     * Talk groups are contacts here: after confirmation the contact URI for the id is deleted and
     * the list reloaded. In group-contacts mode the id passed in is the contact id from column 1.
     */
    private void doDeleteTalkGroup(final long id) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.group_delete)
                .setMessage(R.string.talkgroup_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int arg1) {
                                Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                                        String.valueOf(id));
                                getActivity().getContentResolver().delete(uri,
                                        null, null);
                                startQuery();
                            }
                        }).create().show();

    }

    /**
     * Adapter positions include header rows, so every lookup maps through getRealPosition before
     * it touches the cursor. mSectionPositions holds each alphabet section's adapter position, and
     * mExitingSections lists, in order, the sections that actually get a header row.
     */
    private final class ContactItemListAdapter extends CursorAdapter implements
            SectionIndexer,
            AbsListView.OnScrollListener {
        private static final int FETCH_IMAGE_MSG = 1;

        private static final int VIEW_TYPE_DEFAULT = 0;

        private static final int VIEW_TYPE_HEADER = 1;

        private SectionIndexer mIndexer;

        private int[] mSectionPositions;

        /**
         * Indices into the indexer's sections that have a header row, in ascending order; getCount
         * adds its size to the cursor row count.
         */
        private List<Integer> mExitingSections = new ArrayList<Integer>();

        private Context mContext;

        private LayoutInflater mInflater;

        private String mAlphabet;

        private ImageFetchHandler mImageHandler;

        /**
         * A null cursor with FLAG_REGISTER_CONTENT_OBSERVER makes CursorAdapter route content
         * changes to onContentChanged below.
         */
        public ContactItemListAdapter(Context context) {
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
            mContext = context;
            mInflater = getActivity().getLayoutInflater();
            mImageHandler = new ImageFetchHandler();
            mAlphabet = context.getString(R.string.fast_scroll_alphabet);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            final int viewType = getItemViewType(position);
            if (convertView != null) {
                // A recycled view is reused only when its tag type matches the needed view type: a
                // row cache for rows, a TextView for headers. Any other view is replaced by a
                // fresh inflation.
                if ((convertView.getTag() instanceof ContactListItemCache &&
                        viewType == VIEW_TYPE_DEFAULT) ||
                        (convertView.getTag() instanceof TextView && viewType == VIEW_TYPE_HEADER)) {
                    v = convertView;
                }
            }
            if (v == null) {
                if (viewType == VIEW_TYPE_DEFAULT) {
                    v = mInflater.inflate(R.layout.contacts_list_item_photo, null);
                    final ContactListItemCache cache = new ContactListItemCache();
                    cache.listDivider = v.findViewById(R.id.list_divider);
                    cache.nameView = (TextView) v.findViewById(R.id.name);
                    cache.subText = (TextView) v.findViewById(R.id.subText);
                    cache.badge = (PttContactBadge) v.findViewById(R.id.photo);
                    cache.newContactBadge = v.findViewById(R.id.new_contact_badge);
                    v.setTag(cache);
                } else {
                    v = mInflater.inflate(R.layout.contact_list_section, null);
                    v.setTag(v.findViewById(R.id.header_text));
                }
            }

            if (viewType == VIEW_TYPE_DEFAULT) {
                int realPosition = getRealPosition(position);
                // mCursor here is CursorAdapter's inherited cursor field, which shadows the
                // fragment's field of the same name inside this class. A position the cursor
                // cannot reach is treated as a broken invariant.
                if (!mCursor.moveToPosition(realPosition)) {
                    throw new IllegalStateException("couldn't move cursor to position " + realPosition);
                }
                bindView(v, mContext, mCursor, position);
            } else {
                bindSectionHeader(v, position);
            }
            return v;
        }

        @Override
        public int getCount() {
            return super.getCount() + mExitingSections.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * A position is a header when it equals the recorded position of a section that has a
         * header. This is a linear scan over mExitingSections on every call.
         */
        @Override
        public int getItemViewType(int position) {
            for (int sectionPosition : mExitingSections) {
                if (mSectionPositions[sectionPosition] == position) {
                    return VIEW_TYPE_HEADER;
                }
            }

            return VIEW_TYPE_DEFAULT;
        }

        /**
         * Counts the headers at or before pos and subtracts them. With headers at positions 0 and
         * 6, position 7 skips 2 and maps to cursor row 5, and position 3 maps to row 2. The clamp
         * only matters for a header at position 0.
         */
        private int getRealPosition(int pos) {
            int realPosition = 0;
            int sectionSkipped = 0;
            for (int sectionPosition : mExitingSections) {
                if (pos >= mSectionPositions[sectionPosition]) {
                    sectionSkipped++;
                } else {
                    break;
                }
            }
            realPosition = pos - sectionSkipped;
            if (realPosition < 0) {
                realPosition = 0;
            }
            return realPosition;
        }

        /**
         * After binding, the row's divider is hidden when the next adapter position is a header or
         * the row is the last one. With the next header at 6, the row at 5 gets no divider.
         */
        public void bindView(View view, Context context, Cursor cursor,
                int position) {
            bindView(view, context, cursor);
            int visibility = View.VISIBLE;
            final int sectionIndex = getSectionForPosition(position);
            if (sectionIndex + 1 < mExitingSections.size()) {
                final int nextSectionPosition = mSectionPositions[mExitingSections
                        .get(sectionIndex + 1)];
                if (nextSectionPosition == position + 1) {
                    visibility = View.GONE;
                }
            } else if (position == getCount() - 1) {
                visibility = View.GONE;
            }

            ((ContactListItemCache) view.getTag()).listDivider.setVisibility(visibility);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ContactListItemCache cache = (ContactListItemCache) view.getTag();
            // Crowd rows show a member-count line when the cursor has number_members, looked up by
            // name. Other modes hide the line.
            if (mMode == MODE_CROWD_CALL){
                cache.subText.setVisibility(View.VISIBLE);
                List<String> loProjection = Arrays.asList(cursor.getColumnNames());
                if(loProjection.contains("number_members")){
                    int numberMembers = cursor.getInt(loProjection.indexOf("number_members"));
                    String text = getResources().getQuantityString(R.plurals.members_count, numberMembers, numberMembers);
                    cache.subText.setText(text);
                }

            } else {
                cache.subText.setVisibility(View.GONE);
            }

            int nameColumnIndex = SUMMARY_NAME_COLUMN_INDEX;
            int photoIdColumnIndex = SUMMARY_PHOTO_ID_COLUMN_INDEX;
            int idColumnIndex = SUMMARY_CONTACT_ID_COLUMN_INDEX;
            int lookupKeyColumnIndex = SUMMARY_LOOKUP_KEY;
            // Group-contacts talk groups use their own projection, so all four column indices are
            // swapped.
            if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                nameColumnIndex = TALKGROUP_CONTACT_DISPLAY_NAME_COLUMN_INDEX;
                photoIdColumnIndex = TALKGROUP_PHOTO_ID_COLUMN_INDEX;
                idColumnIndex = TALKGROUP_CONTACT_ID_COLUMN_INDEX;
                lookupKeyColumnIndex = TALKGROUP_LOOKUP_KEY_COLUMN_INDEX;
            }

            boolean showNewContactBadge = false;

            // Set the photo, if available
            PttContactBadge badge = cache.badge;
            if (mMode != MODE_CROWD_CALL) {
                long photoId = 0;
                // A null photo id is treated as 0, which selects the placeholder image.
                if (!cursor.isNull(photoIdColumnIndex)) {
                    photoId = cursor.getLong(photoIdColumnIndex);
                }

                // The badge gets the row's lookup URI, both as its contact and under the
                // R.id.photo tag key. The new-contact badge is set only in contact mode for ids
                // found in mNewContacts.
                if (!cursor.isNull(idColumnIndex)) {
                    long id = cursor.getLong(idColumnIndex);
                    String lookupKey = cursor.getString(lookupKeyColumnIndex);
                    Uri contactUri = Contacts.getLookupUri(id, lookupKey);
                    badge.assignContactUri(contactUri);
                    badge.setTag(R.id.photo, contactUri);

                    if (mMode == MODE_CONTACT && id != -1) {
                        showNewContactBadge = mNewContacts.contains(id);
                    }
                }

                final int position = cursor.getPosition();
                // The plain tag records the row position and photo id, so ImageFetchHandler can
                // tell whether this view has since been bound to another photo.
                badge.setTag(new PhotoInfo(position, photoId));

                if (photoId == 0) {
                    badge.setImageResource(R.drawable.ic_contact_picture_holo_light);
                } else {
                    // A cached bitmap is shown at once. Otherwise the placeholder shows and the
                    // listener later sends the bitmap to mImageHandler, with cache notifications
                    // suspended during a fling and resumed at other times.
                    Bitmap photo = PttPhotoCache.getInstance(getActivity()).getPhoto(
                            photoId, new PttPhotoCache.PhotoLoadedListener() {

                                @Override
                                public void photoLoaded(long photoId, Bitmap bitmap) {
                                    final Message msg = new Message();
                                    msg.what = FETCH_IMAGE_MSG;
                                    msg.obj = badge;
                                    final Bundle data = new Bundle();
                                    data.putLong(
                                            ImageFetchHandler.PHOTO_ID_DATA_KEY, photoId);
                                    data.putParcelable(
                                            ImageFetchHandler.PHOTO_BITMAP_DATA_KEY, bitmap);
                                    msg.setData(data);
                                    mImageHandler.sendMessage(msg);
                                }
                            });
                    if (photo != null) {
                        badge.setImageBitmap(photo);
                    } else {
                        badge.setImageResource(R.drawable.ic_contact_picture_holo_light);
                        if (mScrollState == SCROLL_STATE_FLING) {
                            PttPhotoCache.getInstance(getActivity()).suspendNotifications();
                        } else {
                            PttPhotoCache.getInstance(getActivity()).resumeNotifications();
                        }
                    }

                }
            } else {
                // Crowd rows take their name from alias, and the badge derives its image from the
                // crowd address.
                nameColumnIndex = CROWD_ALIAS_COLUMN_INDEX;
                badge.assignCrowdGroupFromAddress(cursor
                        .getString(CROWD_ADDRESS_COLUMN_INDEX));
            }

            // Show the new contact badge only for newly discovered contacts.
            cache.newContactBadge.setVisibility(showNewContactBadge ? View.VISIBLE : View.GONE);

            // Set the name

            cache.nameBuffer.sizeCopied = 0;
            // sizeCopied is reset before the copy, so a null or empty name reads as size 0.
            cursor.copyStringToBuffer(nameColumnIndex, cache.nameBuffer);
            int size = cache.nameBuffer.sizeCopied;
            // Group-contacts talk groups with no name show their number, with "#" added if it is
            // missing: "12" becomes "#12".
            if (size != 0) {
                cache.nameView.setText(cache.nameBuffer.data, 0, size);
            } else if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                String name = cursor
                        .getString(TALKGROUP_NUMBER_COLUMN_INDEX);
                if (!TextUtils.isEmpty(name)) {
                    if (!name.startsWith("#")) {
                        name = "#" + name;
                    }
                    cache.nameView.setText(name);
                }
            }

        }

        /**
         * Maps the adapter position to a cursor row before delegating, so callers get the cursor
         * moved to the right row.
         */
        @Override
        public Object getItem(int pos) {
            int realPosition = getRealPosition(pos);
            return super.getItem(realPosition);
        }

        /**
         * Rows return the cursor's _id. Headers get 65535 minus their position, so a header at 6
         * gets 65529, which keeps header ids distinct from each other.
         */
        @Override
        public long getItemId(int pos) {
            int itemViewType = getItemViewType(pos);
            if (itemViewType == VIEW_TYPE_DEFAULT) {
                int realPosition = getRealPosition(pos);
                return super.getItemId(realPosition);
            } else {
                return 65535 - pos; // return unique id according to
                                    // position
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        /**
         * On a fling, queued photo deliveries are dropped and cache notifications suspended; any
         * other state resumes them. The state is stored for bindView.
         */
        @Override
        public void onScrollStateChanged(AbsListView paramAbsListView,
                int paramInt) {
            mScrollState = paramInt;
            if (mScrollState == SCROLL_STATE_FLING) {
                mImageHandler.clearImageFecthing();
                PttPhotoCache.getInstance(getActivity()).suspendNotifications();
            } else {
                PttPhotoCache.getInstance(getActivity()).resumeNotifications();
            }
        }

        /**
         * section counts through the header list, not the whole alphabet. It is bounded by the
         * alphabet length, clamped to the last header, and mapped to that header's adapter
         * position. Out-of-range values return -1.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section < 0 || section >= mSectionPositions.length) {
                return -1;
            }
            if (section >= mExitingSections.size()) {
                section = mExitingSections.get(mExitingSections.size() - 1);
            } else {
                section = mExitingSections.get(section);
            }
            return mSectionPositions[section];
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Headers are neither clickable nor selectable.
         */
        @Override
        public boolean isEnabled(int pos) {
            return getItemViewType(pos) == VIEW_TYPE_DEFAULT;
        }

        /**
         * Searches over header indices with the pivot a quarter of the way into the range, which
         * still shrinks the range each step. It stops at the first header whose position lies past
         * position and returns the one before. With headers at 0 and 6, position 5 gives 0,
         * position 7 gives 1, and a position before every header gives -1.
         */
        @Override
        public int getSectionForPosition(int position) {
            int start = 0;
            int end = mExitingSections.size();
            while (start != end) {
                int pivot = start + (end - start) / 4;
                int value = getPositionForSection(pivot);
                if (value <= position) {
                    start = pivot + 1;
                } else {
                    end = pivot;
                }
            }
            return start - 1;
        }

        /**
         * Called through the adapter's Filter on its worker thread.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            String filterString = constraint.toString();
            return doFilter(filterString);
        }

        /**
         * Exposes only the sections that have headers, in header order, so fast-scroll indices
         * line up with getPositionForSection. Before any indexer exists there is a single blank
         * section.
         */
        @Override
        public Object[] getSections() {
            if (mIndexer == null) {
                return new String[] {
                        " "
                };
            } else {
                Object[] strings = new Object[mExitingSections.size()];
                for (int i = 0; i < mExitingSections.size(); i++) {
                    strings[i] = mIndexer.getSections()[mExitingSections.get(i)];
                }
                return strings;
            }

        }

        /**
         * The header text is the indexer's label for the section that getSectionForPosition finds
         * at this header's position.
         */
        private void bindSectionHeader(View view, int position) {

            TextView headerTextView = (TextView) view.getTag();
            int section = getSectionForPosition(position);
            String text = mIndexer.getSections()[mExitingSections.get(section)].toString();
            headerTextView.setText(text);

        }

        /**
         * Updates the result-count text, so a 3-row cursor formats the plural for 3. The section
         * tables are then rebuilt before CursorAdapter swaps in the cursor and closes the old one,
         * so getCount and the headers match the new cursor when the list refreshes.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            if (cursor != null) {
                mSearchHeaderText
                        .setText(String
                                .format(getResources().getQuantityString(
                                        R.plurals.search_found_count,
                                        cursor.getCount(),
                                        cursor.getCount())));
            } else {
                mSearchHeaderText
                        .setText(String.format(getResources().getQuantityString(
                                R.plurals.search_found_count, /* quantity= */0,
                                /* count= */0)));
            }
            updateIndexer(cursor);
            super.changeCursor(cursor);
        }

        private void updateIndexer(Cursor cursor) {
            int columnIndex;
            // The indexer works on the column that holds each mode's name: the group-contacts
            // display name, the crowd alias, or the summary display name.
            if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                columnIndex = TALKGROUP_CONTACT_DISPLAY_NAME_COLUMN_INDEX;
            } else if (mMode == MODE_CROWD_CALL) {
                columnIndex = CROWD_ALIAS_COLUMN_INDEX;
            } else {
                columnIndex = SUMMARY_NAME_COLUMN_INDEX;
            }
            // An existing alphabet indexer is reused with the new column and cursor; otherwise a
            // new one is built.
            if (mIndexer instanceof ContactAlphabetIndexer) {
                ContactAlphabetIndexer indexer = (ContactAlphabetIndexer) mIndexer;
                indexer.setColumnIndex(columnIndex);
                indexer.setCursor(cursor);
            } else {
                mIndexer = getNewIndexer(cursor, columnIndex);

            }
            // The section count comes from the indexer's alphabet, and the positions array is
            // reallocated only when that count changes.
            int sectionCount = mIndexer.getSections().length;
            if (mSectionPositions == null || mSectionPositions.length != sectionCount) {
                mSectionPositions = new int[sectionCount];
            }
            mExitingSections.clear();
            if (cursor != null) {
                // Each section's first cursor row is shifted by the headers already placed, giving
                // its adapter position. A header is added only when that row's name, with accents
                // split off by NFD and non-ASCII removed, starts with the section letter; names
                // starting with a non-letter count as "#". Sections starting at rows 0 and 5
                // become positions 0 and 6, and "Émile" counts for E. Sections the cursor cannot
                // move to get no header.
                for (int i = 0; i < sectionCount; i++) {
                    mSectionPositions[i] = mIndexer.getPositionForSection(i);
                    if (cursor.moveToPosition(mSectionPositions[i])) {
                        mSectionPositions[i] += mExitingSections.size();
                        String name = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(name)) {
                            String letter = Normalizer.normalize(name.substring(0, 1),
                                    Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                            if (letter.isEmpty() || !Character.isLetter(letter.charAt(0))) {
                                letter = "#";
                            }
                            // Add section header to adapter
                            if (letter.equalsIgnoreCase(mIndexer.getSections()[i].toString())) {
                                mExitingSections.add(i);
                            }
                        }
                    }
                }
            }
        }

        private SectionIndexer getNewIndexer(Cursor cursor, int columnIndex) {
            return new ContactAlphabetIndexer(cursor, columnIndex, mAlphabet);
        }

        /**
         * With search text, the current filter is re-run; otherwise the full list is queried
         * again.
         */
        @Override
        protected void onContentChanged() {
            CharSequence constraint = getTextFilter();
            if (!TextUtils.isEmpty(constraint)) {
                Filter filter = getFilter();
                filter.filter(constraint);
            } else {
                startQuery();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        /**
         * Created with the adapter, so it runs on that thread's looper and applies bitmaps
         * delivered by the photo cache.
         */
        private class ImageFetchHandler extends Handler {

            public static final String PHOTO_BITMAP_DATA_KEY = "bitmap";

            public static final String PHOTO_ID_DATA_KEY = "photoId";

            @Override
            public void handleMessage(Message msg) {
                // Deliveries arriving after the activity is gone or finishing are ignored.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                switch (msg.what) {
                    case FETCH_IMAGE_MSG: {
                        ImageView imageView = (ImageView) msg.obj;
                        if (imageView != null) {
                            final Bitmap bm = (Bitmap) (msg.getData()
                                    .getParcelable(PHOTO_BITMAP_DATA_KEY));
                            if (bm != null) {
                                final long photoId = msg.getData().getLong(PHOTO_ID_DATA_KEY);
                                if (photoId != 0) {
                                    // The bitmap is applied only if the view's tag still holds the
                                    // same photo id, so a view rebound to another row keeps its
                                    // newer image. Messages with no bitmap or a photo id of 0 are
                                    // dropped.
                                    synchronized (imageView) {
                                        final PhotoInfo info = (PhotoInfo) imageView.getTag();
                                        if (info == null) {
                                            break;
                                        }
                                        long oldPhotoId = info.photoId;
                                        if (oldPhotoId == photoId) {
                                            imageView.setImageBitmap(bm);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }

            /**
             * Drops queued deliveries that have not been handled yet; onScrollStateChanged calls
             * it when a fling starts.
             */
            public void clearImageFecthing() {
                removeMessages(FETCH_IMAGE_MSG);
            }
        }

    }

    /**
     * View holder stored as a row's tag. The 128-character buffer lets names be copied from the
     * cursor without creating a String on each bind.
     */
    static final class ContactListItemCache {
        public TextView nameView;

        public TextView subText;

        public PttContactBadge badge;

        public View listDivider;

        public View newContactBadge;

        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    }

    /**
     * true blanks the empty-list text while results are shown or being filtered, and false shows
     * the mode's help text. Both paths post to the view, so the change happens on the UI thread,
     * including when doFilter calls this from the worker thread.
     */
    private void setBackgroundText(boolean isFiltering) {
        final TextView empty = (TextView) getView().findViewById(R.id.emptyText);
        if (isFiltering) {
            empty.post(new Runnable() {
                @Override
                public void run() {
                    empty.setText("");
                }
            });
        } else {
            empty.post(new Runnable() {
                @Override
                public void run() {
                    String resolvedValue = null;
                    switch (mMode) {
                        case MODE_CONTACT:
                            resolvedValue = (String) getText(R.string.noContactsHelpText);
                            break;

                        case MODE_TALK_GROUP:
                            resolvedValue = (String) getText(R.string.noTalkgroupsHelpText);
                            break;

                        case MODE_CROWD_CALL:
                            resolvedValue = (String) getText(R.string.noCrowdsHelpText);
                            break;
                    }
                    empty.setText(resolvedValue);
                }
            });
        }
    }

    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {
            // Entity rows are turned into Entity objects on an AsyncTask, which stores them in
            // mEntities and runs buildEntries off the UI thread. The list handling below is
            // skipped for this token.
            if (token == TOKEN_ENTITIES) {
                OLog.d(TAG, "onQueryComplete");
                new AsyncTask<Void, Void, ArrayList<Entity>>() {
                    @Override
                    protected ArrayList<Entity> doInBackground(Void... params) {
                        final ArrayList<Entity> entities = new ArrayList<Entity>(cursor.getCount());
                        final EntityIterator iterator = RawContacts.newEntityIterator(cursor);
                        try {
                            while (iterator.hasNext()) {
                                Entity entity = iterator.next();
                                entities.add(entity);
                            }
                        } finally {
                            iterator.close();
                        }

                        mEntities = entities;
                        buildEntries();
                        return entities;
                    }
                }.execute();
                return;
            } else if ((getActivity() == null) || getActivity().isFinishing() || isDetached()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            } else if (cursor != null) {
                setBackgroundText(cursor.getCount() != 0);
                getListView().clearTextFilter();
                if (isSearchVisible()) {
                    final String filter = getTextFilter();
                    if (TextUtils.isEmpty(filter)) {
                        mAdapter.changeCursor(cursor);
                    }
                } else {
                    mAdapter.changeCursor(cursor);
                }
                hideLoading();
            } else {
                setBackgroundText(false);
                mAdapter.changeCursor(null);
            }

            // Each list result restarts the new-contact loader in contact mode. Other modes clear
            // the ids and stop watching.
            if (mMode == MODE_CONTACT) {
                mNewContactsLoader.loadNewContacts();
                mNewContactsLoader.startObserving();
            } else {
                mNewContacts = Collections.emptyList();
                mNewContactsLoader.stopObserving();
            }
        }
    }

    /**
     * The mode's base selection leaves two parentheses open, the extra clauses built in sb go
     * inside them, and the trailing "))" closes both. Crowd mode instead builds its whole
     * selection in sb. Unknown modes return null.
     */
    Cursor doFilter(String filterString) {

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cr2 = null;
        String[] selectionArgs = null;
        String order = null;
        StringBuilder sb = new StringBuilder();
        String selection = null;
        boolean pttFilter = true;
        // true only for input made entirely of digits, "#" and "*", which switches contact and
        // talk-group searches to also match the number column.
        boolean isPttNumberSearch = isValidSearchPttNumber(filterString);
        final String[] projection = getProjectionForQuery();
        setBackgroundText(true);
        if (mMode == MODE_CONTACT) {

            selection = " _id IN ( select _id from view_contacts where _id in "
                    + "(select contact_id from view_data where (mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE
                    + "' OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile') "
                    + "AND data1 LIKE '_%*_%*_%' AND data1 NOT LIKE '%,%' ";
        } else if (mMode == MODE_TALK_GROUP) {
            if (mIdenTalkgroupEnable) {
                // With iDEN talk groups the base selection is an always-true "1". It is wrapped in
                // two parentheses so the common "))" suffix balances.
                selection = " ((1 ";
            } else {
                selection = " _id IN ( select _id from view_contacts where _id in "
                        + "(select contact_id from view_data where (mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE
                        + "' OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile') "
                        + "AND (data1 GLOB '#[1-9]' OR data1 GLOB '#[0-9][0-9]' OR data1 GLOB '#[0-1][0-9][0-9]' OR data1 GLOB '#2[0-4][0-9]' OR data1 GLOB '#25[0-5]') "
                        + "AND (length(data1) between 2 and 4)";
            }
        } else if (mMode == MODE_CROWD_CALL) {
            // selection is built below
        } else {
            return null;
        }

        // Crowd search escapes "!" first and then the LIKE wildcards, so "50%_off" becomes
        // "50!%!_off". It then matches the normalized alias at its start or after a space, and
        // is_active is bound to "1". The plain crowds URI is used.
        if (mMode == MODE_CROWD_CALL) {
            String escaped = filterString.replaceAll("!", "!!");
            escaped = escaped.replaceAll("%", "!%");
            escaped = escaped.replaceAll("_", "!_");
            String escapedSpace = " " + escaped;

            sb.append("(((alias_normalized LIKE ?  ESCAPE '!' OR "
                    + "alias_normalized LIKE ?  ESCAPE '!')");

            sb.append(" AND "+CROWD_QUERY_SELECTION);
            selectionArgs = new String[] {
                    StringUtils.getNormalizedString(escaped) + "%",
                    "%" + StringUtils.getNormalizedString(escapedSpace) + "%",
                    "1"
            };
            pttFilter = false;
            selection = "";

            order = "alias COLLATE " + "LOCALIZED" + " ASC";
        } else {

            // Name-based modes sort with the localized collator, the same as startQuery.
            order = Contacts.DISPLAY_NAME + " COLLATE " + "LOCALIZED" + " ASC";

            // a ptt number search also matches the number column
            if (isPttNumberSearch) {
                String escaped = filterString.replaceAll("!", "!!");
                escaped = escaped.replaceAll("%", "!%");
                escaped = escaped.replaceAll("_", "!_");

                String escapedSpace = " " + escaped;

                // For number input these clauses land inside the view_data subquery: the display
                // name at its start or after a space, or data1 starting with the text. pttFilter
                // is cleared, so the unfiltered URI is used.
                sb.append(" AND ((" + Contacts.DISPLAY_NAME + " LIKE '"
                        + escaped + "%' ESCAPE '!' OR "
                        + Contacts.DISPLAY_NAME + " LIKE '%"
                        + escapedSpace + "%' ESCAPE '!') OR "
                        + "(" + Data.DATA1 + " LIKE '" + escaped
                        + "%' ESCAPE '!'))");
                pttFilter = false;

            } else if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                // Group-contacts talk groups have no filter URI, so names are matched with bound
                // prefix and word-start patterns after the same escaping.
                String escaped = filterString.replaceAll("!", "!!");
                escaped = escaped.replaceAll("%", "!%");
                escaped = escaped.replaceAll("_", "!_");
                sb.append(" AND (" + Contacts.DISPLAY_NAME + " LIKE ? ESCAPE '!' OR "
                        + Contacts.DISPLAY_NAME + " LIKE ? ESCAPE '!')");
                selectionArgs = new String[] {
                        escaped + "%",
                        "% " + escaped + "%"
                };
            }
        }
        selection = selection
                + sb.toString() + "))";

        Uri u;
        // Name searches use the mode's filter URI where it has one; number searches and crowds
        // query the unfiltered URI with the selection alone.
        if (pttFilter) {
            u = getUriToQuery(filterString);
        } else {
            u = getUriToQuery(null);

        }

        cr2 = cr.query(u, projection,
                selection, selectionArgs, order);
        // Posted to the UI thread, and it only acts if the spinner is showing.
        hideLoading();
        return cr2;
    }

    /**
     * Returns true only for non-empty input where every character is a digit, "#" or "*". "*123#"
     * gives true, while "12a" and "" give false.
     */
    private boolean isValidSearchPttNumber(String search) {
        char[] charArray = search.toCharArray();
        boolean isPttNumberSearch = false;
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if (Character.isDigit(c) || c == '#' || c == '*') {
                isPttNumberSearch = true;
            } else {
                isPttNumberSearch = false;
                break;
            }
        }
        return isPttNumberSearch;
    }

    /**
     * Returns null before the search field has been obtained; callers pass the result through
     * TextUtils.isEmpty, which treats null as empty.
     */
    private String getTextFilter() {
        return mSearchEditText != null ? mSearchEditText.getText().toString()
                : null;
    }

    private String[] getProjectionForQuery() {
        String[] projection;
        switch (mMode) {
            case MODE_CONTACT: {
                projection = CONTACTS_SUMMARY_PROJECTION;
                break;
            }
            case MODE_TALK_GROUP: {
                projection = mIdenTalkgroupEnable ?
                        TALK_GROUPS_ENABLE_PROJECTION : CONTACTS_SUMMARY_PROJECTION;
                break;
            }
            case MODE_CROWD_CALL: {
                projection = CROWD_LIST_PROJECTION;
                break;
            }
            default: {
                projection = CONTACTS_SUMMARY_PROJECTION;
            }
        }
        return projection;
    }

    /**
     * Runs the mode's unfiltered list query asynchronously. Cancelling the list token first drops
     * an earlier query that has not started yet. Nothing happens without a live, non-finishing
     * activity.
     */
    void startQuery() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        String[] projection = getProjectionForQuery();
        Uri uri = getUriToQuery(null);

        String selection = getSelectionToQuery();

        String sort = getSortToQuery();

        String[] selectionArgs = getSelectionParamsToQuery();

        mQueryHandler.startQuery(QUERY_TOKEN, null, uri,
                projection, selection, selectionArgs, sort);
    }

    private String getSelectionToQuery() {
        String selection;
        switch (mMode) {
            case MODE_CONTACT: {
                selection = CONTACT_QUERY_SELECTION;
                break;
            }
            case MODE_TALK_GROUP: {
                selection = mIdenTalkgroupEnable ?
                        null : TALK_GROUP_QUERY_SELECTION;
                break;
            }
            case MODE_CROWD_CALL: {
                selection = CROWD_QUERY_SELECTION;
                break;
            }
            default: {
                selection = CONTACT_QUERY_SELECTION;
                break;
            }
        }
        return selection;
    }

    /**
     * Only crowd mode binds an argument: "1" for is_active.
     */
    private String[] getSelectionParamsToQuery() {
        String[] selectionArgs = null;
        switch (mMode) {
            case MODE_CROWD_CALL: {
                selectionArgs = new String[] {
                    "1"
                };
                break;
            }
            default: {
                break;
            }
        }
        return selectionArgs;
    }

    /**
     * Contacts and talk groups sort by display name and crowds by alias, both with the localized
     * collator; other modes leave the order to the provider.
     */
    private String getSortToQuery() {
        String sort = null;
        switch (mMode) {
            case MODE_CONTACT:
            case MODE_TALK_GROUP: {
                sort = Contacts.DISPLAY_NAME + " COLLATE " + "LOCALIZED"
                        + " ASC";
                break;
            }
            case MODE_CROWD_CALL: {
                sort = "alias COLLATE " + "LOCALIZED"
                        + " ASC";
                break;
            }
            default: {
                break;
            }
        }
        return sort;

    }

    /**
     * A non-empty filterParam selects the contacts filter URI with the text encoded as a path
     * segment, in contact mode and plain talk-group mode. The group-contacts and crowds URIs
     * ignore it, and unknown modes get the generic data URI.
     */
    private Uri getUriToQuery(String filterParam) {
        Uri uri = null;
        switch (mMode) {
            case MODE_TALK_GROUP: {
                if (mIdenTalkgroupEnable) {
                    uri = Uri.withAppendedPath(
                            Uri.withAppendedPath(Uri.parse("content://com.motorola.qchat.groupcontacts"),
                                    "contacts"),
                            "talkgroups");
                } else {
                    uri = TextUtils
                            .isEmpty(filterParam) ? Contacts.CONTENT_URI
                            : Uri.withAppendedPath(
                                    Contacts.CONTENT_FILTER_URI,
                                    Uri.encode(filterParam));
                }
                break;
            }
            case MODE_CONTACT: {
                uri = TextUtils.isEmpty(filterParam) ? Contacts.CONTENT_URI
                        : Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                                Uri.encode(filterParam));
                break;
            }
            case MODE_CROWD_CALL: {
                uri = NdmContract.CROWDS_WITH_MEMBERS_COUNT_URI;
                break;
            }
            default: {
                uri = Uri.withAppendedPath(
                        Uri.parse("content://com.android.contacts"),
                        "data");
                break;
            }

        }

        return uri;
    }

    /**
     * With notifyForDescendants false, only changes reported for the data URI itself or its
     * ancestors reach the observer, not changes reported for single data rows.
     */
    private void registerProviderStatusObserver() {
        getActivity().getContentResolver().registerContentObserver(Data.CONTENT_URI, false,
                mProviderStatusObserver);
    }

    private void unregisterProviderStatusObserver() {
        getActivity().getContentResolver().unregisterContentObserver(mProviderStatusObserver);
    }

    /**
     * Forces the soft keyboard open so the search field can be typed into right after expansion.
     */
    private void showInputMethod() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Emptying the field fires the text watcher, which runs the unfiltered query again. The header
     * is hidden, the host is told the search ended, and the keyboard is hidden when the activity
     * is still attached.
     */
    private void clearSearch() {
        if (mSearchEditText != null) {
            mSearchEditText.setText("");
        }

        if (mSearchHeaderText != null) {
            mSearchHeaderText.setVisibility(View.GONE);
        }

        mSearchCallback.onSearchStop();

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mSearchEditText != null) {
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * True only after the search field has been obtained and while it is visible; onQueryComplete
     * uses this to avoid replacing filter results.
     */
    private boolean isSearchVisible() {
        return mSearchEditText != null && mSearchEditText.getVisibility() == View.VISIBLE;
    }

    /**
     * The add action depends on the mode: a new contact, a new talk group, or the crowd management
     * screen.
     */
    public void addItemMenuAction() {
        if (mMode == MODE_CONTACT) {
            ContactUtils.addContact(getActivity(),
                    "add new contact", null);
        } else if (mMode == MODE_TALK_GROUP) {
            doAddTalkGroup();
        } else if (mMode == MODE_CROWD_CALL) {
            doAddCrowdGroup();
        }
    }

    /**
     * The host passes the expanded search item; its action view becomes the search field and gets
     * the text watcher. The header is shown and the host is told a search started.
     */
    public void setupSearchActionExpand(MenuItem item) {
        mSearchMenuItem = item;
        mSearchEditText = (EditText) mSearchMenuItem.getActionView();
        if (mSearchEditText != null) {
            mSearchEditText.addTextChangedListener(mSearchTextWatcher);
            mSearchEditText.requestFocus();
        }

        if (mSearchHeaderText != null) {
            mSearchHeaderText.setVisibility(View.VISIBLE);
        }

        mSearchCallback.onSearchStart();

        // call our helper to open the soft keyboard for filling in the
        // search query
        showInputMethod();
    }

    public void setupSearchActionCollapse(MenuItem item) {
        clearSearch();
    }

    /**
     * Reads new-contact ids on its own handler thread and publishes them on the UI thread.
     * Requests are debounced: each one replaces a pending one and runs 800 ms later, so a burst of
     * change notifications causes a single read.
     */
    private final class NewContactsLoader extends ContentObserver {

        /**
         * Set by cancel, so a read already running on the loader thread does not publish its
         * result.
         */
        private AtomicBoolean mIsCancelled = new AtomicBoolean();

        /**
         * Registration happens only on the false-to-true change and unregistration only on
         * true-to-false, so repeated start or stop calls do nothing.
         */
        private AtomicBoolean mIsObserving = new AtomicBoolean();

        private Handler mHandler;

        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // The read runs on the loader thread. A null activity means the fragment is
                // detached, and nothing is loaded.
                final Activity activity = getActivity();
                if (activity != null) {
                    final List<Long> newContacts = new NewContactDAO()
                            .getAllNewContacts(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread, so a cancel made before this runs prevents
                            // the result from being published.
                            if (!mIsCancelled.get()) {
                                mNewContacts = newContacts;
                                mAdapter.notifyDataSetChanged();
                                checkAndShowDiscoveredContactsDialog();
                            }
                        }
                    });
                }
            }
        };

        public NewContactsLoader() {
            // A null handler makes onChange run on the thread that delivers the notification;
            // onChange only posts to the loader's handler.
            super(null);

            final HandlerThread handlerThread = new HandlerThread("newContactsLoader");
            handlerThread.start();

            mHandler = new Handler(handlerThread.getLooper());
        }

        public void cancel() {
            mIsCancelled.set(true);
            mHandler.removeCallbacks(mRunnable);
        }

        /**
         * Clears the cancel flag and replaces any pending read. Three changes 100 ms apart
         * therefore cause one read 800 ms after the last one.
         */
        public void loadNewContacts() {
            mIsCancelled.set(false);

            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 800L);
        }

        /**
         * Registers for the new-contacts URI and its descendants.
         */
        public void startObserving() {
            if (!mIsObserving.getAndSet(true)) {
                getActivity().getContentResolver().registerContentObserver(NdmContract.NEW_CONTACTS_URI, true,
                        this);
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            loadNewContacts();
        }

        /**
         * Stopping also cancels any pending or running read before unregistering.
         */
        public void stopObserving() {
            if (mIsObserving.getAndSet(false)) {
                mNewContactsLoader.cancel();
                getActivity().getContentResolver().unregisterContentObserver(this);
            }
        }
    }

    /**
     * Removes the id from the in-memory list at once, boxing it so List.remove(Object) is chosen
     * rather than remove(int index), and deletes the stored record on a separate thread. Ids not
     * in the list are ignored, which also covers the initial empty list.
     */
    private void deleteNewContact(final long contactId) {
        if (mNewContacts.contains(contactId)) {
            mNewContacts.remove(Long.valueOf(contactId));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final NewContactDAO dao = new NewContactDAO();
                    dao.deleteNewContact(MainApp.getInstance(), contactId);
                }
            }).start();
        }
    }

    /**
     * Shown at most once until preferences are cleared, because the flag is saved as soon as the
     * dialog is shown. It needs at least one new contact and this fragment visible. The message
     * gets the count twice, once to pick the plural and once as the number, plus the app name.
     */
    private void checkAndShowDiscoveredContactsDialog() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean alreadyShowedPreference = sp.getBoolean("preference_new_contacts_dialog",
                false);

        if (!mNewContacts.isEmpty() && isVisible() && !alreadyShowedPreference) {
            String message = getResources().getQuantityString(R.plurals.new_contacts_dlg_message,
                    mNewContacts.size(), mNewContacts.size(), getString(R.string.app_name));

            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.new_contacts_dlg_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_label, null)
                    .show();

            sp.edit().putBoolean("preference_new_contacts_dialog", true).apply();
        }
    }

}
