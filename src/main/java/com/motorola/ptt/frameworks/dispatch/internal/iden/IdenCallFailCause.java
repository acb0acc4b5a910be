package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * The Class IdenCallFailCause.
 */
public class IdenCallFailCause {

    // detailed disconnect codes
    /** The Constant UNKNOWN_ERROR. */
    public static final int UNKNOWN_ERROR = 0;

    /** The Constant EIT_ABORTED. */
    public static final int EIT_ABORTED = 1;

    /** The Constant EIT_USER_CANCELLED. */
    public static final int EIT_USER_CANCELLED = 2;

    /** The Constant EIT_TIMEOUT. */
    public static final int EIT_TIMEOUT = 3;

    /** The Constant EIT_NETWORK_TERM. */
    public static final int EIT_NETWORK_TERM = 4;

    /** The Constant EIT_REQ_DENIED. */
    public static final int EIT_REQ_DENIED = 5;

    /** The Constant EIT_GDSS_STOP. */
    public static final int EIT_GDSS_STOP = 6;

    /** The Constant CAT_RCS_SVC_STATUS. */
    public static final int CAT_RCS_SVC_STATUS = 0;

    /** The Constant CAT_RCS_SVC_TIMEOUT. */
    public static final int CAT_RCS_SVC_TIMEOUT = 1;

    /** The Constant CAT_MOBILITY_MAN. */
    public static final int CAT_MOBILITY_MAN = 2;

    /** The Constant CAT_RESOURCE_MAN. */
    public static final int CAT_RESOURCE_MAN = 3;

    /** The Constant CAT_CALL_CONTROL. */
    public static final int CAT_CALL_CONTROL = 4;

    /** The Constant CAT_SUPPL_SVC_ERROR. */
    public static final int CAT_SUPPL_SVC_ERROR = 5;

    /** The Constant CAT_SUPPL_SVC_PROB. */
    public static final int CAT_SUPPL_SVC_PROB = 6;

    /** The Constant CAT_GDSS_SM. */
    public static final int CAT_GDSS_SM = 7;

    /** The Constant CAT_GDSS_KM. */
    public static final int CAT_GDSS_KM = 8;

    /** The Constant CAT_GDSS_FM. */
    public static final int CAT_GDSS_FM = 9;

    /** The Constant CAT_GDSS_RT. */
    public static final int CAT_GDSS_RT = 10;

    /**
     * Marks that no category applies. setRemoteDisconnectCause then stores
     * INVALID_DETAILED_DISCONNECT_CAUSE instead of building (cat << 8) | rsp.
     */
    public static final int CAT_NONE = 0xFF;

    /**
     * Source values sit in the high bits of a cause code. Only EERC_SRC_SYS is tested, by masking
     * with 0xF000.
     */
    public static final int EERC_SRC_DSC = 0x0100;
    public static final int EERC_SRC_PDSDL = 0x0400;
    public static final int EERC_SRC_FILE = 0x0800;
    public static final int EERC_SRC_FNE = 0x0600;
    public static final int EERC_SRC_AUD = 0x0900;
    public static final int EERC_SRC_MOTOTALK = 0x0A00;
    public static final int EERC_SRC_CDFAX = 0x0500;
    public static final int EERC_SRC_PLMN = 0x0B00;
    public static final int EERC_SRC_SYS = 0x8000;
    public static final int EERC_SRC_MMEDIA = 0x0700;

    /**
     * A value of 0x0118 has source nibble 0x0 under the 0xF000 mask. setRemoteDisconnectCause
     * would therefore map it to GENERAL_ERROR.
     */
    public static final int EERC_HANGUP = 0x0118;

    /**
     * 0xffff can never be produced by (cat << 8) | rsp for any cat up to CAT_GDSS_RT (10) with rsp
     * at most 0xFF, so it cannot collide with a real detailed cause.
     */
    public static final int INVALID_DETAILED_DISCONNECT_CAUSE = 0xffff;

}
