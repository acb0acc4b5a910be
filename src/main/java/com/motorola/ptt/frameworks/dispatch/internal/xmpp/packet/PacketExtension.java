/*
 * Lookups match on element name and namespace; toXML writes the element inside its packet.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * A child element of a packet, identified by its element name and namespace.
 */
public interface PacketExtension {
    String getElementName();

    String getNamespace();

    String toXML();
}
