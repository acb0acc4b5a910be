package com.motorola.ptt.crowd;

/**
 * A row of the crowd_member table: one address in one crowd, with the Android contact it was
 * matched to (-1 when none).
 */
public class CrowdMember {
    private long mId = -1;
    private long mCrowdId = -1;
    private String mAddress;
    private long mAndroidContactId = -1;

    public long getId() {
        return mId;
    }

    public long getCrowdId() {
        return mCrowdId;
    }

    public String getAddress() {
        return mAddress;
    }

    public long getAndroidContactId() {
        return mAndroidContactId;
    }

    void setId(long id) {
        mId = id;
    }

    void setCrowdId(long crowdId) {
        mCrowdId = crowdId;
    }

    void setAddress(String address) {
        mAddress = address;
    }

    void setAndroidContactId(long androidContactId) {
        mAndroidContactId = androidContactId;
    }
}
