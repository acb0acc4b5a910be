/*
 * Mutable value object for one conversation row that can cross Android component boundaries
 * through a Parcel. The id and the two foreign ids start at -1 to mean unset; getters are public
 * while most setters are package-private, so only code in this package can change those fields.
 */
package com.motorola.ptt.conversation;

import android.os.Parcel;
import android.os.Parcelable;

public class Conversation implements Parcelable {
    private long mId;
    private String mAddress;
    private long mAndroidContactId;
    private long mCrowdId;
    private long mLastEventTimestamp;
    private boolean mHasNewEvents;
    private boolean mShareLocationEnabled;

    /**
     * -1 marks the ids as unset; the DAO leaves negative contact and crowd ids out of the values
     * it writes.
     */
    public Conversation() {
        mId = -1;
        mAndroidContactId = -1;
        mCrowdId = -1;
    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Write-once: a second call throws once a non-null address is stored, though a null address
     * can still be replaced.
     */
    public void setAddress(String address) {
        if (mAddress != null) {
            throw new IllegalArgumentException("Cannot change an existing conversation address");
        }
        mAddress = address;
    }

    public long getAndroidContactId() {
        return mAndroidContactId;
    }

    void setAndroidContactId(long androidContactId) {
        mAndroidContactId = androidContactId;
    }

    public long getCrowdId() {
        return mCrowdId;
    }

    void setCrowdId(long crowdId) {
        mCrowdId = crowdId;
    }

    public long getLastEventTimestamp() {
        return mLastEventTimestamp;
    }

    void setLastEventTimestamp(long lastEventTimestamp) {
        mLastEventTimestamp = lastEventTimestamp;
    }

    public boolean hasNewEvents() {
        return mHasNewEvents;
    }

    void setHasNewEvents(boolean hasNewEvents) {
        mHasNewEvents = hasNewEvents;
    }

    public boolean isShareLocationEnabled() {
        return mShareLocationEnabled;
    }

    void setShareLocationEnabled(boolean shareLocationEnabled) {
        mShareLocationEnabled = shareLocationEnabled;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other or every later field shifts.
     */
    private Conversation(Parcel in) {
        mId = in.readLong();
        mAddress = in.readString();
        mAndroidContactId = in.readLong();
        mCrowdId = in.readLong();
        mLastEventTimestamp = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false.
        mHasNewEvents = (in.readInt() > 0) ? true : false;
        mShareLocationEnabled = (in.readInt() > 0) ? true : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mAddress);
        dest.writeLong(mAndroidContactId);
        dest.writeLong(mCrowdId);
        dest.writeLong(mLastEventTimestamp);
        dest.writeInt(mHasNewEvents ? 1 : 0);
        dest.writeInt(mShareLocationEnabled ? 1 : 0);
    }

    /**
     * Required by the Parcelable contract so a Parcel can rebuild single instances and arrays of
     * this type.
     */
    public static final Parcelable.Creator<Conversation> CREATOR =
            new Parcelable.Creator<Conversation>() {
                @Override
                public Conversation createFromParcel(Parcel in) {
                    return new Conversation(in);
                }

                @Override
                public Conversation[] newArray(int size) {
                    return new Conversation[size];
                }
            };
}
