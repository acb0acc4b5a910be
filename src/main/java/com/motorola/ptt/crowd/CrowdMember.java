/*
 * One member's address; the package-private setter means only the crowd package fills it.
 */
package com.motorola.ptt.crowd;

/**
 * A row of the crowd_member table: one address in one crowd.
 */
public class CrowdMember {
    private String mAddress;

    public String getAddress() {
        return mAddress;
    }

    void setAddress(String address) {
        mAddress = address;
    }
}
