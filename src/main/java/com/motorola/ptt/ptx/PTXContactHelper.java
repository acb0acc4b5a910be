/*
 * Turns a received contact into a MyInfo record by reading the insert extras of a VNormalContacts
 * intent. Phones are read slot by slot and packed into the first free phone field, with their
 * Android phone type mapped to a MyInfo type. PTT ids go to a field picked by the type extra that
 * comes with them. E-mails are compacted so the first field is filled first. Any other VContacts
 * subtype, and null, yield null.
 */
package com.motorola.ptt.ptx;

import android.content.Intent;
import android.provider.ContactsContract;

import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.ptx.app.VContacts;
import com.motorola.ptt.ptx.app.VNormalContacts;

/**
 * helper provide constants and useful methods for contact related operations
 */
public class PTXContactHelper {
    public static boolean DBG = false;
    public static String TAG = "PTXContactHelper";
    private static final boolean DBGV = false;

    public static String MYINFO = "MYINFO_INTINT";
    public static String VIEW_CONTACT_KEY = "vcontact";

    public static String ACTION_VIEW_MYINFO = "com.motorola.ptt.ptx.ACTION_PTX_VIEW_MYINFO";
    public static String ACTION_VIEW_MYINFO_XMPP = "com.motorola.ptt.ptx.ACTION_PTX_VIEW_MYINFO_XMPP";
    public static String ACTION_VIEW_CONTACT = "com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACT";

    public static final int TYPE_PTT1 = 1;
    public static final int TYPE_PTT2 = 2;
    public static final int TYPE_WIFI = 3;

    /**
     * Parallel to intent_phones_type_array: index i of both arrays names the value and type extras
     * of the same phone slot, so both must keep the same length and order.
     */
    private static String[] intent_phones_array = { //
    ContactsContract.Intents.Insert.PHONE, //
            ContactsContract.Intents.Insert.SECONDARY_PHONE, //
            ContactsContract.Intents.Insert.TERTIARY_PHONE };

    private static String[] intent_phones_type_array = { //
    ContactsContract.Intents.Insert.PHONE_TYPE, //
            ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, //
            ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE };

    /**
     * Parallel to intent_ptt_type_array: "PTT" pairs with "PTT_TYPE" and "PTT2" with "PTT2_TYPE".
     */
    private static String[] intent_ptt_array = { //
    "PTT", "PTT2" };

    private static String[] intent_ptt_type_array = { //
    "PTT_TYPE", //
            "PTT2_TYPE" };

    /**
     * Returns null unless vContact is a VNormalContacts; a null argument also fails the instanceof
     * test and returns null.
     */
    public static MyInfo getMyInfoFromVContact(VContacts vContact) {
        MyInfo myInfo = null;

        if (vContact instanceof VNormalContacts) {
            VNormalContacts vNormalContacts = (VNormalContacts) vContact;
            Intent dataIntent = vNormalContacts.getIntentUsingInsertedExtras();

            myInfo = new MyInfo();

            String name = dataIntent.getStringExtra(ContactsContract.Intents.Insert.NAME);
            myInfo.setName(name);

            MyInfo.InfoType infotype = MyInfo.InfoType.Other;
            for (int i = 0; i < intent_phones_type_array.length; i++) {

                // A slot with no type extra reads -1 and falls through to the default case, so it
                // is stored as Other.
                int type = dataIntent.getIntExtra(intent_phones_type_array[i], -1);
                String value = dataIntent.getStringExtra(intent_phones_array[i]);

                // Reset on each pass so a slot never inherits the type of the slot before it.
                infotype = MyInfo.InfoType.Other;
                switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    infotype = MyInfo.InfoType.Home;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    infotype = MyInfo.InfoType.Mobile;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    infotype = MyInfo.InfoType.Work;
                    break;
                default:
                    break;
                }

                // Null slots are skipped and values fill the first free field, so a lone
                // TERTIARY_PHONE ends up in phone1. A third non-null phone is dropped once phone1
                // and phone2 are set.
                if (value != null) {
                    if (myInfo.getPhone1() == null) {
                        myInfo.setPhone1(value);
                        myInfo.setPhone1Type(infotype);
                    }
                    else if (myInfo.getPhone2() == null) {
                        myInfo.setPhone2(value);
                        myInfo.setPhone2Type(infotype);
                    }
                }
            }

            // The target field comes from the type value, not the index. For example, PTT_TYPE=2
            // stores the "PTT" extra in ptt2. If both slots map to the same field, the second one
            // ("PTT2") overwrites the first, and a missing type (-1) stores nothing.
            for (int i = 0; i < intent_ptt_type_array.length; i++) {

                int type = dataIntent.getIntExtra(intent_ptt_type_array[i], -1);
                switch (type) {
                case TYPE_PTT1:
                    myInfo.setPtt1(dataIntent.getStringExtra(intent_ptt_array[i]));
                    break;
                case TYPE_PTT2:
                case TYPE_WIFI:
                    myInfo.setPtt2(dataIntent.getStringExtra(intent_ptt_array[i]));
                    break;
                default:
                    break;
                }
            }

            String mail1 = dataIntent.getStringExtra(ContactsContract.Intents.Insert.EMAIL);
            // Mail types are fixed by position (primary Home, secondary Work), not read from the
            // intent.
            MyInfo.InfoType mail1Type = MyInfo.InfoType.Home;

            String mail2 = dataIntent.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL);
            MyInfo.InfoType mail2Type = MyInfo.InfoType.Work;

            // Example: EMAIL absent and SECONDARY_EMAIL "a@b" gives mail1 "a@b" with type Work,
            // and mail2 left unset.
            if (mail1 == null && mail2 != null) {
                mail1 = mail2;
                mail1Type = mail2Type;
                mail2 = null;
            }

            if (mail1 != null) {
                myInfo.setMail1(mail1);
                myInfo.setMail1Type(mail1Type);
            }

            if (mail2 != null) {
                myInfo.setMail2(mail2);
                myInfo.setMail2Type(mail2Type);
            }

        }

        return myInfo;
    }

}
