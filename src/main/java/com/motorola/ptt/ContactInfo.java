/*
 * Mutable holder of one contact's ids, name, number, label and lookup key; EMPTY is a single
 * shared instance with default field values.
 */
package com.motorola.ptt;

public final class ContactInfo {

    public long personId;

    public long photoId;

    public String name;

    public String number;

    public int type;

    public String label;

    public String formattedNumber;

    public String lookupKey;

    public String crowdOwner;
    
    public String crowdOwnerName;

    public static ContactInfo EMPTY = new ContactInfo();
}
