/*
 * An extension whose whole content is the session id given at construction; it has no setters.
 * toXML writes the id as the sid attribute of an upgrade-fd element in Omicron.NAMESPACE.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Asks the service to turn the running call of the session into a full-duplex call; sent in a
 * message to the Omicron component.
 */
public class UpgradeToFullDuplex implements PacketExtension {
    public static final String ELEMENT_NAME = "upgrade-fd";

    /**
     * Fixed for the life of the object; a null id is written as the text null.
     */
    private String sid;

    public UpgradeToFullDuplex(String sid) {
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
        sb.append(" />");
        return sb.toString();
    }
}
