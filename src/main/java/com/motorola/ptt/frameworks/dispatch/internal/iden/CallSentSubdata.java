/*
 * Plain record of one sub-entry of a sent call: a type code and its string data.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class CallSentSubdata {

    public static final int SENT_SUBTYPE_SDGC_PARTICIPANT_LIST = 0x00;
    public static final int SENT_SUBTYPE_MOTOTALK_PRIVATE_ID = 0x01;

    public int type;
    public String data;
}
