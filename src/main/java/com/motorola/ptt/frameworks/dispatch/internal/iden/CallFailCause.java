package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * Fields of an interface are implicitly public static final, so these are compile-time constants.
 */
public interface CallFailCause {
    int UNASSIGNED_CV = 0x01; //Cname Unassigned number
    int UNNAMED1_CV = 0x02;
    int NO_ROUTE_TO_DEST_CV = 0x03;
    /**
     * Same value as UNNAMED1_CV (0x02).
     */
    int SS_TIMEOUT = 0x02;
    int SVC_CONFLICT = 0x04;
    int SVC_INACTIVE_SESS = 0x06;
    int SVC_NOT_AVAILABLE = 0x08;
    /**
     * Several names share a value (0x10, 0x11, 0x29, 0x2a here; also 0x02, 0x22, 0x2c, 0x3a), so a
     * switch may use only one name per value.
     */
    int NORMAL_CLEARING_CV = 0x10; //Cname Normal call clearing
    int NORMAL_CLEARING = 0x10; //Cname Normal call clearing
    int USER_BUSY_CV = 0x11; //Cname User busy
    int USER_BUSY = 0x11; //Cname User busy
    int NO_USER_RESPONDING_CV = 0x12; //Cname No user responding
    int USER_ALERTING_NO_ANSWER_CV = 0x13; //Cname User alerting, no answer
    int CALL_BARRED = 0xf0;
    int EERC_HANGUP_B = 0x18;
    int NUMBER_CHANGED = 0x16;
    int NON_SELECTED_USER_CLEARING_CV = 0x1a; //Cname Non-selected user clearing
    int DESTINATION_OUT_OF_ORDER_CV = 0x1b; //Cname Destination out of order
    int INVALID_NUMBER_FORMAT_CV = 0x1c; //Cname Invalid number format (address incomplete)
    int STATUS_ENQUIRY = 0x1e;
    int NORMAL_UNSPECIFIED = 0x1f; //Cname Normal , unspecified
    int BARRED_ACC_CV = 0x3b; //Cname Call barred by access control
    int ACM_LIMIT_EXCEEDED = 0x44;
    int TEMPORARY_FAILURE_CV = 0x29; //Cname Temporary failure
    int TEMPORARY_FAILURE = 0x29; //Cname Temporary failure
    int SWITCHING_EQUIP_CONGESTION_CV = 0x2a; //Cname Switching equipment congestion
    int SWITCHING_CONGESTION = 0x2a; //Cname Switching equipment congestion
    int BEARER_NOT_AVAIL = 0x3a;
    int NO_CIRCUIT_CHANNEL_AVAIL_CV = 0x22; //Cname No circuit/channel available
    int NETWORK_OUT_OF_ORDER_CV = 0x26; //Name Network out of order
    int REQUESTED_CIRCUIT_CHANNEL_CV = 0x2c; //Cname Requested circuit/channel not available
    int NO_CIRCUIT_AVAIL = 0x22;
    int CHANNEL_NOT_AVAIL = 0x2c;
    int QOS_NOT_AVAIL = 0x31;
    int BEARER_CAP_NOT_PRESENT_AVAIL_CV = 0x3a; //Cname Bearer capability not presently available
    int BEARER_SERVICE_NOT_IMPLEMEN_CV = 0x41; //Cname Bearer service not implemented
    int ONLY_RESTR_DIG_INFO_BEARER_CV = 0x46; //Cname Only restricted digital information bearer capability is available (National use)
    int UNNAMED2_CV = 0x42;
    int SRVC_OR_OPT_NOT_AVAIL_UNSPEC_CV = 0x3f; //Cname Service or option not available , unspecified
    int SERVICE_OR_OPT_NOT_IMPLEMEN_CV = 0x4f; //Cname Service or option not implemented
    int INCOMPATIBLE_DESTINATION_CV = 0x58; //Name Incompatible destination
    int RESOURCES_UNAVAIL_UNSPEC_CV = 0x2f; //Cname Resources unavailable , unspecified
    int BEARER_CAP_NOT_AUTHORIZED_CV = 0x39; //Cname Bearer capability not authorized
    /**
     * Unlike every other code here, this one does not fit in a single byte.
     */
    int ERROR_UNSPECIFIED = 0xffff;
    int FDN_BLOCKED = 0xf1;
}
