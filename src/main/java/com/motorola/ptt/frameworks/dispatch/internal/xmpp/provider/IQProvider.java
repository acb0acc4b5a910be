/*
 * Contract for code that turns an iq's child element, read from a pull parser, into an IQ packet.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the child element of an iq; the parser stands on the element's start tag.
 */
public interface IQProvider {
    IQ parseIQ(XmlPullParser parser) throws Exception;
}
