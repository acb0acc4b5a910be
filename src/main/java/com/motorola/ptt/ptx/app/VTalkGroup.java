/*
 * Holds a talkgroup contact as a name and a numeric ID kept as decimal text, converting to and
 * from the binary record layout that VContacts classifies. The byte-array constructor reads the
 * record; toIcard, toIcardStr and toArrayList hand the ID back out, while the insert and edit
 * methods do nothing or return null.
 */
package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class VTalkGroup extends VContacts {
    public static final String TAG = "VTalkGroup";

    private static final boolean LOCAL_LOGV = false;

    /**
     * Written by toIcard as the data length byte of the talkgroup item.
     */
    private static int TALKGROUPID_LEN = 8;

    private String mName = null;

    private String talkGroupID = null;

    /**
     * Leaves name and ID null, so isValid returns false.
     */
    public VTalkGroup(Cursor tg) {
    }

    /**
     * Expects the name followed by a single talkgroup item and skips that item's count, type and
     * subtype without checking them. If the stream ends before the name or the ID length,
     * construction stops early and the unread fields stay null.
     */
    public VTalkGroup(byte[] icard) {
        ByteArrayInputStream bin = new ByteArrayInputStream(icard);
        int numofName = 0;
        bin.read();

        bin.read();

        numofName = bin.read();
        if (numofName < 0) {
            return;
        }
        numofName = numofName * 2;
        byte[] nameArray = new byte[numofName];
        try {
            bin.read(nameArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mName = VContactUtil.getStringFromUnicode(nameArray);

        bin.read(); // item count
        bin.read(); // item type
        bin.read(); // sub type

        int talkgrouplen = bin.read(); // talkgroup len
        if (talkgrouplen < 0) {
            return;
        }
        byte[] talkgrouparray = new byte[talkgrouplen];
        try {
            bin.read(talkgrouparray);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The ID bytes are read as an int by VContactUtil and kept as decimal text.
        int tmp = VContactUtil.byteArrayToInt(talkgrouparray);
        talkGroupID = "" + tmp;
    }

    public ArrayList<Map> toArrayList() {
        ArrayList<Map> ret = new ArrayList<Map>();
        Map map = new HashMap();
        // The key is the ICARD_TALKGROUP code autoboxed to Integer.
        map.put(VContacts.ICARD_TALKGROUP, talkGroupID);    
        ret.add(map);
        return ret;
    }
    
    public String getName() {
        return mName;
    }

    public void printContact() {
    }

    /**
     * Requires talkGroupID to hold a decimal int; a null or non-numeric ID makes Integer.parseInt
     * throw NumberFormatException. The item data is written as an int 0 followed by the ID, under
     * a length byte of TALKGROUPID_LEN.
     */
    public byte[] toIcard() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(ICARD_VCARD);
        os.write(0);
        VContacts.writeVCardName(os, mName);

        os.write(1); // item count
        os.write(ICARD_TALKGROUP);
        os.write(0); // sub type
        os.write(TALKGROUPID_LEN); // talkgroup len
        int tmp = Integer.parseInt(talkGroupID);
        try {
            os.write(VContactUtil.intToByteArray(0));
            os.write(VContactUtil.intToByteArray(tmp));
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] icard = null;
        icard = os.toByteArray();
        return icard;
    }

    public Intent getInsertOrEditIntent() {
        return null;
    }

    public Uri addContact(Context context) {
        return null;
    }

    public void editContact(Context context, long personID) {

    }

    public boolean isValid() {
        if ((talkGroupID != null) && !(talkGroupID.equals(""))) {
            return true;
        }
        return false;
    }

    public String toIcardStr() {
        return new String(Base64.encodeBase64(toIcard()));
    }
}
