/*
 * Tracks the floor and duplex state of one dispatch call and forwards user actions to its owning
 * call tracker. update maps each radio primitive to a state through stateFromRILPrim. The first
 * move from CONNECTING to an alive state stamps the connection's connect times, starts an in-call
 * ping and raises the shared static flag. Connections reset the call through attach and
 * connectionDisconnected. The hangup and floor actions mark the call as user-touched until the
 * next attach.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.os.SystemClock;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;

/**
 * The Class IdenDispatchCall.
 */
public class IdenDispatchCall extends DispatchCall {

    /**
     * Static, so every call shares this one flag; this class sets it to true on connect and never
     * clears it.
     */
    static public boolean mShouldSendMyInfoXmpp;

    IdenDispatchCall(IdenCallTracker ownerISM) {
        super();
        owner = ownerISM;
    }

    // ***** Instance Variables

    /** The state. */
    State state = State.IDLE_OR_DISCONNECTED;

    /** The owner. */
    IdenCallTracker owner;

    /**
     * Set by hangup, releaseFloor and requestFloor but not by upgradeToFullDuplex; cleared only by
     * attach.
     */
    private boolean mUserInteracted = false;

    /**
     * Returns true only when the mapped state differs from the current one. Connect times are
     * stamped only on the CONNECTING to alive transition, so a later change such as TALKING to
     * LISTENING leaves them untouched. An unknown primitive throws before any field changes.
     */
    boolean update(IdenDispatchConnection conn, int rilPrim) {
        boolean changed = false;
        State newState = stateFromRILPrim(rilPrim);
        if (newState != state) {
            if ((state == State.CONNECTING) && (newState.isAlive())) {
                // Wall-clock time for display. connectTimeReal uses the monotonic elapsed clock,
                // which getDurationMillis subtracts from.
                conn.connectTime = System.currentTimeMillis();
                conn.connectTimeReal = SystemClock.elapsedRealtime();
                owner.phone.startSandPing(SandPinger.SRC_IN_CALL, "ping-bot-echo", 0);
                mShouldSendMyInfoXmpp = true;
            }
            state = newState;
            changed = true;
        }
        return changed;
    }

    /**
     * Attach.
     * 
     * @param conn the conn
     * @param state the state
     */
    void attach(IdenDispatchConnection conn, State state) {
        // Sets the state directly, without the connect-time stamping done by update, and clears
        // the interaction flag so it starts fresh for the new connection.
        this.state = state;
        mUserInteracted = false;
    }

    /**
     * State from_ril prim.
     * 
     * @param rilPrim the ril prim
     * @return the state
     */
    static State stateFromRILPrim(int rilPrim) {
        // Maps seven primitives one to one, e.g. FLOOR_TALK_OPEN gives TALK_INHIBIT; any other
        // value raises an unchecked RuntimeException carrying the primitive.
        State state;
        switch (rilPrim) {
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING:
                state = State.LISTENING;
                break;
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN:
                state = State.LISTEN_INHIBIT;
                break;
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING:
                state = State.TALKING;
                break;
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN:
                state = State.TALK_INHIBIT;
                break;
            case RILConstants.RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING:
                state = State.REMOTE_RINGING;
                break;
            case RILConstants.RIL_UNSOL_OMICRON_STATE_RINGING:
                state = State.RINGING;
                break;
            case RILConstants.RIL_UNSOL_OMICRON_STATE_FULL_DUPLEX:
                state = State.FULL_DUPLEX;
                break;
            default:
                throw new RuntimeException("illegal call state:" + rilPrim);
        }
        return state;
    }

    /**
     * Connection disconnected.
     * 
     * @param conn the conn
     */
    void connectionDisconnected(IdenDispatchConnection conn) {
        // Only resets the state; mUserInteracted keeps its value until the next attach.
        state = State.IDLE_OR_DISCONNECTED;
    }

    // ***** Overridden from Call

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#getConnection()
     */
    @Override
    public DispatchConnection getConnection() {
        // Returns the tracker's current connection rather than one stored by this call.
        return owner.getConnection();
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#getState()
     */
    @Override
    public State getState() {
        return state;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#hangup()
     */
    @Override
    public void hangup() throws DispatchCallStateException {
        mUserInteracted = true;
        owner.hangup(this);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#releaseFloor()
     */
    @Override
    public void releaseFloor() throws DispatchCallStateException {
        mUserInteracted = true;
        owner.releaseFloor(this);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#requestFloor()
     */
    @Override
    public void requestFloor() throws DispatchCallStateException {
        mUserInteracted = true;
        owner.requestFloor(this);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#upgradeToFullDuplex()
     */
    @Override
    public void upgradeToFullDuplex() throws DispatchCallStateException {
        // Unlike hangup and the floor actions, this does not mark the call as user-touched.
        owner.upgradeToFullDuplex(this);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchCall#isFullDuplex()
     */
    @Override
    public boolean isFullDuplex() {
        // Counts both ringing states as full duplex as well as FULL_DUPLEX itself; the floor
        // states never qualify.
        return (state == State.FULL_DUPLEX) || (state == State.REMOTE_RINGING)
                || (state == State.RINGING);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return state.toString();
    }

    /**
     * Checks for user interacted.
     * 
     * @return true, if the user interacted with this call
     */
    @Override
    public boolean hasUserInteracted() {
        return mUserInteracted;
    }

}
