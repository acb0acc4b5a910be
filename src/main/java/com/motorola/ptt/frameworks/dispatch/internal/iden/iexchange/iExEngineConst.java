/*
 * Shared constants for the iExchange engine. They cover the protocol version and header size;
 * request, response and indication opcodes; result and error codes; queue and transmission limits;
 * and the field widths and masks used to pack messages. Every field of an interface is implicitly
 * public static final, whether or not it says so. The packet classes implement this interface so
 * they can use the names unqualified. Numeric values repeat across groups, so a code has meaning
 * only within the group its message uses.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

/**
 * Iexchange Engine constants
 * 
 */
public interface iExEngineConst {
    /**
     * Codec type values. VSELP and AMBE equal IX_VSELP_TYPE and IX_AMBE_TYPE below, so the two
     * pairs compare the same.
     */
    byte UNKNOWN_TYPE = 0;
    byte VSELP = 1;
    byte AMBE = 2;

    byte IX_UNSPECIFIED_PRI = 5;

    static final byte IX_VSELP_TYPE = 1;
    static final byte IX_AMBE_TYPE = 2;

    /* Data Type */
    static final short IEXCHANGE_DATA_CONFIRM = 0;
    static final short IEXCHANGE_DATA_PACKET = 1;

    /* Data Header Length */
    static final byte IEXCHANGE_DATA_LENGTH_VSELP = 15;
    static final byte IEXCHANGE_DATA_LENGTH_AMBE = 14;

    static final byte IEXCHANGE_RX_DATA_OFFSET = 18;
    /**
     * These carry the same values as the IEXCHANGE_DATA_LENGTH pair above: 15 for VSELP and 14 for
     * AMBE.
     */
    static final byte IX_IPRIORITY_DATA_LENGTH_VSELP = 15;
    static final byte IX_IPRIORITY_DATA_LENGTH_AMBE = 14;

    static final byte IX_PRIORITY_RX_DATA_OFFSET = 21;

    static final byte IX_DATA_HEADER = 1;

    static final byte IX_PRI_HEADER = 0;

    /* Default Priority Msg ID offset */
    static final byte IX_DEFAULT_MESSAGE_ID = -1;

    /* IExchange timer length */
    /* Radio Message Timer Length */
    static final int RR_IEXCHANGE_TIMER_ELSS = 4000;
    static final byte RR_IEXCHANGE_TIME_STAMP = 0;
    static final int RR_RELEASE_FLOOR_TIMER_LENGTH = 40;

    /* nMT version and header size */
    static final byte IX_NMT_VERSION_NUM = 1;
    /**
     * appendHeader writes this as the second header byte, right after the version, and parse skips
     * that byte without checking it.
     */
    static final byte IX_NMT_HEADER_SIZE = 4;

    /* IExchange Error Codes */
    static final byte IX_ERROR_NO_ERROR = 0;
    static final byte IX_ERROR_PAYLOAD_PTR_EMPTY = 1;
    static final byte IX_ERROR_BUFFER_NULL = 2;
    static final byte IX_ERROR_UNKNOWN_DATA = 3;
    static final byte IX_ERROR_IEXCHANGE_TX_DISABLE = 4;
    static final byte IX_ERROR_NULL = 5;

    /* iExchange Debug Message */
    static final short IX_DEBUG_MESSAGE = (short) 0xff;

    /* nMT opcodes */
    static final short IX_REGISTER_REQ = 0x0001;
    /**
     * Request opcodes sit below 0x8000, and each response is its request with the top bit set. For
     * example IX_REGISTER_REQ 0x0001 pairs with IX_REGISTER_RES 0x8001, and IX_VERSION_QUERY_REQ
     * 0x0010 pairs with 0x8010.
     */
    static final short IX_REGISTER_QUERY_REQ = 0x0002;
    static final short IX_PRIORITY_DATA_REQ = 0x0003;
    static final short IX_SIMPLE_DATA_REQ = 0x0004;
    static final short IX_PRIVATE_CALL_REQ = 0x0005;
    static final short IX_GROUP_CALL_REQ = 0x0006;
    static final short IX_PRIORITY_SUB_REQ = 0x0007;
    static final short IX_ACTIVITY_SUB_REQ = 0x0009;
    static final short IX_APP_SUB_REQ = 0x0008;
    static final short IX_PRI_SUB_QUERY_REQ = 0x000a;
    static final short IX_APP_SUB_QUERY_REQ = 0x000b;
    static final short IX_ACT_SUB_QUERY_REQ = 0x000c;
    static final short IX_REL_DATA_REQ = 0x0013;
    static final short IX_PKT_DETECT_REQ = 0x0016;
    static final short IX_EXC_REQ = 0x0015;

    /* nMT opcode responses */
    static final short IX_REGISTER_RES = (short) 0x8001;
    /**
     * Values of 0x8000 and above exceed Short.MAX_VALUE, hence the casts. As Java shorts these
     * opcodes are negative (0x8001 is -32767), so a comparison with an int literal such as 0x8001
     * never matches.
     */
    static final short IX_REGISTER_QUERY_RES = (short) 0x8002;
    static final short IX_PRIORITY_DATA_RES = (short) 0x8003;
    static final short IX_SIMPLE_DATA_RES = (short) 0x8004;
    static final short IX_PRIVATE_CALL_RES = (short) 0x8005;
    static final short IX_GROUP_CALL_RES = (short) 0x8006;
    static final short IX_PRIORITY_SUB_RES = (short) 0x8007;
    static final short IX_ACTIVITY_SUB_RES = (short) 0x8009;
    static final short IX_APP_SUB_RES = (short) 0x8008;
    static final short IX_PRI_SUB_QUERY_RES = (short) 0x800a;
    static final short IX_APP_SUB_QUERY_RES = (short) 0x800b;
    static final short IX_ACT_SUB_QUERY_RES = (short) 0x800c;
    static final short IX_REL_DATA_RES = (short) 0x8013;
    static final short IX_PKT_DETECT_RES = (short) 0x8016;
    static final short IX_EXC_RES = (short) 0x8015;

    /* nMT opcode indications */
    static final short IX_PRIORITY_DATA_IND = (short) 0x800e;
    /**
     * Apart from IX_VERSION_QUERY_RES, these codes have no request partner. mkPriDataInd writes
     * IX_PRIORITY_DATA_IND and mkDataInd writes IX_DATA_IND.
     */
    static final short IX_DATA_IND = (short) 0x800f;
    static final short IX_ACT_IND = (short) 0x800d;
    static final short IX_ENCRYPTION_EOM = (short) 0x8017;
    static final short IX_REL_DATA_IND = (short) 0x8014;
    static final short IX_DEREG_IND = (short) 0x8012;
    static final short IX_ERROR_IND = (short) 0x8011;
    static final short IX_VERSION_QUERY_RES = (short) 0x8010;
    static final short IX_VERSION_QUERY_REQ = 0x0010;

    static final byte IX_VER_OFFSET = 0x2;
    static final byte IX_PRI_VER_OFFSET = 0x2;
    static final byte IX_PRI_VER = 0X0;
    static final byte IX_DATA_VER = 0X0;
    static final byte IX_EXTENSION_VERSION = 0X0;

    /* IExEngine Interface Constant */
    public static final byte REG_ALLOW_BROADCAST = 0x0;
    public static final byte REG_DENY_BROADCAST = 0x1;

    /* Register Type values */
    public static final byte IX_SUBSCRIBE = 0x01;
    /**
     * IX_UNSUBSCRIBE and IX_DE_REG are both 0x02, and IX_SUBSCRIBE and IX_REG_REQ are both 0x01,
     * so the number alone does not tell these values apart.
     */
    public static final byte IX_UNSUBSCRIBE = 0x02;
    static final byte IX_DE_REG = 0x02;
    static final byte IX_DE_REG_ALL = 0x03;
    static final byte IX_REG_REQ = 0x01;

    /* Registration Response values */
    public static final byte IX_NO_ERROR = 0x1;
    /**
     * IX_NO_ERROR above is 1, the same as IX_SUCCESS, IX_GEN_NO_ERROR and IX_SUCCESS_PRI, while
     * IX_ERROR_NO_ERROR is 0.
     */
    public static final byte IX_QUEUE_FULL = 0x3;
    public static final byte IX_ID_EXISTED = 0x4;
    public static final byte IX_MISMATCH_ID = 0x5;

    static final byte IX_DATA_SEGMENT_SIZE = 0X0c;
    /**
     * The size 12 recurs as IX_DATA_SEGMENT_SIZE, IX_MAX_SEG_SIZE and both MSG_SEGMENTS_SIZE
     * constants. These are separate names, so changing one leaves the others as they are.
     */
    static final byte IX_PRI_SEGMENT_SIZE = 12;
    static final byte IX_PRI_PAYLOAD_OFFSET = 0x5;
    static final byte IX_PAYLOAD_OFFSET = 0x3;

    static final byte IX_TOT_SEG_OFFSET = 0x2;
    static final byte IX_CUR_NUM_OFFSET = 0x1;
    static final byte IX_PRI_TOT_SEG_OFFSET = 4;
    static final byte IX_PRI_CUR_NUM_OFFSET = 3;

    static final byte IX_CRC_OFFSET = 0x0;
    static final byte IX_OPCODE_OFFSET = 0;
    static final byte IX_PROTO_TYPE_OFFSET = 4;

    static final byte IX_INVALID_LENGTH = 0x2;

    static final byte IX_RECEIVE_DAT_HEADER_SIZE = 0x2;

    static final byte IX_RECEIVE_PRI_HEADER_SIZE = 0x3;
    static final byte IX_MAX_SEG_SIZE = 12;
    static final byte IX_MESSAGE_LENGTH_SIZE = 2;
    /**
     * Derived limits: 12 * 80 = 960 for priority messages and 12 * 83 + 6 = 1002 for data
     * messages, both within short range.
     */
    static final short IX_MAX_PRI_MESSAGE_LENGTH = IX_MAX_SEG_SIZE * 80;
    static final short IX_MAX_DATA_MESSAGE_LENGTH = IX_MAX_SEG_SIZE * 83 + 6;
    static final byte IX_DEKEY_NORMAL = 0x5;
    static final byte IX_DEKEY_ERROR = 0x4;
    static final byte IX_DEKEY_IND = 0x6;
    static final byte IX_PRI_OPCODE_OFFSET = 0;
    static final byte IX_HEADER_LENGTH = 4;

    /* IExchange Specific Constants */
    static final byte IX_SD_DATA_ONLY = 0x01;

    static final byte IX_GEN_NO_ERROR = 0x1;
    static final byte IX_CRC_PASSED = 0x0;

    /* Private Call Response Values */
    static final byte IX_USER_STARTED = 0;
    static final byte IX_CONNECTION_DROPPED = 2;

    /* iExChange Max User Size Constant */
    static final byte IX_PRESET_TX_SIZE = 3;
    static final byte IX_MAX_APP_DATA_SIZE = 15;
    static final byte IX_MAX_PRI_Q_SIZE = 4;
    static final byte IX_MAX_DATA_Q_SIZE = 5;
    static final byte IX_MAX_PAD_COUNT = 2;
    static final byte IX_MAX_IX_DATA_SIZE = 18;

    /* Priority Max Size Constant */
    static final byte IX_MAX_PRI_TX_PER_SESSION = 4;
    static final byte IX_MAX_PRI_TX_TRY = 2;

    /* Data Max Size Constant */
    static final byte IX_MAX_DATA_TX_PER_SESSION = 3;

    /* IExchange Data Code */
    static final byte IX_RX_PRIORITY_DATA_IND = 0x1;
    static final byte IX_RX_DATA_IND = 0x2;
    static final byte IX_TX_PRIORITY_DATA_IND = 0x3;
    static final byte IX_TX_DATA_IND = 0x4;
    static final byte IX_TX_DATA_REQ = 0x5;
    static final byte IX_TX_ERROR_CLEAR_QUEUE = 0x7;
    static final byte IX_TX_ERROR_CLEAR_TX = 0x8;

    static final byte IX_RECEIVE_DAT_MESSAGE_LENGTH_OFFSET = 0x0;
    static final byte IX_RECEIVE_DAT_MES_APPID_OFFSET = 0x2;
    static final byte IX_RECEIVE_DAT_MES_SEG_INFO_OFFSET = 0x6;
    static final byte IX_RECEIVE_DAT_MESSAGE_CRC_OFFSET = 0x4;

    static final byte IX_RECEIVE_PRI_MESSAGE_LENGTH_OFFSET = 19;
    static final byte IX_RECEIVE_PRI_MESSAGE_NUM_OFFSET = 4;
    static final byte IX_RECEIVE_PRI_MES_SEG_INFO_OFFSET = 7;
    static final byte IX_RECEIVE_PRI_MESSAGE_CRC_OFFSET = 5;

    static final short IX_MAX_TX_ALLOWED = 450;

    static final byte IX_MAX_RX_PRIORITY_QUEUE_SIZE = 2;
    static final byte IX_MAX_RX_DATA_QUEUE_SIZE = 2;

    /* IX Error Code Values */
    static final byte IX_SUCCESS = 0x1;
    /**
     * In this group 1 means success. The value 6 is reused as IX_MAXIMUM_TRANSMISSION_REACHED
     * here, as IX_APP_NOT_REGISTERED in the registry group, and as IX_UNABLE_SEND_TCH and
     * IX_TOKEN_MISMATCH_PRI below.
     */
    static final byte IX_UNKNOWN_TYPE = 0x0;
    static final byte IX_REGISTRY_FULL = 0x3;
    static final byte IX_NOT_SUPPORTED = 0x2;
    static final byte IX_UNABLE_SEND = 0x4;
    static final byte IX_MAXIMUM_TRANSMISSION_REACHED = 6;

    static final byte IX_SUCCESS_PRI = 0x1;
    static final byte IX_NOT_SUPPORT_PRI = 0x2;

    /* IX Registry error Codes */
    static final byte IX_REGISTRY_FULL_PRI = 3;
    static final byte IX_APP_NOT_REGISTERED = 0x6;
    static final byte IX_TOKEN_MISMATCH = 0x5;
    static final byte IX_APP_ID_NOT_AUTHORIZED = 0x7;

    /* Ixchange Error codes */
    static final byte IX_UNABLE_SEND_TCH = 0x6;
    static final byte IX_SENDING_DATA = 0x3;

    static final byte IX_APP_NOT_REGISTERED_PRI = 0x4;
    static final byte IX_TOKEN_MISMATCH_PRI = 0x6;

    static final byte INTERLEAVE5 = 4;
    static final byte INTERLEAVE6 = 5;

    /**
     * Field widths of a simple data message. mkDataInd takes exactly this many bytes from each
     * argument. parse adds MSG_SIZE, APP_ID_SIZE and CONTENT_TYPE_VER_SIZE (2 + 2 + 2 = 6) to get
     * the prefix it rebuilds in front of the payload.
     */
    static final byte IX_SIMPLE_DATA_MSG_SEGMENT_TYPE_SIZE = 1;
    static final byte IX_SIMPLE_DATA_MSG_SEGMENTS_SIZE = 12;
    static final byte IX_SIMPLE_DATA_MSG_MSG_SIZE = 2;
    static final byte IX_SIMPLE_DATA_MSG_APP_ID_SIZE = 2;
    static final byte IX_SIMPLE_DATA_CONTENT_TYPE_VER_SIZE = 2;
    static final short IX_END_DATA = (short) 0X6E7f; /*
                                                     * end of segment signature
                                                     * of a complete message
                                                     */
    public static final byte IX_END_SIG_FIRST_BYTE = (byte) 0x6e;
    /**
     * Together with IX_END_SIG_FIRST_BYTE, these are the high and low bytes of IX_END_DATA, in
     * that order.
     */
    public static final byte IX_END_SIG_SEC_BYTE = (byte) 0x7f;

    /**
     * Masks for the packed content type and version short: the version is the low 6 bits (0x3f),
     * and the type is the 10 bits above it, read after a 6-bit shift (0x3ff). 6 plus 10 bits fill
     * all 16.
     */
    static final short SIMPLE_DATA_TYPE_MASK = 0x03ff;
    static final short SIMPLE_DATA_VERSION_MASK = 0x003f;

    /**
     * Widths that mkPriDataInd takes from its segment-type, segment and size arrays; the count
     * size matches its single msgcount byte.
     */
    public static final byte IX_PRIORITY_MSG_SEGMENT_TYPE_SIZE = 1;
    public static final byte IX_PRIORITY_MSG_SEGMENTS_SIZE = 12;
    public static final byte IX_PRIORITY_MSG_LENGTH_SIZE = 2;
    public static final byte IX_PRIORITY_MSG_COUNT_SIZE = 1;

}
