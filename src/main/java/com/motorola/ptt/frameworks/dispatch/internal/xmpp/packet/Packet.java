/*
 * Holds the state every stanza shares and writes the id, to and from attributes for the
 * subclasses' toXML. The packet token exists only on the app side: it never appears in the XML.
 * Together with timedOut on placeholders, it links a received packet to the request that caused
 * it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Base of every stanza: id, addresses, error, and the app's packet token that ties a response to
 * the request it answers (minus one means none).
 */
public abstract class Packet {
    public static final int NO_PACKET_TOKEN = -1;

    /**
     * Set on the packet that stands in for a response that never came.
     */
    public boolean timedOut = false;

    private String mPacketID;
    private String mTo;
    private String mFrom;
    private XMPPError mError;
    /**
     * Starts at NO_PACKET_TOKEN, so a packet stays unlinked until a token is set.
     */
    private int mPacketToken = NO_PACKET_TOKEN;

    public String getPacketID() {
        return mPacketID;
    }

    public void setPacketID(String packetID) {
        mPacketID = packetID;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public XMPPError getError() {
        return mError;
    }

    public void setError(XMPPError error) {
        mError = error;
    }

    public int getPacketToken() {
        return mPacketToken;
    }

    public void setPacketToken(int packetToken) {
        mPacketToken = packetToken;
    }

    /**
     * Each subclass builds its whole stanza, starting from getAttributesXML for the shared
     * attributes.
     */
    public abstract String toXML();

    /**
     * The id, to and from attributes shared by iq and message, each left out when null.
     */
    protected String getAttributesXML() {
        // Each attribute starts with a space, so the result can be appended straight after the
        // element name. When all three fields are null, it is the empty string.
        StringBuilder sb = new StringBuilder();
        if (mPacketID != null) {
            sb.append(" id='").append(StringUtils.escapeForXML(mPacketID)).append("'");
        }
        if (mTo != null) {
            sb.append(" to='").append(StringUtils.escapeForXML(mTo)).append("'");
        }
        if (mFrom != null) {
            sb.append(" from='").append(StringUtils.escapeForXML(mFrom)).append("'");
        }
        return sb.toString();
    }
}
