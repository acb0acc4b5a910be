/*
 * Combines filters with a logical AND. It checks them in the order given and stops at the first
 * rejection, so later filters never see a packet an earlier one refused. With no filters it
 * accepts everything.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

import java.util.Arrays;

/**
 * Accepts a packet only when every one of its filters accepts it.
 */
public class AndFilter implements PacketFilter {

    private final PacketFilter[] mFilters;

    public AndFilter(PacketFilter... filters) {
        mFilters = filters;
    }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter filter : mFilters) {
            if (!filter.accept(packet)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "AndFilter: " + Arrays.toString(mFilters);
    }
}
