/*
 * Shows the events of one conversation as a scrolling list of chat bubbles: calls, control and
 * location-sharing notices, and voice notes with play and seek controls plus optional map
 * previews. startCallLogDatabaseQuery runs an asynchronous query through QueryHandler, and
 * onQueryComplete hands the cursor to ConversationAdapter, whose addGroups folds runs of groupable
 * events into groups and inserts date headers. While binding rows, the adapter looks contacts up
 * lazily: cache misses are queued in mRequests, a low-priority thread running the adapter's run
 * loop resolves them into mContactsDbCache, and a REDRAW message repaints the list. Content
 * observers registered in onStart and removed in onStop trigger either a requery or a plain
 * redraw. Voice-note playback state is kept per cursor row in mStatusList and driven by TIMER_*
 * messages on the adapter's handler, while UpdateTimerTask polls the playback position every 250
 * ms to move the active seek bar.
 */
package com.motorola.ptt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.LocationDAO;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.GroupingListAdapter;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttPhotoCache;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.VoicenoteUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that displays a list of calls.
 */
public class ConversationListFragment extends ListFragment implements
        View.OnCreateContextMenuListener {

    /**
     * Per-row playback states stored in the adapter's mStatusList. VOICENOTE_READY is 0, which is
     * also the value SparseIntArray.get returns for a missing key, so a row that was never written
     * reads as ready.
     */
    public interface VoiceNoteStatus {
        int VOICENOTE_READY = 0;
        int VOICENOTE_PLAYING = 1;
        int VOICENOTE_PAUSED = 2;
    }

    private static final String TAG = "ConversationListFragment";

    /**
     * Fixed token for the conversation-events query; reusing it lets cancelOperation drop a
     * pending query that has not started yet before a new one is issued.
     */
    private static final int QUERY_TOKEN = 53;

    /**
     * The column order matches PERSON_ID_COLUMN_INDEX (0) through MATCHED_NUMBER_COLUMN_INDEX (4)
     * below.
     */
    static final String[] PHONES_PROJECTION = new String[] {
            "_id", // 0
            "display_name", // 1
            "type", // 2
            "label", // 3
            "number" // 4
    };

    /**
     * The SUMMARY_* indexes 0 to 6 address the first seven columns; Phone.CONTACT_ID sits at index
     * 7 (SUMMARY_CONTACT_ID_COLUMN_INDEX) and Phone.LABEL at index 8 (SUMMARY_DATA_COLUMN_INDEX).
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.TIMES_CONTACTED,
            Contacts.CONTACT_PRESENCE, Contacts.PHOTO_ID, Contacts.LOOKUP_KEY,
            Phone.CONTACT_ID, Phone.LABEL
    };

    /**
     * Same layout as CONTACTS_SUMMARY_PROJECTION except that index 8 holds the phone number
     * instead of the label.
     */
    static final String[] NATIVE_CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.TIMES_CONTACTED,
            Contacts.CONTACT_PRESENCE, Contacts.PHOTO_ID, Contacts.LOOKUP_KEY,
            Phone.CONTACT_ID, Phone.NUMBER
    };

    static final int PERSON_ID_COLUMN_INDEX = 0;

    static final int NAME_COLUMN_INDEX = 1;

    static final int PHONE_TYPE_COLUMN_INDEX = 2;

    static final int LABEL_COLUMN_INDEX = 3;

    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 7;

    static final int SUMMARY_DATA_COLUMN_INDEX = 8;

    static final int SUMMARY_DATA1_COLUMN_INDEX = 9;

    static final int SUMMARY_ID_COLUMN_INDEX = 0;

    static final int SUMMARY_NAME_COLUMN_INDEX = 1;

    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;

    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;

    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;

    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;

    static final int SUMMARY_LOOKUP_KEY = 6;

    /**
     * Item ids added in onCreateContextMenu and dispatched on in onContextItemSelected; they only
     * need to differ from each other.
     */
    private static final int MENU_ITEM_DELETE = 1;

    private static final int MENU_ITEM_VIEW_CONVERSATION_DETAIL = 2;

    private static final int MENU_ITEM_RESEND = 3;

    /**
     * Created in onCreate and reused for the whole fragment lifetime; the query handler, observers
     * and lifecycle callbacks all go through this one instance.
     */
    ConversationAdapter mAdapter;

    private QueryHandler mConversationDbQueryHandler;

    /**
     * Set in onPause and cleared at the end of onResume. The observers skip redraws while it is
     * true, and onResume requeries when it finds it set.
     */
    private boolean mActivityPaused = false;

    private LocationContentObserver mLocationContentObserver;

    private ContactsObserver mContactObserver;

    private ContentObserver mMediaContentObserver;

    /**
     * Starts true so the first onResume also runs a query. ContactsObserver sets it when contacts
     * or the call log change, and it is cleared only after a query has actually been started.
     */
    private boolean mIsContactObserverDataChanged = true;
    
    /**
     * Non-null only when the conversation has a crowd id of zero or more; a crowd removes the
     * details menu entry and replaces the display name with the crowd alias.
     */
    private Crowd mCrowd;

    /**
     * The circled photo most recently loaded while binding a row with a location. The map and icon
     * handlers read this field when they fire rather than capturing it, so they use whichever row
     * was bound last.
     */
    private Bitmap callerPhoto = null;

    /**
     * Source of the current playback position in milliseconds, polled by UpdateTimerTask and read
     * when a playing row is bound.
     */
    private NdmClient mNdmClient = NdmRil.mNdmClient;

    private File mVoiceNoteFile;

    /**
     * The most recently shown confirmation dialog; onPause dismisses it.
     */
    private AlertDialog currentAlertDialog;

    /**
     * Read from the fragment arguments in onCreate; supplies the conversation id for the query and
     * the address used for contact lookups and badges.
     */
    private Conversation mConversation;

    /**
     * When non-null, onQueryComplete enables it only if the cursor has rows and the voice-note
     * state is neither 1 nor 3.
     */
    private MenuItem mDeleteMenuItem;

    // Long press duration in millisecs
    private static final int LONG_PRESS_TIME = 500;

    /**
     * Largest finger travel, in the pixel units of MotionEvent.getX and getY, allowed on either
     * axis before a press stops counting as a tap or long press.
     */
    private static final float MAX_MOVE_DISTANCE = 150;

    /**
     * Touch-down coordinates, compared against each ACTION_MOVE in onTouchBubble.
     */
    private float mXPosition;

    private float mYPosition;

    /**
     * True from ACTION_DOWN until the press is resolved; cleared by a long move, a cancel, the
     * long-press runnable, or the handling of ACTION_UP.
     */
    private boolean mIsOnTouch;

    /**
     * elapsedRealtime at touch-down; ACTION_UP subtracts it to measure how long the bubble was
     * held.
     */
    private long mPressTime;

    /**
     * Width budget for event description text, computed once on the first bind of a non-media row;
     * zero means not yet computed.
     */
    private int mMsgMaxWidth;

    /**
     * Message codes for the adapter's handler. They share that handler with REDRAW (1) and
     * START_THREAD (2), so the values must stay distinct from those.
     */
    private static final int TIMER_STARTED = 5;
    private static final int TIMER_STOPPED = 6;
    private static final int TIMER_PAUSED = 7;
    /**
     * Length in milliseconds of the voice note last opened; seek bar maxima are this divided by
     * 250, e.g. 30000 ms gives 120 steps.
     */
    private int mVoiceNoteLength;
    private int mMaxPlaybarLevel;
    /**
     * Seek bar of the row currently playing or paused; UpdateTimerTask moves it and
     * mPlaybarListener reports on it.
     */
    private SeekBar mPlaybar;
    private TextView mProgressText;
    /**
     * Built in onCreate to make the progress text of a paused note blink.
     */
    private Animation mTextAnimation;
    /**
     * Set by TIMER_STARTED and cleared by TIMER_STOPPED; switching to another row stops the
     * current note only while this is true.
     */
    private boolean isVoiceNoteBeingPlayed;
    /**
     * Fragment-level handler used for the long-press runnable and the media observer;
     * ConversationAdapter declares its own mHandler, which shadows this one inside the adapter.
     */
    final Handler mHandler = new Handler();

    /**
     * Bubble of the latest touch; mLongPressed opens the context menu on it.
     */
    private LinearLayout mActiveBubble;

    /**
     * The timer task currently polling playback; replaced each time playback starts or a seek
     * ends, and cancelled on seek start and on stop.
     */
    private UpdateTimerTask mTimerTask;

    /**
     * Watches phone contacts and, on PTT-capable devices, the call log. The full refresh (clearing
     * caches and requerying) runs only when more than 10 whole seconds have passed since the
     * previous onChange, and lastSyncTime is updated on every call, so a steady stream of changes
     * keeps postponing the refresh while the flag stays set for the next onResume.
     */
    private class ContactsObserver extends ContentObserver {
        long lastSyncTime = 0;
        public ContactsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            mIsContactObserverDataChanged = true;
            // Integer division truncates, so the gap must reach 11000 ms: 10999 ms becomes 10,
            // which is not greater than 10. lastSyncTime starts at 0, so the first change always
            // passes.
            if (((System.currentTimeMillis() - lastSyncTime) / 1000) > 10) {
                // Drops the caller-info cache held by the main service so it also picks up the
                // changed contact data.
                if (MainApp.getInstance().getMainServiceBinder() != null) {
                    // Clear Contacts DB cache info //Request MS to clear its cache
                    MainApp.getInstance().getMainServiceBinder().setCurrentCallerInfoCache(null);
                }

                // Cleared caches are repainted at once only when visible and the change came from
                // elsewhere; the requery below runs either way.
                if (mAdapter != null) {
                    mAdapter.clearCache();
                    if (!mActivityPaused && !selfChange) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                startCallLogDatabaseQuery();
                // Cleared only after a refresh, so a throttled change leaves the flag set and
                // onResume requeries later.
                mIsContactObserverDataChanged = false;
            }
            // Updated even when the refresh was skipped, which is what makes the throttle measure
            // the gap between consecutive changes.
            lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * Reacts to location table changes with a plain redraw; no requery is needed because each bind
     * reads the location through the event.
     */
    private class LocationContentObserver extends ContentObserver {

        public LocationContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Skipped while paused or for self-caused changes; onResume requeries and repaints
            // anyway.
            if (!mActivityPaused && !selfChange) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onCreate(Bundle state) {
        // Fragment arguments must carry the conversation parcel; getArguments and the parcel are
        // dereferenced without a null check.
        super.onCreate(state);
        mConversation = getArguments().getParcelable(
                "extra_conversation_thread_id");

        // Crowd ids below zero mean a one-to-one conversation and leave mCrowd null.
        if (mConversation.getCrowdId() >= 0) {
            mCrowd = new CrowdDAO().getCrowd(getActivity(), mConversation.getCrowdId(), false);
        }

        // The adapter and the query handler must both exist before onCreateView, which starts the
        // first query through them.
        mAdapter = new ConversationAdapter();
        setListAdapter(mAdapter);
        mConversationDbQueryHandler = new QueryHandler(getActivity());
        // The voice-note engine is a shared singleton, so listener registration and stop calls
        // affect it globally.
        mVoiceNote = VoiceNote.getVoiceNoteInstance();
        mLocationContentObserver = new LocationContentObserver();
        mContactObserver = new ContactsObserver();
        // Repaints on media status changes unless the activity is finishing; unlike
        // LocationContentObserver it does not check the paused flag or selfChange.
        mMediaContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {

                super.onChange(selfChange);

                if (mAdapter != null && !getActivity().isFinishing()) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        // The instance, adapter and caches survive configuration changes, so onCreate and its
        // registrations run only once per fragment.
        setRetainInstance(true);
        // Lets the voice-note engine call resetVoiceNoteComponents on the adapter; undone in
        // onDestroy.
        mVoiceNote.registerListener(mAdapter);
        // Animation
        mTextAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Fades from transparent to opaque over one second, then reverses, forever, giving the
        // blinking effect.
        mTextAnimation.setDuration(1000);
        mTextAnimation.setStartOffset(0);
        mTextAnimation.setRepeatMode(Animation.REVERSE);
        mTextAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers registered here are removed in onStop, so they are active only while the
        // fragment is started.
        ContentResolver cr = getActivity().getContentResolver();
        boolean isPttNumber = DispatchNumberUtils.isValidUFMI(
                mConversation.getAddress(), true);

        // Location and media changes are watched only when the conversation address is a valid
        // UFMI; other conversations get contact and call-log updates only.
        if (isPttNumber) {
            cr.registerContentObserver(NdmContract.LOCATION_URI, true,
                    mLocationContentObserver);
            cr.registerContentObserver(NdmContract.MEDIA_URI, true,
                    mMediaContentObserver);
        }

        cr.registerContentObserver(Phone.CONTENT_URI, true, mContactObserver);

        if (DeviceProfile.mPttCapable) {
            cr.registerContentObserver(CallLog.CONTENT_URI, true, mContactObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ContentResolver cr = getActivity().getContentResolver();
        cr.unregisterContentObserver(mLocationContentObserver);
        cr.unregisterContentObserver(mContactObserver);
        cr.unregisterContentObserver(mMediaContentObserver);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching; ListFragment needs the layout to contain the list view.
        View v = inflater.inflate(R.layout.conversation_fragment, container,
                false);

        // Clears the fragment background on devices that are not full-duplex capable.
        if (!CapabilityManager.getInstance(getActivity()).isSelfFullDuplexCapable()) {
            View v1 = v.findViewById(R.id.conversation_fragment);
            // setBackground exists from API 16; older releases need the deprecated
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                v1.setBackground(null);
            } else {
                v1.setBackgroundDrawable(null);
            }
        }

        // Starting the query here lets the cursor load while the rest of the view setup finishes.
        startCallLogDatabaseQuery();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        ListView list = getListView();
        // Long presses on bubbles call showContextMenu, which lands in onCreateContextMenu through
        // this listener.
        list.setOnCreateContextMenuListener(this);

        list.setFocusable(true);
        // Lets the bubbles inside rows take focus, which the key and focus listeners in bindView
        // depend on.
        list.setItemsCanFocus(true);
        // mRecycleListener wipes map previews when rows are recycled.
        list.setRecyclerListener(mRecycleListener);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // MapView needs its host's lifecycle callbacks forwarded, so every tracked preview gets
        // the low-memory signal.
        for (MapView m : mAdapter.mMaps) {
            m.onLowMemory();
        }
    }

    @Override
    public void onResume() {
        // Requery runs before super.onResume so the loading flag is already set when the list
        // reappears.
        if (mIsContactObserverDataChanged || mActivityPaused) {
            // The data has changed or the fragment was paused, so repeat the query.
            startCallLogDatabaseQuery();
            mIsContactObserverDataChanged = false;
        }

        super.onResume();

        if (mAdapter != null) {
            // onPause stops the caller-id thread, so a new one is started on each resume.
            mAdapter.startRequestProcessing();
            for (MapView m : mAdapter.mMaps) {
                m.onResume();
            }
        }

        mActivityPaused = false;
        ((PrivateCallActivity) getActivity()).updateControlMenu();
        ((PrivateCallActivity) getActivity()).isMapVisible = false;
    }

    /**
     * Marks the adapter as loading so isEmpty reports false, then cancels any queued query so only
     * the newest one runs. The conversation id travels as a query parameter, e.g. id 42 gives the
     * events URI with conversation_id=42.
     */
    private void startCallLogDatabaseQuery() {
        mAdapter.setLoading(true);
        mConversationDbQueryHandler.cancelOperation(QUERY_TOKEN);

        final Uri uri = NdmContract.CONVERSATION_EVENTS_URI.buildUpon()
                .appendQueryParameter("conversation_id",
                        String.valueOf(mConversation.getId()))
                .build();

        mConversationDbQueryHandler.startQuery(QUERY_TOKEN, null,
                uri,
                ConversationEventDAO.EVENT_PROJECTION, null, null, null);
    }

    /**
     * Builds the long-press menu for one row. A failed cast of menuInfo only logs and leaves the
     * menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return;
        }

        // The adapter's item is a Cursor for that list position; a null item gets no menu at all.
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        if (cursor != null) {
            menu.setHeaderTitle(R.string.conversation_context_menu_header);

            // Details are offered only outside crowds, matching the tap handling in onTouchBubble.
            if (mCrowd == null) { // no details menu for crowds
                menu.add(ContextMenu.NONE, MENU_ITEM_VIEW_CONVERSATION_DETAIL,
                        0,
                        R.string.conversation_view_details);
            }

            // disabling delete on dispatch calls and while a voice note is playing
            if ((MainApp.getInstance().getIpDispatch() != null)
                    && (MainApp.getInstance().getIpDispatch().getDispatchState() == Dispatch.DispatchState.IDLE)
                    && (VoiceNote.getVoiceNoteState() != 1)) {
                // Delete and resend are added only when IP dispatch exists and is idle and the
                // voice-note state is not 1.
                menu.add(ContextMenu.NONE, MENU_ITEM_DELETE, 0,
                        R.string.conversation_remove_from_list);

                ConversationEvent event = ConversationEventDAO.getEvent(cursor);
                // Resend is offered only for media events whose media is delivered or failed.
                if (voicenoteResendAllowed(event)) {
                    menu.add(ContextMenu.NONE, MENU_ITEM_RESEND, 0,
                            R.string.vn_resend);
                }
            }
        }
    }

    /**
     * Handles the three items added in onCreateContextMenu; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfoIn", e);
            return false;
        }

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                // Deletion waits for confirmation; the positive button reads the row again at
                // click time because the cursor may have been replaced meanwhile.
                currentAlertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.conversation_single_item_delete_confirm)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(
                                R.string.delete_label,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                                        // A group header stands for all its events, so the delete
                                        // covers groupSize rows; otherwise only the one row.
                                        int size = 1;
                                        if (mAdapter.isGroupHeader(menuInfo.position))
                                        {
                                            size = mAdapter.getGroupSize(menuInfo.position);
                                        }

                                        List<ConversationEvent> eventsToDelete = new ArrayList<ConversationEvent>();

                                        if (cursor != null) {

                                            // Walks forward from the clicked row, e.g. a header at
                                            // 5 with a group of 3 collects rows 5, 6 and 7; the
                                            // loop also stops at the cursor's end.
                                            for (int i = 0; i < size && !cursor.isAfterLast(); i++)
                                            {
                                                eventsToDelete.add(ConversationEventDAO.getEvent(cursor));
                                                cursor.moveToNext();
                                            }

                                            // Failures are only logged; the list is left unchanged
                                            // and no message is shown.
                                            try {
                                                new ConversationEventDAO().deleteEvents(
                                                        getActivity(),
                                                        eventsToDelete);
                                            } catch (RemoteException e) {
                                                OLog.e(TAG, "Error deleting bubble.", e);
                                            } catch (OperationApplicationException e) {
                                                OLog.e(TAG, "Error deleting bubble.", e);
                                            }
                                        }
                                    }
                                }).create();

                currentAlertDialog.show();

                return true;
            }

            case MENU_ITEM_VIEW_CONVERSATION_DETAIL: {
                openCallDetails(menuInfo.position);
                return true;
            }
            case MENU_ITEM_RESEND: {
                if (mAdapter != null) {
                    Cursor c = (Cursor) mAdapter.getItem(menuInfo.position);

                    if (c != null) {
                        ConversationEvent event = ConversationEventDAO.getEvent(c);
                        // The media row is looked up afresh so the resend uses the stored file
                        // path.
                        Media media = new MediaDAO().getMedia(getActivity(), event.getMediaId());
                        String f = media.getPath();

                        if (f != null) {
                            File myfile = new File(f);

                            // A missing file leads to the offer to delete the record instead of a
                            // resend.
                            if ((myfile != null && !myfile.exists())
                                    || myfile == null) {
                                deleteCurrentVNRecord(event);
                            } else {
                                VoicenoteUtils vnutils = MainApp.getInstance().getVoiceNoteUtils();
                                // Resend is skipped silently when the app has no voice-note
                                // utilities instance.
                                if (vnutils != null) {
                                    vnutils.resendSelectedFile(f);
                                }
                            }
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Opens details for whatever row the adapter's cursor is on at the moment.
     */
    private void openCallDetails() {
        Cursor cursor = mAdapter.getCursor();
        startDetailsActivity(cursor);
    }

    private void openCallDetails(int position) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        startDetailsActivity(cursor);
    }

    /**
     * Collects the event at the cursor and then each following event that is groupable with the
     * one before it, using the first event's timestamp as the section date, and passes them with
     * the conversation to EventDetailsActivity. Nothing happens when the activity is gone or
     * finishing.
     */
    private void startDetailsActivity(Cursor cursor) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            List<ConversationEvent> events = new ArrayList<ConversationEvent>();
            ConversationEvent previousGroupableEvent = null;

            ConversationEvent groupableEvent = ConversationEventDAO.getEvent(cursor);
            long sectionDate = groupableEvent.getTimestamp();
            events.add(groupableEvent);

            // Stops at the first non-groupable event or at the end of the cursor; the cursor is
            // left moved past the collected events.
            while (cursor.moveToNext() && groupableEvent != null) {
                previousGroupableEvent = groupableEvent;
                groupableEvent = ConversationEventDAO.getEvent(cursor);
                if (ConversationEventUtils.areEventsGroupable(previousGroupableEvent,
                        groupableEvent, sectionDate)) {
                    events.add(groupableEvent);
                } else {
                    groupableEvent = null;
                }
            }

            Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
            intent.putExtra("extra_conversation_thread_id", mConversation);
            intent.putExtra("extra_conversation_group_id",
                    events.toArray(new ConversationEvent[0]));
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Maps are paused before the caller-id thread is stopped and the paused flag is set.
        for (MapView m : mAdapter.mMaps) {
            m.onPause();
        }
        mAdapter.stopRequestProcessing();
        mActivityPaused = true;
        // Dismissing here keeps the dialog from outliving the window when the activity goes to the
        // background.
        if (null != currentAlertDialog) {
            currentAlertDialog.dismiss();
        }
    }

    /**
     * Destroys every tracked map preview and forgets them; bindView adds new ones only when its
     * map conditions hold again.
     */
    public void clearMapPreviews() {

        if (mAdapter != null) {
            for (MapView m : mAdapter.mMaps) {
                m.onDestroy();
            }

            mAdapter.mMaps.clear();
        }
    }

    @Override
    public void onDestroy() {
        // Map previews must be destroyed while their views still exist, before the superclass
        // tears the fragment down.
        for (MapView m : mAdapter.mMaps) {
            m.onDestroy();
        }

        mAdapter.mMaps.clear();
        super.onDestroy();
        // Stops the lookup thread, empties the contact cache and detaches the cursor from the
        // adapter.
        mAdapter.stopRequestProcessing();
        mAdapter.clearContactInfoCache();
        mAdapter.changeCursor(null);

        // Stops any playback and detaches the adapter from the shared voice-note engine so it is
        // not called after destruction.
        if (mVoiceNote != null) {
            mVoiceNote.stop();
            mVoiceNote.unregisterListener(mAdapter);
        }
    }

    // ListView's RecyclerListener
    private AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {

                ConversationItemViews mapListRow = (ConversationItemViews) view.getTag();
                if ((mapListRow != null) && (mapListRow.map != null)) {
                    mapListRow.map.clear();
                    mapListRow.map.setMapType(GoogleMap.MAP_TYPE_NONE);
                }
            }
    };

    /**
     * Centres the camera on the point at zoom level 15, drops one marker there and turns normal
     * map rendering back on.
     */
    private static void setMapLocation(GoogleMap map, LatLng data) {
        // Add a marker for this item and set the camera
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(data, 15f));
        map.addMarker(new MarkerOptions().position(data));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Shared voice-note engine set in onCreate; mVNTimer on it holds the Timer that drives
     * UpdateTimerTask.
     */
    private VoiceNote mVoiceNote;

    /**
     * Called by the active seek bar and directly by the playbar touch listener in bindView. One
     * progress step is 250 ms, so progress 260 is 65000 ms and shows as 1:05.
     */
    final SeekBar.OnSeekBarChangeListener mPlaybarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mProgressText != null) {
                mProgressText
                        .setText(String.format("%d:%02d", progress * 250 / 1000 / 60, progress * 250
                                / 1000 % 60));
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Only while the voice-note state is 1, the polling timer is stopped so it does not
            // overwrite the thumb while the user drags it.
            if (VoiceNote.getVoiceNoteState() == 1) {
                if (mVoiceNote.mVNTimer != null) {
                    mTimerTask.cancel();
                    mVoiceNote.mVNTimer.cancel();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the dragged step in milliseconds, e.g. step 40 gives 10000 ms. A cancelled
            // java.util.Timer cannot be scheduled again, so a new Timer and task are created.
            if (VoiceNote.getVoiceNoteState() == 1) {
                mVoiceNote.seek(seekBar.getProgress() * 250);
                mVoiceNote.mVNTimer = new Timer();
                mTimerTask = new UpdateTimerTask();
                mVoiceNote.mVNTimer.schedule(mTimerTask, 0, 250);
            }
        }

    };

    /**
     * Selects which child views findAndCacheViews looks up for a row layout.
     */
    private enum ItemType {
        VOICE_NOTE, CALL, CONTROL, DATE, LOCATION, LOCATION_STATUS
    }

    /**
     * Runs the events query on AsyncQueryHandler's worker thread and delivers the cursor on the
     * thread that created the handler, here the main thread from onCreate.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<Activity> mActivity;

        /**
         * Replaces the default worker so that SQLite disk, full-storage and corruption errors
         * during a query are logged instead of crashing the worker thread.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new CatchingWorkerHandler(looper);
        }

        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            /**
             * When one of the caught exceptions is thrown, no result is posted back, so
             * onQueryComplete does not run and the adapter stays in the loading state.
             */
            @Override
            public void handleMessage(Message msg) {
                try {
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

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            // The context passed in must be an Activity; it is cast unchecked.
            mActivity = new WeakReference<Activity>((Activity) context);
        }

        /**
         * Runs on the main thread once the query finishes. The cursor goes to the adapter only if
         * the fragment still has a live activity and is not detached; otherwise it is closed here,
         * since nothing else owns it.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // The fragment may no longer be attached to an activity by the time the query
            // completes.
            final Activity activity = getActivity();

            // disable delete menu if no call exists or voice note state is 1 or 3
            if (mDeleteMenuItem != null) {
                mDeleteMenuItem
                        .setEnabled(cursor.getCount() > 0
                                && VoiceNote.getVoiceNoteState() != 1
                                && VoiceNote.getVoiceNoteState() != 3 ? true
                                : false);
            }

            if (activity != null && !activity.isFinishing() && !isDetached()) {
                ConversationAdapter callsAdapter = mAdapter;
                callsAdapter.setLoading(false);
                callsAdapter.changeCursor(cursor);
            } else {
                cursor.close();
            }
        }
    }

    public Bitmap getCallerPhoto() {
        return callerPhoto;
    }

    /**
     * Runs on the Timer's thread every 250 ms and turns the playback position into seek bar steps,
     * e.g. 65000 ms becomes step 260. A negative position is only logged.
     */
    public class UpdateTimerTask extends TimerTask {
        public void run() {
            int currentVoiceNotePosition = mNdmClient.getCurrentPosition();

            if (currentVoiceNotePosition >= 0) {

                if (mPlaybar != null) {
                    mPlaybar.setProgress(currentVoiceNotePosition / 250);
                }
            } else {
                OLog.v(TAG, "TimerTask run(): EOF or reading error: ");
            }
        }
    };

    /**
     * Grouping list adapter for the conversation cursor. It is also the Runnable body of the
     * caller-id lookup thread and the voice-note status listener, and its handler carries REDRAW,
     * START_THREAD and the TIMER_* messages.
     */
    final class ConversationAdapter extends GroupingListAdapter implements Runnable,
            VoiceNote.StatusChangeListener {

        private static final int START_THREAD = 2;

        private static final int REDRAW = 1;

        /**
         * Written on the main thread by start and stop, read by the lookup thread's loop; volatile
         * makes the change visible without a lock.
         */
        private volatile boolean mDone;

        private Thread mCallerIdThread;

        /**
         * Owner's photo shown on outgoing bubbles; falls back to mDefaultPhoto when no thumbnail
         * is available yet.
         */
        private Bitmap mUserPhoto;

        private Bitmap mDefaultPhoto;

        /**
         * True until a query result arrives, so the empty-list view is not shown while loading.
         */
        private boolean mLoading = true;

        /**
         * Maps cursor row to a VoiceNoteStatus value; keys are cursor positions, so they refer to
         * rows of the current cursor.
         */
        private SparseIntArray mStatusList;

        @SuppressLint("TrulyRandom")
        private Random mRandom = new SecureRandom();

        /**
         * Cursor position of the group being built, saved by newGroupView and restored at the end
         * of bindGroupView.
         */
        private int mGroupHeaderPosition = 0;

        /**
         * Cursor rows of the previously and currently touched voice note; -1 means none yet. The
         * TIMER_* messages update the entry for currentRow.
         */
        private int previousRow = -1;
        private int currentRow = -1;

        /**
         * Every MapView that has been initialized, so the fragment can forward pause, resume,
         * low-memory and destroy to each of them.
         */
        private final HashSet<MapView> mMaps;

        /**
         * Queue of pending contact lookups. It is also the monitor that enqueueRequest notifies
         * and run waits on.
         */
        private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();

        /**
         * Created with the adapter in onCreate, so it runs on the main thread; the lookup thread
         * and playback code post here to touch views safely.
         */
        private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case REDRAW: {

                        notifyDataSetChanged();
                        break;
                    }
                    case START_THREAD: {
                        startRequestProcessing();
                        break;
                    }
                    // Marks the current row as playing and starts a fresh Timer that polls every
                    // 250 ms, then repaints so the row shows the pause icon.
                    case TIMER_STARTED: {

                        isVoiceNoteBeingPlayed = true;
                        mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_PLAYING);

                        mVoiceNote.mVNTimer = new Timer();
                        mTimerTask = new UpdateTimerTask();
                        mVoiceNote.mVNTimer.schedule(mTimerTask, 0, 250);
                        notifyDataSetChanged();
                        break;
                    }
                    // Marks the current row ready, cancels the task and timer and purges cancelled
                    // tasks, then repaints with the play icon.
                    case TIMER_STOPPED: {
                        isVoiceNoteBeingPlayed = false;
                        mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_READY);

                        if (mTimerTask != null) {
                            mTimerTask.cancel();
                        }

                        if (mVoiceNote.mVNTimer != null) {
                            mVoiceNote.mVNTimer.cancel();
                            mVoiceNote.mVNTimer.purge();
                        }

                        notifyDataSetChanged();
                        break;
                    }
                    // Marks the row paused and cancels the timer, so the bar stops moving;
                    // resuming posts TIMER_STARTED, which creates a new Timer.
                    case TIMER_PAUSED: {
                        mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_PAUSED);
                        if (mVoiceNote.mVNTimer != null) {
                            mVoiceNote.mVNTimer.cancel();
                        }
                        notifyDataSetChanged();
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        public ConversationAdapter() {
            // Uses the fragment's activity, so the adapter must be built while the fragment is
            // attached, as in onCreate.
            super(getActivity());

            mStatusList = new SparseIntArray();

            // Decoded once and reused as the fallback owner photo.
            mDefaultPhoto = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_contact_picture_holo_light, null);
            mMaps = new HashSet<MapView>();
        }

        /**
         * Walks the cursor once. A run is a stretch of events each groupable with the run's first
         * event; runs longer than one become groups starting at cursor index i minus groupSize.
         * For example, groupable rows 0 to 2 followed by a different row 3 give addGroup(0, 3); a
         * final run of rows 3 and 4 in five rows gives addGroup(3, 2) after the loop.
         */
        @Override
        protected void addGroups(Cursor cursor) {
            int nrows = cursor.getCount();

            // An empty cursor gets neither headers nor groups.
            if (nrows == 0) {
                return;
            }

            int position = 0;
            int groupSize = 1;
            cursor.moveToFirst();

            ConversationEvent previousGroupableEvent = ConversationEventDAO.getEvent(cursor);
            // Time at which the current date section starts; it moves only when a new header is
            // added.
            long sectionDate = previousGroupableEvent.getTimestamp();
            addHeader(position++);

            for (int i = 1; i < nrows; i++) {
                cursor.moveToNext();

                ConversationEvent groupableEvent = ConversationEventDAO.getEvent(cursor);
                // previousGroupableEvent stays the run's first event until a non-groupable event
                // starts a new run.
                if (ConversationEventUtils.areEventsGroupable(previousGroupableEvent,
                        groupableEvent, sectionDate)) {
                    groupSize++;
                } else {
                    previousGroupableEvent = groupableEvent;
                    position++;

                    if (groupSize > 1) {
                        addGroup(i - groupSize, groupSize, false);
                    }

                    groupSize = 1;

                    // Only add a section when the events are at least five minutes apart.
                    if ((groupableEvent.getTimestamp() - sectionDate) >= 300000L) {
                        addHeader(position++);
                        sectionDate = groupableEvent.getTimestamp();
                    }
                }
            }

            // Flushes the run still open when the cursor ends.
            if (groupSize > 1) {
                addGroup(nrows - groupSize, groupSize, false);
            }
        }

        @Override
        protected View newDateHeaderView(Context context, ViewGroup parent) {
            // Date headers use their own layout and keep only line1View in the holder.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.conversation_list_date_item, parent, false);
            findAndCacheViews(view, ItemType.DATE);
            return view;
        }

        /**
         * Chooses the header text: within five minutes before now (or any time after now) it shows
         * the now string, today or yesterday show that word plus a short time, and anything older
         * shows abbreviated weekday, date and time.
         */
        @Override
        protected void bindDateHeaderView(View view, Context context, Cursor cursor, int position) {
            ConversationItemViews views = (ConversationItemViews) view.getTag();
            cursor.moveToPosition(position);

            ConversationEvent groupableEvent = ConversationEventDAO.getEvent(cursor);
            String dayGroupText = null;
            long currentDate = System.currentTimeMillis();
            boolean isToday = DateUtils.isToday(groupableEvent.getTimestamp());
            // An event counts as yesterday when adding one day lands it on today, e.g. 23:50
            // yesterday plus 24 hours is 23:50 today.
            boolean isYesterday = DateUtils.isToday(groupableEvent.getTimestamp()
                    + DateUtils.DAY_IN_MILLIS);
            if ((currentDate - groupableEvent.getTimestamp()) <= 300000L) {
                dayGroupText = context.getResources().getString(R.string.now);
            } else if (isToday || isYesterday) {
                Resources res = context.getResources();
                DateFormat timeFormat = DateFormat.getTimeInstance(
                        DateFormat.SHORT,
                        Locale.getDefault());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(groupableEvent.getTimestamp());

                String formattedStartDay = (isToday ?
                        res.getString(R.string.today)
                        : res.getString(R.string.yesterday))
                        + ", " +
                        timeFormat.format(cal.getTime());

                dayGroupText = formattedStartDay;
            } else {
                dayGroupText = DateUtils.formatDateTime(context, groupableEvent.getTimestamp(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Upper-cases only the first character of the formatted text, e.g. "lun." becomes
                // "Lun.".
                if (dayGroupText != null) {
                    dayGroupText = Character.toUpperCase(dayGroupText.charAt(0))
                            + dayGroupText.substring(1);
                }
            }
            views.line1View.setText(dayGroupText);
        }

        /**
         * Picks a layout from the event at the given cursor position: media events get the
         * voice-note bubble, location-sharing control events the status line, other control events
         * the talkgroup line, and everything else the call bubble. Media and call bubbles sit left
         * for incoming and right otherwise.
         */
        @Override
        protected View newStandAloneView(Context context, ViewGroup parent, Cursor c, int position) {
            c.moveToPosition(position);

            ConversationEvent groupableEvent = ConversationEventDAO.getEvent(c);
            int row = c.getPosition();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            if (groupableEvent.getType() == ConversationEvent.EventType.Media) {
                view = inflater.inflate(
                        groupableEvent.getDirection() == ConversationEvent.EventDirection.Incoming ? R.layout.conversation_list_vn_item_left
                                : R.layout.conversation_list_vn_item_right, parent, false);
                findAndCacheViews(view, ItemType.VOICE_NOTE);
                if (mStatusList.get(row) == VoiceNoteStatus.VOICENOTE_READY) {
                    mStatusList.put(row, VoiceNoteStatus.VOICENOTE_READY);
                }

            } else if (groupableEvent.getType() == ConversationEvent.EventType.Control) {

                ConversationEvent.EventControlSubtype subtype = ConversationEvent.EventControlSubtype
                        .valueOf(groupableEvent.getSubtype());

                switch (subtype) {
                    case LocationSharingActivated:
                    case LocationSharingDeactivated:
                    case LocationSharingWaiting: {
                        view = inflater.inflate(R.layout.conversation_list_ls_item, parent, false);
                        findAndCacheViews(view, ItemType.LOCATION_STATUS);
                        break;
                    }
                    default:
                        view = inflater.inflate(R.layout.conversation_list_tg_item, parent, false);
                        findAndCacheViews(view, ItemType.CONTROL);
                }
            } else {
                view = inflater.inflate(
                        groupableEvent.getDirection() == ConversationEvent.EventDirection.Incoming ? R.layout.conversation_list_item_left
                                : R.layout.conversation_list_item_right, parent, false);

                // Events with a location id of zero or more keep the location views; others use
                // the plain call holder.
                if (groupableEvent.getLocationId() >= 0) {
                    findAndCacheViews(view, ItemType.LOCATION);
                } else {
                    findAndCacheViews(view,
                            ItemType.CALL);
                }

                ConversationItemViews views = (ConversationItemViews) view.getTag();

                // The attachment icon is null on devices that are both PTT and talkgroup capable,
                // so visibility is set only when it was found.
                if (views.ptxAttachmentIconView != null) {
                    views.ptxAttachmentIconView
                            .setVisibility(groupableEvent.getMyInfoId() >= 0 ? View.VISIBLE
                                    : View.GONE);
                }

                if (views.locationIconView != null) {
                    views.locationIconView
                            .setVisibility(groupableEvent.getLocationId() >= 0 ? View.VISIBLE
                                    : View.GONE);
                }
            }

            return view;
        }

        @Override
        protected void bindStandAloneView(View view, Context context, Cursor cursor) {
            bindView(view, context, cursor);
        }

        /**
         * Child rows inside a group always use the right-hand call layout with call views,
         * whatever the event's direction.
         */
        @Override
        protected View newChildView(Context context, ViewGroup parent, Cursor c, int position) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            view = inflater.inflate(R.layout.conversation_list_item_right, parent, false);
            findAndCacheViews(view, ItemType.CALL);

            return view;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor) {
            bindView(view, context, cursor);
        }

        /**
         * Records the group's start and builds the view from the group's last row, e.g. a group at
         * position 4 with size 3 uses row 6; newStandAloneView moves the cursor to that row.
         */
        @Override
        protected View newGroupView(Context context, ViewGroup parent, Cursor c, int groupSize,
                int position) {
            int pos = c.getPosition();

            setGroupHeaderPosition(c.getPosition());
            return newStandAloneView(context, parent, c,
                    pos + groupSize - 1);
        }

        /**
         * Binds from the cursor's current row, then steps back groupSize minus 1 rows to see
         * whether any other event carries attachment info, and finally restores the position saved
         * by newGroupView.
         */
        @Override
        protected void bindGroupView(View view, Context context, Cursor c, int groupSize,
                boolean expanded) {
            bindView(view, context, c);
            ConversationItemViews views = (ConversationItemViews) view.getTag();

            if (views != null) {
                if (views.groupSize != null) {
                    // The label counts the events besides the shown one, e.g. a group of 4 shows
                    // 3.
                    if (groupSize > 1) {
                        views.groupSize.setText(context.getString(R.string.number_of_calls,
                                groupSize - 1));
                        views.groupSize.setVisibility(View.VISIBLE);
                    } else {
                        views.groupSize.setVisibility(View.GONE);
                    }
                }

                boolean attachmentAvailable = false;
                for (int i = 1; i < groupSize; i++) {

                    c.moveToPrevious();
                    ConversationEvent groupableEvent = ConversationEventDAO.getEvent(c);
                    attachmentAvailable |= (groupableEvent.getMyInfoId() >= 0);
                }

                // Only turns the icon on; it stays as set by newStandAloneView when no grouped
                // event has attachment info.
                if ((views.ptxAttachmentIconView != null) && attachmentAvailable) {
                    views.ptxAttachmentIconView.setVisibility(View.VISIBLE);
                }
            }

            c.moveToPosition(getGroupHeaderPosition());
        }

        /**
         * One shared field, so it holds the position from the most recent newGroupView call only.
         */
        private void setGroupHeaderPosition(int position) {
            mGroupHeaderPosition = position;
        }

        private int getGroupHeaderPosition() {
            return mGroupHeaderPosition;
        }

        /**
         * Looks up the child views for a row type and stores them as the view's tag, so bind
         * methods can reuse them without further findViewById calls.
         */
        private void findAndCacheViews(View view, ItemType type) {
            ConversationItemViews views = new ConversationItemViews();

            if (type == ItemType.VOICE_NOTE) {
                views.extraInfoView = (TextView) view
                        .findViewById(R.id.extra_info_vn);
                views.statusView = (TextView) view.findViewById(R.id.status_vn);
                views.photoView = (PttContactBadge) view.findViewById(R.id.caller_vn);
                views.vn_play_btn = (ImageView) view.findViewById(R.id.play_vn);
                view.setTag(views);
                views.playbar = (SeekBar) view.findViewById(R.id.seekbar_play_progress);
                // The bar's maximum comes from the voice note last opened, not this row's;
                // bindView sets the max again when the user touches the bar.
                mMaxPlaybarLevel = mVoiceNoteLength / 250;
                views.playbar.setMax(mMaxPlaybarLevel);
                views.playbar_text_progress = (TextView) view.findViewById(R.id.seekbar_progress);
                views.playbar_text_duration = (TextView) view.findViewById(R.id.seekbar_duration);
                // Zeroed progress and the length of the last opened note are shown only while no
                // seek bar is active; bindView later overwrites the duration with this row's own
                // value.
                if (mPlaybar == null) {
                    views.playbar_text_progress.setText(String.format("%d:%02d", 0, 0));
                    views.playbar_text_duration.setText(String.format("%d:%02d", mVoiceNoteLength
                            / 1000 / 60, mVoiceNoteLength / 1000 % 60));
                }
                views.bubble = (LinearLayout) view.findViewById(R.id.bubble);

            } else if (type == ItemType.CALL || type == ItemType.LOCATION) {
                views.line1View = (TextView) view.findViewById(R.id.line1);
                views.extraInfoView = (TextView) view.findViewById(R.id.extra_info);
                // On PTT and talkgroup capable devices the attachment icon, location icon and map
                // stay null, and the bind code checks for null before using them.
                if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                    views.ptxAttachmentIconView = null;
                } else {
                    views.ptxAttachmentIconView = (ImageView) view
                            .findViewById(R.id.ptx_attachment_icon);
                    views.locationIconView = (ImageView) view.findViewById(R.id.location_icon);
                    views.mapView = (MapView) view.findViewById(R.id.lite_listrow_map);
                }
                views.groupSize = (TextView) view.findViewById(R.id.groupSize);
                views.photoView = (PttContactBadge) view.findViewById(R.id.caller);
                views.bubble = (LinearLayout) view.findViewById(R.id.bubble);

                if (views != null) {
                    view.setTag(views);
                }

            } else if (type == ItemType.LOCATION_STATUS) {
                views.line1View = (TextView) view.findViewById(R.id.line1);
                view.setTag(views);
            } else {
                views.line1View = (TextView) view.findViewById(R.id.line1);
                view.setTag(views);
            }
        }

        /**
         * Number-to-contact cache shared by the main thread and the lookup thread and guarded by
         * its own monitor. ContactInfo.EMPTY marks a number that has been queued but not resolved.
         */
        HashMap<String, ContactInfo> mContactsDbCache = new HashMap<String, ContactInfo>();

        /**
         * Loads the owner's thumbnail once; when it arrives later, the callback stores it and
         * repaints. Until then the default photo is used, so mUserPhoto is never null after the
         * first call and bindView does not call this again.
         */
        private void setUserPhoto() {

            if (mUserPhoto == null &&
                    getActivity() != null && !getActivity().isFinishing()) {

                mUserPhoto = ContactUtils
                        .getUserThumbnail(
                                getActivity(),
                                new PttPhotoCache.PhotoLoadedListener() {

                                    @Override
                                    public void photoLoaded(long photoId, Bitmap bitmap) {
                                        if (getActivity() != null
                                                && !getActivity().isFinishing()) {
                                            mUserPhoto = bitmap;
                                            // Redraw the list views with the loaded photo
                                            mHandler.sendEmptyMessage(REDRAW);
                                        }
                                    }
                                });
            }

            if (mUserPhoto == null) {
                // If user's contact photo isn't loaded so we default to showing
                // an unknown photo
                mUserPhoto = mDefaultPhoto;
            }

            // Repaints now only if no lookups are queued; otherwise the lookup that drains the
            // queue repaints.
            synchronized (mRequests) {
                if (mRequests.isEmpty()) {
                    mHandler.sendEmptyMessage(REDRAW);
                }
            }
        }

        /**
         * Content changes on the adapter's cursor trigger a fresh query rather than a requery of
         * the old cursor.
         */
        @Override
        protected void onContentChanged() {
            startCallLogDatabaseQuery();
        }

        void setLoading(boolean loading) {
            mLoading = loading;
        }

        @Override
        public boolean isEmpty() {
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        public ContactInfo getCachedContactsDbContact(String phoneNumber) {
            synchronized (mContactsDbCache) {
                return mContactsDbCache.get(phoneNumber);
            }
        }

        /**
         * Starts a new low-priority lookup thread on each call; resets mDone first so the new loop
         * runs.
         */
        public void startRequestProcessing() {
            mDone = false;
            mCallerIdThread = new Thread(this);
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();
        }

        /**
         * Setting mDone ends the loop, and the interrupt wakes a thread blocked in wait so it
         * exits without waiting the full second.
         */
        public void stopRequestProcessing() {
            mDone = true;
            if (mCallerIdThread != null)
                mCallerIdThread.interrupt();
        }

        public void clearContactInfoCache() {
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }
        }

        /**
         * Like clearContactInfoCache, but also invalidates the shared photo cache so changed
         * contact photos are loaded again.
         */
        public void clearCache() {
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                PttPhotoCache.getInstance(getActivity()).invalidate();
            }
        }

        /**
         * Queues a lookup and wakes the worker. The name field carries the call-log number, which
         * here is the same number; position is not stored.
         */
        private void enqueueRequest(String number, int position, String callLogNumber) {
            CallerInfoQuery ciq = new CallerInfoQuery();
            ciq.number = number;
            ciq.name = callLogNumber;

            synchronized (mRequests) {
                mRequests.add(ciq);
                mRequests.notifyAll();
            }
        }

        /**
         * Runs on the lookup thread. Without contacts permission it returns without repainting,
         * and the number keeps its EMPTY placeholder, so it is not queued again until the cache is
         * cleared.
         */
        private void queryContactsDatabase(CallerInfoQuery ciq) {

            if (!PermissionManager.hasContactsPermissions(getActivity())) {
                OLog.v(TAG,
                        "Contact permission has not been granted to queryContactsDatabase");
                return;
            }
            ContactInfo info = getCachedContactsDbContact(ciq.number);
            // Both a miss and a pending placeholder lead to a real lookup.
            if (info == null || info == ContactInfo.EMPTY) {
                ContactInfo lookupInfo = new ContactInfo();

                // PhoneLookup matches the number against contacts; Uri.encode keeps characters
                // such as + or # from breaking the path.
                final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(ciq.number));
                String[] projection = new String[] {
                        Phone._ID, Phone.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID
                };

                Cursor statusCursor = getActivity().getContentResolver().query(uri, projection,
                        null,
                        null,
                        null);
                if (statusCursor != null) {
                    try {
                        // Only the first match is used. With no match, number stays unset, so the
                        // result is stored under a null key and the queried number keeps its
                        // placeholder.
                        if (statusCursor.moveToFirst()) {
                            lookupInfo.personId = statusCursor.getLong(0);
                            lookupInfo.lookupKey = statusCursor.getString(1);
                            lookupInfo.name = statusCursor.getString(2);
                            lookupInfo.number = ciq.number;
                            lookupInfo.photoId = statusCursor.getLong(3);
                        }
                    } finally {
                        if (statusCursor != null) {
                            statusCursor.close();
                        }
                    }
                }

                if (lookupInfo != null) {

                    // When the looked-up number is the conversation's own address and points at a
                    // different contact, the new contact id is written to the conversation.
                    if (mConversation.getAddress().equals(lookupInfo.number)
                            && getActivity() != null) {

                        if (mConversation.getAndroidContactId() != lookupInfo.personId) {
                            new ConversationDAO().setAndroidContactId(getActivity(),
                                    mConversation,
                                    lookupInfo.personId);
                        }
                    }

                    // Locks are nested as mRequests then mContactsDbCache; no shown code takes
                    // them the other way round.
                    synchronized (mRequests) {
                        synchronized (mContactsDbCache) {
                            mContactsDbCache.put(lookupInfo.number, lookupInfo);
                        }

                        // One repaint per drained queue, so a burst of lookups causes a single
                        // redraw.
                        if (mRequests.isEmpty()) {
                            // Signal to redraw
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                }
            } else {

                // A cached hit still repaints once the queue is empty, so rows waiting on it
                // refresh.
                synchronized (mRequests) {
                    if (mRequests.isEmpty()) {
                        // Signal to redraw
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
            }
        }

        /**
         * Lookup loop for the thread started in startRequestProcessing. It takes one request at a
         * time under the queue lock and does the database work outside it.
         */
        public void run() {
            while (!mDone) {
                CallerInfoQuery ciq;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        ciq = mRequests.removeFirst();
                    } else {
                        try {
                            // Waking at least once a second lets the loop see mDone even without
                            // notify or interrupt; an interrupt is swallowed and the loop
                            // condition is checked again.
                            mRequests.wait(1000);
                        } catch (InterruptedException ie) {
                        }
                        continue;
                    }
                }

                // Empty numbers and the literal "ME" are dropped without a lookup.
                if (ciq == null || TextUtils.isEmpty(ciq.number) || ciq.number.equals("ME")) {
                    continue;
                }

                queryContactsDatabase(ciq);
            }
        }

        /**
         * On the first miss for a number, inserts the EMPTY placeholder inside the lock and queues
         * a lookup outside it, so a number shown on many rows is queued only once. Returns null
         * both on a miss and while the lookup is pending.
         */
        private ContactInfo getCachedContact(String number, int position) {
            ContactInfo cachedContact;
            synchronized (mContactsDbCache) {
                cachedContact = mContactsDbCache.get(number);
                if (cachedContact == null) {
                    mContactsDbCache.put(number, ContactInfo.EMPTY);
                }
            }

            if (cachedContact == null) {
                enqueueRequest(number, position, number);
            } else if (cachedContact == ContactInfo.EMPTY) {
                cachedContact = null;
            }
            return cachedContact;
        }

        /**
         * Sends a synthetic ACTION_DOWN at the centre of the view, e.g. a 100 by 40 view at screen
         * (20, 300) gets (70, 320). The play button reacts on ACTION_DOWN, so this lets the Enter
         * and centre keys start playback.
         */
        private void performTouch(View v) {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            int width = v.getWidth();
            int height = v.getHeight();
            float x = xy[0] + width / 2.0f;
            float y = xy[1] + height / 2.0f;

            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    0);

            v.dispatchTouchEvent(motionEvent);
        }

        /**
         * Fills one row from the event at the cursor: touch, key and focus handlers on the bubble,
         * contact lookups, photo and colour by direction, the description text, location text and
         * map preview, and for voice notes the play button, seek bar and status.
         */
        public void bindView(View view, Context context, final Cursor callLogCursor) {
            PttContactBadge photoView;
            Media media = null;
            final int row = callLogCursor.getPosition();
            final ConversationItemViews views = (ConversationItemViews) view.getTag();
            final ConversationEvent conversationEvent = ConversationEventDAO
                    .getEvent(callLogCursor);

            // The row view itself swallows every touch; taps and long presses are handled by the
            // bubble's own listener instead.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });

            // Media is loaded only when the event has a media id of zero or more; otherwise the
            // voice-note section below is skipped.
            if (conversationEvent.getMediaId() >= 0) {
                media = new MediaDAO()
                        .getMedia(getActivity(), conversationEvent.getMediaId());
            }

            final Media capturedMedia = media;
            View.OnTouchListener backgroundTouchListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Control rows ignore touches; other rows go through the tap and long-press
                    // logic in onTouchBubble.
                    if (conversationEvent.getType() != ConversationEvent.EventType.Control) {
                        onTouchBubble(views, event, conversationEvent);
                    }
                    return true;
                }
            };

            if (views.bubble != null) {
                views.bubble.setOnTouchListener(backgroundTouchListener);
                views.bubble.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = false;
                        // Enter acts only on key down, while the centre key is accepted on any
                        // action. Rows without media open details for calls outside crowds and for
                        // alerts; media rows press the play button.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if (capturedMedia == null) {
                                ConversationEvent.EventType type = conversationEvent.getType();
                                if ((mCrowd == null && type == ConversationEvent.EventType.Call)
                                        || type == ConversationEvent.EventType.Alert) {
                                    openCallDetails(getListView().getPositionForView(v));
                                }
                            } else if (views.vn_play_btn != null) {
                                performTouch(views.vn_play_btn);
                            }
                            result = true;
                        }
                        return result;
                    }
                });

                views.bubble.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Focus gives the bubble its pressed tint and losing focus restores the
                        // normal one.
                        tintBubble(view, conversationEvent.getDirection(), hasFocus);
                    }
                });
            }

            if (mUserPhoto == null) {
                setUserPhoto();
            }

            // process contact photo and person name here!
            ContactInfo cachedContact = null;
            // One-to-one conversations look up their own address; crowds look up the owner's
            // address instead. The originator is looked up whenever the event has one.
            if (mCrowd == null) {
                cachedContact = getCachedContact(mConversation.getAddress(),
                        callLogCursor.getPosition());
            }

            ContactInfo cachedOwnerContact = null;
            if (mCrowd != null
                    && !TextUtils.isEmpty(mCrowd.getOwnerAddress())) {
                cachedOwnerContact = getCachedContact(mCrowd.getOwnerAddress(),
                        callLogCursor.getPosition());
            }

            ContactInfo cachedOriginatorContact = null;
            if (!TextUtils.isEmpty(conversationEvent.getOriginatorAddress())) {
                cachedOriginatorContact = getCachedContact(
                        conversationEvent.getOriginatorAddress(),
                        callLogCursor.getPosition());
            }

            if (conversationEvent.getType() != ConversationEvent.EventType.Control) {
                photoView = views.photoView;
                // The placeholder is set first so a recycled badge does not show the previous
                // row's photo while the lookup is pending.
                photoView.setImageResource(R.drawable.ic_contact_picture_holo_light);

                // Avoid dispatching pressed state to photo if parent is pressed
                // or not clickable and parent is disabled.
                photoView.setDontPressWithParent(true);

                switch (conversationEvent.getDirection()) {
                    case Incoming: {
                        // SRC_ATOP colours only the opaque pixels of the bubble drawable, so its
                        // shape is kept.
                        views.bubble.getBackground().setColorFilter(
                                ContextCompat.getColor(getActivity(), R.color.bubble_incoming),
                                PorterDuff.Mode.SRC_ATOP);
                        // The conversation contact's photo takes priority over the originator's;
                        // with neither resolved, the placeholder stays.
                        if (cachedContact != null) {
                            photoView = getPhoto(photoView, callLogCursor.getPosition(),
                                    cachedContact);
                        } else if (cachedOriginatorContact != null) {
                            photoView = getPhoto(photoView, callLogCursor.getPosition(),
                                    cachedOriginatorContact);
                        }
                        // For crowd call numbers the badge opens the event's originator, otherwise
                        // the conversation address.
                        if (ContactUtils
                                .isCrowdCallNumber(mConversation.getAddress())) {
                            photoView.assignContactFromPhone(
                                    conversationEvent.getOriginatorAddress(), true);
                        } else {
                            photoView.assignContactFromPhone(
                                    mConversation.getAddress(), true);
                        }
                        break;
                    }

                    case Outgoing:
                        views.bubble.getBackground().setColorFilter(
                                ContextCompat.getColor(getActivity(), R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
                        if (mUserPhoto != null)

                            photoView.setImageBitmap(mUserPhoto);
                        photoView.assignContactFromPhone(null, true);
                        break;

                }
            }

            String name = null;
            String eventDescriptionName = null;

            // Display name: crowd alias first, then the resolved contact name, then the raw
            // address.
            if (mCrowd != null) {
                name = mCrowd.getAlias();
            } else if (cachedContact != null) {
                name = cachedContact.name;
            } else {
                name = mConversation.getAddress();
            }

            if (conversationEvent.getType() != ConversationEvent.EventType.Media) {

                // Width budget is the fragment view width minus four dash margins and two dash
                // widths, e.g. 1080 minus (4 x 16 + 2 x 8) gives 1000.
                if (mMsgMaxWidth == 0) {
                    int static_margin = getResources()
                            .getDimensionPixelSize(R.dimen.conv_dash_line_margin) * 4
                            + getResources().getDimensionPixelSize(
                                    R.dimen.conv_dash_width)
                            * 2;
                    mMsgMaxWidth = ConversationListFragment.this.getView().getWidth() - static_margin;
                }

                eventDescriptionName = cachedOriginatorContact != null ? cachedOriginatorContact.name
                        : null;
                String myName = cachedOwnerContact != null ? cachedOwnerContact.name : null;

                String ownerAddress = null;
                if (mCrowd != null) {
                    ownerAddress = mCrowd.getOwnerAddress();
                }

                // The paint and width are passed so the description can be measured against the
                // space available.
                String eventDescription = ConversationEventUtils.getEventDescription(
                        getActivity(),
                        conversationEvent,
                        name,
                        eventDescriptionName,
                        ownerAddress,
                        myName,
                        views.line1View.getPaint(),
                        mMsgMaxWidth);
                views.line1View.setText(eventDescription);
            }

            // Cleared first so a recycled holder cannot keep the previous row's location for
            // onMapReady.
            views.locationInfo = null;
            final LocationInfo location = conversationEvent.getLocation(getActivity());

            if (location != null) {
                final String nameForIcon = name;
                final String nameForMap = name;

                // Used by the map handlers to open the full-screen map.
                if (cachedContact != null && cachedContact.photoId > 0) {
                    callerPhoto = ContactUtils.loadCircledContactPhoto(context,
                            cachedContact.photoId, 45, 45, null);
                } else {
                    callerPhoto = ContactUtils.loadCircledContactPhoto(context,
                            -1, 45, 45, null);
                }

                views.locationInfo = location;
                if (location.getDescription() != null) {
                    views.extraInfoView.setText(location.getDescription());
                    views.extraInfoView.setVisibility(View.VISIBLE);
                } else {

                    // Resolves the description off the main thread. The background step fills in
                    // the same LocationInfo object it returns, so location and result are one
                    // object; each step checks that the activity is still alive.
                    new AsyncTask<LocationInfo, Void, LocationInfo>() {

                        @Override
                        protected void onPreExecute() {
                            if (MainService.hasConnection((PrivateCallActivity) getActivity())) {
                                views.extraInfoView.setVisibility(View.VISIBLE);
                            } else {
                                views.extraInfoView.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        protected LocationInfo doInBackground(LocationInfo... params) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                new LocationDAO().locationLookup(getActivity(), params[0]);
                            }

                            return params[0];
                        }

                        @Override
                        protected void onPostExecute(LocationInfo result) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (result.getDescription() == null) {
                                    views.extraInfoView.setVisibility(View.GONE);
                                } else {
                                    views.extraInfoView.setText(location
                                            .getDescription());
                                    views.extraInfoView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }.execute(location);
                }

                // Map previews are created only for the last row, only while dispatch is active,
                // and only when not talking.
                if ((MainApp.getInstance().getIpDispatch() != null)
                        && (MainApp.getInstance().getIpDispatch().getDispatchState() != Dispatch.DispatchState.IDLE)
                        && callLogCursor.isLast()
                        && !PttUtils.isPttTalking()) {

                    // MapsInitializer must run before map objects are used; the view is then
                    // tracked in mMaps so it receives lifecycle calls.
                    MapsInitializer.initialize(getActivity());
                    views.initializeMapView();
                    if (views.mapView != null) {
                        mMaps.add(views.mapView);
                        views.mapView.setVisibility(View.VISIBLE);
                    }
                }

                // set map screen if map is visible
                if ((views.mapView != null) &&
                        (views.mapView.getVisibility() == View.VISIBLE) &&
                        (views.mapView.getMap() != null)) {

                    views.locationIconView.setVisibility(View.GONE);

                    views.mapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng loc_click) {
                            ((PrivateCallActivity) getActivity()).setMapScreen(location,
                                    ConversationListFragment.this.callerPhoto, nameForMap);
                        }
                    });

                    views.mapView.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            ((PrivateCallActivity) getActivity()).setMapScreen(location,
                                    ConversationListFragment.this.callerPhoto, nameForMap);
                            return true;
                        }
                    });
                } else if (views.locationIconView != null) {
                    views.locationIconView.setVisibility(View.VISIBLE);
                }

                // set mapscreen when map-icon is touched
                if (views.locationIconView != null) {
                    // Acts only with a connection and only on ACTION_DOWN. With map services
                    // available it opens the full-screen map, otherwise it shows the GPS error
                    // dialog; other events are not consumed.
                    views.locationIconView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean result = false;
                            PrivateCallActivity activity = ((PrivateCallActivity) getActivity());

                            if (MainService.hasConnection(activity)) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    result = true;

                                    if (activity.areServicesAvailable()) {
                                        activity.setMapScreen(location,
                                                ConversationListFragment.this.callerPhoto, nameForIcon);
                                    } else {
                                        activity.showGPSErrorDialog();
                                    }
                                }
                            }
                            return result;
                        }
                    });
                }

            } else if (views.extraInfoView != null) {
                // Rows without a location hide the extra info line so a recycled view does not
                // keep an old address.
                views.extraInfoView.setVisibility(View.GONE);
            }

            /******************* Voice Note Related Tasks *********************************/
            if (media != null && views.statusView != null) {
                views.statusView.setVisibility(View.VISIBLE);

                setMediaStatusText(views.statusView, media.getStatus());

                if (row >= 0) {
                    if (mStatusList.get(row) == VoiceNoteStatus.VOICENOTE_READY) {
                        mStatusList.put(row, VoiceNoteStatus.VOICENOTE_READY);
                    }

                    // A playing row shows the pause icon and becomes the bar UpdateTimerTask
                    // drives, starting at the current position, e.g. 12500 ms gives step 50.
                    if (mStatusList.get(row) == VoiceNoteStatus.VOICENOTE_PLAYING) {
                        views.vn_play_btn
                                .setImageResource(R.drawable.ic_action_voicenote_pause);
                        mPlaybar = views.playbar;
                        mPlaybar.setProgress(mNdmClient.getCurrentPosition() / 250);
                        mPlaybar.setOnSeekBarChangeListener(mPlaybarListener);
                        mProgressText = views.playbar_text_progress;
                    } else if (mStatusList.get(row) == VoiceNoteStatus.VOICENOTE_PAUSED) {
                        views.vn_play_btn
                                .setImageResource(R.drawable.ic_action_voicenote_play);
                        if (mPlaybar != null) {
                            views.playbar.setProgress(mPlaybar.getProgress());
                        }
                        mPlaybar = views.playbar;
                        mPlaybar.setOnSeekBarChangeListener(mPlaybarListener);
                        mProgressText = views.playbar_text_progress;
                        mProgressText.startAnimation(mTextAnimation);
                        int currentSliderPosition = mPlaybar.getProgress();
                        mProgressText
                                .setText(
                                        String.format("%d:%02d",
                                                currentSliderPosition
                                                        * 250 / 1000 / 60,
                                                currentSliderPosition
                                                        * 250 / 1000 % 60));
                    } else {
                        views.vn_play_btn
                                .setImageResource(R.drawable.ic_action_voicenote_play);
                    }
                }

                int voiceNoteState = VoiceNote.getVoiceNoteState();

                // Dragging the seek bar is wired only when the voice-note state is 0 and no
                // dispatch call is active.
                if (voiceNoteState == 0 && !PttUtils.isDispatchCallActive()) {

                    final Media capturedMediaForSeek = media;
                    // ACTION_DOWN loads the note, checks the file and stops polling; ACTION_MOVE
                    // maps the finger to a step; ACTION_UP or cancel seeks there through
                    // mPlaybarListener.
                    views.playbar.setOnTouchListener(new View.OnTouchListener() {
                        int progress;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int max = v.getWidth();

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:

                                    currentRow = row;

                                    String filename = capturedMediaForSeek.getPath();
                                    mVoiceNote.setFileName(filename);
                                    mVoiceNoteFile = new File(filename);

                                    // A missing file leads to the offer to delete the record
                                    // instead of playing.
                                    if ((mVoiceNoteFile != null && !mVoiceNoteFile.exists())
                                            || mVoiceNoteFile == null) {
                                        deleteCurrentVNRecord(conversationEvent);
                                        return true;
                                    }

                                    mVoiceNoteLength = VoiceNote.getVoiceNoteDuration(filename);
                                    mMaxPlaybarLevel = mVoiceNoteLength / 250;
                                    views.playbar.setMax(mMaxPlaybarLevel);
                                    mPlaybarListener.onStartTrackingTouch((SeekBar) v);

                                    break;

                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    mPlaybarListener.onStopTrackingTouch((SeekBar) v);
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    // Finger x over the bar width gives the fraction of the bar,
                                    // e.g. x 100 on a 400 px bar with 120 steps gives step 30,
                                    // i.e. 7500 ms; values outside the bar are clamped to 0 or the
                                    // maximum.
                                    progress = (int) ((event.getX() / max) * mMaxPlaybarLevel);
                                    progress = (progress < 0) ? 0 : (progress > mMaxPlaybarLevel) ? mMaxPlaybarLevel
                                            : progress;
                                    views.playbar.setProgress(progress);
                                    mPlaybarListener.onProgressChanged(
                                            (SeekBar) v,
                                            progress, true);
                                    mPlaybar = views.playbar;
                                    break;
                                default:
                                    break;
                            }

                            // Updated after every event so the play button can tell whether the
                            // user switched rows.
                            previousRow = currentRow;

                            return true;
                        }
                    });
                }

                final Media capturedMediaForPlay = media;

                // Play button logic on ACTION_DOWN. When storage access has to be requested first,
                // the handler returns, passing a runnable that clicks the button later.
                views.vn_play_btn.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            PrivateCallActivity activity =
                                    (PrivateCallActivity) getActivity();
                            final Runnable playVoicenote = new Runnable() {
                                @Override
                                public void run() {
                                    views.vn_play_btn.performClick();
                                }
                            };
                            if (!activity.requestStorageTo(playVoicenote)) {
                                return true;
                            }

                            int voiceNoteState = VoiceNote.getVoiceNoteState();
                            // Playback is refused in voice-note state 2 or during a dispatch call.
                            if (voiceNoteState != 2 && !PttUtils.isDispatchCallActive()) {

                                currentRow = row;
                                Message message = new Message();

                                String filename = capturedMediaForPlay.getPath();
                                mVoiceNoteFile = new File(filename);

                                if ((mVoiceNoteFile != null && !mVoiceNoteFile.exists())
                                        || mVoiceNoteFile == null) {
                                    deleteCurrentVNRecord(conversationEvent);
                                    return true;
                                }

                                mVoiceNoteLength = VoiceNote.getVoiceNoteDuration(filename);

                                // Switching to another row stops the old note if it is playing,
                                // marks the old row ready and the new row playing, restarts
                                // polling, seeks to the bar's position when above zero and starts
                                // playback.
                                if (currentRow != previousRow && previousRow != -1) {

                                    if (mTimerTask != null) {
                                        mTimerTask.cancel();
                                    }

                                    if (isVoiceNoteBeingPlayed) {
                                        mVoiceNote.stop();
                                    }

                                    mStatusList.put(previousRow, VoiceNoteStatus.VOICENOTE_READY);
                                    mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_PLAYING);

                                    mVoiceNote.setFileName(filename);
                                    message.what = TIMER_STARTED;

                                    mHandler.sendMessage(message);
                                    int pos = views.playbar.getProgress();
                                    if (pos > 0) {
                                        mVoiceNote.seek(pos * 250);
                                    }
                                    mVoiceNote.play();
                                } else if (mStatusList.get(currentRow) == VoiceNoteStatus.VOICENOTE_READY) {

                                    mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_PLAYING);
                                    message.what = TIMER_STARTED;
                                    mHandler.sendMessage(message);
                                    mVoiceNote.setFileName(filename);

                                    int pos = views.playbar.getProgress();
                                    if (pos > 0) {
                                        mVoiceNote.seek(pos * 250);
                                    }
                                    mVoiceNote.play();

                                } else if (mStatusList.get(currentRow) == VoiceNoteStatus.VOICENOTE_PAUSED) {

                                    mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_PLAYING);
                                    message.what = TIMER_STARTED;
                                    mHandler.sendMessage(message);

                                    int pos = views.playbar.getProgress();
                                    if (pos > 0) {
                                        mVoiceNote.seek(pos * 250);
                                    }
                                    mVoiceNote.play();

                                } else if (mStatusList.get(currentRow) == VoiceNoteStatus.VOICENOTE_PLAYING) {

                                    mStatusList.put(currentRow, VoiceNoteStatus.VOICENOTE_PAUSED);
                                    message.what = TIMER_PAUSED;
                                    mHandler.sendMessage(message);

                                    mVoiceNote.pause();

                                }

                                previousRow = currentRow;
                            } else {
                                OLog.v(TAG, "In recording or in PC/GC call, cannot play");
                            }
                        }
                        // Still passes the event to the button's own handling so pressed state and
                        // clicks keep working.
                        view.onTouchEvent(event);

                        return true;
                    }
                });

                // Duration text for this row's own file, e.g. 95000 ms shows as 1:35.
                int duration = VoiceNote
                        .getVoiceNoteDuration(media.getPath());
                views.playbar_text_duration
                        .setText(String.format("%d:%02d", duration / 1000 / 60, duration / 1000 % 60));

            } else if (media != null) {
                OLog.w(TAG,
                        "Voice Note item cannot be properly displayed in the Conversation View");
            }
        }

        /**
         * Received notes hide the status line; any status other than sent, failed, delivered or
         * received shows as pending.
         */
        private void setMediaStatusText(TextView statusView, Media.MediaStatus status) {
            switch (status) {
                case Sent:
                    statusView.setText(getResources().getString(R.string.vn_status_sent));
                    break;

                case Failed:
                    statusView.setText(getResources().getString(R.string.vn_status_failed));
                    break;

                case Delivered:
                    statusView.setText(getResources().getString(R.string.vn_status_delivered));
                    break;

                case Received:
                    statusView.setText(" ");
                    statusView.setVisibility(View.GONE);
                    break;

                default:
                    statusView.setText(getResources().getString(R.string.vn_status_pending));
                    break;
            }
        }

        /**
         * Called by the voice-note engine; posts TIMER_STOPPED so the reset runs on the adapter
         * handler's thread.
         */
        @Override
        public void resetVoiceNoteComponents() {
            Message message = new Message();
            message.what = TIMER_STOPPED;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Shown when a voice-note file is missing; confirming deletes the conversation event for that
     * note.
     */
    private void deleteCurrentVNRecord(final ConversationEvent event) {
        currentAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.vn_filedelete_title)
                .setMessage(R.string.vn_filedeleted)
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.vn_deletevn,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (event != null) {
                                    new ConversationEventDAO().deleteEvent(getActivity(), event);
                                }
                            }
                        })
                .create();
        currentAlertDialog.show();
    }

    /**
     * True only for media events whose media is delivered or failed.
     */
    private boolean voicenoteResendAllowed(ConversationEvent event) {
        boolean result = false;

        if (event.getType() == ConversationEvent.EventType.Media) {
            Media media = new MediaDAO().getMedia(getActivity(), event.getMediaId());

            if (media.getStatus() == Media.MediaStatus.Delivered
                    || media.getStatus() == Media.MediaStatus.Failed) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Picks the pressed or normal colour for the bubble's direction; any direction other than
     * incoming uses the theme colours.
     */
    private void tintBubble(View view, ConversationEvent.EventDirection direction, boolean tintIt) {

        int tintColor = 0;

        if (direction == ConversationEvent.EventDirection.Incoming) {
            if (tintIt) {
                tintColor = ContextCompat.getColor(getActivity(),
                        R.color.bubble_incoming_pressed);
            } else {
                tintColor = ContextCompat.getColor(getActivity(),
                        R.color.bubble_incoming);
            }
        } else {
            if (tintIt) {
                tintColor = ContextCompat.getColor(getActivity(),
                        R.color.theme_color_pressed);
            } else {
                tintColor = ContextCompat.getColor(getActivity(),
                        R.color.theme_color);
            }
        }

        Drawable bubble = view.getBackground();
        bubble.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Tap and long-press detection for bubbles. ACTION_DOWN tints the bubble and schedules
     * mLongPressed after 500 ms; ACTION_UP cancels it and either opens the context menu or, for a
     * short press, opens details; moving more than 150 px on either axis, e.g. from y 200 to y
     * 360, cancels the press.
     */
    private void onTouchBubble(final ConversationItemViews views, MotionEvent event,
            final ConversationEvent conversationEvent) {
        // Only handle the touch while the bubble is still attached to a list row
        if ((views.bubble.getParent() != null) && (views.bubble.getParent().getParent() != null)) {

            int position = 0;

            try {
                // Finds the list position from the bubble's parent row; failures are logged and
                // the touch is ignored.
                position = getListView().getPositionForView((View) views.bubble.getParent());
            } catch (Exception e) {
                OLog.e(TAG, "error in getPositionForView " + e.toString());
                return;
            }

            mActiveBubble = views.bubble;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mIsOnTouch = true;
                    mPressTime = SystemClock.elapsedRealtime();

                    tintBubble(mActiveBubble, conversationEvent.getDirection(), true);

                    mHandler.postDelayed(mLongPressed, LONG_PRESS_TIME);

                    mXPosition = event.getX();
                    mYPosition = event.getY();

                    break;
                }

                case MotionEvent.ACTION_UP: {
                    long now = SystemClock.elapsedRealtime();
                    long pressDuration = now - mPressTime;

                    mHandler.removeCallbacks(mLongPressed);

                    if ((mIsOnTouch)) {
                        // Covers a press held past the limit when the runnable has not run yet; if
                        // it has run, mIsOnTouch is already false.
                        if (pressDuration > LONG_PRESS_TIME) {
                            mActiveBubble.showContextMenu();
                        } else {
                            Cursor cursor = (Cursor) mAdapter.getItem(position);
                            if (cursor == null) {
                                return;
                            }

                            ConversationEvent.EventType type = conversationEvent.getType();
                            // Short taps open details only for calls outside crowds and for
                            // alerts.
                            if ((mCrowd == null && type == ConversationEvent.EventType.Call)
                                    || type == ConversationEvent.EventType.Alert) {
                                openCallDetails(position);
                            }
                        }

                        mIsOnTouch = false;
                    }

                    tintBubble(mActiveBubble, conversationEvent.getDirection(), false);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mHandler.removeCallbacks(mLongPressed);
                    mIsOnTouch = false;

                    tintBubble(mActiveBubble, conversationEvent.getDirection(), false);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float intermediatePressX = event.getX();
                    float intermediatePressY = event.getY();

                    float moveDiffX = Math.abs(mXPosition - intermediatePressX);
                    float moveDiffY = Math.abs(mYPosition - intermediatePressY);

                    if ((moveDiffX > MAX_MOVE_DISTANCE) || (moveDiffY > MAX_MOVE_DISTANCE)) {
                        mIsOnTouch = false;
                        mHandler.removeCallbacks(mLongPressed);
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Runs on the fragment handler 500 ms after touch-down unless removed; clearing mIsOnTouch
     * keeps the following ACTION_UP from acting again.
     */
    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            mIsOnTouch = false;
            mActiveBubble.showContextMenu();
        }
    };

    /**
     * Tags the badge with the row position and photo id, then asks the shared photo cache for the
     * bitmap. The load callback applies a later bitmap only if the badge's tag still carries the
     * same photo id, so a recycled badge never gets another row's photo.
     */
    private PttContactBadge getPhoto(PttContactBadge photoView, int cursorPosition,
            ContactInfo cachedInfo) {

        photoView.setTag(new PhotoInfo(cursorPosition, cachedInfo.photoId));

        // Both a contact id and a photo id above zero are needed; otherwise the badge keeps the
        // placeholder.
        if (cachedInfo.personId > 0 && cachedInfo.photoId > 0) {
            Bitmap photo;
            photo = PttPhotoCache.getInstance(getActivity()).getPhoto(
                    cachedInfo.photoId, new PttPhotoCache.PhotoLoadedListener() {

                        @Override
                        public void photoLoaded(long photoId, Bitmap bitmap) {
                            synchronized (photoView) {
                                final Bitmap bmp = bitmap;

                                Object photoTag = photoView.getTag();

                                if (photoTag != null && photoTag instanceof PhotoInfo
                                        && ((PhotoInfo) photoTag).photoId == photoId) {
                                    // The bitmap is applied through post so the view is changed on
                                    // its UI thread.
                                    photoView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            photoView.setImageBitmap(bmp);
                                        }
                                    });
                                }
                            }
                        }
                    });

            photoView.setImageBitmap(photo);
        }

        return photoView;
    }

    /**
     * Row view holder stored in each row's tag. It is also the map-ready callback, so each
     * GoogleMap reference belongs to the row whose MapView produced it.
     */
    public static final class ConversationItemViews implements OnMapReadyCallback {
        PttContactBadge photoView;

        TextView line1View;

        TextView extraInfoView;

        TextView groupSize;

        ImageView ptxAttachmentIconView;

        MapView mapView;

        ImageView locationIconView;

        SeekBar playbar;

        TextView statusView;

        TextView playbar_text_progress;

        TextView playbar_text_duration;

        LocationInfo locationInfo;

        ImageView vn_play_btn;

        LinearLayout bubble;

        GoogleMap map;

        /**
         * Keeps the map for the recycler listener and places the marker for the row's current
         * location; with no location set, the map is left as it is.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;

            if (locationInfo != null) {
                setMapLocation(map, locationInfo.getLatLng());
            }
        }

        public ConversationItemViews() {
        }

        /**
         * Does nothing when the row has no MapView, as on devices where findAndCacheViews skips
         * the map.
         */
        public void initializeMapView() {
            if (mapView != null) {
                /**
                 * Initialises the MapView by calling its lifecycle methods.
                 */
                // Initialise the MapView
                mapView.onCreate(null);
                // Set the mapView to being ready (required to ensure onMapReady gets called)
                mapView.onResume();
                // Retrieve the GoogleMap asynchronously (onMapReady gets called at this point)
                mapView.getMapAsync(this);
            }
        }
    }
}
