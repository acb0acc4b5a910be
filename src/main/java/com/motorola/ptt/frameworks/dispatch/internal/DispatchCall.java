/*
 * Models one dispatch call. Subclasses supply the current State and connection, and isIdle and
 * getTechnology derive from them, with UNKNOWN technology when there is no connection. Floor
 * control, hangup and full-duplex upgrade may throw DispatchCallStateException.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public abstract class DispatchCall {

    public abstract State getState();
    
    public abstract DispatchConnection getConnection();
    
    public boolean isIdle() {
        return !getState().isAlive();
    }
    
    public Dispatch.Technology getTechnology() {
        DispatchConnection conn = getConnection();
        return (conn != null ? conn.getTechnology() : Dispatch.Technology.UNKNOWN);
    }
    
    public abstract boolean isFullDuplex();
    
    public abstract boolean hasUserInteracted();
    
    public abstract void requestFloor() throws DispatchCallStateException;
    
    public abstract void releaseFloor() throws DispatchCallStateException;
    
    public abstract void hangup() throws DispatchCallStateException;
    
    public abstract void upgradeToFullDuplex() throws DispatchCallStateException;
    
    public enum State {
        IDLE_OR_DISCONNECTED,
        CONNECTING,
        TALKING,
        LISTENING,
        LISTEN_INHIBIT,
        TALK_INHIBIT,
        RINGING,
        REMOTE_RINGING,
        FULL_DUPLEX;

        /**
         * Only IDLE_OR_DISCONNECTED counts as not alive, so ringing and connecting calls are
         * alive.
         */
        public boolean isAlive() {
            return !(this == IDLE_OR_DISCONNECTED);
        }
    }
}
