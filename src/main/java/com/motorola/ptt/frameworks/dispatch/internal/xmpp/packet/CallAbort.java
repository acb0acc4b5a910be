/*
 * Packet extension that aborts the call session identified by sid. It serialises as an abort
 * element in omic1 and is optionally padded out to a fixed total length.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class CallAbort implements PacketExtension {
    public static final String ELEMENT_NAME = "abort";

    private String sid;

    public CallAbort(String sid) {
        this.sid = sid;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return "omic1";
    }

    public String toXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(CallAbort.ELEMENT_NAME);
        str.append(" xmlns='").append("omic1").append("'");
        str.append(" sid='").append(sid).append("'");

        // When the shared Omicron.sBloatedOmicronMsgLength is positive, a random attribute pads
        // the element to that many characters. The 3 subtracted covers the closing quote and the
        // '/>' appended afterwards. For example, with a target of 200 and 50 characters built so
        // far (including " random='"), 147 random characters are requested, and the final 3
        // characters bring the total to 200.
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            str.append(" random='");
            int randomDataLen = Omicron.sBloatedOmicronMsgLength - str.length() - 3;
            str.append(StringUtils.randomString(randomDataLen)).append("'");
        }

        str.append("/>");
        return str.toString();
    }

    public String getSid() {
        return sid;
    }
}
