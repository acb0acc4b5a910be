/*
 * Plain record for one sent call: a call id, the number, a service code, a state code, a number
 * type and a list of CallSentSubdata entries. All fields are public and unchecked, so the SERVICE_
 * and STATE_ constants only name values; nothing here ties service or state to them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import java.util.ArrayList;

public class CallSentData {

    public static final int SERVICE_INTERCONNECT_LINE_1 = 0x00;
    public static final int SERVICE_PRIVATE = 0x01;
    public static final int SERVICE_CALL_ALERT = 0x02;
    public static final int SERVICE_GROUP = 0x03;
    public static final int SERVICE_GROUP_AFFILIATION = 0x04;
    public static final int SERVICE_INTERCONNECT_EMERGENCY = 0x05;
    public static final int SERVICE_GROUP_EMERGENCY = 0x06;
    public static final int SERVICE_INTERCONNECT_LINE_2 = 0x07;
    public static final int SERVICE_MODIFIED_GROUP = 0x08;
    public static final int SERVICE_CIRCUIT_DATA = 0x09;
    public static final int SERVICE_SDGC_ASCII = 0x0A;
    public static final int SERVICE_SDGC_UNICODE = 0x0B;
    public static final int SERVICE_MOTOTALK_CODE = 0x0C;
    public static final int SERVICE_MOTOTALK_PRIVATE = 0x0D;
    public static final int SERVICE_RESERVED_WVMCN_SMS = 0x0E;
    /**
     * Sits apart from the 0x00 to 0x0E run above, at 0x64, which is 100 decimal.
     */
    public static final int SERVICE_CROWDCALL = 0x64;

    public static final int STATE_ACTIVE_CONNECTED = 0x00;
    public static final int STATE_RESERVED_1 = 0x01;
    public static final int STATE_DIALING = 0x02;
    public static final int STATE_ALERTING_TARGET_RINGING = 0x03;
    public static final int STATE_RESERVED_4 = 0x04;
    public static final int STATE_RESERVED_5 = 0x05;
    public static final int STATE_RESERVED_6 = 0x06;
    public static final int STATE_RESERVED_7 = 0x07;
    public static final int STATE_RESERVED_8 = 0x08;
    public static final int STATE_ALERTING_INBAND_SIGNALING = 0x09;
    /**
     * Lies at 0xFF, well past the 0x00 to 0x09 codes above.
     */
    public static final int STATE_UNKNOWN = 0xFF;

    public int callId;
    public String number;
    public int service;
    public int state;
    public int numberType;
    /**
     * Null until assigned, since nothing initializes it.
     */
    public ArrayList<CallSentSubdata> subdata;
}
