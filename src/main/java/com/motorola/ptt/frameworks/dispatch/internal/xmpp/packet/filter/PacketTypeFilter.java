/*
 * Matches on the runtime class of the packet, so a filter on IQ also accepts every IQ subclass and
 * the anonymous IQs built for timeouts.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts packets of the given class or its subclasses.
 */
public class PacketTypeFilter implements PacketFilter {

    private final Class<? extends Packet> mPacketType;

    public PacketTypeFilter(Class<? extends Packet> packetType) {
        mPacketType = packetType;
    }

    @Override
    public boolean accept(Packet packet) {
        // isInstance returns false for null, so a null packet is rejected.
        return mPacketType.isInstance(packet);
    }

    @Override
    public String toString() {
        return "PacketTypeFilter: " + mPacketType.getName();
    }
}
