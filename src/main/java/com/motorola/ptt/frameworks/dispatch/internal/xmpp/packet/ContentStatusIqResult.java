/*
 * Reply to a ContentStatusIq under the same content-status element in ocontent1. It is filled
 * through setters rather than from the request, and nothing here copies the packet ID or
 * addresses. Any field left unset is written as the text null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class ContentStatusIqResult extends IQ {
    public static final String ELEMENT_NAME = "content-status";

    public String status;
    public String ctype;
    public String cid;
    public String forUser;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setForUser(String forUser) {
        this.forUser = forUser;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("ocontent1").append("'");
        str.append(" ctype='").append(ctype).append("'");
        str.append(" cid='").append(cid).append("'");
        str.append(" for='").append(forUser).append("'");
        // Attributes are written in a different order from ContentStatusIq; XML attribute order
        // carries no meaning.
        str.append(" status='").append(status).append("'");
        str.append(" />");
        return str.toString();
    }
}
