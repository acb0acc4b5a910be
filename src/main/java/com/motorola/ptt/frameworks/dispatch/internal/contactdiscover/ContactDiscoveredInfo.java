/*
 * Value object whose three fields are final and set only in the constructor, with getters and no
 * setters. One instance can therefore go to listeners without any change afterwards, and null
 * arguments are kept as given.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

/**
 * One contact found by contact discovery: the key asked for (PTN or email, by type) and the UFMI
 * the server knows it under.
 */
public class ContactDiscoveredInfo {
    private final ContactDiscoveryType mType;
    private final String mUfmi;
    private final String mKey;

    public ContactDiscoveredInfo(ContactDiscoveryType type, String ufmi, String key) {
        mType = type;
        mUfmi = ufmi;
        mKey = key;
    }

    public ContactDiscoveryType getType() {
        return mType;
    }

    public String getUfmi() {
        return mUfmi;
    }

    public String getKey() {
        return mKey;
    }
}
