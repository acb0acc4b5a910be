/*
 * Represents the device owner's own contact, built on the ordinary contact parser, and turns it
 * into rows for a settings screen. getSettingArrays loads the owner entry from the owner-data URI,
 * overlays the dispatch ID and line-1 phone number through loadDispatchMgrInfo, then walks phone,
 * contact-method and PTT entries into three parallel arrays of title resource IDs, preference keys
 * and summaries. Each section starts with a separator row whose key is null and whose title is -1.
 * The static lookups map entry type codes to MyinfoConst keys and keys to string resources; an
 * entry whose type has no key gets no row.
 */
package com.motorola.ptt.ptx.app;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VMyInfo extends VNormalContacts {
    public static final String[] MYINFO_PROJECTION = new String[] {
            "contact_id"
    };

    private static final String TAG = "VMyInfo";
    private static final boolean LOCAL_LOGV = false;

    public static final String MYINFO_URI = "content://com.android.contacts/me/owner_data";

    /**
     * Ignores the resolver and returns the fixed owner-data URI.
     */
    public static String getActualMyinfoURI(ContentResolver resolver) {
        return MYINFO_URI;
    }

    public VMyInfo(ContentResolver resolver, Uri uri) throws VContactException {
        super(resolver, uri);
    }

    /**
     * Used by getSettingArrays; after the parent constructor runs, initPTXContact is called on the
     * same URI to load the PTX entries.
     */
    public VMyInfo(ContentResolver resolver, Uri uri, boolean isSettings) throws VContactException {
        super(resolver, uri, isSettings);
        super.initPTXContact(uri);
    }

    public VMyInfo(ContentResolver resolver, byte[] icard) {
        super(resolver, icard);
    }

    /**
     * Applies the prefix to every phone entry; PTT and contact-method entries are left as they
     * are.
     */
    public void addPrefix(String prefix) {
        for (int i = 0; i < mPhoneEntries.size(); i++) {
            PhoneItem phone = (PhoneItem) mPhoneEntries.get(i);
            phone.addPrefix(prefix);
        }
    }

    /**
     * Overwrites loaded data in place: the person is reset to an empty name, the first
     * ICARD_PRIVATE PTT entry is replaced by one carrying the current dispatch ID, and the first
     * phone whose iCard type is ICARD_MOBILE is replaced by one built from the line-1 number.
     * Nothing is added when no matching entry exists, and the phone step is skipped when the
     * line-1 number is empty.
     */
    public void loadDispatchMgrInfo() {
        String line1Number;
        mPerson = new PersonInfo("");

        // set ptx number
        String ptt1Number = MainApp.getInstance().ipDispatch.getDispatchId();
        OLog.v(TAG, "ptt1Number :" + ptt1Number);
        PttItem ptt1 = new PttItem(ICARD_PRIVATE, ptt1Number);
        for (int i = 0; i < mPttEntries.size(); i++) {
            PttItem temp = (PttItem) mPttEntries.get(i);
            if (temp.getType() == ICARD_PRIVATE) {
                mPttEntries.set(i, ptt1);
                break;
            }
        }

        line1Number = TelephonyUtils.getLine1Number(MainApp.getInstance());
        if (TextUtils.isEmpty(line1Number)) {
            return;
        }
        for (int i = 0; i < mPhoneEntries.size(); i++) {
            PhoneItem temp = (PhoneItem) mPhoneEntries.get(i);
            if (temp.getIcardType() == ICARD_MOBILE) {
                OLog.v(TAG, "line1String :" + line1Number);
                PhoneItem mobile = new PhoneItem(line1Number, ICARD_HOME);
                mPhoneEntries.set(i, mobile);
                break;
            }
        }

    }

    private boolean isSettingOn(String key) {
        return true;
    }

    /**
     * Keys on the PhoneItem's getType code, not getIcardType; codes outside 1 to 7 give null, and
     * getSettingArrays then skips that phone.
     */
    public static String getPhoneKeyFromType(PhoneItem phone) {
        String ret = null;
        switch (phone.getType()) {
            case 1:
                ret = MyinfoConst.MYINFO_HOME;
                break;
            case 2:
                ret = MyinfoConst.MYINFO_MOBILE;
                break;
            case 3:
                ret = MyinfoConst.MYINFO_WORK1;
                break;
            case 4:
                ret = MyinfoConst.MYINFO_WORK_FAX;
                break;
            case 5:
                ret = MyinfoConst.MYINFO_WORK2;
                break;
            case 6:
                ret = MyinfoConst.MYINFO_PAPER;
                break;
            case 7:
                ret = MyinfoConst.MYINFO_OTHER;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Codes 1 to 3 map to the three private-call keys. getSettingArrays never asks about code 1,
     * because it skips entries of type ICARD_PRIVATE, which is also 1.
     */
    public static String getPTTKeyFromType(PttItem ptt) {
        String ret = null;
        switch (ptt.getType()) {
            case 1:
                ret = MyinfoConst.MYINFO_PRIVATE_CALL;
                break;
            case 2:
                ret = MyinfoConst.MYINFO_PRIVATE_CALL_2;
                break;
            case 3:
                ret = MyinfoConst.MYINFO_PRIVATE_WIFI;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Only the two email types have keys; any other contact method returns null and is left off
     * the settings list.
     */
    public static String getContactMthdKeyFromType(ContactMethodItem contact) {
        if (contact.getIcardType() == ICARD_EMAIL) {
            return MyinfoConst.MYINFO_HOME_EMAIL;
        } else if (contact.getIcardType() == ICARD_EMAIL2) {
            return MyinfoConst.MYINFO_WORK_EMAIL;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the owner record cannot be built or has no phone, PTT or contact-method
     * entries; otherwise a map holding titles (int[]), keys (String[]) and summaries (String[]) of
     * equal length, where index i of each describes one row. The emptiness check runs before
     * loadDispatchMgrInfo, so the dispatch overlay cannot turn an empty record into a non-null
     * result.
     */
    public static HashMap getSettingArrays(Context context) {
        HashMap map = new HashMap();
        String key = null;
        String Myinfouri = VMyInfo.getActualMyinfoURI(context.getContentResolver());
        VMyInfo mVmyinfo = null;
        try {
            // Any exception during loading is printed and becomes a null result just below.
            mVmyinfo = new VMyInfo(context.getContentResolver(), Uri.parse(Myinfouri), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == mVmyinfo) {
            return null;
        }

        if (mVmyinfo.mPhoneEntries.size() <= 0 && mVmyinfo.mPttEntries.size() <= 0
                && mVmyinfo.mContactMethodsEntries.size() <= 0) {
            return null;
        }

        ArrayList<String> mKeyList = new ArrayList<String>();
        ArrayList<String> mSummaryList = new ArrayList<String>();
        // Runs before the lists are read so the rows show the dispatch ID and line-1 number
        // instead of the stored values.
        mVmyinfo.loadDispatchMgrInfo();

        if (mVmyinfo.mPhoneEntries.size() > 0) {
            // key is still null here, so this first row is the phone separator, paired with its
            // section title as summary.
            mKeyList.add(key);
            mSummaryList.add(context.getResources().getString(R.string.seperator_phone));
            for (int i = 0; i < mVmyinfo.mPhoneEntries.size(); i++) {
                key = null;
                PhoneItem mPhone = (PhoneItem) mVmyinfo.mPhoneEntries.get(i);
                String tempStr = getPhoneKeyFromType(mPhone);
                boolean isExist = false;
                if (tempStr != null) {
                    int j = 0;
                    // Searches the whole key list; separator rows hold null and never equal a key.
                    // On a match, j is left on the matching row for the primary override below.
                    for (j = 0; j < mKeyList.size(); j++) {
                        if (tempStr.equals(mKeyList.get(j))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        key = tempStr;
                    }
                    if (null != key) {
                        mKeyList.add(key);
                        mSummaryList.add(mPhone.getData());
                    } else {
                        // A duplicate type replaces the earlier row only when this entry is
                        // primary. Example: mobile 111 (not primary) then mobile 222 (primary)
                        // give one mobile row showing 222; if the primary 222 comes first, the
                        // later 111 is ignored and the row still shows 222.
                        if (mPhone.isPrimary) {
                            mKeyList.set(j, tempStr);
                            mSummaryList.set(j, mPhone.getData());
                        }
                    }
                }
            }
        }

        if (mVmyinfo.mContactMethodsEntries.size() > 0) {
            mKeyList.add(null);
            // initCount marks the first row after the contact separator, so the duplicate check
            // for emails only looks inside this section.
            int initCount = mKeyList.size();
            int j;
            mSummaryList.add(context.getResources().getString(R.string.seperator_contact));
            for (int i = 0; i < mVmyinfo.mContactMethodsEntries.size(); i++) {
                key = null;
                ContactMethodItem mContact = (ContactMethodItem) mVmyinfo.mContactMethodsEntries.get(i);
                String tempStr = getContactMthdKeyFromType(mContact);
                if (tempStr != null) {
                    boolean isExist = false;
                    for (j = initCount; j < mKeyList.size(); j++) {
                        if (tempStr.equals(mKeyList.get(j))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        key = tempStr;
                    }

                    // Unlike phones and PTT, a duplicate email type is dropped even when primary,
                    // so the first entry of each type wins.
                    if (key != null) {
                        mKeyList.add(key);
                        mSummaryList.add(mContact.getData());
                    }
                }
            }
        }

        int i = 0;
        for (i = 0; i < mVmyinfo.mPttEntries.size(); i++) {
            PttItem mPtt = (PttItem) mVmyinfo.mPttEntries.get(i);
            if (mPtt.getType() == 2) {
                break;
            }
        }
        boolean shouldRemove = false;
        if (mVmyinfo.mPttEntries.size() > 0) {
            mKeyList.add(null);
            mSummaryList.add(context.getResources().getString(R.string.seperator_ptt));
            for (i = 0; i < mVmyinfo.mPttEntries.size(); i++) {
                key = null;
                PttItem mPtt = (PttItem) mVmyinfo.mPttEntries.get(i);
                // Entries of type ICARD_PRIVATE get no row in this section.
                if (mPtt.getType() != ICARD_PRIVATE) {
                    String tempStr = getPTTKeyFromType(mPtt);
                    boolean isExist = false;
                    if (tempStr != null) {
                        int j = 0;
                        for (j = 0; j < mKeyList.size(); j++) {
                            if (tempStr.equals(mKeyList.get(j))) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            key = tempStr;
                        }
                        if (null != key) {
                            mKeyList.add(key);
                            mSummaryList.add(mPtt.getData());
                            // Set only when a new row is appended; overwriting an existing row
                            // through set does not count.
                            shouldRemove = true;
                        } else {
                            if (mPtt.isPrimary) {
                                mKeyList.set(j, tempStr);
                                mSummaryList.set(j, mPtt.getData());
                            }
                        }
                    }

                }
            }
            // drop the ptt separator when no ptt entry was added
            if (!shouldRemove) {
                // With nothing appended after it, the separator is still the last element of both
                // lists, so removing the last index drops exactly that separator.
                mKeyList.remove(mKeyList.size() - 1);
                mSummaryList.remove(mSummaryList.size() - 1);
            }
        }

        // Every add, set and remove above touches both lists together, so they stay the same
        // length and the key count sizes all three arrays; null separator keys map to title -1.
        int[] mTitleStr = new int[mKeyList.size()];
        for (i = 0; i < mKeyList.size(); i++) {
            mTitleStr[i] = getSettingTitle(mKeyList.get(i));
        }

        String[] mKeyArray = new String[mKeyList.size()];
        String[] mSummaryArray = new String[mKeyList.size()];
        for (i = 0; i < mKeyList.size(); i++) {
            mKeyArray[i] = mKeyList.get(i);
            mSummaryArray[i] = mSummaryList.get(i);
        }

        map.put("titles", mTitleStr);
        map.put("keys", mKeyArray);
        map.put("summaries", mSummaryArray);

        if (map.size() <= 0) {
            map = null;
        }
        return map;
    }

    /**
     * Returns a string resource ID for a key, or -1 for a null separator key and for any key not
     * listed, such as MYINFO_PRIVATE_CALL.
     */
    private static int getSettingTitle(String key) {
        int ret = -1;
        if (key == null) {
            ret = -1;
        } else if (key.equals(MyinfoConst.MYINFO_MOBILE)) {
            ret = R.string.mobile;
        } else if (key.equals(MyinfoConst.MYINFO_OTHER)) {
            ret = R.string.other;
        } else if (key.equals(MyinfoConst.MYINFO_WORK1)) {
            ret = R.string.work1;
        } else if (key.equals(MyinfoConst.MYINFO_WORK2)) {
            ret = R.string.work2;
        } else if (key.equals(MyinfoConst.MYINFO_HOME)) {
            ret = R.string.home;
        } else if (key.equals(MyinfoConst.MYINFO_WORK_FAX)) {
            ret = R.string.fax;
        } else if (key.equals(MyinfoConst.MYINFO_PAPER)) {
            ret = R.string.pager;
        } else if (key.equals(MyinfoConst.MYINFO_HOME_EMAIL)) {
            ret = R.string.home_email;
        } else if (key.equals(MyinfoConst.MYINFO_WORK_EMAIL)) {
            ret = R.string.work_email;
        } else if (key.equals(MyinfoConst.MYINFO_PRIVATE_CALL_2)) {
            ret = R.string.privatecall2;
        } else if (key.equals(MyinfoConst.MYINFO_PRIVATE_WIFI)) {
            ret = R.string.private_wifi;
        }
        return ret;
    }

}
