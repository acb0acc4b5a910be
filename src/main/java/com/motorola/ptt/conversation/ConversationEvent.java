/*
 * Holds one conversation event (a call, alert, media or control record) with its time, duration,
 * direction, missed flag, type and numeric subtype, plus row ids that link it to its conversation,
 * a my-info record, a location and a media item. An id of -1 means no link. Code in the same
 * package sets the package-private id setters after an insert or a cursor read. Parcelling writes
 * the fields in a fixed order and the private constructor reads them back in that same order. The
 * location is loaded lazily on first request and cached.
 */
package com.motorola.ptt.conversation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class ConversationEvent implements Parcelable {
    /**
     * Stays -1 until a stored row id is assigned; ConversationEventDAO.addEvent only reports
     * success once this becomes >= 0.
     */
    private long mId = -1;
    /**
     * Defaults to the construction time in milliseconds, so a new event is stamped "now" unless
     * setTimestamp is called.
     */
    private long mTimestamp = System.currentTimeMillis();
    private long mDuration = 0;
    private EventDirection mDirection = EventDirection.Outgoing;
    private boolean mMissed;
    private EventType mType;
    /**
     * Meaning depends on mType; for Control events the DAO compares it with
     * EventControlSubtype.getValue() numbers such as 6000.
     */
    private int mSubtype;
    private String mOriginatorAddress;
    private String mControlMessageData;

    /**
     * Each link id uses -1 for "none"; the DAO writes the my-info, location and media columns only
     * when the value is >= 0.
     */
    private long mConversationId = -1;
    private long mMyInfoId = -1;
    private long mLocationId = -1;
    private long mMediaId = -1;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public EventDirection getDirection() {
        return mDirection;
    }

    public void setDirection(EventDirection direction) {
        mDirection = direction;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public void setMissed(boolean missed) {
        mMissed = missed;
    }

    public EventType getType() {
        return mType;
    }

    public void setType(EventType type) {
        mType = type;
    }

    public int getSubtype() {
        return mSubtype;
    }

    public void setSubtype(int type) {
        mSubtype = type;
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        mOriginatorAddress = originatorAddress;
    }

    public String getControlMessageData() {
        return mControlMessageData;
    }

    public void setControlMessageData(String controlMessageData) {
        mControlMessageData = controlMessageData;
    }

    public long getConversationId() {
        return mConversationId;
    }

    void setConversationId(long conversationId) {
        mConversationId = conversationId;
    }

    public long getMyInfoId() {
        return mMyInfoId;
    }

    void setMyInfoId(long myInfoId) {
        mMyInfoId = myInfoId;
    }

    public long getMediaId() {
        return mMediaId;
    }

    void setMediaId(long mediaId) {
        mMediaId = mediaId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    /**
     * Returns null when no location id is set. The first call with an id loads the location
     * through LocationDAO and caches it, and later calls return the cached object without a query.
     * If the load yields null, nothing is cached and the next call queries again.
     */
    public LocationInfo getLocation(Context context){
        LocationInfo location = null;
        if (mLocationId != -1) {
            if (mLocation != null) {
                location = mLocation;
            } else {
                LocationDAO dao = new LocationDAO();
                location = dao.getLocation(context, mLocationId);
                mLocation = location;
            }

        }
        return location;
    }


    void setLocationId(long locationId) {
        mLocationId = locationId;
    }

    public enum EventType {
        Call,
        Alert,
        Media,
        Control
    }

    /**
     * Cache for getLocation; writeToParcel does not include it, so an unparcelled copy reloads the
     * location on first use.
     */
    private LocationInfo mLocation;

    public enum EventMediaSubtype {
        TextOnly,
        VoiceNote
    }

    public enum EventCallSubtype {
        Private,
        Talkgroup,
        Crowd,
        FullDuplex
    }

    /**
     * Each control family gets its own numeric range; for example CrowdCallDeleted is 5000 + 5 =
     * 5005 and LocationSharingWaiting is 6000 + 2 = 6002.
     */
    private static int CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE = 4000;

    private static int CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE = 5000;

    private static int CONTROL_SUBTYPE_LOCATION_BASE = 6000;

    public enum EventControlSubtype {
        TalkgroupJoined(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE),
        TalkgroupLeft(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 1),
        CrowdCallJoined(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE),
        CrowdCallLeft(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 1),
        CrowdCallUserAdded(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 2),
        CrowdCallUserRemoved(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 3),
        CrowdCallAliasChanged(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 4),
        CrowdCallDeleted(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 5),
        LocationSharingActivated(CONTROL_SUBTYPE_LOCATION_BASE),
        LocationSharingDeactivated(CONTROL_SUBTYPE_LOCATION_BASE + 1),
        LocationSharingWaiting(CONTROL_SUBTYPE_LOCATION_BASE + 2);

        private int value;

        /**
         * Built in the static block once all constants exist, keyed by getValue(), so a stored
         * subtype number can be turned back into a constant.
         */
        private static SparseArray<EventControlSubtype> sEnumMapping;

        static {
            sEnumMapping = new SparseArray<EventControlSubtype>();

            EventControlSubtype[] values = EventControlSubtype.values();
            for (EventControlSubtype controlSubtype : values) {
                sEnumMapping.put(controlSubtype.getValue(), controlSubtype);
            }
        }

        EventControlSubtype(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup by number; it returns null for numbers outside the table, e.g. 4002. This
         * overloads the built-in valueOf(String) rather than replacing it.
         */
        public static EventControlSubtype valueOf(int val) {
            return sEnumMapping.get(val);
        }

    }

    public enum EventDirection {
        Incoming,
        Outgoing
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, since fields carry no names.
        // mType has no default, so it must be set before parcelling or ordinal() throws
        // NullPointerException.
        dest.writeLong(mId);
        dest.writeLong(mTimestamp);
        dest.writeLong(mDuration);
        // Enums travel as ordinals, so reordering the constants changes what already parcelled or
        // stored values mean.
        dest.writeInt(mDirection.ordinal());
        // Encoded as 1 or 0; the reader treats any value > 0 as true.
        dest.writeInt(mMissed ? 1 : 0);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mSubtype);
        dest.writeString(mOriginatorAddress);
        dest.writeString(mControlMessageData);
        dest.writeLong(mConversationId);
        dest.writeLong(mMyInfoId);
        dest.writeLong(mLocationId);
        dest.writeLong(mMediaId);
    }

    public static final Creator<ConversationEvent> CREATOR =
            new Creator<ConversationEvent>() {

                @Override
                public ConversationEvent createFromParcel(Parcel source) {
                    return new ConversationEvent(source);
                }

                @Override
                public ConversationEvent[] newArray(int size) {
                    return new ConversationEvent[size];
                }

            };

    private ConversationEvent(Parcel source) {
        mId = source.readLong();
        mTimestamp = source.readLong();
        mDuration = source.readLong();
        // Indexes values() with the ordinal written by writeToParcel; an ordinal that is out of
        // range throws ArrayIndexOutOfBoundsException.
        mDirection = EventDirection.values()[source.readInt()];
        mMissed = (source.readInt() > 0) ? true : false;
        mType = EventType.values()[source.readInt()];
        mSubtype = source.readInt();
        mOriginatorAddress = source.readString();
        mControlMessageData = source.readString();
        mConversationId = source.readLong();
        mMyInfoId = source.readLong();
        mLocationId = source.readLong();
        mMediaId = source.readLong();
    }

    /**
     * Leaves the defaults in place: id and links -1, outgoing, not missed, stamped now, and no
     * type.
     */
    public ConversationEvent() {
    }

}
