/*
 * Callback interface through which VoiceClient reports the XMPP connection's progress, errors,
 * socket closure and each socket read, as integer codes whose meaning the core enums' ordinals
 * give.
 */
package com.elrefen.voice.core.manager;

/**
 * Receives the XMPP connection events of VoiceClient.
 */
public interface ConnectionManager {

    /** error: XmppError ordinal; data: stream error condition for XmppError.STREAM. */
    void handleXmppError(int error, String data);

    /** state 0: the server closed the connection (FIN). */
    void handleXmppSocketClose(int state);

    /** state: XmppState ordinal. */
    void handleXmppStateChanged(int state);

    /** wakelockType 1: data was read from the socket. */
    void handleLibjingleWakelock(int wakelockType);

    void handleP2pCandidatesReady(boolean ready, String jid, long callId);
}
