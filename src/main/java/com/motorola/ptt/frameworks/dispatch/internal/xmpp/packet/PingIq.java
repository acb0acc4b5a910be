/*
 * Supplies a fixed, empty ping child; the id, addresses and iq wrapper come from IQ.toXML.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * XMPP ping to the server, sent as keep-alive; the server answers with a bare result.
 */
public class PingIq extends IQ {
    public static final String ELEMENT_NAME = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' />";
    }
}
