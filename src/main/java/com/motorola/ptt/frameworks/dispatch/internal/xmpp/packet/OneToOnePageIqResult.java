/*
 * Builds the RESULT reply to a OneToOnePageIq. It reuses the request's packet ID, swaps its from
 * and to addresses, and reports acceptance, a reflexive address and a call end code and reason.
 * The child element takes the request's element name and may also carry a call channel and random
 * padding.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class OneToOnePageIqResult extends IQ {
    public static final String ELEMENT_NAME = "pc-page";

    public String sid;
    public boolean accept;
    public String reflexiveAddress;
    public int callEndCode;
    public String callEndReason;
    public String name;
    public int callChannel;

    public OneToOnePageIqResult(OneToOnePageIq pageRequest, boolean accept,
            String reflexiveAddress, String omicronRelayServer, int callEndCode,
            String callEndReason) {
        this.setType(IQ.Type.RESULT);
        this.setPacketID(pageRequest.getPacketID());
        this.setFrom(pageRequest.getTo());
        this.setTo(pageRequest.getFrom());

        this.reflexiveAddress = reflexiveAddress;
        this.sid = pageRequest.sid;
        this.accept = accept;
        this.callEndCode = callEndCode;
        this.callEndReason = callEndReason;
        this.name = pageRequest.name;
        // -1 means no channel, and getChildElementXML then omits call-channel; the seven-argument
        // constructor overwrites this value.
        this.callChannel = -1;
    }

    public OneToOnePageIqResult(OneToOnePageIq pageRequest, boolean accept,
            String reflexiveAddress, String omicronRelayServer, int callEndCode,
            String callEndReason, int callChannel) {
        this(pageRequest, accept, reflexiveAddress, omicronRelayServer, callEndCode, callEndReason);
        this.callChannel = callChannel;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(name);
        sb.append(" xmlns='").append(Omicron.NAMESPACE).append("'");
        // Only sid is escaped; the other values are appended as they are, and a null string
        // appears as the text null.
        sb.append(" sid='").append(StringUtils.escapeForXML(sid)).append("'");
        sb.append(" accept='").append(Boolean.toString(accept)).append("'");
        sb.append(" ip='").append(reflexiveAddress).append("'");
        sb.append(" code='").append(callEndCode).append("'");
        sb.append(" reason='").append(callEndReason).append("'");

        if (callChannel != -1) {
            sb.append(" call-channel='").append(callChannel).append("'");
        }

        if (Omicron.sBloatedOmicronMsgLength > 0) {
            sb.append(" random='");
            // Padding makes the child element exactly sBloatedOmicronMsgLength characters long.
            // For example, with a target of 5000 and 120 characters built up to and including "
            // random='", 4877 random characters are added, and the closing quote plus "/>" bring
            // the total to 5000.
            int randomDataLen = Omicron.sBloatedOmicronMsgLength - sb.length() - 3; // keeps 3 chars
                                                                                    // to close the
                                                                                    // attribute AND
                                                                                    // the tag
            sb.append(StringUtils.randomString(randomDataLen)).append("'");
        }

        sb.append("/>");
        return sb.toString();
    }

}
