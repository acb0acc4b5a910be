/*
 * Mutable holder for one crowd: its alias, address, owner address, an active flag, a version
 * number and a member list, all set and read through plain accessors.
 */
package com.motorola.ptt.frameworks.dispatch.internal.crowd;

import java.util.List;

public class CrowdData {
    private String mAlias;
    private String mAddress;
    private String mOwnerAddress;
    /**
     * A new instance starts active with version -1, and members stay null until setMembers is
     * called, so readers must check for null.
     */
    private boolean mActive = true;
    private int mVersion = -1;
    private List<String> mMembers = null;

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

    public String getOwnerAddress() {
        return mOwnerAddress;
    }

    public void setOwnerAddress(String mOwnerAddress) {
        this.mOwnerAddress = mOwnerAddress;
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

    public List<String> getMembers() {
        return mMembers;
    }

    /**
     * The list is stored as passed, null included.
     */
    public void setMembers(List<String> mMembers) {
        this.mMembers = mMembers;
    }

}
