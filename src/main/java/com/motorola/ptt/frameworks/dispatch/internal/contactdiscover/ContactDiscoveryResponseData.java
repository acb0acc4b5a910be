/*
 * Mutable holder for a contact discovery reply: an orig string, page and count, a list of
 * ContactDiscoveredInfo entries and a response description. Values go in either through the full
 * constructor or through the no-arg constructor and setters, with no checks on any of them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

public class ContactDiscoveryResponseData {
    public static final String RESPONSE_TYPE_SYNC = "SYNC";
    public static final String RESPONSE_TYPE_ASYNC = "ASYNC";

    private String mOrig;
    private int mPage;
    private int mCount;
    private List<ContactDiscoveredInfo> mContacts;
    private String mResponseDescription;

    /**
     * Leaves references null and page and count at 0.
     */
    public ContactDiscoveryResponseData() {
        super();
    }

    public ContactDiscoveryResponseData(String orig, int page, int count,
            List<ContactDiscoveredInfo> contacts, String responseDescription) {
        super();

        mOrig = orig;
        mPage = page;
        mCount = count;
        // The list is kept by reference, not copied, so changes the caller later makes to it show
        // up in this response.
        mContacts = contacts;
        mResponseDescription = responseDescription;
    }

    public List<ContactDiscoveredInfo> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactDiscoveredInfo> contacts) {
        mContacts = contacts;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public String getOrig() {
        return mOrig;
    }

    public void setOrig(String orig) {
        mOrig = orig;
    }

    public String getResponseDescription() {
        return mResponseDescription;
    }

    public void setResponseDescription(String responseDescription) {
        mResponseDescription = responseDescription;
    }

    @Override
    public String toString() {
        // Prints the contact list through List.toString, which in turn calls toString on each
        // entry.
        return "ContactDiscoveryResponseData [mOrig=" + mOrig + ", mPage=" +
            mPage + ", mCount=" + mCount + ", mContacts=" + mContacts +
            ", mResponseDescription=" + mResponseDescription + "]";
    }
}
