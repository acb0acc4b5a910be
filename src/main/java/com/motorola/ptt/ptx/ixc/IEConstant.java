/*
 * Integer constants for the IE message protocol: message codes, field sizes and offsets, result
 * codes and request flags. Every response and indication code has the 0x8000 bit set. Each
 * response code equals its request code plus 0x8000, so IE_REGISTER_REQ 1 pairs with
 * IE_REGISTER_RES 0x8001 and IE_VERSION_QUERY_REQ 16 pairs with IE_VERSION_QUERY_RES 0x8010. The
 * interface declares no methods and holds no state.
 */
package com.motorola.ptt.ptx.ixc;

public interface IEConstant {

    /**
     * 1023 is 0x3FF, so AND-ing with it keeps the low 10 bits of a value; the 63 (0x3F) of
     * RESMGR_IB_CONTENT_MASK keeps the low 6.
     */
    public static final int RESMGR_IB_VERSION_MASK = 1023;

    public static final int RESMGR_IB_CONTENT_MASK = 63;

    public static final int RESMGR_IB_FINGER_PRINT = 1;

    public static final int RESMGR_IB_APP_ID_UPPER = 0;

    public static final int RESMGR_IB_APP_ID_LOWER = 1;

    public static final int RESMGR_IB_TOKEN = 0x69424D00;

    public static final int RESMGR_IB_VER_1 = 1;

    public static final int IE_REGISTER_REQ = 1;

    public static final int IE_REGISTER_QUERY_REQ = 2;

    public static final int IE_PRIORITY_DATA_REQ = 3;

    public static final int IE_PRIORITY_SUB_REQ = 7;

    public static final int IE_APP_SUB_REQ = 8;

    public static final int IE_ACTIVITY_SUB_REQ = 9;

    public static final int IE_PRI_SUB_QUERY_REQ = 10;

    public static final int IE_APP_SUB_QUERY_REQ = 11;

    public static final int IE_ACT_SUB_QUERY_REQ = 12;

    /**
     * The indication codes 0x800D to 0x8014 interleave with the response codes, but every 0x80xx
     * value in this interface is distinct, so a received code matches exactly one constant.
     */
    public static final int IE_ACT_IND = 0x800D;

    public static final int IE_SIMPLE_DATA_REQ = 4;

    public static final int IE_PRIVATE_CALL_REQ = 5;

    public static final int IE_GROUP_CALL_REQ = 6;

    public static final int IE_VERSION_QUERY_REQ = 16;

    public static final int IE_REL_DATA_REQ = 19;

    public static final int IE_REGISTER_RES = 0x8001;

    public static final int IE_REGISTER_QUERY_RES = 0x8002;

    public static final int IE_PRIORITY_DATA_RES = 0x8003;

    public static final int IE_PRIORITY_SUB_RES = 0x8007;

    public static final int IE_APP_SUB_RES = 0x8008;

    public static final int IE_ACTIVITY_SUB_RES = 0x8009;

    public static final int IE_PRI_SUB_QUERY_RES = 0x800A;

    public static final int IE_APP_SUB_QUERY_RES = 0x800B;

    public static final int IE_ACT_SUB_QUERY_RES = 0x800C;

    public static final int IE_SIMPLE_DATA_RES = 0x8004;

    public static final int IE_PRIVATE_CALL_RES = 0x8005;

    public static final int IE_GROUP_CALL_RES = 0x8006;

    public static final int IE_VERSION_QUERY_RES = 0x8010;

    public static final int IE_REL_DATA_RES = 0x8013;

    public static final int IE_PRIORITY_DATA_IND = 0x800E;

    public static final int IE_DATA_IND = 0x800F;

    public static final int IE_REL_DATA_IND = 0x8014;

    public static final int IE_ERROR_IND = 0x8011;

    public static final int IE_DEREG_IND = 0x8012;

    public static final int IB_SERVER_VER_SIZE = 1;

    public static final int IB_HEADER_SIZE = 4;

    /**
     * Registration results run from 1 to 6 with success at 1, so a zero here is not a success
     * value.
     */
    public static final int IB_REG_RESP_SUCCESS = 1;

    public static final int IB_REG_RESP_NOT_SUPPORTED = 2;

    public static final int IB_REG_RESP_REGISTRY_FULL = 3;

    public static final int IB_REG_RESP_APP_ID_EXISTS = 4;

    public static final int IB_REG_RESP_TOKEN_MISMATCH = 5;

    public static final int IB_REG_RESP_UNKOWN_FAILURE = 6;

    public static final int IB_PRIORITY_MSG_VER_OFFSET = 1;

    public static final int IB_PRIORITY_MSG_COUNT_SIZE = 1;

    public static final int IB_PRIORITY_MSG_LENGTH_SIZE = 2;

    public static final int IB_PRIORITY_MSG_SEGMENT_TYPE_SIZE = 1;

    public static final int IB_PRIORITY_MSG_SEGMENTS_SIZE = 12;

    public static final int IB_PRIORITY_SEND_RES_SUCCESS = 1;

    public static final int IB_PRIORITY_DATA_VALID = 0;

    public static final int IB_SIMPLE_DATA_MSG_APP_ID_SIZE = 2;

    public static final int IB_SIMPLE_DATA_MSG_SEGMENT_TYPE_SIZE = 1;

    public static final int IB_SIMPLE_DATA_MSG_MSG_SIZE = 2;

    public static final int IB_SIMPLE_DATA_MSG_SEGMENTS_SIZE = 12;

    public static final int IB_SIMPLE_DATA_VALID = 0;

    public static final int IB_SIMPLE_DATA_TX_COUNT = 1;

    public static final int IB_TX_COUNT = 1;

    public static final int IB_SIMPLE_DATA_SEGMENT_TYPE_OFFSET = 0;

    /**
     * 13 is the 1-byte segment type plus the 12 segment bytes, and IB_SIMPLE_DATA_APP_ID_OFFSET's
     * 15 adds the 2-byte IB_SIMPLE_DATA_MSG_MSG_SIZE; these offsets agree with the sizes declared
     * above.
     */
    public static final int IB_SIMPLE_DATA_DATA_LENGTH_OFFSET = 13;

    public static final int IB_SIMPLE_DATA_APP_ID_OFFSET = 15;

    /**
     * Data send results 1 to 5 reuse the numbers of the registration results, so a result must be
     * read against the message code it came with.
     */
    public static final int IB_DATA_SEND_RES_SUCCESS = 1;

    public static final int IB_DATA_SEND_RES_MSG_TOO_LONG = 2;

    public static final int IB_DATA_SEND_RES_QUEUE_FULL = 3;

    public static final int IB_DATA_SEND_RES_UNABLE_TO_SEND = 4;

    public static final int IB_DATA_SEND_RES_APP_ID_MISMATCH = 5;

    public static final int IB_SUBSCRIBE_CLIENT = 1;

    public static final int IB_UNSUBSCRIBE_CLIENT = 2;

    public static final int IB_UNSUNSCRIBE_ALL = 3;

    public static final int IB_REGISTER_CLIENT = 1;

    public static final int IB_REGISTER_REQ_MSG_SIZE = 8;

    /**
     * The broadcast flag uses 0 to allow and 1 to deny, unlike the 1-based action and result codes
     * around it.
     */
    public static final int IB_REG_ALLOW_BROADCAST = 0;

    public static final int IB_REG_DENY_BROADCAST = 1;

    public static final int IB_DEREGISTER_CLIENT = 2;

    public static final int IB_DEREGISTER_ALL_CLIENTS = 3;

    public static final int IB_PRIORITY_MSG_REQ_SIZE = 6;

    public static final int IB_SIMPLE_DATA_MSG_REQ_SIZE = 4;

    public static final int IB_ACTIVITY_SUBSCRIPTION_REQ_SIZE = 7;

    public static final int IB_PRIORITY_SUBSCRIPTION_REQ_SIZE = 7;
}
