/*
 * Plain holder handed to call status registrants. The no-argument constructor leaves statusType at
 * NONE and the connection null, so a receiver must check the type before it uses
 * dispatchConnection. Both fields are public and can be changed after construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Call status event for dispatch call status registrants: what kind of status and the connection
 * it is about.
 */
public class DispatchCallStatusData {

    public enum StatusType {
        NONE,
        GROUP_CALL_TALKER_ID,
        DISPATCH_BUSY,
        DISPATCH_FLOOR_REQUEST_FAILED,
        CROWDCALL_DATA
    }

    public StatusType statusType = StatusType.NONE;
    public DispatchConnection dispatchConnection;

    public DispatchCallStatusData() {
    }

    public DispatchCallStatusData(StatusType statusType, DispatchConnection dispatchConnection) {
        this.statusType = statusType;
        this.dispatchConnection = dispatchConnection;
    }
}
