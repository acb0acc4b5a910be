/*
 * Abstract base for contacts exchanged as a compact binary record (an icard), with factory methods
 * that choose a concrete subclass from a content URI or from the record bytes. A record holds two
 * header bytes, a name length in characters, the name at two bytes per character, an item count,
 * and then items of type, subtype, data length and data. getContactType walks this layout far
 * enough to classify the record, and getVcontactFromByteArray turns that result and the intent
 * action into a VNormalContacts, VTalkGroup or VMyInfo.
 */
package com.motorola.ptt.ptx.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.PTXContactHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public abstract class VContacts {
    /**
     * When true, getContactType logs a hex dump of every record it classifies.
     */
    private static final boolean LOCAL_LOGV = true;

    public static final String TAG = "VContacts";

    public static final String NORMAL_CONTACT = "content://com.android.contacts/contacts";
    public static final String TALKGROUP_CONTACT = "content://com.android.contacts/contacts-talkgroup";
    public static final String SDG_CONTACT = "content://com.android.contacts/contacts-sdg";

    public static final int INVALID_TYPE = -1;

    public static final int ICARD_INVALID = -1;
    public static final int ICARD_MAIN = 0;
    public static final int ICARD_PRIVATE = 1;
    public static final int ICARD_PRIVATE_WIFI = 24;
    public static final int ICARD_HOME = 2;
    public static final int ICARD_WORK = 3;
    public static final int ICARD_MOBILE = 4;
    public static final int ICARD_FAX = 5;
    public static final int ICARD_PAGER = 6;
    public static final int ICARD_TALKGROUP = 7;
    public static final int ICARD_CHAT = 8;
    public static final int ICARD_OTHER = 9;
    public static final int ICARD_EMAIL = 10;
    public static final int ICARD_HUB = 11;
    public static final int ICARD_SDG = 12;
    public static final int ICARD_SCR_PRIVATE = 13;
    public static final int ICARD_PRIVATE2 = 14;
    public static final int ICARD_EMAIL2 = 15;
    public static final int ICARD_MSG_GROUP = 16;
    public static final int ICARD_UNKNOWN = 25;

    public static final int ICARD_NULL = 255;
    public static final int ICARD_VCARD = 254;

    public static final int ICARD_PB_TYPE_MAX_NUM = 26;

    public static final int VCARD_NAME_MAX_LENGTH = 20;

    /**
     * Results of getContactType; a record with no SDG or group-like item is classed as a
     * consolidated (ordinary) entry.
     */
    public static final int CONTACT_TYPE_SDG_ENTRY = 1000;
    public static final int CONTACT_TYPE_TALKGROUP_ENTRY = 1001;
    public static final int CONTACT_TYPE_CONSOLIDATED_ENTRY = 1002;

    /**
     * Supplies CONNECT_NAME, CONNECT_NUMBER and CONNECT_TIME to toIcardIntent; null until
     * setCallerInfo is called.
     */
    private Map mCallerInfo = null;

    public abstract String getName();

    public abstract void printContact();

    public abstract byte[] toIcard();

    public abstract String toIcardStr();

    public abstract Intent getInsertOrEditIntent();

    public abstract Uri addContact(Context context);

    public abstract void editContact(Context context, long personID);

    public void setCallerInfo(Map _caller) {
        mCallerInfo = _caller;
    }

    /**
     * Precondition: setCallerInfo must have supplied a map, because its values are read and cast
     * to String, String and Long with no null check. The record is Base64-encoded so it can travel
     * as a string extra, and the subclass's insert-or-edit intent is embedded as its URI string.
     */
    public Intent toIcardIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(PTXContactHelper.VIEW_CONTACT_KEY, new String(Base64.encodeBase64(toIcard())));
        intent.putExtra("CONNECT_NAME", (String) mCallerInfo.get("CONNECT_NAME"));
        intent.putExtra("CONNECT_NUMBER", (String) mCallerInfo.get("CONNECT_NUMBER"));
        intent.putExtra("CONNECT_TIME", (Long) mCallerInfo.get("CONNECT_TIME"));
        intent.putExtra(PTXContactHelper.MYINFO, getInsertOrEditIntent().toURI());
        OLog.v(TAG, intent.toURI().toString());
        return intent;
    }

    public ArrayList<Map> toArrayList() {
        return null;
    }

    /**
     * Only an exact string match on the owner-data URI yields a VMyInfo; every other URI is read
     * as an ordinary contact.
     */
    public static VContacts getVcontact(ContentResolver resolver, Uri uri, String action) throws VContactException {
        if (uri.toString().equals(VMyInfo.MYINFO_URI)) {
            return new VMyInfo(resolver, uri);
        }
        return new VNormalContacts(resolver, uri);
    }

    /**
     * Scans items in order and returns on the first one that decides the type, so a talkgroup item
     * placed before an SDG item makes a talkgroup entry. Example: bytes 254, 0, 1, two name bytes,
     * 1, 7 give nameLen 1, skip two name bytes, items 1, item type ICARD_TALKGROUP, result
     * CONTACT_TYPE_TALKGROUP_ENTRY. Running out of bytes falls back to
     * CONTACT_TYPE_CONSOLIDATED_ENTRY.
     */
    public static int getContactType(byte[] icd) {
        if (LOCAL_LOGV) {
            OLog.v(TAG, "getContactType data is:" + VContactUtil.getHexString(icd));
        }
        int type = CONTACT_TYPE_CONSOLIDATED_ENTRY;
        
        ByteArrayInputStream bin = new ByteArrayInputStream(icd);

        bin.read();
        bin.read();
        int nameLen = bin.read();
        if (nameLen < 0) {
            return type;
        }

        // Names take two bytes per character, so the length byte is doubled to skip them.
        byte[] nameArray = new byte[nameLen * 2];
        try {
            bin.read(nameArray);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // At end of stream read returns -1, so the loop runs zero times and the default type
        // stands.
        int items = bin.read();
        for (int i = 0; i < items; i++) {
            int itemType = bin.read();
            switch (itemType) {
                case VContacts.ICARD_SDG:
                    type = CONTACT_TYPE_SDG_ENTRY;
                    return type;
                case VContacts.ICARD_TALKGROUP:
                case VContacts.ICARD_HUB:
                case VContacts.ICARD_MSG_GROUP:
                    type = CONTACT_TYPE_TALKGROUP_ENTRY;
                    return type;
                default:     
                    // skip the sub type and the item data
                    bin.read();
                    // Other items are skipped using their one-byte data length; -1 here means the
                    // record ended early.
                    int itemCount = bin.read();
                    if (itemCount < 0) {
                        return type;
                    }
                    byte[] item = new byte[itemCount];
                    bin.read(item, 0, itemCount);
                    break;
            }
        }
        return type;
    }

    public static VContacts getVcontactFromStr(ContentResolver resolver, String icard, String action) {
        byte[] icd = Base64.decodeBase64(icard.getBytes());
        return getVcontactFromByteArray(resolver, icd, action);
    }

    /**
     * Either of the two my-info actions forces a VMyInfo whatever the record holds. Otherwise the
     * parsed type picks the subclass, and an SDG entry yields null, so callers must handle a null
     * result.
     */
    public static VContacts getVcontactFromByteArray(ContentResolver resolver, byte[] icd, String action) {
        int type = getContactType(icd);
        if ((action == null)
                || !(action.equals("motorola.intent.action.PTX_MYINFO") || action
                        .equals(PTXContactHelper.ACTION_VIEW_MYINFO))) {
            if (type == CONTACT_TYPE_CONSOLIDATED_ENTRY) {
                return new VNormalContacts(resolver, icd);
            } else if (type == CONTACT_TYPE_TALKGROUP_ENTRY) {
                return new VTalkGroup(icd);
            } else {
                return null;
            }
        } else {
            return new VMyInfo(resolver, icd);
        }
    }

    /**
     * Writes the name in the layout getContactType and VTalkGroup read back: one byte counting
     * characters, then the Unicode bytes from VContactUtil. Returns false only for a null stream;
     * a null or empty name becomes a single zero length byte.
     */
    static public boolean writeVCardName(ByteArrayOutputStream os, String name) {
        if (os == null) {
            return false;
        }
        if (name == null || name.equals("")) {
            os.write(0);
            return true;
        } else {
            // Example: a 25-character name is written as length 20 followed by its first 20
            // characters, keeping the count well inside one byte.
            if (name.length() > VCARD_NAME_MAX_LENGTH) {
                name = name.substring(0, VCARD_NAME_MAX_LENGTH);
            }
            os.write(name.length());
            byte[] unicode = VContactUtil.getUnicodeArray(name);
            try {
                os.write(unicode);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public boolean isValid() {
        return true;
    }
}
