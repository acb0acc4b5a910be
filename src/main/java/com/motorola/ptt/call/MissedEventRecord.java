/*
 * Collects missed dispatch events in one static list shared by every instance, each tagged with
 * one of five type indices. Adding takes two steps. addMissedItem builds an item and starts a
 * caller-info lookup with the item as cookie. The lookup's onQueryComplete sets the contact name
 * if one was found, appends the item, and sends a local broadcast so listeners can refresh.
 * Callers then read counts, take the oldest item, or clear items wholesale or by address.
 */
package com.motorola.ptt.call;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MissedEventRecord implements CallerInfoAsyncQuery.OnQueryCompleteListener {
    public static final int MISSED_ALERT_INDEX = 0;

    public static final int MISSED_DC_INDEX = 1;

    public static final int MISSED_GC_INDEX = 2;

    public static final int MISSED_FD_INDEX = 3;

    public static final int MISSED_CC_INDEX = 4;

    /**
     * Highest valid index, equal to MISSED_CC_INDEX (4), not a count of types.
     */
    public static final int MISSED_MAX = MISSED_CC_INDEX;

    /**
     * Static and public, so the contents outlive any one record and are shared by every instance.
     */
    public static ArrayList<MissedItems> mMissedItems = new ArrayList<MissedItems>();

    MissedEventRecord() {
    }

    /**
     * The item is not added yet. In this class it is appended only when the caller-info query
     * completes, so counts exclude it until then.
     */
    public void addMissedItem(int type, String address) {
        MissedItems c = new MissedItems(type, address);
        ContactUtils.startGetCallerInfo(MainApp.getInstance(), address,
                this, c);

    }

    public void addMissedItem(int type, String address, String crowdId) {
        MissedItems c = new MissedItems(type, address, crowdId);
        ContactUtils.startGetCallerInfo(MainApp.getInstance(), address,
                this, c);

    }

    public void clearMissedItems() {
        // The index stays 0 and each removal shifts the rest down, so the loop ends once the list
        // is empty.
        for (int i = 0; i < mMissedItems.size();) {
            mMissedItems.remove(i);
        }
    }

    public void clearMissedItems(String address) {
        // A null address clears every item rather than matching nothing.
        if (address == null) {
            clearMissedItems();
        } else {
            for (int i = 0; i < mMissedItems.size(); i++) {
                // Exact match on the stored address. For [A, B, A], clearing A removes index 0,
                // steps back to recheck the shifted B and keeps it, then removes the A now at
                // index 1.
                if (mMissedItems.get(i).getAddress().equals(address)) {
                    mMissedItems.remove(i);
                    // Stay on this index, the next item has shifted into it
                    i--;
                }
            }
        }
    }

    public int getTotalMissedEventCount() {
        return mMissedItems.size();
    }

    public int getMissedEventCount(int type) {
        int ret = 0;
        Iterator<MissedItems> i = mMissedItems.iterator();
        while (i.hasNext()) {
            MissedItems m = i.next();
            if (m.getType() == type) {
                ret++;
            }
        }
        return ret;
    }

    public MissedItems getMissedItem() {
        // Returns the oldest completed item, or null when the list is empty.
        return !mMissedItems.isEmpty() ? mMissedItems.get(0) : null;
    }

    @Override
    public void onQueryComplete(int token, Object cookie,
            CallerInfoAsyncQuery.CallerInfo ci) {
        MissedItems c = (MissedItems)cookie;
        // The looked-up name is used only when it is non-empty; otherwise mName stays null.
        if (ci != null && !TextUtils.isEmpty(ci.name)) {
            c.setName(ci.name);
        }
        mMissedItems.add(c);
        for (int i=0; i<mMissedItems.size(); i++) {
            OLog.v("onQueryComplete, MissedEventRecord", "After " + i + "nd = " + mMissedItems.get(i));
        }

        // Notify listeners that a missed item was added
        Intent i = new Intent(
                "com.motorola.ptt.ACTION_MISSED_CALL_EVENT");
        // A local broadcast reaches only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(
                MainApp.getInstance())
                .sendBroadcast(
                        i);
    }

    /**
     * Non-static inner class, so each item holds a reference to the record that created it.
     */
    public class MissedItems {
        public int mMissedType;

        public String mMissedAddress;

        public String mName;

        public String mCrowdId;

        public MissedItems(int type, String address, String crowdId) {
            mMissedAddress = address;
            mMissedType = type;
            mCrowdId = crowdId;
        }

        /**
         * Leaves mCrowdId null, as for every type except crowd.
         */
        public MissedItems(int type, String address) {
            mMissedAddress = address;
            mMissedType = type;
        }

        public int getType() {
            return mMissedType;
        }

        public String getAddress() {
            return mMissedAddress;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getCrowdId() {
            return mCrowdId;
        }

        @Override
        public String toString() {
            // The crowd id is not included in this text.
            return "Type: " + mMissedType + " "
                    + "Address: " + mMissedAddress + " "
                    + "Name:" + mName;
        }
    }
}
