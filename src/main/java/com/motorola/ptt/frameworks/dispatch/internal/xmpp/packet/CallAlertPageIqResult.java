/*
 * Reply to a CallAlertPageIq that tells the pager whether the alert was accepted and, if not, the
 * call-end reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class CallAlertPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "ca-page";
    public static final String ELEMENT_NAME_OMG = ELEMENT_NAME + "-omg";

    public String name;
    public String sid;
    public Boolean accept;
    public String callEndReason;

    /**
     * Copies sid and the element-name variant from the page so the reply echoes the same element.
     * It also reuses the page's packet ID and swaps its from and to.
     */
    public CallAlertPageIqResult(CallAlertPageIq page, Boolean accept, String reason) {
        setType(Type.RESULT);
        setPacketID(page.getPacketID());
        setFrom(page.getTo());
        setTo(page.getFrom());
        sid = page.sid;
        this.accept = accept;
        callEndReason = reason;
        name = page.name;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(name);
        str.append(" xmlns='").append("omic1").append("'");
        str.append(" sid='").append(StringUtils.escapeForXML(sid)).append("'");
        // accept must be non-null, because passing the Boolean to Boolean.toString(boolean)
        // unboxes it and a null throws NullPointerException.
        str.append(" accept='").append(Boolean.toString(accept)).append("'");
        str.append(" reason='").append(callEndReason).append("'");
        str.append(" />");
        return str.toString();
    }
}
