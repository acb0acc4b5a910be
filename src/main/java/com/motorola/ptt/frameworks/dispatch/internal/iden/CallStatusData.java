/*
 * Plain record for one call status item: an int type and an untyped data payload. The STATUS_TYPE_
 * and STATUS_SUBTYPE_ constants name codes, but the class holds only the one type field, so which
 * set a stored code belongs to depends on the caller.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class CallStatusData {

    public static final int STATUS_TYPE_UFMI = 0x00;
    public static final int STATUS_TYPE_TALK_GROUP_ID = 0x01;
    public static final int STATUS_TYPE_GROUP_CALL_EMERGENCY = 0x02;
    public static final int STATUS_TYPE_INTERCONNECT_EMERGENCY = 0x03;
    public static final int STATUS_TYPE_INTERCONNECT_LINE_1 = 0x04;
    public static final int STATUS_TYPE_INTERCONNECT_LINE_2 = 0x05;
    public static final int STATUS_TYPE_DATA = 0x06;
    public static final int STATUS_TYPE_SDGC_ALIAS_ASCII = 0x07;
    public static final int STATUS_TYPE_SDGC_ALIAS_UNICODE = 0x08;
    public static final int STATUS_TYPE_MOTOTALK_CODE_CALL = 0x09;
    public static final int STATUS_TYPE_MOTOTALK_PRIVATE_CALL = 0x0A;
    public static final int STATUS_TYPE_RESERVED_FOR_WVMCM_SMS = 0x0B;
    /**
     * Jumps to 0x0E, skipping 0x0C and 0x0D, which the run above would reach next.
     */
    public static final int STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS = 0x0E;

    /**
     * Subtype codes reuse the type range: for example 0x1 is both STATUS_TYPE_TALK_GROUP_ID and
     * STATUS_SUBTYPE_TALKER_ID_UFMI_FORMAT, so a number alone cannot tell them apart.
     */
    public static final int STATUS_SUBTYPE_CALL_ALERT_STATUS = 0x0;
    public static final int STATUS_SUBTYPE_TALKER_ID_UFMI_FORMAT = 0x1;
    public static final int STATUS_SUBTYPE_TALKER_ID_FMI_FORMAT = 0x2;
    public static final int STATUS_SUBTYPE_INITIATOR_ID_UFMI_FORMAT = 0x3;
    public static final int STATUS_SUBTYPE_INITIATOR_ID_FMI_FORMAT = 0x4;
    public static final int STATUS_SUBTYPE_GROUP_DIAL_MODIFIER = 0x5;
    public static final int STATUS_SUBTYPE_SDGC_MEMBER_AND_STATUS = 0x6;
    public static final int STATUS_SUBTYPE_MOTOTALK_PRIVATE_ID = 0x7;
    public static final int STATUS_SUBTYPE_OWN_PHONE_NUMBER = 0x8;
    public static final int STATUS_SUBTYPE_CALL_IDENTIFIER = 0x9;
    public static final int STATUS_SUBTYPE_NUMBERING_PLAN = 0xA;
    public static final int STATUS_SUBTYPE_CROWDCALL_ORIGINATOR = 0xB;
    public static final int STATUS_SUBTYPE_CROWD_ID = 0xC;
    public static final int STATUS_SUBTYPE_FULL_DUPLEX = 0xD;

    public int type;
    /**
     * Declared as Object, so readers must cast it to whatever the producer stored.
     */
    public Object data;
}
