/*
 * Integer constants for the IXC message protocol: request, response and indication codes, result
 * codes, PTX categories, phone-book entry types and the PTX message header layout. Each response
 * code is its request code plus 0x8000; for example, IXC_SEND_DISCOVER_REQ 10 pairs with
 * IXC_DISCOVERY_RES 0x800a. Indication codes use 0x0020 to 0x002e and 0x00ff, without that bit.
 * Many result constants share one numeric value, so a result only has meaning together with the
 * message it arrived in.
 */
package com.motorola.ptt.ptx.ixc;

public interface IXCConstant {

    public static final String IXC_VERSION_NUM = "A000001";

    public static final int IXC_SUCCESS = 1;

    public static final int IXC_GEN_NO_ERROR = 1;

    /**
     * IXC_NOT_SUPPORTED and IXC_INVALID_LENGTH are both 2, and the pairs below repeat this up to
     * 0x07, where three names share one value. A switch must not list two equal-valued names as
     * separate cases, because Java rejects duplicate case labels.
     */
    public static final int IXC_NOT_SUPPORTED = 0x02;

    public static final int IXC_INVALID_LENGTH = 0x02;

    public static final int IXC_REGISTRY_FULL = 0x03;

    public static final int IXC_UNABLE_SEND = 0x03;

    public static final int IXC_MISMATCH_ID = 0x04;

    public static final int IXC_ID_EXISTED = 0x04;

    public static final int IXC_TOKEN_MISMATCH = 0x05;

    public static final int IXC_UNABLE_SEND_TCH = 0x05;

    public static final int IXC_QUEUE_FULL = 0x06;

    public static final int IXC_PTX_RECEIVED_REJECT_REQUEST = 0x06;

    public static final int IXC_APP_NOT_REGISTERED = 0x06;

    public static final int IXC_CONTENT_TYPE_NOT_EXIST = 0x07;

    public static final int IXC_PTX_TRANSFER_CANCELLED = 0x07;

    public static final int IXC_APP_ID_NOT_AUTHORIZED = 0x07;

    public static final int IXC_PTX_UNABLE_SEND_TCH = 0x08;

    public static final int IXC_PTX_QUEUE_FULL = 0x09;

    public static final int IXC_MAX_DATA_MESSAGE_LENGTH = 1002;

    /**
     * The IXC_PTX_* results start at 0 for a general failure and are numbered differently from the
     * IXC_* results above: a mismatched ID is 4 there but 5 here, so the two sets cannot be
     * compared with each other.
     */
    public static final int IXC_PTX_GEN_FAILURE = 0;

    public static final int IXC_PTX_GEN_NO_ERROR = 1;

    public static final int IXC_PTX_INVALID_LENGTH = 2;

    public static final int IXC_PTX_UNABLE_SEND = 3;

    public static final int IXC_PTX_APP_ID_NOT_AUTHORIZED = 4;

    public static final int IXC_PTX_MISMATCH_ID = 5;

    /**
     * Categories 0 to 3 are defined. IXC_PTX_CAT_MAX, 255, is the largest value that fits the
     * one-byte category slot at IXC_PTX_MSG_OFFSET_CAT.
     */
    public static final int IXC_PTX_CAT_PT_MSG = 0;

    public static final int IXC_PTX_CAT_PT_MEET = 1;

    public static final int IXC_PTX_CAT_PTL = 2;

    public static final int IXC_PTX_CAT_PT_DATA = 3;

    public static final int IXC_PTX_CAT_MAX = 255;

    public static final int IXC_DEBUG_MESSAGE = 0xff;

    /**
     * Phone-book types run from 0 to 16, then jump to 24, 25 and 26. IXC_PB_TYPE_MAX_NUM equals
     * IXC_PB_TYPE_NULL at 26, while 151, 200 and 0xfe lie above it, so a range check against the
     * maximum excludes them.
     */
    public static final int IXC_PB_TYPE_MAIN = 0;

    public static final int IXC_PB_TYPE_PRIVATE = 1;

    public static final int IXC_PB_TYPE_HOME = 2;

    public static final int IXC_PB_TYPE_WORK = 3;

    public static final int IXC_PB_TYPE_MOBILE = 4;

    public static final int IXC_PB_TYPE_FAX = 5;

    public static final int IXC_PB_TYPE_PAGER = 6;

    public static final int IXC_PB_TYPE_TALKGROUP = 7;

    public static final int IXC_PB_TYPE_CHAT = 8;

    public static final int IXC_PB_TYPE_OTHER = 9;

    public static final int IXC_PB_TYPE_EMAIL = 10;

    public static final int IXC_PB_TYPE_HUB = 11;

    public static final int IXC_PB_TYPE_SDG = 12;

    public static final int IXC_PB_TYPE_SCR_PRIVATE = 13;

    public static final int IXC_PB_TYPE_PRIVATE2 = 14;

    public static final int IXC_PB_TYPE_EMAIL2 = 15;

    public static final int IXC_PB_TYPE_MSG_GROUP = 16;

    public static final int IXC_PB_TYPE_PRIVATE_WIFI = 24;

    public static final int IXC_RIM_AB_TYPE_FNAME = 151;

    public static final int IXC_PB_TYPE_VCARD_NAME = 0xfe;

    public static final int IXC_RIM_AB_UNKNOWN_TYPE = 200;

    public static final int IXC_PB_TYPE_UNKNOWN = 25;

    public static final int IXC_PB_TYPE_NULL = 26;

    public static final int IXC_PB_TYPE_MAX_NUM = 26; // Max AB Types

    public static final int IXC_VCARD_MAX_MEMBERS = 20;

    public static final int IXC_PTX_MSG_SWITCH = 0;

    public static final int IXC_PTX_MSG_ACCEPTANCE_QUERY = 1;

    public static final int IXC_PTX_MSG_ACCEPTANCE_ANS = 2;

    public static final int IXC_PTX_MSG_CANCEL_SENDIND = 3;

    public static final int IXC_PTX_MSG_CONTENT_DATA = 4;

    /**
     * The 8-byte header holds type, version, category and pad at offsets 0 to 3, leaving bytes 4
     * to 7 for the length. That is a four-byte field, which PtxPacket.bytes2int(data,
     * IXC_PTX_MSG_OFFSET_LENGTH) can read.
     */
    public static final int IXC_PTX_MSG_HEADER_SIZE = 8;

    public static final int IXC_PTX_MSG_OFFSET_TYPE = 0;

    public static final int IXC_PTX_MSG_OFFSET_VERSION = 1;

    public static final int IXC_PTX_MSG_OFFSET_CAT = 2;

    public static final int IXC_PTX_MSG_OFFSET_PAD = 3;

    public static final int IXC_PTX_MSG_OFFSET_LENGTH = 4;

    public static final int IXC_PTX_MSG_MAX_TYPE = 0xff;

    public static final int IXC_REGISTER_REQ = 1;

    public static final int IXC_REGISTER_QUERY_REQ = 2;

    public static final int IXC_LOCATION_REQ = 3;

    public static final int IXC_VCARD_MYINFO_REQ = 4;

    public static final int IXC_VCARD_CONTACTS_REQ = 5;

    public static final int IXC_MESSAGE_REQ = 6;

    public static final int IXC_CALENDAR_REQ = 7;

    public static final int IXC_VIEW_REQ = 8;

    public static final int IXC_VERSION_QUERY_REQ = 9;

    public static final int IXC_SEND_DISCOVER_REQ = 10;

    public static final int IXC_PTX_DATA_REQ = 11;

    public static final int IXC_PTX_DATA_IP_REQ = 12;

    public static final int IXC_PTV_VCARD_REQ = 13;

    public static final int REGISTER_REQ_SIZE = 19;

    public static final int IXC_REG_REQ = 1;

    public static final int IXC_REGISTER_RES = 0x8001;

    public static final int IXC_REGISTER_QUERY_RES = 0x8002;

    public static final int IXC_LOCATION_RES = 0x8003;

    public static final int IXC_VCARD_MYINFO_RES = 0x8004;

    public static final int IXC_VCARD_CONTACTS_RES = 0x8005;

    public static final int IXC_MESSAGE_RES = 0x8006;

    public static final int IXC_CALENDAR_RES = 0x8007;

    public static final int IXC_VIEW_RES = 0x8008;

    public static final int IXC_VERSION_QUERY_RES = 0x8009;

    public static final int IXC_DISCOVERY_RES = 0x800a;

    public static final int IXC_PTX_DATA_RES = 0x800b;

    public static final int IXC_PTX_DATA_IP_RES = 0x800c;

    public static final int IXC_PTV_VCARD_RES = 0x800d;

    /**
     * Indication codes lack the 0x8000 bit, so testing that bit tells a response from an
     * indication; 0x0026 to 0x0029 are not defined here.
     */
    public static final int IXC_DISCOVERY_DATA_IND = 0x0020;

    public static final int IXC_LOCATION_IND = 0x0022;

    public static final int IXC_VCARD_MYINFO_IND = 0x0023;

    public static final int IXC_VCARD_CONTACTS_IND = 0x0024;

    public static final int IXC_DE_REGISTER_IND = 0x0021;

    public static final int IXC_MESSAGE_IND = 0x0025;

    public static final int IXC_CALENDAR_IND = 0x002a;

    public static final int IXC_VIEW_IND = 0x002b;

    public static final int IXC_PTX_DATA_IND = 0x002c;

    public static final int IXC_PTX_DATA_IP_IND = 0x002d;

    public static final int IXC_PTV_VCARD_IND = 0x002e;

    public static final int IXC_ERROR_IND = 0x00ff;

    /**
     * These have the same values as IEConstant's IB_DEREGISTER_CLIENT and
     * IB_DEREGISTER_ALL_CLIENTS.
     */
    public static final int IXC_DE_REG = 2;

    public static final int IXC_DE_REG_ALL = 3;
}
