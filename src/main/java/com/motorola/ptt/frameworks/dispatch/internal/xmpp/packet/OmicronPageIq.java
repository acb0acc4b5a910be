/*
 * Adds only public fields for parsers to fill; subclasses still supply getChildElementXML.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Base of the incoming call pages (one-to-one and crowd): session id, call leg id, originator jid
 * and the relay server the call is to use.
 */
public abstract class OmicronPageIq extends IQ {
    public String sid;
    public String rid;
    public String originator;
    public String omicronRelayServer;
}
