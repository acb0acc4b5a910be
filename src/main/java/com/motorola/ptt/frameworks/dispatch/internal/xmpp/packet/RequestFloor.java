/*
 * Builds the req-floor extension, which names a session id and a call channel and can be padded
 * with random characters up to the shared length in Omicron. callChannel starts at 1 unless
 * setCallChannel changes it before toXML runs.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class RequestFloor implements PacketExtension {
    public static final String ELEMENT_NAME = "req-floor";

    private String sid;

    private int callChannel = 1;

    public RequestFloor(String sid) {
        this.sid = sid;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return Omicron.NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(getNamespace()).append("'");

        sb.append(" sid='").append(sid).append("'");
        sb.append(" call-channel='").append(callChannel).append("'");

        // Padding applies only when the shared target is positive. randomDataLen reserves three
        // characters for the closing quote and "/>"; with a target of 300 and 70 characters
        // already built, 227 random characters are added, for a total of 300.
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            sb.append(" random='");
            int randomDataLen = Omicron.sBloatedOmicronMsgLength - sb.length() - 3; // keeps 3 chars
                                                                                    // to close the
                                                                                    // attribute AND
                                                                                    // the tag
            sb.append(StringUtils.randomString(randomDataLen)).append("'");
        }

        sb.append("/>");

        return sb.toString();
    }

    public String getSid() {
        return sid;
    }

    public int getCallChannel() {
        return this.callChannel;
    }

    public void setCallChannel(int callChannel) {
        this.callChannel = callChannel;
    }
}
