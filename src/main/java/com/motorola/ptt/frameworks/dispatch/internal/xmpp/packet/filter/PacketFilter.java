/*
 * Returns true to let the packet through; PacketManager treats a null filter as accepting all.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Decides which received packets a listener gets.
 */
public interface PacketFilter {
    boolean accept(Packet packet);
}
