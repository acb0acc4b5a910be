/*
 * Immutable pair of a ContactDiscoveryType and a key string with value equality, so instances work
 * as keys in hash-based collections.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import android.text.TextUtils;

public class ContactDiscoveryInfo {
    private final ContactDiscoveryType mType;
    private final String mKey;

    public ContactDiscoveryInfo(ContactDiscoveryType type, String key) {
        super();

        mKey = key;
        mType = type;
    }

    public String getKey() {
        return mKey;
    }

    public ContactDiscoveryType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "ContactDiscoveryInfo [type=" + mType + ", key=" + mKey + "]";
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;

        if ((object != null) && (object instanceof ContactDiscoveryInfo)) {
            ContactDiscoveryInfo tgtInfo = (ContactDiscoveryInfo) object;
            // The enum type is compared by identity, and TextUtils.equals counts two null keys as
            // equal, so (EMAIL, null) equals (EMAIL, null).
            equals = (mType == tgtInfo.mType) &&
                TextUtils.equals(mKey, tgtInfo.mKey);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, with null mapping to 0, so equal objects hash alike.
        result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }
}
