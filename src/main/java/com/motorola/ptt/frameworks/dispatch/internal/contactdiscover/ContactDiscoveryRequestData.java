/*
 * Mutable holder for one contact discovery request: the sender in from, a page number and count,
 * the ContactDiscoveryInfo entries, a list of ufmis strings and the SIM country ISO code. It does
 * no validation, so any of these may be null or zero, and callers fill it either through the full
 * constructor or through the no-arg constructor and setters.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

public class ContactDiscoveryRequestData {
    private String mFrom;
    private int mPage;
    private int mCount;
    private List<ContactDiscoveryInfo> mContacts;
    private List<String> mUfmis;
    private String mSimCountryIsoCode;

    /**
     * Leaves every reference null and page and count at 0 until the setters run.
     */
    public ContactDiscoveryRequestData() {
        super();
    }

    public ContactDiscoveryRequestData(String from, int page, int count,
            List<ContactDiscoveryInfo> contacts, List<String> ufmis,
            String simCountryIsoCode) {

        mFrom = from;
        mPage = page;
        mCount = count;
        // Both lists are stored by reference, so changes the caller later makes to them show up
        // here.
        mContacts = contacts;
        mUfmis = ufmis;
        mSimCountryIsoCode = simCountryIsoCode;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public List<ContactDiscoveryInfo> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactDiscoveryInfo> contacts) {
        mContacts = contacts;
    }

    public List<String> getUfmis() {
        return mUfmis;
    }

    public void setUfmis(List<String> ufmis) {
        mUfmis = ufmis;
    }

    public String getSimCountryIsoCode() {
        return mSimCountryIsoCode;
    }

    public void setSimCountryIsoCode(String simCountryIso) {
        mSimCountryIsoCode = simCountryIso;
    }

    @Override
    public String toString() {
        return "ContactDiscoveryRequestData [mFrom=" + mFrom + ", mPage=" +
            mPage + ", mCount=" + mCount + ", mContacts=" + mContacts +
            ", mUfmis=" + mUfmis + ", mSimCountryIsoCode=" + mSimCountryIsoCode
            + "]";
    }
}
