/*
 * Call session states whose ordinals, from SENT_INITIATE 0 to DE_INIT 6, are the numbers
 * CallManager receives, so reordering the constants changes them.
 */
package com.elrefen.voice.core;

/**
 * State of a P2P call session, passed to CallManager.handleCallStateChanged as its ordinal.
 */
public enum CallState {
    SENT_INITIATE,
    RECEIVED_INITIATE,
    RECEIVED_REJECT,
    RECEIVED_BUSY,
    SENT_TERMINATE,
    RECEIVED_TERMINATE,
    /** The session is gone. */
    DE_INIT;

    public static CallState fromInteger(int state) {
        // Out-of-range integers throw ArrayIndexOutOfBoundsException.
        return values()[state];
    }
}
