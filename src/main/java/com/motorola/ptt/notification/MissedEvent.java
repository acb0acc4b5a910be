/*
 * Holds one missed event and turns it into notification text. validate checks the event before
 * use, getMissedEventType maps its type to a string, and getContactName resolves the sender's name
 * from contacts at most once per object. Whether the event belongs to a crowd depends only on
 * whether a crowd id is present.
 */
package com.motorola.ptt.notification;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.ptx.app.ContactUtils;

/**
 * One event of the missed-event notification, as NotificationBoss records them. Event types:
 * 0 in-call alert, 1 missed private call, 2 voice note, 3 failed voice note, 4 missed group call,
 * 5 missed call alert, 6 missed full duplex call, 7 added to a crowd, 8 crowd deleted, 9 missed
 * crowd call. Crowd events carry the crowd's alias and address (its id on the server).
 */
public class MissedEvent {
    /**
     * Highest type validate accepts; types run from 0 to 9.
     */
    private static final int MAX_EVENT_TYPE = 9;

    private final Context mContext;
    private final String mContactNumber;
    private final int mEventType;
    private final String mCrowdAlias;
    private final String mCrowdId;
    private String mContactName;
    /**
     * Set on the first getContactName call even when the lookup finds nothing, so a miss is kept
     * as null too.
     */
    private boolean mContactNameLoaded;

    public MissedEvent(Context context, String contactNumber, int eventType) {
        // With no crowd id, this event never counts as a crowd one.
        this(context, contactNumber, eventType, null, null);
    }

    public MissedEvent(Context context, String contactNumber, int eventType, String crowdAlias,
            String crowdId) {
        mContext = context;
        mContactNumber = contactNumber;
        mEventType = eventType;
        mCrowdAlias = crowdAlias;
        mCrowdId = crowdId;
    }

    /**
     * A crowd event needs its crowd; any other needs the number it came from.
     */
    public boolean validate() {
        if (mEventType < 0 || mEventType > MAX_EVENT_TYPE) {
            return false;
        }
        // Example: type 7 with crowd id "" is a crowd event, because the id is not null, yet fails
        // here; type 1 with number "" fails too.
        return isCrowd() ? !TextUtils.isEmpty(mCrowdId) : !TextUtils.isEmpty(mContactNumber);
    }

    public int getEventType() {
        return mEventType;
    }

    public boolean isCrowd() {
        // Only null decides; an empty id still makes a crowd event.
        return mCrowdId != null;
    }

    public String getCrowdAlias() {
        return mCrowdAlias;
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getContactNumber() {
        return mContactNumber;
    }

    /**
     * The name of the contact holding the number, looked up once; null without a number, without
     * contacts permission or when no contact has it.
     */
    public String getContactName() {
        if (!mContactNameLoaded) {
            // Set before the lookup so a failed or empty lookup is not retried.
            mContactNameLoaded = true;
            if (!TextUtils.isEmpty(mContactNumber)
                    && PermissionManager.hasContactsPermissions(mContext)) {
                Cursor c = ContactUtils.getPTTByNumber(mContext.getContentResolver(),
                        mContactNumber);
                // The finally closes the cursor even when reading throws.
                try {
                    if (c != null && c.moveToFirst()) {
                        // Only the first matching row's name is used.
                        mContactName = c.getString(ContactUtils.PTT_NAME_COLUMN);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return mContactName;
    }

    /**
     * What happened, as the notification's text.
     */
    public CharSequence getMissedEventType() {
        switch (mEventType) {
            case 0:
                return mContext.getText(R.string.conversation_incoming_alert);
            case 1:
                return mContext.getText(R.string.conversation_incoming_missed_ptt);
            case 2:
                return mContext.getText(R.string.conversation_incoming_vn);
            case 3:
                return mContext.getText(R.string.vn_status_failed);
            case 4:
                return mContext.getText(R.string.conversation_incoming_missed_tg);
            case 5:
                return mContext.getText(R.string.conversation_incoming_missed_alert);
            case 6:
                return mContext.getText(R.string.conversation_incoming_missed_full_duplex);
            case 7:
                return mContext.getText(R.string.conversation_crowd_added_you);
            case 8:
                return mContext.getText(R.string.crowd_deleted);
            case 9:
                // Only crowd calls name the caller; the contact name is preferred, with the raw
                // number when no name is found.
                String name = getContactName();
                return mContext.getString(R.string.conversation_incoming_missed_crowd_from,
                        TextUtils.isEmpty(name) ? mContactNumber : name);
            default:
                // Reached only for types that validate rejects.
                return "";
        }
    }
}
