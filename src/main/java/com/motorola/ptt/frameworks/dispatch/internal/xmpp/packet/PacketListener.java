/*
 * May receive timeout placeholders as well as parsed stanzas, so check timedOut.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Receives the packets that PacketManager parsed and that passed the listener's filter.
 */
public interface PacketListener {
    void processPacket(Packet packet);
}
