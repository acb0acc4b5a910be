/*
 * A mutable pair of an in-service flag and an out-of-service reason. Two states compare equal when
 * both fields match.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

public class XmppServiceState {
    public boolean mInService = false;

    enum OutOfServiceReason {
        NONE,
        NOT_AUTHORIZED,
        CONFLICT,
        XMPP_ACCOUNT_NOT_CONFIGURED
    };

    public OutOfServiceReason mOutOfServiceReason = OutOfServiceReason.NONE;

    public XmppServiceState() {
    }

    public XmppServiceState(boolean inService, OutOfServiceReason reason) {
        mInService = inService;
        mOutOfServiceReason = reason;
    }

    /**
     * An overload taking XmppServiceState, so a call with a declared Object argument uses
     * Object.equals instead. oos must be non-null.
     */
    public boolean equals(XmppServiceState oos) {
        return mInService == oos.mInService && mOutOfServiceReason == oos.mOutOfServiceReason;
    }

    @Override
    public String toString() {
        return "inService=" + mInService + ", oosReason=" + mOutOfServiceReason;
    }
}
