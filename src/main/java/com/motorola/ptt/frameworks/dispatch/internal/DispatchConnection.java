/*
 * Abstract base for one dispatch connection: subclasses report its direction, address, timings,
 * disconnect cause and technology, and the DispatchCall that owns it. The connection's state is
 * read from that owning call, and isAlive is answered from that state. Callers can also attach one
 * object of their own with setUserData and read it back with getUserData.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public abstract class DispatchConnection {
    /**
     * Integer codes for the kinds of dispatch connection, running from 0 (none) to 7 (crowd call).
     */
    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_PRIVATE_CALL = 1;
    public static final int CONNECTION_TALK_GROUP = 2;
    public static final int CONNECTION_CALL_ALERT = 3;
    public static final int CONNECTION_SDG_CALL = 4;
    public static final int CONNECTION_MOTOTALK_PRIVATE_CALL = 5;
    public static final int CONNECTION_MOTOTALK_GROUP_CALL = 6;
    public static final int CONNECTION_CROWD_CALL = 7;

    /**
     * Reasons a connection can end. NOT_DISCONNECTED stands for a connection that is still up, and
     * LOCAL for a hangup made on this device.
     */
    public static enum DisconnectCause{
        NORMAL_COMPLETE,
        INVALID_ENTRY,
        UNKNOWN_USER,
        NET_TROUBLE,
        OUT_OF_ORDER,
        SVC_RESTRICTED,
        NOT_AVAILABLE,
        SYSTEM_BUSY,
        SVC_CONFLICT,
        TARGET_UNAVAIL,
        TARGET_UNAUTHRZD,
        GENERAL_ERROR,
        OUT_OF_SERVICE,
        TARGET_NOT_REACHABLE,
        UNDEFINED,
        ENC_NO_KEYS,
        ENC_FATAL_ERROR,
        ENC_CONNECTION_PROBLEM,
        CALL_NOT_ALLOWED,
        BUSY_IN_DISPATCH,
        BUSY_IN_SDGC,
        BUSY_IN_DATA,
        BUSY_IN_ANOTHER_CALL,
        NOT_DISCONNECTED, /*call is not disconnected*/
        LOCAL, /* Local hangup */
        MISSED_CALL,
        MOTOTALK_NORMAL_COMPLETE,
        MOTOTALK_TX_START_REJECT,
        MOTOTALK_RX_NO_ACK,
        MOTOTALK_RX_SIF_CLEAR,
        MOTOTALK_INVALID_PRIVATE_ID,
        OMEGA_NATIVE_TIMEOUT,
        OMICRON_CALL_TIMEOUT,
        BUSY_IN_CROWDCALL,
        EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED,
        TARGET_NOT_OMICRON_ALLOWED,
        GUARD_TIMER_EXPIRED,
        CALL_TARGET_REJECTED,
        CALL_TARGET_REJECTED_LOCAL,
        CROWD_NOT_FOUND,
        BAD_CROWD_VERSION,
        OMICRON_BINDING_TIMEOUT,
        CALL_TARGETS_NOT_RESPONDING,
        CROWD_BUSY_IN_ANOTHER_CALL,
    };

    /**
     * Opaque object owned by the caller; this class only stores the reference and hands it back
     * through getUserData.
     */
    Object userData;

    abstract public boolean isIncoming();
    abstract public String getAddress();
    abstract public long getDurationMillis();
    abstract public long getCreateTime();
    abstract public long getConnectTime();
    abstract public long getDisconnectTime();
    abstract public DisconnectCause getDisconnectCause();
    abstract public int getDetailedDisconnectCause();
    abstract public Dispatch.Technology getTechnology();

    abstract public DispatchCall getDispatchCall();

    /**
     * A connection that has no owning call reports IDLE_OR_DISCONNECTED, so callers of this method
     * do not have to check for a null call themselves.
     */
    public DispatchCall.State getState() {
        DispatchCall c = getDispatchCall();
        return (c == null) ? DispatchCall.State.IDLE_OR_DISCONNECTED : c.getState();
    }

    /**
     * Goes through getState, so a connection without a call gets the answer for the
     * idle-or-disconnected state instead of a NullPointerException.
     */
    public boolean isAlive() {
        return this.getState().isAlive();
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userdata) {
        this.userData = userdata;
    }
}
