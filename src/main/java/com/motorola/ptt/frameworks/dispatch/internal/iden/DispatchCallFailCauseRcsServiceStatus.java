/*
 * Status codes read from the low byte of a request-denied disconnect cause. The remote-disconnect
 * mapping checks INVALID, INACTIVE_SESS and NOT_AVAILABLE, and treats every other value as a
 * general error.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * The Class DispatchCallFailCauseRcsServiceStatus.
 */
public class DispatchCallFailCauseRcsServiceStatus {
    public static final int READY = 0x00;
    public static final int INVALID = 0x01;
    public static final int UNSUPPORTED = 0x02;
    public static final int MASKED = 0x03;
    public static final int CONFLICT = 0x04;
    public static final int CID_UNAVAILABLE = 0x05;
    public static final int INACTIVE_SESS = 0x06;
    public static final int ACTIVE = 0x07;
    public static final int NOT_AVAILABLE = 0x08;
    public static final int INVALID_TG_MODE = 0x09;
}
