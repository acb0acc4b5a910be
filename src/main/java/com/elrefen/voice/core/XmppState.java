/*
 * Connection states in ordinal order, NONE 0 to CLOSED 4; VoiceClient reports only START, OPENING,
 * OPEN and CLOSED.
 */
package com.elrefen.voice.core;

/**
 * State of the XMPP session, passed to ConnectionManager.handleXmppStateChanged as its ordinal.
 */
public enum XmppState {
    NONE,
    START,
    OPENING,
    OPEN,
    CLOSED;

    public static XmppState fromInteger(int state) {
        return values()[state];
    }
}
