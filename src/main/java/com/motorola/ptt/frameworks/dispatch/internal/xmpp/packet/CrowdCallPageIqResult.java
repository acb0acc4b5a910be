/*
 * Answers a CrowdCallPageIq with a cc-page2 result. It states whether the page was accepted, the
 * address passed as refAddress (sent in the ip attribute) and a call-end reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class CrowdCallPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "cc-page2";

    public boolean accept;
    public String reflexiveAddress;
    public String sid;
    public String callEndReason;

    /**
     * Takes the packet ID and sid from the page and swaps its from and to, so the reply matches
     * the request and returns to its sender.
     */
    public CrowdCallPageIqResult(CrowdCallPageIq page, boolean accept,
                                 String refAddress, String reason) {
        setType(Type.RESULT);
        setPacketID(page.getPacketID());
        setFrom(page.getTo());
        setTo(page.getFrom());
        reflexiveAddress = refAddress;
        sid = page.sid;
        this.accept = accept;
        callEndReason = reason;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("omic1").append("'");
        // Only sid is escaped for XML; ip and reason are written as given, and a null appears as
        // the text null.
        str.append(" sid='").append(StringUtils.escapeForXML(sid)).append("'");
        str.append(" accept='").append(Boolean.toString(accept)).append("'");
        str.append(" ip='").append(reflexiveAddress).append("'");
        str.append(" reason='").append(callEndReason).append("'");
        str.append(" />");
        return str.toString();
    }

}
