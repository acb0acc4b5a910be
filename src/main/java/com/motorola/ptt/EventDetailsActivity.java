/*
 * Shows one group of conversation events for a single address: a contact header, a list of the
 * events, and a menu entry that deletes the whole group. onCreate reads the conversation and the
 * event array from the intent extras, picks the first MyInfo id found, and binds the events to the
 * nested adapter. onResume loads the contact's name and photo once contacts permission is held,
 * and a content observer reloads them when that contact changes. The photo is decoded on a
 * background task. A push-to-talk key press dials the address as a group or private call.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.ui.MyInfoAttachmentActivity;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

public class EventDetailsActivity extends BaseActivity {

    private static final String TAG = EventDetailsActivity.class.getSimpleName();

    private ImageView mPhotoView;
    private TextView mName;
    private ImageView mContactDetail;
    private ListView mListView;
    private Conversation mConversation;
    private String mAddress = null;
    private ConversationEvent[] mEvents;
    private ContentObserver mContentObserver;
    private Uri mContactLookupUri;
    private ImageView mMyinfoImage;
    private long mMyInfoId = -1;

    private static final int MENU_ITEM_DELETE = 1;

    private static final int REQUEST_CODE_CONTACT_PERMISSION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_detail);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mName = (TextView) findViewById(R.id.name);
        mContactDetail = (ImageView) findViewById(R.id.contact_details_image);
        mMyinfoImage = (ImageView) findViewById(R.id.ptx_button);

        // Both extras must be present, because getExtras() and the returned array are used without
        // null checks.
        mConversation = (Conversation) getIntent().getExtras().get("extra_conversation_thread_id");

        Parcelable[] eventsParcels = getIntent().getExtras().getParcelableArray("extra_conversation_group_id");
        // copyOf with an array class builds a new ConversationEvent[] holding the same elements,
        // giving the adapter, the title logic and the delete call a typed array.
        mEvents = Arrays.copyOf(eventsParcels, eventsParcels.length, ConversationEvent[].class);

        mAddress = mConversation.getAddress();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // getBarTitle reads mEvents[0], so it must run after the array is copied above.
        getSupportActionBar().setTitle(getBarTitle());

        // Stops at the first event whose MyInfo id is not -1; for example ids -1, 7, 9 give 7. If
        // every id is -1, the field stays -1 and the button is never made visible.
        for (int i = 0; i < mEvents.length && mMyInfoId == -1; i++)
        {
            if (mEvents[i].getMyInfoId() != -1)
            {
                mMyInfoId = mEvents[i].getMyInfoId();
            }

        }

        if (mMyInfoId != -1)
        {
            mMyinfoImage.setVisibility(View.VISIBLE);
        }

        EventsAdapter adapter = new EventsAdapter(mEvents);
        mListView.setAdapter(adapter);

        // The request code links this check to onRequestPermissionsResult, which opens the contact
        // detail if that code comes back granted.
        mContactDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionManager.hasContactsPermissions(EventDetailsActivity.this,
                        REQUEST_CODE_CONTACT_PERMISSION)) {
                    showNativeContactDetail();
                } else {
                    OLog.v(TAG, "Contact permission has not been granted");
                }
            }
        });

        mMyinfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyInfoDetail();
            }
        });

        // The observer unregisters itself before reloading because loadContactInfo registers it
        // again whenever it finds a contact, so each reload ends with one registration.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getContentResolver().unregisterContentObserver(mContentObserver);
                loadContactInfo();
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();

        // With no current account, MainActivity is started in a new task and this activity is
        // finished.
        Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            Intent mainAct = new Intent(this, MainActivity.class);
            mainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainAct);
            finish();
        }

        // Early wakeup of the address starts here and is stopped in onPause, so it covers only the
        // time the screen is in the foreground.
        if (!TextUtils.isEmpty(mAddress)) {
            MainApp.getInstance().startEarlyWakeupOfTarget(mAddress);
        }

        // update contact info if not already loaded
        if (mContactLookupUri == null) {
            // Without contacts permission, the raw address is shown as the name and no lookup is
            // made.
            if (PermissionManager.hasContactsPermissions(this)) {
                loadContactInfo();
            } else {
                OLog.v(TAG, "Contact permission has not been granted to EventDetailsActivity");
                mName.setText(mAddress);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_CONTACT_PERMISSION) {
            if (PermissionManager.verifyPermissions(grantResults)) {
                // The contact is loaded first because showNativeContactDetail does nothing while
                // mContactLookupUri is null.
                if (mContactLookupUri == null) {
                    loadContactInfo();
                }
                showNativeContactDetail();
            } else {
                OLog.v(TAG, "Contact permission has not been granted");
                // The warning is shown only when the user has blocked further prompts; a plain
                // denial just logs.
                if(PermissionManager.isContactsNeverAskAgainChecked(this)){
                    PermissionManager.showContactsWarning(this);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /******************************************************************************
     * Interface
     *******************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                // After confirmation, every event in this group is deleted. Both exception types
                // are caught and logged, so finish() runs whether or not the delete succeeded.
                new AlertDialog.Builder(this)
                    .setMessage(R.string.conversation_single_item_delete_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                new ConversationEventDAO().deleteEvents(EventDetailsActivity.this,
                                        Arrays.asList(mEvents));
                            } catch (RemoteException e) {
                                OLog.e(TAG, "Unable to delete events", e);
                            } catch (OperationApplicationException e) {
                                OLog.e(TAG, "Unable to delete events", e);
                            }
                            finish();
                        }
                    })
                    .create()
                    .show();
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    /******************************************************************************
     * Contact Photo and Info
     *******************************************************************************/
    private void loadContactInfo() {
        // Matches the address against the contacts phone lookup; the address is URI-encoded so
        // characters such as '+' or '#' survive as one path segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mAddress));
        String[] projection = new String[] {
                PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME,
                PhoneLookup.PHOTO_URI
        };
        Cursor c = getContentResolver().query(uri, projection, null, null, null);

        try {
            if (c != null && c.moveToFirst()) {
                // Columns are read by index, so these positions must follow the projection order:
                // id, lookup key, display name, photo URI.
                long contactId = c.getLong(0);
                String lookupKey = c.getString(1);
                mContactLookupUri = Contacts.getLookupUri(contactId, lookupKey);
                String name = c.getString(2);
                String photoUri = c.getString(3);

                // An empty display name falls back to the address.
                mName.setText(TextUtils.isEmpty(name) ? mAddress : name);

                if (photoUri != null) {
                  // photoUri only decides whether a photo exists; the task is handed the lookup
                  // URI and reads the photo through the contacts provider.
                  BitmapWorkerTask imageLoager =   new BitmapWorkerTask(mPhotoView);
                  imageLoager.execute(mContactLookupUri);
                } else {
                    mPhotoView.setImageResource(R.drawable.ic_contact_picture_180_holo_dark);
                }

                // notifyForDescendants is true, so changes under the contact's URI also fire the
                // observer; onDestroy removes it using the same mContactLookupUri check.
                if (mContactLookupUri != null) {
                    getContentResolver().registerContentObserver(
                            mContactLookupUri, true, mContentObserver);
                }
            } else {
                // When no contact matches, INVISIBLE hides the details button but keeps its space
                // in the header layout.
                mName.setText(mAddress);
                mContactDetail.setVisibility(View.INVISIBLE);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private String formatDate(long timestamp) {

        String dateString;

        // The second test catches yesterday: adding one day (86,400,000 ms) to a time from
        // yesterday lands on today. The relative form then uses one-day resolution and switches to
        // an absolute date beyond two days.
        if (DateUtils.isToday(timestamp) || DateUtils.isToday(timestamp + 86400000L)) {
            // Show relative date for today or yesterday
            dateString = (String) DateUtils.getRelativeDateTimeString(
                    this,
                    timestamp,
                    86400000L,
                    86400000L * 2,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                );
        } else {
            // Older events get an absolute date with weekday, year and time of day.
            dateString = DateUtils.formatDateRange(
                    this,
                    timestamp,
                    timestamp,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR
                );
        }

        return dateString;
    }

    private void showNativeContactDetail() {

        // Opens the system contact view only when a contact was found; otherwise the click does
        // nothing.
        if (mContactLookupUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, mContactLookupUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        }
    }

    private void showMyInfoDetail() {

        Intent intent = new Intent(this, MyInfoAttachmentActivity.class);
        // Can only be reached through the button, which is shown only when mMyInfoId is not -1.
        intent.putExtra("motorola.intent.extra.MYINFO_XMPP", mMyInfoId);
        startActivity(intent);
    }

    /******************************************************************************
     * List View Adapter
     ******************************************************************************/

    private final class EventsAdapter extends BaseAdapter implements
                                                          android.view.View.OnClickListener {

        private final ConversationEvent[] events;

        private Drawable mDrawableIncoming;
        private Drawable mDrawableOutgoing;
        private Drawable mDrawableMissed;

        private Drawable mDrawableIncomingAlert;
        private Drawable mDrawableOutgoingAlert;
        private Drawable mDrawableMissedAlert;

        private Drawable mDrawableLocationIcon;

        public EventsAdapter(ConversationEvent[] events) {
            this.events = events;

            mDrawableIncoming = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_log_list_incoming_call);
            mDrawableOutgoing = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_log_list_outgoing_call);
            mDrawableMissed = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_log_list_missed_call);

            mDrawableIncomingAlert = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_log_list_incoming_alert);
            mDrawableOutgoingAlert = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_log_list_outgoing_alert);
            mDrawableMissedAlert = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_log_list_missed_alert);
            mDrawableLocationIcon = ContextCompat.getDrawable(EventDetailsActivity.this,
                    R.drawable.ic_call_detail_location_pin);

        }

        @Override
        public int getCount() {
            return events.length;
        }

        @Override
        public Object getItem(int position) {
            return events[position];
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since events are addressed only by their index in the fixed
            // array.
            return position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = (Intent) v.getTag();
            EventDetailsActivity.this.startActivity(intent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row;

            // Reuses a recycled row when the list offers one and inflates a new row only when it
            // does not.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.call_detail_list_item, parent, false);
            } else {
                row = convertView;
            }

            final ConversationEvent event = events[position];

            row.setTag(event);

            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView text = (TextView) row.findViewById(R.id.text1);
            TextView date = (TextView) row.findViewById(R.id.date);
            TextView duration = (TextView) row.findViewById(R.id.duration);
            ImageView locationIcon = (ImageView) row.findViewById(R.id.location_icon);

            date.setText(formatDate(event.getTimestamp()));

            // Only calls have a duration; other event types hide that field.
            if (event.getType() != ConversationEvent.EventType.Call) {
                duration.setVisibility(View.GONE);
            } else {
                duration.setText(formatDuration(event.getDuration()));
            }

            if (event.getLocationId() != -1) {
                locationIcon.setImageDrawable(mDrawableLocationIcon);
                locationIcon.setVisibility(View.VISIBLE);

                // Opens the map on ACTION_DOWN and returns true for every touch, so the pin
                // consumes the whole gesture.
                locationIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            LocationInfo location = event.getLocation(EventDetailsActivity.this);
                            // Locale.ENGLISH forces '.' as the decimal separator, so coordinates
                            // stay parseable on devices using ','. The same point is passed as the
                            // centre and as the query at zoom 17.
                            String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=17&q=%f,%f",
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    location.getLatitude(), location.getLongitude());
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(uri));
                            EventDetailsActivity.this.startActivity(intent);
                        }
                        return true;
                    }
                });
            } else {
                locationIcon.setVisibility(View.GONE);
            }


            text.setText(ConversationEventUtils.getEventDescription(EventDetailsActivity.this,
                    event));

            // For calls and alerts, a missed event wins over direction. Otherwise incoming and
            // outgoing pick their own icon. Control events show no icon.
            switch (event.getType()) {
                case Call:
                    if (event.isMissed()) {
                        icon.setImageDrawable(mDrawableMissed);
                    } else if (event.getDirection() == ConversationEvent.EventDirection.Incoming) {
                        icon.setImageDrawable(mDrawableIncoming);
                    } else {
                        icon.setImageDrawable(mDrawableOutgoing);
                    }
                    break;

                case Alert:
                    if (event.isMissed()) {
                        icon.setImageDrawable(mDrawableMissedAlert);
                    } else if (event.getDirection() == ConversationEvent.EventDirection.Incoming) {
                        icon.setImageDrawable(mDrawableIncomingAlert);
                    } else {
                        icon.setImageDrawable(mDrawableOutgoingAlert);
                    }
                    break;
                case Control:
                    icon.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            return row;
        }
    }

    /**
     * Splits seconds into minutes and remainder: 125 gives minutes 2 and seconds 5, while 45 skips
     * the branch and gives 0 and 45.
     */
    private String formatDuration(long duration) {
        long minutes = 0;
        long seconds = duration;

        if (duration >= 60) {
            minutes = duration / 60;
            seconds -= minutes * 60;
        }

        return getString(R.string.callDetailsDurationFormat, String.valueOf(minutes),
                String.valueOf(seconds));
    }

    private String getBarTitle() {

        // The title comes from the first event only, so the caller must supply at least one event.
        ConversationEvent event = mEvents[0];

        String barTitle;

        switch(event.getType()) {
            case Alert:
                barTitle = getString(R.string.details_alert);
                break;
            case Call:
                // Call subtypes are found by ordinal, so the stored number must match the
                // declaration order of EventCallSubtype.
                switch (ConversationEvent.EventCallSubtype.values()[event.getSubtype()]) {
                    case Crowd:
                        barTitle = getString(R.string.details_crowd);
                        break;
                    case Private:
                        barTitle = getString(R.string.details_ptt_call);
                        break;
                    default:
                        barTitle = getString(R.string.details);
                        break;
                }
                break;
            case Control:
                // Both talkgroup join and leave events share the talkgroup title; other control
                // subtypes get the generic one.
                switch (ConversationEvent.EventControlSubtype.valueOf(event.getSubtype())) {
                    case TalkgroupJoined:
                    case TalkgroupLeft:
                        barTitle = getString(R.string.details_tg);
                        break;
                    default:
                        barTitle = getString(R.string.details);
                        break;
                }
                break;
            default:
                barTitle = getString(R.string.details);
                break;
        }

        return barTitle;
    }

    /******************************************************************************
     * Lifecycle
     *******************************************************************************/

    @Override
    protected void onPause() {
        // Balances startEarlyWakeupOfTarget in onResume.
        MainApp.getInstance().stopEarlyWakeupOfTarget();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The observer is registered only after a contact was found, which is exactly when
        // mContactLookupUri is set.
        if (mContactLookupUri != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }

        super.onDestroy();
    }

    /******************************************************************************
     * Menu
     *******************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item id must equal MENU_ITEM_DELETE so that onOptionsItemSelected shows the delete
        // confirmation.
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.conversation_remove_from_list);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    /******************************************************************************
     * Key handler
     *******************************************************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        // Dials only on the first press (repeat count 0) and only with a known address. Addresses
        // matching the talkgroup pattern get a group call, and all others get a private call. The
        // key is then consumed.
        if (PttUtils.isPttKeycode(keyCode, this) && event.getRepeatCount() <= 0
                && !TextUtils.isEmpty(mAddress)) {
            if (ContactUtils.isTalkGroupNumberRex(mAddress)) {
                PttUtils.dialGroup(this, mAddress);
            } else {
                PttUtils.dialPrivate(this, mAddress, true);
            }
        } else if (!MainApp.handleKey(this, keyCode, event)) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean result;

        // Releases go to MainApp first, mirroring onKeyDown, so its key handling sees both down
        // and up events.
        if (MainApp.handleKey(this, keyCode, event)) {
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * A weak reference lets the image view be garbage-collected if the activity goes away
         * before decoding finishes.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }


        @Override
        protected Bitmap doInBackground(Uri... params) {
            Uri photoUri = params[0];
            // Runs off the UI thread; true asks for the high-resolution photo when the contact has
            // one.
            InputStream photoInputStream =
                    Contacts.openContactPhotoInputStream(getContentResolver(), photoUri, true);

            return BitmapFactory.decodeStream(photoInputStream);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A decode that yields no bitmap shows the default contact picture instead.
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.ic_contact_picture_180_holo_dark);
                    }
                }
            }
        }

    }
}
