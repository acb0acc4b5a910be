/*
 * Serializes a target and a session id, both fixed at construction, as attributes of a
 * self-closing cc-remove element in the Omicron namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class RemoveCrowdCallParticipant implements PacketExtension {
    public static final String ELEMENT_NAME = "cc-remove";

    private String target;

    private String sid;

    public RemoveCrowdCallParticipant(String target, String sid) {
        this.target = target;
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

        // Values are not escaped, and a null value appears as the text null.
        sb.append(" target='").append(target).append("'");
        sb.append(" sid='").append(sid).append("'");

        sb.append(" />");

        return sb.toString();
    }

    public String getTarget() {
        return target;
    }

    public String getSid() {
        return sid;
    }

}
