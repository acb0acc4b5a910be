/*
 * Holds one iExchange packet: application and content headers, a discovery block and a data block,
 * each with its own length, plus the address and port it is tied to. The constructor sets only the
 * address and port; the other public fields keep their defaults until assigned directly.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.net.InetAddress;

public abstract class iExEnginePacket extends iExPacket {
    public short        mAppID;
    public int          mToken;
    public byte         mAppVer;
    public byte         mContentVer;

    public short        mContentType;
    public short        mNMT;

    /**
     * Each length is stored as a separate short; this class never checks it against its array's
     * length.
     */
    public short        mDiscoverLen;
    public byte[]       mDiscover;

    public short        mDataLen;
    public byte[]       mData;

    /**
     * Address and port are the values copied into routing registry items.
     */
    public int          mPort;
    public InetAddress  mAddr;

    public byte         mSubType;
    public byte         mTxCount;
    public byte         mFingerPrint;
    public byte         mRegType;
    public byte         mBroadcastEnable;

    public iExEnginePacket(InetAddress addr, int port){

        mAddr = addr;
        mPort = port;
    }

    public InetAddress getAddr() {
        return mAddr;
    }

    public int getPort() {
        return mPort;
    }

    public int getToken() {
        return mToken;
    }

    public short getAppID() {
        return mAppID;
    }

    public short getDiscoverLen() {
        return mDiscoverLen;
    }

    public short getDataLen() {
        return mDataLen;
    }
}
