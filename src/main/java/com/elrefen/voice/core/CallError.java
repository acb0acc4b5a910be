/*
 * Call errors in ordinal order, TIME 0 and RESPONSE 1; fromInteger maps the integer back to its
 * constant.
 */
package com.elrefen.voice.core;

/**
 * Signalling error of a P2P call, passed to CallManager.handleCallError as its ordinal.
 */
public enum CallError {
    /** No answer to a session request. */
    TIME,
    /** The peer answered a session request with an error. */
    RESPONSE;

    public static CallError fromInteger(int error) {
        // Any other integer throws ArrayIndexOutOfBoundsException.
        return values()[error];
    }
}
