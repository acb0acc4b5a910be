package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Status of a capability request.
 *
 */
public class CapbilityRequestStatus {
    /**
     * State of capability request.
     */
    public static enum CapbilityRequestState {
        // Capability could not be requested as the Xmpp Component was not
        // connected.
        NO_XMPP_CONNECTION,
        // Capability was updated.
        CAPABILITY_UPDATED,
        // Timer expired after capability request.
        CAP_REQUEST_TIMEOUT
    }

    /**
     * The target of the capability request this status reports.
     */
    public String mTargetUfmi;
    public CapbilityRequestState mCapReqState;

    /**
     * Constructor.
     */
    public CapbilityRequestStatus(CapbilityRequestState capabilityRequestState,
            String targetUfmi) {
        this.mCapReqState = capabilityRequestState;
        this.mTargetUfmi = targetUfmi;
    }

}
