/*
 * Holds one crowd member's name, PTT number and photo id, with equality, hashing and ordering
 * built on the name and the number only. Two contacts that differ just in photo id are equal, so
 * lookups such as the adapter's contains treat them as one.
 */
package com.motorola.ptt.crowd.ui;

public class CrowdMemberContact implements Comparable<CrowdMemberContact> {

    private String mName;

    private String mPttNumber;

    /**
     * Stored as an int; getPhotoId widens it to long.
     */
    private int mPhotoId;


    public String getName() {
        return mName;
    }


    public void setName(String name) {
        mName = name;
    }


    public long getPhotoId() {
        return mPhotoId;
    }


    public String getPttNumber() {
        return mPttNumber;
    }


    public void setPttNumber(String pttNumber) {
        mPttNumber = pttNumber;
    }


    public void setPhotoId(int photoId) {
        mPhotoId = photoId;
    }


    /**
     * Combines name and number with the usual 31 multiplier, hashing null as 0, which matches
     * equals ignoring the photo id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPttNumber == null) ? 0 : mPttNumber.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CrowdMemberContact other = (CrowdMemberContact) obj;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mPttNumber == null) {
            if (other.mPttNumber != null)
                return false;
        } else if (!mPttNumber.equals(other.mPttNumber))
            return false;
        return true;
    }


    @Override
    public String toString() {
        return mName;
    }


    /**
     * Orders by name, then by number when names tie; e.g. two "Ann" entries with numbers "100" and
     * "200" order by "100".compareTo("200"), which is negative. Identical or equal contacts give
     * 0, and if either name is null no comparison is made and the result stays 0.
     */
    @Override
    public int compareTo(CrowdMemberContact another) {
        int result = 0;
        if (this != another && !this.equals(another)) {
            CrowdMemberContact other = another;
            if (mName != null && other.mName != null) {
                //First compare contact name
                result = mName.compareTo(other.mName);
                //If name is the same, compare phone number
                if (result == 0) {
                    // When the names tie, the numbers decide the order; a missing PTT number sorts
                    // first.
                    if (mPttNumber == null) {
                        result = -1;
                    } else if (other.mPttNumber == null) {
                        result = 1;
                    } else {
                        result = mPttNumber.compareTo(other.mPttNumber);
                    }
                }
            }
        }
        return result;
    }

}
