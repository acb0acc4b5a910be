/*
 * Holds the payload of a PTX indication taken from the Intent extras "indDataLen", "indData" and
 * "contentVersion". readIndFromIntent checks the extras in turn and keeps a copy of the first
 * indDataLen bytes. The getters then expose that copy and the version.
 */
package com.motorola.ptt.ptx;

import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

public class PTXIndData {
    private int mDataLen;
    private byte[] mData;
    private byte mContentVersion;

    public PTXIndData() {
    }

    /**
     * The parse result is ignored, so after a failed read the fields keep their defaults (length
     * 0, null data, version 0).
     */
    public PTXIndData(Intent indication) {
        readIndFromIntent(indication);
    }

    public boolean readIndFromIntent(Intent indication) {
        boolean ok = false;
        if (indication.hasExtra("indDataLen")) {
            int dataLen = indication.getIntExtra("indDataLen", 0);
            if (indication.hasExtra("indData")) {
                byte[] indData = indication.getByteArrayExtra("indData");
                // The length must lie within the array. For example, length 4 with a 10-byte array
                // copies bytes 0 to 3, while a negative or oversized length is rejected and leaves
                // earlier fields unchanged.
                if (indData != null && dataLen >= 0 && dataLen <= indData.length) {
                    mDataLen = dataLen;
                    mData = new byte[mDataLen];
                    System.arraycopy(indData, 0, mData, 0, mDataLen);
                    // The version is optional and reads as 0 when absent.
                    mContentVersion = indication.getByteExtra("contentVersion", (byte) 0);
                    ok = true;
                }
                else {
                    OLog.w("PTXIndData", "PTX indication IND_DATA_LEN does not match IND_DATA.");
                }
            }
            else {
                OLog.w("PTXIndData", "PTX indication has no IND_DATA.");
            }
        }
        else {
            OLog.i("PTXIndData", "PTX indication has no IND_DATA_LEN.");
        }
        return ok;
    }

    public int getIndDataLen() {
        return mDataLen;
    }

    /**
     * Returns the internal array itself, so changes made by a caller are seen by this object.
     */
    public byte[] getIndData() {
        return mData;
    }

    public byte getContentVersion() {
        return mContentVersion;
    }
}
