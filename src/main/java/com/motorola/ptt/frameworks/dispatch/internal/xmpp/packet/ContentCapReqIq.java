/*
 * Outbound request in the ocontent1 namespace for the content capability of the user in forUser.
 * It shares the content-cap element with CapabilityIqResult but writes only the for attribute.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class ContentCapReqIq extends IQ {
    public static final String ELEMENT_NAME = "content-cap";

    public String forUser;

    public void setForUser(String forUser) {
        this.forUser = forUser;
    }

    public String getForUser() {
        return forUser;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("ocontent1").append("'");
        str.append(" for='").append(forUser).append("'");
        str.append(" />");

        return str.toString();
    }
}
