/*
 * Holds an attach Status with an integer failure reason; the one-argument constructor sets the
 * reason to zero, and toString prints both.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public class AttachInfo {
    public enum Status {
        ATTACHING,
        ATTACH_SUCCESS,
        ATTACH_FAILURE
    }

    public AttachInfo(Status status) {
        this.status = status;
        this.failReason = 0;
    }

    public AttachInfo(Status status, int reason) {
        this.status = status;
        this.failReason = reason;
    }

    public String toString() {
        return status + ", reason=" + failReason;
    }

    public Status status;
    public int failReason;
}
