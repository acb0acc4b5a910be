/*
 * Integer codes shared with the radio interface layer: request result codes, unsolicited event IDs
 * for dispatch floor control, call end and call status, call-type codes, and Omicron ringing and
 * full-duplex events. As an interface of constants, it lets any implementing class use these names
 * without qualification.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public interface RILConstants {

    /* some of these could directly map to ril.h, but some may not*/
    static final int SUCCESS = 0;
    /**
     * Result codes 1 to 14 are consecutive after SUCCESS (0).
     */
    static final int RADIO_NOT_AVAILABLE = 1;
    static final int GENERIC_FAILURE = 2;

    static final int PASSWORD_INCORRECT = 3;
    static final int SIM_PIN2 = 4;
    static final int SIM_PUK2 = 5;
    static final int REQUEST_NOT_SUPPORTED = 6;
    static final int REQUEST_CANCELLED = 7;

    static final int OP_NOT_ALLOWED_DURING_VOICE_CALL = 8;
    static final int OP_NOT_ALLOWED_BEFORE_REG_NW = 9;

    static final int SMS_SEND_FAIL_RETRY = 10;
    static final int SIM_ABSENT = 11;
    static final int SUBSCRIPTION_NOT_AVAILABLE = 12;
    static final int MODE_NOT_SUPPORTED = 13;
    static final int FDN_CHECK_FAILURE = 14;
    /**
     * Extended error codes start at 100, which leaves a gap after 14.
     */
    static final int EXTENDED_ERROR = 100;
    static final int CMS_ERROR = 101;
    /**
     * The only negative result code here, used for a response that is not valid.
     */
    static final int RIL_ERRNO_INVALID_RESPONSE = -1;

    /**
     * Unsolicited dispatch event IDs run from 1031 to 1036; the four floor events cover talking,
     * talk-open, listening and listen-open.
     */
    static final int RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING = 1031;
    static final int RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN = 1032;
    static final int RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING = 1033;
    static final int RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN = 1034;
    static final int RIL_UNSOL_CALL_END = 1035;
    static final int RIL_UNSOL_CALL_STATUS = 1036;

    /**
     * Call-type codes are not contiguous: 1 to 4, then 10, 99 and 100.
     */
    static final int RIL_CALL_TYPE_PRIVATE = 1;
    static final int RIL_CALL_TYPE_CALL_ALERT = 2;
    static final int RIL_CALL_TYPE_GROUP = 3;
    static final int RIL_CALL_TYPE_GROUP_AFFILIATION = 4;
    static final int RIL_CALL_TYPE_SDGC = 10;
    static final int RIL_CALL_TYPE_CROWDCALL = 99;
    static final int RIL_CALL_TYPE_FULL_DUPLEX = 100;

    //Omicron - OSL stuff
    static final int RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING = 1100;
    /**
     * Omicron events continue the 1100 range that the remote-ringing code opens.
     */
    static final int RIL_UNSOL_OMICRON_STATE_RINGING = 1101;
    static final int RIL_UNSOL_OMICRON_STATE_FULL_DUPLEX = 1102;
}
