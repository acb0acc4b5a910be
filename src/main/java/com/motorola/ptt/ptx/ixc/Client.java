/*
 * Holds one registered application's identity, address and content type. It turns that content
 * type into the discover entry that gets advertised, and into the response and indication packets
 * sent back to the application over UDP. fillDiscover maps the content type to a DiscoverData,
 * folding PTX-family types into a capability bit set that is static and so accumulates across all
 * Client instances. The client ID packs a process ID, a token and a role into one int, which
 * getAppID and getRole unpack. Replies go out through the Engine singleton's socket to mAddr and
 * mPort, so both must be set before sendRsp or sendInd.
 */
package com.motorola.ptt.ptx.ixc;

import java.net.InetAddress;

/**
 * unit for each client
 * Class Client represents instance of certian applications,
 * there are several possible applications on the platform that
 * work with iExchange, they register to Engine with packet of
 * NMT_REG, by which register info are encapsulated.
 */
public class Client {
    /**
     * Static, so every Client that registers a PTX-family type ORs its bit into the same value;
     * this class only sets bits and never clears them.
     */
    private static int mPTXCapability = 0;
    // capability we supported

    public static final int PTX_CAP_MASK_PT_MSG_IP = 1;
    /**
     * Single-bit masks for mPTXCapability. Bits 0-7 end up in the discover flag byte and bits 8-13
     * in the discover content version.
     */
    public static final int PTX_CAP_MASK_PT_MEET_NON_IP = 1 << 1;
    public static final int PTX_CAP_MASK_PTL_NON_IP = 1 << 2;
    public static final int PTX_CAP_MASK_PT_DATA_NON_IP = 1 << 3;
    public static final int PTX_CAP_MASK_RSV_5 = 1 << 4;
    public static final int PTX_CAP_MASK_RSV_6 = 1 << 5;
    public static final int PTX_CAP_MASK_RSV_7 = 1 << 6;
    public static final int PTX_CAP_MASK_RSV_8 = 1 << 7;
    public static final int PTX_CAP_MASK_RSV_9 = 1 << 8;
    public static final int PTX_CAP_MASK_RSV_10 = 1 << 9;
    public static final int PTX_CAP_MASK_RSV_11 = 1 << 6;
    public static final int PTX_CAP_MASK_RSV_12 = 1 << 11;
    public static final int PTX_CAP_MASK_RSV_13 = 1 << 12;
    public static final int PTX_CAP_MASK_RSV_14 = 1 << 13;

    public static final int PTX_CAP_MASK_PTV = 1 << 14;

    /**
     * Content-type codes. registerClient accepts only 100 to 110 inclusive, and 1023 is the
     * largest value the 10-bit type field of a discover record can carry.
     */
    public static final int RESMGR_IB_EMPTY = 0;

    public static final int RESMGR_IB_MANAGER = 1;

    public static final int RESMGR_IB_PVT_ENTITY = 2;

    public static final int RESMGR_IB_DISCOVER = 3;

    public static final int RESMGR_IB_MY_INFO_VCARD = 100;

    public static final int RESMGR_IB_CONTACT_VCARD = 101;

    public static final int RESMGR_IB_PTV = 102;

    public static final int RESMGR_IB_CALENDAR = 103;

    public static final int RESMGR_IB_TEXT = 104;

    public static final int RESMGR_IB_PTV_VCARD = 105;

    public static final int RESMGR_IB_PTX = 106;

    public static final int RESMGR_IB_PTX_DATA = 107;

    public static final int RESMGR_IB_PTX_DATA_IP = 108;

    public static final int RESMGR_IB_PTX_DATA_RIM = 109;

    public static final int RESMGR_IB_PTX_DATA_IP_RIM = 110;

    public static final int RESMGR_IB_MAX_CONTENT_TYPE = 1023;

    public static final int RESMGR_IB_ROLE_EXCLUSIVE = 0x00;

    /**
     * Final and set only by a constructor; copy leaves it and mToken untouched, so an update keeps
     * the original identity.
     */
    public final int mClientID;
    // unique ID per instane on system
    public int mToken;
    public DiscoverData mDiscover;
    public int mContentVersion;
    public int mContentType;
    public boolean mAdvertise;
    public InetAddress mAddr;
    // client address
    public int mPort; // client port

    /**
     * Overwrites this entry's registration data with a newer registration for the same ID;
     * mDiscover is shared by reference with the newer object.
     */
    public void copy(Client c) {
        mDiscover = c.mDiscover;
        mContentVersion = c.mContentVersion;
        mContentType = c.mContentType;
        mAdvertise = c.mAdvertise;
        mAddr = c.mAddr;
        mPort = c.mPort;
    }

    /**
     * Returns false for empty, manager, discover and max, and for any type not listed, such as PTV
     * or the PTX data IP variants; registerClient then reports not-supported. mDiscover is created
     * even when false is returned.
     */
    public boolean fillDiscover() {
        if (mDiscover == null) {
            mDiscover = new DiscoverData();
        }
        switch (mContentType) {
            case RESMGR_IB_EMPTY:
            case RESMGR_IB_MANAGER:
            case RESMGR_IB_DISCOVER:
            case RESMGR_IB_MAX_CONTENT_TYPE:
                return false;
            case RESMGR_IB_MY_INFO_VCARD:
            case RESMGR_IB_CONTACT_VCARD:
                mDiscover.mContentType = mContentType;
                mDiscover.mContentVersion = 1;
                mDiscover.mAdvertise = false;
                mDiscover.mFlag = 0;
                break;
            case RESMGR_IB_PTX:
            case RESMGR_IB_PTX_DATA:
            case RESMGR_IB_CALENDAR:
                // Calendar is advertised under the PTX content type with its own capability bit,
                // so calendar and PTX clients share one discover type.
                if (mContentType == RESMGR_IB_CALENDAR) {
                    mDiscover.mContentType = RESMGR_IB_PTX;
                } else {
                    mDiscover.mContentType = mContentType;
                }
                if (mContentType == RESMGR_IB_CALENDAR) {
                    mPTXCapability |= PTX_CAP_MASK_PT_MEET_NON_IP;
                } else if (mContentType == RESMGR_IB_PTX) {
                    mPTXCapability |= PTX_CAP_MASK_PTL_NON_IP;
                } else if (mContentType == RESMGR_IB_PTX_DATA) {
                    mPTXCapability |= PTX_CAP_MASK_PT_DATA_NON_IP;
                }
                // Example: after a calendar client and then a PTX client register, capability is
                // 2|4 = 6, so version = (6>>8)&0x3F = 0 and flag = 6.
                mDiscover.mContentVersion = (byte) ((mPTXCapability >> 8) & 0x3F);
                mDiscover.mFlag = (byte) (mPTXCapability & 0xFF);
                mDiscover.mAdvertise = true;
                break;
            default:
                return false;
        }
        return true;
    }

    public int getID() {
        return mClientID;
    }

    public Client(int id) {
        mClientID = id;
    }

    /**
     * Builds the packed ID from its three parts; see mkClientID.
     */
    public Client(int pid, int token, int role) {
        mClientID = mkClientID(pid, token, role);
    }

    /**
     * Puts pid in bits 24-31, token in bits 8-23 and role in bits 0-7, e.g. pid 2, token 5, role 0
     * gives 0x02000500; no part is masked before shifting.
     */
    public static int mkClientID(int pid, int token, int role) {
        return (pid << 24) | (token << 8) | role;
    }

    /**
     * Joins the top byte with the low byte of the token field, e.g. 0x02000500 gives (2<<8)|5 =
     * 0x0205; token bits 16-23 are dropped.
     */
    public int getAppID() {
        int h = (mClientID & 0xFF000000) >> 24;
        int l = (mClientID & 0x0000FF00) >> 8;

        return (h << 8) | l;
    }

    public int getRole() {
        return (mClientID & 0x000000FF);
    }

    /**
     * Picks a fixed response message type from the content type and returns without sending for
     * PTV and for any type not listed.
     */
    public void sendRsp(int result, int print) {
        int nmt = 0;

        switch (mContentType) {
            case RESMGR_IB_MY_INFO_VCARD: {
                nmt = 32772;
                break;
            }
            case RESMGR_IB_CONTACT_VCARD: {
                nmt = 32773;
                break;
            }
            case RESMGR_IB_PTX_DATA: {
                nmt = 32779;
                break;
            }
            case RESMGR_IB_PTX: {
                nmt = 32771;
                break;
            }
            case RESMGR_IB_CALENDAR: {
                nmt = 32775;
                break;
            }
            case RESMGR_IB_PTV:
            default: {
                return;
            }
        }
        sendRsp(result, print, nmt);
    }

    /**
     * Sends nothing if the packet builder returns null.
     */
    public void sendRsp(int result, int print, int nmt) {
        byte[] data = iExCPacket.mkRsp(this, result, print, nmt);

        if (data != null) {
            Engine.getInstance().sendUDP(data, mAddr, mPort);
        }
    }

    /**
     * PVT entity and PTV clients fall through with no indication built, so nothing is sent;
     * calendar and PTX share the PTX data builder.
     */
    public void sendInd(iExPacket pkt) {
        byte[] ind = null;

        switch (mContentType) {
            case RESMGR_IB_PVT_ENTITY: {
                break;
            }
            case RESMGR_IB_MY_INFO_VCARD:
            case RESMGR_IB_CONTACT_VCARD: {
                ind = iExCPacket.mkVCardInd(this, pkt);
                break;
            }
            case RESMGR_IB_PTX_DATA: {
                ind = iExCPacket.mkPtxDataInd(this, pkt);
                break;
            }
            case RESMGR_IB_CALENDAR:
            case RESMGR_IB_PTX: {
                ind = iExCPacket.mkPtxDataInd(this, pkt);
                break;
            }
            case RESMGR_IB_PTV: {
                break;
            }
            default: {
                return;
            }
        }

        if (ind != null) {
            Engine.getInstance().sendUDP(ind, mAddr, mPort);
        }
    }
}
