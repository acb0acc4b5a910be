/*
 * Reasons a session closed, as reportError and the connection listener report them;
 * ConnectionManager receives the ordinal, so the declaration order is the value, STREAM 0 through
 * SOCKET 4.
 */
package com.elrefen.voice.core;

/**
 * Why the XMPP session closed, passed to ConnectionManager.handleXmppError as its ordinal.
 */
public enum XmppError {
    /** Stream error from the server; the data is its condition, e.g. "conflict". */
    STREAM,
    /** Login refused (SASL failure). */
    UNAUTHORIZED,
    /** TLS could not be set up. */
    TLS,
    /** The server closed the stream. */
    DOCUMENT_CLOSED,
    /** The connection could not be made or broke. */
    SOCKET;

    public static XmppError fromInteger(int error) {
        return values()[error];
    }
}
