/*
 * Holds one crowd as stored, with an optional member list. The id and members have package-private
 * setters, so only the crowd package assigns them. CrowdDAO sets the id after a save and attaches
 * members when they are asked for. The other fields are public for callers that build a crowd to
 * save.
 */
package com.motorola.ptt.crowd;

import java.util.List;

/**
 * A row of the crowd table. The address is the crowd's id on the server; a crowd the server has
 * deleted, or this user has left, stays as an inactive row so its conversation keeps its alias.
 * An id of -1 means the row is not stored yet.
 */
public class Crowd {
    private long mId = -1;
    private String mAlias;
    private String mAddress;
    private String mOwnerAddress;
    /**
     * Starts at -1 like the id; CrowdDAO.getCrowdVersion also uses -1 for a missing crowd.
     */
    private int mVersion = -1;
    /**
     * False by default, so a new Crowd saved without calling setActive is stored as inactive.
     */
    private boolean mActive;
    /**
     * Null unless the crowd was read with its members.
     */
    private List<CrowdMember> mCrowdMembers;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getOwnerAddress() {
        return mOwnerAddress;
    }

    public void setOwnerAddress(String ownerAddress) {
        mOwnerAddress = ownerAddress;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public List<CrowdMember> getCrowdMembers() {
        return mCrowdMembers;
    }

    void setCrowdMembers(List<CrowdMember> crowdMembers) {
        mCrowdMembers = crowdMembers;
    }
}
