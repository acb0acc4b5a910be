/*
 * Builds encoded request packets for either a PTX request or an iExchange request, and recycles
 * the request objects through a small pool. obtain takes a pooled instance or allocates one, fills
 * in the type, serial and destination port, then encodes the packet into mFinalReq through
 * createFinalReq or createiExFinalReq. release clears the references and pushes the instance back.
 * The pool is a singly linked list threaded through mNext, shared across threads under sPoolSync
 * and capped at MAX_POOL_SIZE entries.
 */
package com.motorola.ptt.ptx.mgr;

import com.motorola.ptt.ptx.IexchangeConstant;
import com.motorola.ptt.ptx.IexchangeReqData;
import com.motorola.ptt.ptx.PTXConstant;
import com.motorola.ptt.ptx.PTXReqData;

//For IDE checker
@SuppressWarnings("unused")
class PTXRequest {
    /**
     * Lock for sPool and sPoolSize; both are read and written only inside blocks synchronized on
     * it.
     */
    static private Object sPoolSync = new Object();
    /**
     * Head of the free list; while it is null, obtain allocates a new instance instead.
     */
    static private PTXRequest sPool = null;
    static private int sPoolSize = 0;
    /**
     * Once four instances are pooled, release no longer links the caller in, leaving it to garbage
     * collection.
     */
    private static final int MAX_POOL_SIZE = 4;

    PTXReqData mResult = null;
    IexchangeReqData miExResult = null;

    /**
     * True only while the request carries iExchange data; release resets it so a reused instance
     * starts on the PTX path.
     */
    boolean miExResultFlag = false;
    /**
     * Next free instance while pooled; null while the request is in use.
     */
    private PTXRequest mNext;
    /**
     * Stays null when the request type matches no case in the chosen encoder.
     */
    byte[] mFinalReq;
    
    /**
     * Encoder built for the current request; left null for unhandled types.
     */
    PTXRawReqData mRawReqData = null;

    private PTXRequest() {
    }

    /*
     * Takes a request from the pool (or creates a new one), assigns its serial
     * and destination port and builds the encoded request packet.
     */
    static PTXRequest obtain(int request, PTXReqData result,
            IexchangeReqData iExResult, byte iExFingerPrint) {
        PTXRequest rr = null;

        // At least one payload holder is required because every branch below reads from one of
        // them.
        if (result == null && iExResult == null) {
            throw new RuntimeException(
                    "PTXManagerPTXReqData or PTXiExchangeReqData object must not be null");

        }

        // The head is popped under the lock, and clearing mNext detaches the instance from the
        // list.
        synchronized (sPoolSync) {
            if (sPool != null) {
                rr = sPool;
                sPool = rr.mNext;
                rr.mNext = null;
                sPoolSize--;
            }
        }
        if (rr == null) {
            rr = new PTXRequest();
        }

        // Every per-request field is reassigned here, so values left by a previous use of a pooled
        // instance never carry over.
        rr.mRequest = request;
        rr.mResult = result;
        rr.miExResult = iExResult;
        // When both holders are given, the iExchange one wins and result is only stored.
        if (rr.miExResult != null) {
            rr.miExResultFlag = true;
            // The serial is set before encoding because the iExchange message encoders receive
            // mSerial.
            rr.mSerial = iExFingerPrint;
            rr.mDesPort = PTXManager.getIXCPort();
            rr.mFinalReq = rr.createiExFinalReq();
            // The payload field is cleared only after the encoder above has read it.
            rr.miExResult.data = null;
        } else {
            rr.mSerial = rr.mResult.fingerPrint;
            rr.mDesPort = PTXManager.getIXCPort();
            rr.mFinalReq = rr.createFinalReq();
            rr.mResult.data = null;
        }
        return rr;
    }

    void release() {
        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                mFinalReq = null;
                mResult = null;
                miExResult = null;
                mRawReqData = null;
                miExResultFlag = false;
                mNext = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /**
     * Pads mSerial with leading zeros to four characters inside brackets, e.g. 7 gives "[0007]"
     * and 127 gives "[0127]"; a negative byte keeps its sign after the padding, so -5 gives
     * "[00-5]".
     */
    String serialString() {
        // Format serial string as 4 digits long
        final int MAX_SERIAL_LENGTH = 4;
        StringBuilder sb = new StringBuilder(8);
        String sn = Integer.toString(mSerial);

        sb.append('[');
        int s = sn.length();
        for (int i = 0; i < MAX_SERIAL_LENGTH - s; i++) {
            sb.append('0');
        }
        sb.append(sn);
        sb.append(']');
        return sb.toString();
    }

    /*
     * Private method which builds the encoded request according to the
     * request type
     */
    private byte[] createFinalReq() {
        byte[] tmpReq = null;

        // Each group of request types picks a PTXRawReqData constructor and encode method:
        // register types pass the advertised content and version, data and discover types pass the
        // whole holder, and the version query needs only the type.
        switch (mRequest) {

            case PTXConstant.PTX_REQUEST_PTV_REGISTER:
            case PTXConstant.PTX_REQUEST_PTV_IP_VCARD_REGISTER:
            case PTXConstant.PTX_REQUEST_MYINFO_REGISTER:
            case PTXConstant.PTX_REQUEST_CONTACT_REGISTER:
            case PTXConstant.PTX_REQUEST_CALENDAR_REGISTER:
            case PTXConstant.PTX_REQUEST_LOCATION_REGISTER:
            case PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER: {
                mRawReqData = new PTXRawReqData(mResult.request,
                        mResult.advertiseContent, mResult.version, mRequest);
                tmpReq = mRawReqData.encodeRegisterRawData();
                break;
            }

            case PTXConstant.PTX_REQUEST_SEND_PTV_DATA:
            case PTXConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DATA:
            case PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA:
            case PTXConstant.PTX_REQUEST_SEND_CONTACT_DATA:
            case PTXConstant.PTX_REQUEST_SEND_CALENDAR_DATA:
            case PTXConstant.PTX_REQUEST_SEND_SMALL_DATA:
            case PTXConstant.PTX_REQUEST_SEND_PTV_BILLING_DATA:
            case PTXConstant.PTX_REQUEST_SEND_LOCATION_DATA:

            {
                mRawReqData = new PTXRawReqData(mRequest, mResult);
                tmpReq = mRawReqData.encodeDataReq();
                break;
            }

            case PTXMgrConstant.PTX_REQUEST_VERSION_QUERY: {
                mRawReqData = new PTXRawReqData(mRequest);
                tmpReq = mRawReqData.encodeVersionQueryReq();
                break;
            }

            case PTXMgrConstant.PTX_REQUEST_SEND_PTV_DISCOVER_DATA:
            case PTXMgrConstant.PTX_REQUEST_SEND_MYINFO_DISCOVER_DATA:
            case PTXMgrConstant.PTX_REQUEST_SEND_CONTACT_DISCOVER_DATA:
            case PTXMgrConstant.PTX_REQUEST_SEND_CALENDAR_DISCOVER_DATA:
            case PTXMgrConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DISCOVER_DATA:
            case PTXMgrConstant.PTX_REQUEST_SEND_SMALL_DATA_DISCOVER_DATA:
            case PTXMgrConstant.PTX_REQUEST_SEND_LOCATION_DISCOVER_DATA:

            {
                mRawReqData = new PTXRawReqData(mRequest, mResult);
                tmpReq = mRawReqData.encodeDiscoverDataReq();
                break;
            }

            // Unknown types leave tmpReq null, so obtain stores a null packet.
            default: {
                break;
            }
        }

        return tmpReq;
    }

    /**
     * Registration needs only the request type, while private and group messages also take the
     * serial and the iExchange holder.
     */
    private byte[] createiExFinalReq() {
        byte[] tmpReq = null;

        switch (mRequest) {

            case PTXMgrConstant.PTX_REQUEST_REGISTER_IEXCHANGE: {
                mRawReqData = new PTXRawReqData(mRequest);
                tmpReq = mRawReqData.encodeiExchangeApiRegisterReq();
                break;

            }
            case IexchangeConstant.SEND_PRIVATE_TEXT_MESSAGE:
            case IexchangeConstant.SEND_PRIVATE_DATA_MESSAGE: {
                mRawReqData = new PTXRawReqData(mRequest, mSerial, miExResult);
                tmpReq = mRawReqData.encodeiExPrivateMesgReq();
                break;
            }

            case IexchangeConstant.SEND_GROUP_TEXT_MESSAGE:
            case IexchangeConstant.SEND_GROUP_DATA_MESSAGE: {
                mRawReqData = new PTXRawReqData(mRequest, mSerial, miExResult);
                tmpReq = mRawReqData.encodeiExGroupMesgReq();
                break;
            }

            default: {
                break;
            }
        }

        return tmpReq;
    }

    int mRequest;
    // destination port of the request
    int mDesPort;
    byte mSerial; // to match results
    // against requests
}
