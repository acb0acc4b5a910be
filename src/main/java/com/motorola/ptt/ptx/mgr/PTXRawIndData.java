package com.motorola.ptt.ptx.mgr;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Parses inbound PTX feature indications and iExchange data indications into fields. Bad input
 * throws RuntimeException instead of leaving a partly filled object.
 */
public class PTXRawIndData extends PTXRawData
{

    /* byte array of content data type */
    private byte[] mContentType = new byte[4];

    /* value of data valid flag */
    private byte mDataValidFlag = 0;

    /* remote port number for iExchange API */
    private byte[] mRemotePort = new byte[4];

    /* local port number for iExchange API */
    private byte[] mLocalPort = new byte[4];

    /* length of the data received in indication */
    private int mDataLen;

    /* byte array of the data to be received */
    private byte[] mData;

    /* content version */
    private byte mContentVersion;

    /* length of the indication buff */
    private int mIndBuffLen;

    private byte[] mActualData;

    private byte mActualDataType;

    /**
     * constructor of ptx raw indication
     * 
     * @param indBuff
     *            byte array from ptx udp port
     */
    public PTXRawIndData(byte[] indBuff) throws RuntimeException
    {
        // 14 bytes is the smallest header; the discover branch reads up to index 4 and the feature
        // branch up to index 13.
        if (indBuff.length < PTXMgrConstant.PTX_APP_DATA_IND_HEADER_LENGTH)
        {

            throw new RuntimeException(
                "PTXManagerPTXRawIndData, indBuff.length < PTX_APP_DATA_IND_HEADER_LENGTH.");
        }
        mVN = indBuff[0];
        switch (mVN)
        {
            case 1:
                mHL = indBuff[1];
                System.arraycopy(indBuff, 2, mNMT, 0, 2);
                mIndBuffLen = indBuff.length;
                // The discover layout is NMT, then a one-byte length at offset 4, then data at
                // offset 5. It has no app ID or content type, so getAppID returns 0.
                if (getNMT() == PTXMgrConstant.PTX_NMT_IND_DISCOVER_DATA)
                {
                    mDataLen = indBuff[4] & 0xff;
                    // The check stops the copy from reading past the buffer, and a length of 0
                    // gives an empty array.
                    if (mDataLen > indBuff.length - 5)
                    {
                        throw new RuntimeException(
                            "PTXManagerPTXRawIndData, data length is invalid, mDataLen = "
                                    + mDataLen);
                    }
                    mData = new byte[mDataLen];
                    System.arraycopy(indBuff, 5, mData, 0, mDataLen);
                } else
                {
                 	// Offset 6 is skipped; the content version is fixed instead of read from the
                 	// packet.
                 	System.arraycopy(indBuff, 4, mAppId, 0, 2);
                	// only content version 1 is supported
                	mContentVersion = PTXMgrConstant.PTX_CONTENT_VERSION;
                	System.arraycopy(indBuff, 7, mContentType, 0, 4);
                	mDataValidFlag = indBuff[11];
                
                	byte[] dataLen = new byte[2];
                	System.arraycopy(indBuff, 12, dataLen, 0, 2);
                	mDataLen = PTXRawData.byte2int(dataLen);
                	// byte2int on 2 bytes is never negative, so only the upper bound matters; the
                	// data starts at offset 14.
                	if (mDataLen < 0 || mDataLen > indBuff.length - PTXMgrConstant.PTX_APP_DATA_IND_HEADER_LENGTH)
                	{
                	    throw new RuntimeException(
                	        "PTXManagerPTXRawIndData, data length is invalid, mDataLen = "
                	                + mDataLen);
                	}
                	mData = new byte[mDataLen];
                	System.arraycopy(indBuff, 14, mData, 0, mDataLen);
                }
                break;
                
            default:
                throw new RuntimeException(
                    "PTXManagerPTXRawIndData, mVN is not supported, mVN = "
                            + mVN);
        }
    }

    /**
     * constructor of iExchange raw indication
     * 
     * @param indBuff
     *            byte array from ptx udp port
     */
    public PTXRawIndData(byte[] indBuff, int nmt) throws RuntimeException
    {
        // The minimum length is 18 + 21 + 4 = 43 bytes, which covers the header, the length field,
        // the app ID and the 21-byte actual-data header.
        if (nmt != PTXMgrConstant.PTX_NMT_IEX_DATA_IND 
        		|| indBuff.length 
        		< PTXMgrConstant.PTX_IEX_DATA_IND_HEADER_LENGTH + PTXMgrConstant.PTX_IEX_ACTUAL_DATA_HEADER_LENGTH + 4)
        {
            throw new RuntimeException(
                "PTXManagerPTXRawIndData, iExchange API, "
                        + "indBuff.length or nmt is invalid. nmt = " 
                        + nmt
                        + "length = " 
                        + indBuff.length);
        }
        mVN = indBuff[0];
        switch (mVN)
        {
            case PTXMgrConstant.IEXCHANGE_API_VN_1:
                mHL = indBuff[1];
                System.arraycopy(indBuff, 2, mNMT, 0, 2);
                mIndBuffLen = indBuff.length;
                // The valid flag is the high nibble of byte 4; for example, 0x30 gives 3.
                mDataValidFlag = (byte) ((indBuff[4] & (byte) 0xf0) >> 4);
                byte[] dataLen = new byte[2];
                System.arraycopy(indBuff, 18, dataLen, 0, 2);

                // the length field includes the 2-byte app ID
                mDataLen = PTXRawData.byte2int(dataLen) - 2;

                // The lower bound keeps mActualDataLen from going negative and makes sure index 20
                // of mData exists.
                if (mDataLen < PTXMgrConstant.PTX_IEX_ACTUAL_DATA_HEADER_LENGTH
                        || mDataLen > indBuff.length - 22)
                {
                    throw new RuntimeException(
                        "PTXManagerPTXRawIndData, iExchange API, data length is invalid, mDataLen = "
                                + mDataLen);
                }

                mData = new byte[mDataLen];
                System.arraycopy(indBuff, 20, mAppId, 0, 2);
                System.arraycopy(indBuff, 22, mData, 0, mDataLen);

                OLog.d(PTXMgrConstant.LOG_TAG, "PTXRawIndData, mDataLen: " + mDataLen);

                int mActualDataLen = mDataLen
                        - PTXMgrConstant.PTX_IEX_ACTUAL_DATA_HEADER_LENGTH;
                mActualData = new byte[mActualDataLen];

                System.arraycopy(mData, 0, mLocalPort, 0, 4);
                System.arraycopy(mData, 4, mRemotePort, 0, 4);
                mActualDataType = mData[20];
                System.arraycopy(mData,
                                 PTXMgrConstant.PTX_IEX_ACTUAL_DATA_HEADER_LENGTH,
                                 mActualData,
                                 0,
                                 mActualDataLen);

                break;
            default:
                throw new RuntimeException(
                    "PTXManagerPTXRawIndData, iExchange API, mVN is not supported, mVN = "
                            + mVN);
        }
    }

    /**
     * get the length of the data
     * 
     * @return mDataLen
     */
    public int getDataLen()
    {
        return mDataLen;
    }

    /**
     * get the length of the indication buffer
     * 
     * @return mIndBuffLen
     */
    public int getIndBuffLen()
    {
        return mIndBuffLen;
    }

    /**
     * get the byte array of the data
     * 
     * @return mData
     */
    public byte[] getData()
    {
        return mData;
    }

    /**
     * get the content version of the data type
     * 
     * @return mContentVersion
     */
    public byte getContentVersion()
    {
        return mContentVersion;
    }

    /**
     * get the data type of this content
     * 
     * @return the content data type
     */
    public int getContentType()
    {
        return byte2int(mContentType);
    }

    /**
     * get the value of data valid flag
     * 
     * @return data valid flag
     */

    public byte getDataValid()
    {
        return mDataValidFlag;
    }

    /**
     * get the actual data type for iExchange API
     * 
     * @return data type value
     */
    public byte getActualDataType()
    {
        return mActualDataType;
    }

    /**
     * get the actual data for iExchange
     * 
     * @return sub data array
     */
    public byte[] getActualData()
    {
        return mActualData;
    }

    /**
     * get the local UDP port number of device for iExchange API
     * 
     * @return local udp port number
     */
    public int getLocalPort()
    {
        return byte2int(mLocalPort);
    }

    /**
     * get the remote UDP port number of device or group ID for iExchange API
     * 
     * @return remote udp port number
     */
    public int getRemotePort()
    {
        return byte2int(mRemotePort);
    }
}
