/*
 * Contract for code that reads one extension element from a pull parser and returns it as a
 * PacketExtension; any failure propagates as an exception.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses one extension element of a packet; the parser stands on the element's start tag.
 */
public interface PacketExtensionProvider {
    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
