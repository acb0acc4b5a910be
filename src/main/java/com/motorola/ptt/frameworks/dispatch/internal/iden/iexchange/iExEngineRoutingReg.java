/*
 * Bounded registry of routing entries, each an Item that copies an engine packet's app ID,
 * broadcast flag, app version, token, address and port and marks itself valid. Item is an inner
 * class, so creating one needs an enclosing registry instance.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.net.InetAddress;

public class iExEngineRoutingReg extends iExEngineReg {

    /**
     * Passed to iExEngineReg as the limit, so insert refuses a seventeenth entry.
     */
    public static final int       IX_MAX_ROUTING_NUM   = 16;

    public class Item{
        public short              mAppID;
        public byte               mVersion;
        public byte               mReserved;
        public byte               mBroadcastEnable;
        public int                mToken;
        public int                mPort;
        public InetAddress        mAddr;
        public boolean            mValid;


        /**
         * mReserved is not set and stays 0; the packet's mAppVer is stored as mVersion.
         */
        public Item(iExEnginePacket pkt) {
            mAppID              = pkt.mAppID;
            mBroadcastEnable    = pkt.mBroadcastEnable;
            mVersion            = pkt.mAppVer;
            mToken              = pkt.mToken;
            mAddr               = pkt.mAddr;
            mPort               = pkt.mPort;

            mValid              = true;
        }

        public int getToken() {
            return mToken;
        }

        public InetAddress getAddr() {
            return mAddr;
        }

        public int getPort() {
            return mPort;
        }

        /**
         * Overwrites the same fields as the constructor and sets mValid again, so an entry already
         * in the map can be refreshed in place without calling insert.
         */
        public void update(iExEnginePacket pkt) {
            mAppID              = pkt.mAppID;
            mBroadcastEnable    = pkt.mBroadcastEnable;
            mVersion            = pkt.mAppVer;
            mToken              = pkt.mToken;
            mAddr               = pkt.mAddr;
            mPort               = pkt.mPort;

            mValid              = true;
        }
    }

    public iExEngineRoutingReg() {
        super(IX_MAX_ROUTING_NUM);
    }
}
