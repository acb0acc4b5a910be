/*
 * Mutable holder for a crowd update: alias, address, a normalized alias, active flag, version, and
 * separate lists of members to add and to remove. Unlike CrowdData, its member lists are never
 * null, because both start empty and the setters swap null for a new empty list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.crowd;

import java.util.ArrayList;
import java.util.List;

public class CrowdUpdateMessageData {

    private String mAlias;
    private String mAddress;
    private String mAliasNormalized;
    /**
     * The defaults match CrowdData: active true and version -1.
     */
    private boolean mActive = true;
    private int mVersion = -1;
    private List<String> mMembersToAdd = new ArrayList<String>();
    private List<String> mMembersToRemove = new ArrayList<String>();;

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String mAlias) {
        this.mAlias = mAlias;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getAliasNormalized() {
        return mAliasNormalized;
    }

    public void setAliasNormalized(String aliasNormalized) {
        this.mAliasNormalized = aliasNormalized;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int mVersion) {
        this.mVersion = mVersion;
    }

    public List<String> getMembersToAdd() {
        return mMembersToAdd;
    }

    public void setMembersToAdd(List<String> mMembersToAdd) {
        // Passing null resets to an empty list; a non-null list is stored by reference, so the
        // caller and this object share it.
        this.mMembersToAdd = (mMembersToAdd == null ? new ArrayList<String>() : mMembersToAdd);
    }

    public List<String> getMembersToRemove() {
        return mMembersToRemove;
    }

    public void setMembersToRemove(List<String> mMembersToRemove) {
        this.mMembersToRemove = (mMembersToRemove == null ? new ArrayList<String>() : mMembersToRemove);
    }
}
