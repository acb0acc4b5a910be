/*
 * Shows the recent conversation list and the actions on each row. The fragment queries the
 * conversation provider's most-recent URI off the main thread through QueryHandler and hands the
 * cursor to RecentCallsAdapter. The adapter binds rows and queues the addresses it sees to a
 * low-priority worker thread, which looks them up in the contacts provider, caches the results in
 * a shared map and posts REDRAW messages back to the UI handler. Content observers on
 * conversations, phone data and, on PTT-capable devices, the call log re-run the query. Swipe
 * callbacks track one pending dismissed row, which is deleted when it is dismissed or when the
 * fragment pauses.
 */
package com.motorola.ptt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.sync.SyncAdapter;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.ImageUtils;
import com.motorola.ptt.util.PttPhotoCache;
import com.motorola.ptt.util.PttPhotoCache.PhotoLoadedListener;
import com.motorola.ptt.util.PttUtils;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Fragment to display recent call activity.
 */
public class RecentListFragment extends ListFragment implements OnCreateContextMenuListener,
        SwipeToDismissListViewTouchListener.DismissCallbacks {
    private static String TAG = "RecentListFragment";

    /**
     * Context menu item ids, passed to menu.add in onCreateContextMenu and matched by the switch
     * in onContextItemSelected; each value must stay distinct.
     */
    private static final int MENU_ITEM_SENDALERT = 1;
    private static final int MENU_ITEM_DIRECT_CALL = 2;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_ITEM_ADD_CONTACTS = 4;
    private static final int MENU_ITEM_VIEW_CONTACTS_CONTEXT = 5;
    private static final int MENU_ITEM_PTT_GROUP = 6;
    private static final int MENU_ITEM_VIEW_GROUP = 7;
    private static final int MENU_ITEM_JOIN_GROUP = 8;
    private static final int MENU_ITEM_VIEW_CROWD = 9;
    private static final int MENU_ITEM_CALL_CROWD = 10;

    /**
     * Request code passed to PermissionManager when adding a contact; onRequestPermissionsResult
     * matches it to finish the pending add.
     */
    private static final int REQUEST_WRITE_CONTACTS_PERMISSION = 0;

    /**
     * Separate tokens let cancelOperation(QUERY_TOKEN) drop a stale list query without also
     * cancelling a new-event flag update queued under UPDATE_TOKEN.
     */
    private static final int QUERY_TOKEN = 53;
    private static final int UPDATE_TOKEN = 54;

    RecentCallsAdapter mAdapter;
    private QueryHandler mCallLogDatabaseQueryHandler;
    /**
     * Copied from DeviceProfile when the fragment is constructed; it decides which intent
     * doViewTalkGroup launches.
     */
    private boolean mIdenTalkgroupEnable = DeviceProfile.mIdenTalkGroupCapable;
    private ContentObserver mConversationObserver;
    private ContactsObserver mContactObserver;

    /**
     * Set in onPause and cleared in onResume; it makes onResume redraw only after a real pause,
     * and it stops ContactsObserver from redrawing while the fragment is paused.
     */
    private boolean activityPaused = false;

    /**
     * True when the last completed query returned at least one row; updateDeleteButton uses it to
     * set the delete button's image state.
     */
    private boolean isClearMenuItemEnabled;

    /**
     * Starts true so that the first onResume runs the list query. ContactsObserver sets it on
     * every change and clears it only when its throttle lets a requery through, so a suppressed
     * change is picked up on the next resume.
     */
    private boolean isContactObserverDataChanged = true;


    /**
     * Supplied by setRecentMenuitems; while it is null, updateDeleteButton does nothing.
     */
    private ImageButton mDeleteButton = null;

    private SwipeToDismissListViewTouchListener mSwipeListener = null;

    /**
     * Cursor position of the row whose front view has been swiped away to show its undo (back)
     * view, or -1 when no row is pending. bindView uses it to keep that row in its swiped state
     * after recycling, and onPause deletes it.
     */
    private int mDismissedView = -1;
    /**
     * An earlier pending row that is being dismissed because a second row was swiped, or -1; see
     * onDismissFrontView and onDismissItem.
     */
    private int mPreviousDismissedView = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter constructor calls getActivity(), so the fragment must already be attached
        // here. Both observers build their Handler on this (main) thread, so their onChange
        // callbacks run on the UI thread.
        super.onCreate(savedInstanceState);

        mAdapter = new RecentCallsAdapter();
        setListAdapter(mAdapter);

        mCallLogDatabaseQueryHandler = new QueryHandler(getActivity());

        mConversationObserver = new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                startCallLogDatabaseQuery();
            }
        };
        // notifyForDescendants is true, so a change to any single conversation URI below
        // CONVERSATION_URI also triggers a requery.
        getActivity().getContentResolver().registerContentObserver(NdmContract.CONVERSATION_URI,
                true, mConversationObserver);

        mContactObserver = new ContactsObserver();
        getActivity().getContentResolver()
            .registerContentObserver(
                    Phone.CONTENT_URI,
                    true,
                    mContactObserver);
        // The call log is watched only on PTT-capable devices; it shares the contacts observer and
        // so the same 10-second throttle.
        if (DeviceProfile.mPttCapable) {
            getActivity().getContentResolver().registerContentObserver(CallLog.CONTENT_URI, true, mContactObserver);
        }

        // The retained instance keeps the adapter, contact cache and observers across
        // configuration changes, so onCreate and onDestroy each run once for the fragment's whole
        // life.
        setRetainInstance(true);
        isClearMenuItemEnabled = true;
    }

    static RecentListFragment newInstance() {
        return new RecentListFragment();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recent_list_fragment, container, false);

        // Devices that are not full-duplex capable get no background on the list layout.
        // setBackground only exists from API 16, so older releases use the deprecated setter.
        if (!CapabilityManager.getInstance(getActivity()).isSelfFullDuplexCapable()) {
            View layout = v.findViewById(R.id.recent_list_fragment);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(null);
            } else {
                layout.setBackgroundDrawable(null);
            }
        }

        return v;
    }

    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The list view exists only once the view hierarchy has been created. Here it gets the
        // swipe listener for touches and the adapter as scroll listener, so a fling pauses the
        // worker thread.
        final ListView list = getListView();
        list.setOnCreateContextMenuListener(this);
        list.setFocusable(true);

        mSwipeListener = new SwipeToDismissListViewTouchListener(list, this);
        list.setOnTouchListener(mSwipeListener);
        list.setOnScrollListener(mAdapter);
    }

    public void onResume() {
        // The query runs only when contacts may have changed since the last one; the first resume
        // always queries because the flag starts true.
        if (isContactObserverDataChanged) {
            startCallLogDatabaseQuery();
            isContactObserverDataChanged = false;
        }

        super.onResume();
        // Starts a fresh worker thread on every resume; onPause stops the previous one through
        // stopRequestProcessing.
        mAdapter.startRequestProcessing();

        // A redraw is needed only when returning from a pause, since cached names may have been
        // filled in while the list was not shown.
        if (activityPaused) {
            refreshViewContent();
        }
        activityPaused = false;

        // Ask for the call log notifications to be cleared
        if (!CallAlertBackgroundActivity.isActive()) {
            Intent i = new Intent("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }
    }

    /**
     * Address held while the contacts permission request is outstanding; it is used once after the
     * grant and then cleared. If the grant is refused it stays set until another add overwrites
     * it.
     */
    private String mAddress2Add;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_CONTACTS_PERMISSION: {
                // The contact is added only when verifyPermissions accepts the grant results; on
                // refusal nothing happens. super is called for every request code.
                if (PermissionManager.verifyPermissions(grantResults)) {
                    if (mAddress2Add != null) {
                        ContactUtils.addContact(getActivity(), "insert contact", mAddress2Add);
                        mAddress2Add = null;
                    }
                }
                break;
           }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Marks the adapter as loading so the empty view stays hidden. It then cancels any earlier
     * query with the same token, so only the latest result reaches onQueryComplete. It does
     * nothing if called before onCreate has created the adapter and handler.
     */
    private void startCallLogDatabaseQuery() {
        OLog.v(TAG, "startQuery");
        if (null != mAdapter && null != mCallLogDatabaseQueryHandler) {
            mAdapter.setLoading(true);

            // Cancel any pending queries
            mCallLogDatabaseQueryHandler.cancelOperation(QUERY_TOKEN);
            mCallLogDatabaseQueryHandler.startQuery(QUERY_TOKEN, null, NdmContract.CONVERSATION_MOST_RECENT_URI,
                    ConversationDAO.RECENT_CONVERSATION_PROJECTION, null, null,
                    null);
        }
    }

    private void callTalkgroup(String number) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            PttUtils.dialGroup(getActivity(), number);
        }
    }

    /**
     * Addresses starting with "#" are treated as talkgroups in this file (see
     * onCreateContextMenu), and no call alert is sent to them.
     */
    private void alertContact(String number) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!number.startsWith("#")) {
                PttUtils.dialCallAlert(getActivity(), number);
            }
        }
    }

    /**
     * Reset the new item flag once user has accessed the thread items
     */
    private void resetNewThreadItemsFlag(long id) {
        ContentValues values = new ContentValues(1);
        if (DeviceProfile.mPttCapable
             && DeviceProfile.mIdenTalkGroupCapable) {
            values.put(Calls.NEW, "0");
            mCallLogDatabaseQueryHandler.startUpdate(UPDATE_TOKEN, null, Calls.CONTENT_URI,
                    values, Calls._ID + "=" + id + " AND " + Calls.NEW + " = 1", null);
        } else {
            Uri conversationUri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, id);
            values.put("has_new_event", 0);
            mCallLogDatabaseQueryHandler.startUpdate(UPDATE_TOKEN, null, conversationUri, values,
                    null, null);
        }
    }

    /**
     * Positions the adapter's own cursor on the row, loads the full conversation by address and
     * deletes it only on devices with neither PTT nor iDEN talkgroup capability. The cursor count
     * is read before the delete, so a count of 1 means the list is about to be empty and the
     * caches are cleared.
     */
    private void deleteItemAt(int position) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Cursor cursor = mAdapter.getCursor();

            if (cursor != null && cursor.moveToPosition(position)) {

                RecentConversation recent = ConversationDAO.getRecentConversation(cursor);

                Conversation conversation = (new ConversationDAO()).getConversation(getActivity(), recent.getAddress());

                // Delete the conversation thread if in ndm
                if (!DeviceProfile.mPttCapable && !DeviceProfile.mIdenTalkGroupCapable) {
                    (new ConversationDAO()).deleteConversation(getActivity(), conversation);
                }
            }
            if (cursor != null && cursor.getCount() == 1) {
                mAdapter.clearCache();
            }
        }

    }

    /**
     * Deletes every conversation and the inactive crowds, then forgets both swipe positions,
     * because they refer to rows that no longer exist. The contact and photo caches are also
     * cleared.
     */
    private void clearRecentItems() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            (new ConversationDAO()).deleteAllConversations(getActivity());
            CrowdManager.getInstance().deleteInactiveCrowds(getActivity());

            /* Reset the swiped view */
            mPreviousDismissedView = -1;
            mDismissedView = -1;
            mAdapter.clearCache();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return;
        }

        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        if ((null != cursor)) {
            getListView().setOnTouchListener(null); // disable re-use of touch listener for interception
            RecentConversation recent = ConversationDAO.getRecentConversation(cursor);

            if (recent.getAddress().startsWith("#")) {
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(recent
                        .getAddress());
                // A cache entry counts as a contact only if it is a real lookup result and not the
                // EMPTY placeholder, which marks a lookup that is still pending or that found no
                // contact.
                boolean contactInfoPresent = cinfo != null
                        && cinfo != ContactInfo.EMPTY;

                menu.add(0, MENU_ITEM_PTT_GROUP, 0,
                        getString(R.string.Omega_PTT_group));
                if (contactInfoPresent) {
                    menu.setHeaderTitle(cinfo.name);
                    menu.add(0, MENU_ITEM_VIEW_GROUP, 0,
                            getString(R.string.group_view));
                } else {
                    menu.setHeaderTitle(recent.getAddress());
                    menu.add(0, MENU_ITEM_ADD_CONTACTS, 0,
                            getString(R.string.menu_add));
                }

                /*
                 * check for the currently subscribed send talkgroups and
                 * populate the menu option.
                 */
                String currentTg = PttUtils.getNdmAccountTgId();
                // substring(1) drops the leading '#' before the case-insensitive compare. For
                // example, address "#123" with current talkgroup "123" offers no Join item, while
                // "#456" does.
                if (!recent.getAddress().substring(1).equalsIgnoreCase(currentTg)) {
                    menu.add(0, MENU_ITEM_JOIN_GROUP, 0,
                            R.string.menu_joinAggregate);
                }
            } else if (ContactUtils.isCrowdCallNumber(recent.getAddress()) ||
                        recent.getCrowdAlias() != null) {
                menu.add(0, MENU_ITEM_CALL_CROWD, 0,
                        getString(R.string.start_crowd_call));
                menu.add(0, MENU_ITEM_VIEW_CROWD, 0,
                        getString(R.string.view_crowd));

                menu.setHeaderTitle(recent.getCrowdAlias() != null ?
                        recent.getCrowdAlias() : recent.getAddress());

            } else {
                menu.add(0, MENU_ITEM_DIRECT_CALL, 0, getString(R.string.Omega_PTT));
                menu.add(0, MENU_ITEM_SENDALERT, 0, getString(R.string.Omage_Alert));
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(recent
                        .getAddress());
                boolean contactInfoPresent = cinfo != null
                        && cinfo != ContactInfo.EMPTY;
                if (contactInfoPresent) {
                    menu.setHeaderTitle(cinfo.name);
                    menu.add(0, MENU_ITEM_VIEW_CONTACTS_CONTEXT, 0,
                            getString(R.string.menu_view_contact));

                } else {
                    menu.setHeaderTitle(recent.getAddress());
                    menu.add(0, MENU_ITEM_ADD_CONTACTS, 0,
                            getString(R.string.menu_add));

                }
            }

            menu.add(0, MENU_ITEM_DELETE, 0, R.string.recentCalls_removeFromRecentList);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }

        // If the contacts button is selected, choose contatsFragment layout context menu priority
        if (((MainActivity) getActivity()).isContactsFragmentVisible()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfoIn", e);
            return false;
        }
        Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);

        RecentConversation recentItem = ConversationDAO.getRecentConversation(cursor);

        String address = recentItem.getAddress();

        if (null == address) {
            return false;
        }

        // Alert, direct PTT and group call leave this false, so after their action
        // super.onContextItemSelected is still consulted and its result returned.
        boolean eventHandled = false; // used to signal super if event was handled here

        switch (item.getItemId()) {
            case MENU_ITEM_SENDALERT:
                alertContact(address);
                break;
            case MENU_ITEM_DELETE:
                deleteItemAt(menuInfo.position);
                eventHandled = true;
                break;
            case MENU_ITEM_DIRECT_CALL:
                PttUtils.dialPrivate(getActivity(), address);
                break;
            case MENU_ITEM_ADD_CONTACTS:
                // If the permission is already held, the contact is added now. Otherwise a request
                // has been issued and the address is parked for onRequestPermissionsResult.
                if (PermissionManager.hasPermissionsAndRequest(this,
                        REQUEST_WRITE_CONTACTS_PERMISSION,
                        PermissionManager.CONTACT_PERMISSIONS)) {
                    ContactUtils.addContact(getActivity(), "insert contact",
                            address);
                } else {
                    mAddress2Add = address;
                    OLog.v(TAG, "Contact permission has not been granted");
                }
                eventHandled = true;
                break;
            case MENU_ITEM_VIEW_CONTACTS_CONTEXT:
                // open the contact's page
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(address);
                // The contact page opens only for a non-negative person id taken from the cached
                // ContactInfo.
                if (cinfo.personId >= 0) {
                    Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, cinfo.personId);

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                eventHandled = true;
                break;
            case MENU_ITEM_PTT_GROUP:
                callTalkgroup(address);
                break;
            case MENU_ITEM_VIEW_GROUP:
                cinfo = mAdapter.getCachedContactsDbContact(address);
                if (cinfo.personId >= 0) {
                    doViewTalkGroup(cinfo.personId);
                }
                eventHandled = true;
                break;
            case MENU_ITEM_JOIN_GROUP:
                joinGroup(address);
                eventHandled = true;
                break;
            case MENU_ITEM_VIEW_CROWD:
                doViewCrowd(address);
                eventHandled = true;
                break;
            case MENU_ITEM_CALL_CROWD:
                PttUtils.dialCrowd(getActivity(), address);
                eventHandled = true;
                break;
            default:
                break;
        }

        if (!eventHandled) {
            eventHandled = super.onContextItemSelected(item);
        }
        return eventHandled;
    }

    /** Perform the action for viewing a talkgroup **/
    private void doViewTalkGroup(long id) {
        Intent intentViewGroup;

        /* Launch pickup talkgroup detail screen for iDEN devices. */
        if (mIdenTalkgroupEnable) {
            intentViewGroup = new Intent("com.motorola.contacts.VIEW_TALK_GROUP");
            intentViewGroup.putExtra("id", id);
        } else {
            intentViewGroup = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
            // check for ptt profile. If it does not exist then do a sync
            // to update/download profile and show it to the user.
            if (!hasTalkGroupProfile(id)) {
                OLog.v(TAG, "bindData, " + "group = " + id
                        + " does not have a ptt profile "
                        + "so starting an add profile thread");
                SyncAdapter.requestSync(getActivity(), id);
            }
        }
        startActivity(intentViewGroup);
    }

    /**
     * Counts the contact's data rows with the profile MIME type and returns true if there is at
     * least one. It returns false when the activity is gone or the query returns null; the cursor
     * is closed after counting.
     */
    private boolean hasTalkGroupProfile(long id) {
        boolean retVal = false;
        Cursor c = null;
        if (getActivity() != null && !getActivity().isFinishing()) {
            c = getActivity()
                    .getContentResolver()
                    .query(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(id) + "/data"),
                            null,
                            Data.MIMETYPE +
                                    "='vnd.android.cursor.item/vnd.iden20.profile'",
                            null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    retVal = true;
                }
                c.close();
            }
        }

        return retVal;
    }

    private void joinGroup(String numberToJoin) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The group number gets a # prefix before it is passed on, unless it already has one.
            String groupToJoin = numberToJoin.startsWith("#") ? numberToJoin : "#" + numberToJoin;

            PttUtils.joinGroup(getActivity().getBaseContext(), groupToJoin);
        }
    }

    public void onPause() {
        // A row still showing its undo view when the fragment pauses is deleted now. The worker
        // thread is then stopped and activityPaused set, so onResume knows to redraw.
        super.onPause();
        if (mDismissedView >= 0) {
            deleteItemAt(mDismissedView);
            mAdapter.notifyDataSetChanged();
            mDismissedView = -1;
        }
        mAdapter.stopRequestProcessing();
        activityPaused = true;
    }

    public void onDestroy() {
        // Cancel any pending queries
        OLog.v(TAG, "onDestroy called");
        // Because the instance is retained, this runs once at final teardown. It cancels the
        // pending list query, stops the worker and clears the cache. changeCursor(null) closes the
        // adapter's current cursor. Both observers are then unregistered.
        super.onDestroy();
        mCallLogDatabaseQueryHandler.cancelOperation(QUERY_TOKEN);
        mAdapter.stopRequestProcessing();
        mAdapter.clearContactInfoCache();
        mAdapter.changeCursor(null);

        getActivity().getContentResolver().unregisterContentObserver(
                mConversationObserver);
        getActivity().getContentResolver().unregisterContentObserver(
                mContactObserver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The adapter cursor is moved to the clicked position before it is read.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            RecentConversation recentItem = ConversationDAO.getRecentConversation(cursor);
            // Request to early wakeup the target
            if (!TextUtils.isEmpty(recentItem.getAddress())) {
                MainApp.getInstance().startEarlyWakeupOfTarget(recentItem.getAddress());
            }

            Intent intent = new Intent(getActivity(), PrivateCallActivity.class);

            Conversation conversation = (new ConversationDAO()).getConversation(getActivity(), recentItem.getAddress());

            intent.putExtra("extra_conversation_thread_id", conversation);

            intent.putExtra("address", recentItem.getAddress());

            startActivity(intent);
        }
        resetNewThreadItemsFlag(id);
    }

    @Override
    public boolean canDismiss(int position) {
        return true;
    }

    @Override
    public void onDismissItem(ListView listView,
            int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mPreviousDismissedView == -1)
            mDismissedView = -1;

        if (mPreviousDismissedView == position)
            mPreviousDismissedView = -1;

        deleteItemAt(position);
        Cursor cursor = getActivity().getContentResolver().query(NdmContract.CONVERSATION_MOST_RECENT_URI,
                ConversationDAO.RECENT_CONVERSATION_PROJECTION, null, null, null);
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onDismissFrontView(ListView listView, int position) {
        if (mDismissedView >= 0 && position != mDismissedView) {
            mPreviousDismissedView = mDismissedView;
            if (position > mDismissedView) {
                mDismissedView = position - 1;
            } else {
                mDismissedView = position;
            }
            mSwipeListener.dismissItem(
                    listView.getChildAt(mPreviousDismissedView - listView.getFirstVisiblePosition()),
                    mPreviousDismissedView);
        } else {
            mDismissedView = position;
        }
    }

    @Override
    public void onDismissCanceled(ListView listView, int position) {
        return;
    }

    /*
     * Helper function to refresh the contents of a fragment after an event that may require this is occurred
     */
    public void refreshViewContent() {
        OLog.v(TAG, "refreshViewContent");
        synchronized (mAdapter.mRequests) {
            if (mAdapter.mRequests.isEmpty()) {
                mAdapter.mHandler.sendEmptyMessage(RecentCallsAdapter.REDRAW);
            }
        }
    }

    private void doViewCrowd(String crowdAddress) {
        // Opens PrivateCallActivity for the crowd, with flags to view it and show its member list.
        // The intent is built on the application context and carries FLAG_ACTIVITY_NEW_TASK.
        Intent i = new Intent(MainApp.getInstance().getApplicationContext(), PrivateCallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("crowdAddress", crowdAddress);
        i.putExtra("view", true);
        i.putExtra("is_crowd", true);
        i.putExtra("address", crowdAddress);
        i.putExtra("show_member_list_crowd", true);
        startActivity(i);
    }

   /***
    * Asks for confirmation and clears all recent items.
    */
    public void deleteAllMenuAction() {
        // Shows a confirmation dialog and does nothing more until OK is pressed. OK clears all
        // recent items and, when MainApp.mShowControl is set, expands the control menu in
        // MainActivity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_delete_all)
                .setMessage(R.string.thread_items_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearRecentItems();
                               if (MainApp.mShowControl) {
                                  ((MainActivity)getActivity()).expandControlMenu();
                               }
                            }
                        })
                .create().show();
    }

    /**
     * The query is asynchronous, so the button is stored before the result arrives;
     * onQueryComplete then sets the button's image from the row count.
     */
    public void setRecentMenuitems(ImageButton deleteButton) {
        startCallLogDatabaseQuery();
        mDeleteButton = deleteButton;
    }

    /**
     * Inner (non-static) class, so its callbacks read and write the fragment's fields and the
     * adapter on the thread that created the handler.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        /**
         * Simple handler that wraps background calls to catch
         * SQLite disk I/O, full database and corruption errors.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Perform same query while catching any exceptions
                    super.handleMessage(msg);
                } catch (SQLiteDiskIOException e) {
                    OLog.e(TAG, "Exception on background worker thread", e);
                } catch (SQLiteFullException e) {
                    OLog.e(TAG, "Exception on background worker thread", e);
                } catch (SQLiteDatabaseCorruptException e) {
                    OLog.e(TAG, "Exception on background worker thread", e);
                }
            }
        }

        @Override
        protected Handler createHandler(Looper looper) {
            // Provide our special handler that catches exceptions
            return new CatchingWorkerHandler(looper);
        }

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (null == cursor) {
                return;
            }

            isClearMenuItemEnabled = cursor.getCount() > 0;

            final Activity activity = getActivity();
            if (null == activity || activity.isFinishing() || isDetached()) {
                cursor.close();
                return;
            }
            updateDeleteButton(activity);
            final RecentCallsAdapter callsAdapter = mAdapter;
            callsAdapter.changeCursor(cursor);
            callsAdapter.setLoading(false); // allow updates to get to the gui now
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds conversation rows and owns the contact lookup machinery. It is the Runnable for the
     * caller-id worker thread, the click listener for each row's undo button and the list's scroll
     * listener.
     */
    final class RecentCallsAdapter extends CursorAdapter implements Runnable, OnClickListener, OnScrollListener {
        /** List filter request message */
        private static final int REDRAW = 1;

        private LayoutInflater mInflater;
        /**
         * Starts true, so the empty state stays hidden until the first query completes.
         */
        private boolean mLoading = true;
        /**
         * True during a fling; the worker loop then skips taking requests until scrolling settles.
         */
        private boolean mScrolling = false;
        /**
         * Minimum row height in pixels, resolved once from the theme's listPreferredItemHeight and
         * applied in bindView.
         */
        private float defaultItemHeight = 0;

        @SuppressLint("HandlerLeak")
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REDRAW:
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * volatile, so the worker thread sees a stop request from the UI thread without taking a
         * lock.
         */
        private volatile boolean mDone;
        /**
         * Maps an address to its contact lookup result. ContactInfo.EMPTY is a placeholder
         * reserved by bindView while a lookup is queued; every access locks the map itself.
         */
        private HashMap<String, ContactInfo> mContactsDbCache = new HashMap<String, ContactInfo>();
        private Thread mCallerIdThread;
        /**
         * FIFO queue of pending lookups. It is also the monitor the worker waits on and that
         * enqueueRequest and onScrollStateChanged notify.
         */
        private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();

        public RecentCallsAdapter() {
            // FLAG_REGISTER_CONTENT_OBSERVER makes changes to the bound cursor call
            // onContentChanged, which re-runs the asynchronous query.
            super(getActivity(), null, FLAG_REGISTER_CONTENT_OBSERVER);

            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
            defaultItemHeight = tv.getDimension(getActivity().getResources().getDisplayMetrics());
        }

        @Override
        public void onClick(View v) {
            View row = v;
            while (row.getParent() != null && !(row.getTag() instanceof RecentCallsListItemViews)) {
                row = (View) row.getParent();
            }

            if (row.getTag() instanceof RecentCallsListItemViews) {
                SwipeToDismissListViewTouchListener.resetViewState(row, true);
                mDismissedView = -1;
            }
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            // The inflater is created lazily on first use and then reused for every new row.
            if (null == mInflater) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View view = mInflater.inflate(R.layout.recent_list_item, parent,
                    false);
            findAndCacheViews(view);
            return view;
        }

        private void findAndCacheViews(View view) {
            // Get the views associated with the list_item event
            RecentCallsListItemViews views = new RecentCallsListItemViews();
            views.line1View = (TextView) view.findViewById(R.id.line1);
            views.numberView = (TextView) view.findViewById(R.id.number);
            views.dateView = (TextView) view.findViewById(R.id.date);
            views.photoView = (PttContactBadge) view.findViewById(R.id.caller);
            views.backView = view.findViewById(R.id.back_view);
            views.frontView = view.findViewById(R.id.front_view);

            View undoButton = view.findViewById(R.id.recent_item_undo);
            undoButton.setOnClickListener(this);

            // Cache the views for future reference
            view.setTag(views);
        }

        /**
         * Replaces CursorAdapter's default requery with a new asynchronous query through the
         * fragment.
         */
        protected void onContentChanged() {
            startCallLogDatabaseQuery();
        }

        void setLoading(boolean loading) {
            mLoading = loading;
        }

        boolean isLoading() {
            return mLoading;
        }

        public boolean isEmpty() {
            if (isLoading()) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        public ContactInfo getCachedContactsDbContact(String number) {
            synchronized (mContactsDbCache) {
                return mContactsDbCache.get(number);
            }
        }

        /**
         * Does the lookup and the reservation under one lock. When no entry exists it stores EMPTY
         * and returns null; the caller then queues one lookup, and later binds find EMPTY instead
         * of queueing duplicates. For example, the first bind of an address returns null and
         * enqueues it, and a second bind before the worker finishes returns EMPTY.
         */
        private ContactInfo getOrReserveContact(String number) {
            synchronized (mContactsDbCache) {
                ContactInfo cinfo = mContactsDbCache.get(number);
                if (cinfo == null) {
                    mContactsDbCache.put(number, ContactInfo.EMPTY);
                }
                return cinfo;
            }
        }

        /**
         * Creates a new thread on each call, at minimum priority so lookups do not compete with
         * the UI. The loop ends when mDone is set.
         */
        public void startRequestProcessing() {
            mDone = false;
            mCallerIdThread = new Thread(this);
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();
        }

        public void stopRequestProcessing() {
            // The interrupt wakes the worker from its one-second wait, so it sees mDone without
            // waiting out the timeout.
            mDone = true;
            if (mCallerIdThread != null) mCallerIdThread.interrupt();
        }

        public void clearContactInfoCache() {
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }
        }

        /**
         * Unlike clearContactInfoCache, this also invalidates the shared photo cache, but only
         * while the activity is alive.
         */
        public void clearCache() {
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                PttPhotoCache.getInstance(mContext).invalidate();
            }
        }

        private void enqueueRequest(String number, int position, String name) {
            // Appends the lookup and wakes the worker if it is waiting on the queue. The position
            // argument is not stored in the query.
            CallerInfoQuery ciq = new CallerInfoQuery();
            ciq.number = number;
            ciq.name = name;
            synchronized (mRequests) {
                mRequests.add(ciq);
                mRequests.notifyAll();
            }
        }

        /* Queries the contact database */
        private void queryContactsDatabase(CallerInfoQuery ciq) {
            // A real cached entry only triggers a redraw when the queue is empty. Otherwise, given
            // contacts permission, it runs a PhoneLookup on the address; if no row matches, the
            // new ContactInfo keeps its default fields. The result replaces the EMPTY placeholder
            // in the cache. Without permission nothing is looked up and the placeholder stays.
            ContactInfo cinfo = getCachedContactsDbContact(ciq.number);
            if (cinfo != null && cinfo != ContactInfo.EMPTY) {
                synchronized (mRequests) {
                    if (mRequests.isEmpty()) {
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
            } else if (PermissionManager.hasContactsPermissions(getActivity())) {  // has permission to look contacts?
                cinfo = new ContactInfo();
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.number));
                String[] projection = { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID };

                Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            cinfo.personId = cursor.getLong(0);
                            cinfo.lookupKey = cursor.getString(1);
                            cinfo.name = cursor.getString(2);
                            cinfo.number = ciq.number;
                            cinfo.photoId = cursor.getLong(3);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                if (cinfo != null) {
                    synchronized (mRequests) {
                        synchronized (mContactsDbCache) {
                            mContactsDbCache.put(cinfo.number, cinfo);
                        }
                        if (mRequests.isEmpty()) {
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                }
            }

            if (cinfo != null) {
                // Warms the photo cache with no listener. The redraw is then throttled: it is
                // posted when the queue is empty or its size is a multiple of 6. For example,
                // sizes 12 and 6 redraw but 5 does not.
                PttPhotoCache.getInstance(mContext).getPhoto(cinfo.photoId, null);
                synchronized (mRequests) {
                    if (mRequests.isEmpty() || (mRequests.size() % 6) == 0) {
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
            }
        }

        /*
         * Thread main loop to process contact database queries
         */
        public void run() {
            // Each pass takes at most one request, under the queue lock, and runs the lookup
            // outside it so enqueueing is never blocked by a provider query. When the queue is
            // empty it waits up to one second; an interrupt just ends the wait.
            while (!mDone) {
                CallerInfoQuery ciq = null;
                if (!mScrolling) {
                    synchronized (mRequests) {
                        if (!mRequests.isEmpty()) {
                            ciq = mRequests.removeFirst();
                        } else {
                            try {
                                mRequests.wait(1000);
                            } catch (InterruptedException e) {
                                // Ignored
                            }
                        }
                    }
                    if (ciq != null) {
                        queryContactsDatabase(ciq);
                    }
                }
            }
        }

        public void bindView(View view, Context context, Cursor callLogCursor) {
            // Restores the swiped state only for the pending row; every other row has its swipe
            // offset reset, because recycled views may carry a previous row's state.
            final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();

            // Set the back view visibility
            if (callLogCursor.getPosition() == mDismissedView) {
                views.backView.setVisibility(View.VISIBLE);
                views.frontView.setVisibility(View.GONE);
            } else {
                SwipeToDismissListViewTouchListener.resetViewState(view, false);
                views.backView.setVisibility(View.GONE);
                views.frontView.setVisibility(View.VISIBLE);
            }

            RecentConversation recent =
                    ConversationDAO.getRecentConversation(callLogCursor);

            ContactInfo cinfo = null;
            // Contact lookups run only for addresses matching the PTT or talkgroup number
            // patterns. Crowd owner and originator addresses are looked up whenever they are
            // non-empty.
            if (ContactUtils.isPttNumberRex(recent.getAddress()) || ContactUtils.isTalkGroupNumberRex(recent.getAddress())) {
                // bindView, the worker and clearCache all lock the map itself when using it.
                cinfo = getOrReserveContact(recent.getAddress());
                if (cinfo == null) {
                    enqueueRequest(recent.getAddress(), callLogCursor.getPosition(), recent.getAddress());
                } else {
                    if (cinfo == ContactInfo.EMPTY) {
                        cinfo = null;
                    }
                }
            }

            ContactInfo cinfoCrowd = null;

            if (!TextUtils.isEmpty(recent.getCrowdOwner())) {
                cinfoCrowd = getOrReserveContact(recent.getCrowdOwner());
                if (cinfoCrowd == null) {
                    enqueueRequest(recent.getCrowdOwner(), callLogCursor.getPosition(),
                            recent.getCrowdOwner());
                } else {
                    if (cinfo == ContactInfo.EMPTY) {
                        cinfoCrowd = null;
                    }
                }
            }

            ContactInfo cinfoOriginator = null;
            if (!TextUtils.isEmpty(recent.getOriginatorAddress())) {
                cinfoOriginator = getOrReserveContact(recent.getOriginatorAddress());
                if (cinfoOriginator == null) {
                    enqueueRequest(recent.getOriginatorAddress(), callLogCursor.getPosition(),
                            recent.getOriginatorAddress());
                } else {
                    if (cinfo == ContactInfo.EMPTY) {
                        cinfoOriginator = null;
                    }
                }
            }

            final PttContactBadge photoView = views.photoView;
            // The badge is told not to take the pressed state from its parent row.
            photoView.setDontPressWithParent(true);

            if (recent.getCrowdOwner() != null) {
                photoView.assignCrowdGroupFromAddress(recent.getAddress());
                views.line1View.setText(recent.getCrowdAlias());

            } else {
                photoView.assignContactFromPhone(recent.getAddress(), true /* don't lookup; lookup done here */);

                // Set the photo, if found
                photoView.setImageResource(R.drawable.ic_contact_picture_holo_light);// default, delayed load
                if (cinfo != null) {
                    // The tag records the position and photo id, so the asynchronous photo
                    // callback below can check that this recycled view still shows the same
                    // contact.
                    photoView.setTag(new PhotoInfo(callLogCursor.getPosition(), cinfo.photoId));
                }
                // Set the name
                if (cinfo != null && cinfo != ContactInfo.EMPTY) {
                    views.line1View.setText(cinfo.name);
                    if (cinfo.personId > 0 && cinfo.photoId > 0) {
                        // The cache returns what it already holds now and calls the listener when
                        // a photo loads. The listener applies the bitmap, on the UI thread through
                        // post, only if the badge's current tag still has the same photo id.
                        photoView.setImageBitmap(PttPhotoCache.getInstance(mContext).getPhoto(cinfo.photoId,
                                new PhotoLoadedListener() {
                                    public void photoLoaded(long photoId, Bitmap bitmap) {
                                        synchronized (photoView) {
                                            final Bitmap bmp = bitmap;
                                            final Object tag = photoView.getTag();
                                            if (tag != null && tag instanceof PhotoInfo) {
                                                PhotoInfo pinfo = (PhotoInfo) tag;
                                                if (pinfo.photoId == photoId) {
                                                    photoView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            photoView.setImageBitmap(bmp);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }));
                    }
                } else {
                    views.line1View.setText(recent.getAddress());
                }
            }

            if (recent.hasNewEvents()) {
                views.line1View.setTypeface(null, Typeface.BOLD);
            } else {
                views.line1View.setTypeface(null, Typeface.NORMAL);
            }

            String dateText;
            long date = recent.getTimestamp();
            // A timestamp from today shows the time; one that becomes today when a day is added
            // shows "yesterday"; anything older gets a relative span with day resolution and
            // abbreviated weekdays.
            if (DateUtils.isToday(date)) {
                dateText = DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_TIME);
            } else if (DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS)) {
                dateText = mContext.getResources().getString(R.string.yesterday);
            } else {
                dateText = (String) DateUtils.getRelativeTimeSpanString(date,
                        DateUtils.DAY_IN_MILLIS*1, DateUtils.DAY_IN_MILLIS*1,
                        DateUtils.FORMAT_ABBREV_WEEKDAY);
            }

            views.dateView.setText(dateText);

            views.numberView.setVisibility(View.VISIBLE);
            // The second line describes the event, using whichever names the contact lookups have
            // produced so far; null names are passed while lookups are pending.
            views.numberView.setText(ConversationEventUtils.getEventDescription(mContext, recent,
                    cinfo != null ? cinfo.name: null,
                    cinfoOriginator != null ? cinfoOriginator.name: null,
                    cinfoCrowd != null ? cinfoCrowd.name: null));

            // By default the list view height is dynamic,
            // so only set a default height if it is less than that
            if (view.getLayoutParams().height < defaultItemHeight) {
                view.getLayoutParams().height = (int)defaultItemHeight;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view,
                int scrollState) {
            // A fling stops the worker from taking requests and suspends photo notifications. Any
            // other state resumes both and notifies the queue monitor so a waiting worker wakes at
            // once.
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                mScrolling = true;
                PttPhotoCache.getInstance(mContext).suspendNotifications();
            } else {
                mScrolling = false;
                synchronized (mRequests) {
                    mRequests.notifyAll();
                }
                PttPhotoCache.getInstance(mContext).resumeNotifications();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Reacts to contact and call log changes, at most once per quiet period. The work runs only
     * when more than 10 whole seconds have passed since the previous change, and lastSyncTime is
     * updated on every change. For example, changes at 0, 5 and 20 seconds run at 0 (lastSyncTime
     * starts at 0), are skipped at 5 (5 elapsed) and run at 20 (15 elapsed). Integer division
     * makes 10.9 seconds count as 10, which is skipped.
     */
    private class ContactsObserver extends ContentObserver {
        long lastSyncTime = 0L;
        public ContactsObserver() {
            super(new Handler());
        }

        public void onChange(boolean selfChange) {
            isContactObserverDataChanged = true;

            long currTimestamp = System.currentTimeMillis();

            long timeElapsed = (currTimestamp - lastSyncTime) / 1000;

            if (timeElapsed > 10L) {

                // Drops the main service's caller info cache, when the service binder is
                // available.
                if (MainApp.getInstance().getMainServiceBinder() != null) {
                    MainApp.getInstance().getMainServiceBinder()
                    .setCurrentCallerInfoCache(null);
                }

                // Clear out the cache
                if (mAdapter != null) {
                    mAdapter.clearCache();
                    // The redraw is skipped while paused and for self-caused changes; the requery
                    // below still runs.
                    if (!activityPaused && !selfChange) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                startCallLogDatabaseQuery();

                isContactObserverDataChanged = false;
            }

            lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets the delete button's image state from the latest row count; until the button has been
     * supplied this does nothing.
     */
    private void updateDeleteButton(Context context) {
        if (mDeleteButton != null) {
            ImageUtils.setImageStatus(context, isClearMenuItemEnabled, mDeleteButton);
        }
    }

    /**
     * Returns the address of the adapter's first row, or null when there is no adapter, the list
     * is empty or that row's cursor is null.
     */
    public String getMostRecentTarget() {
        String address = null;
        if (mAdapter != null && mAdapter.getCount() > 0) {
            Cursor cursor = (Cursor) mAdapter.getItem(0);
            if (cursor != null) {
                RecentConversation recentItem = ConversationDAO
                        .getRecentConversation(cursor);
                address = recentItem.getAddress();
            }
        }
        return address;
    }

    /**
     * Puts back the swipe touch listener that onCreateContextMenu removed while the menu was open.
     */
    public void onContextMenuClosed() {
        getListView().setOnTouchListener(mSwipeListener);
    }

    /**
     * View holder that findAndCacheViews stores as each row's tag. bindView reads it, and the undo
     * click handler uses it to recognise a row's root view.
     */
    public static final class RecentCallsListItemViews {
        View backView;
        TextView dateView;
        View frontView;
        TextView line1View;
        TextView numberView;
        PttContactBadge photoView;
    }
}
