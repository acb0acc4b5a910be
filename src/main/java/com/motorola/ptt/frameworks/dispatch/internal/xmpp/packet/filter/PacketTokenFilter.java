/*
 * Accepts a packet only when its getPacketToken value equals the int token given to the
 * constructor; the token is fixed after that, and toString reports it for logging.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

public class PacketTokenFilter implements PacketFilter{

    private int packetToken;

    public PacketTokenFilter(int token) {
        this.packetToken = token;
    }

    @Override
    public boolean accept(Packet packet) {
        return (packetToken == packet.getPacketToken());
    }

    @Override
    public String toString() {
        return "PacketTokenFilter by token: " + packetToken;
    }
}
