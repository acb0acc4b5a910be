/*
 * Parses a PTX response Intent into request type, fingerprint and result byte. readRspFromIntent
 * reads them in that order and stops at the first missing extra.
 */
package com.motorola.ptt.ptx;

import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

public class PTXRspData {
    private int mReqType;
    private byte mFingerPrint;
    private byte mResult;

    public PTXRspData() {
    }

    /**
     * The parse result is ignored; fields left unread keep their defaults of 0.
     */
    public PTXRspData(Intent response) {
        readRspFromIntent(response);
    }

    public byte getFingerPrint() {
        return mFingerPrint;
    }

    public int getReqType() {
        return mReqType;
    }

    public byte getResult() {
        return mResult;
    }

    /**
     * Fields read before a missing extra keep their new values. For example, with "reqType"
     * present and "reqFingerPrint" absent, mReqType is updated, the other fields keep their old
     * values, and the method returns false.
     */
    public boolean readRspFromIntent(Intent response) {
        boolean ok = false;
        if (response.hasExtra("reqType")) {
            mReqType = response.getIntExtra("reqType", 0);
            if (response.hasExtra("reqFingerPrint")) {
                mFingerPrint = response.getByteExtra("reqFingerPrint", (byte) 0);
                if (response.hasExtra("reqResult")) {
                    mResult = response.getByteExtra("reqResult", (byte) 0);
                    ok = true;
                }
                else {
                    OLog.w("PTXRspData", "PTX response has no RSP_REQ_RESULT.");
                }
            }
            else {
                OLog.w("PTXRspData", "PTX response has no RSP_REQ_FINGERPRINT.");
            }
        }
        else {
            OLog.w("PTXRspData", "PTX response has no RSP_REQ_TYPE.");
        }
        return ok;
    }

}
