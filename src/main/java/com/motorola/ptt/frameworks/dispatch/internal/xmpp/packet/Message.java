/*
 * Keeps a message stanza's extensions in arrival order and writes them, then any error, between
 * the message tags. addExtension appends to the list. getExtension returns the first match, so
 * when two extensions share a namespace, the later one can only be reached through getExtensions.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A message stanza; its content is carried by packet extensions.
 */
public class Message extends Packet {

    private final List<PacketExtension> mExtensions = new ArrayList<PacketExtension>();

    public Collection<PacketExtension> getExtensions() {
        // The view is read-only but live, so extensions added later show up in it.
        return Collections.unmodifiableList(mExtensions);
    }

    /**
     * The first extension in the namespace, or null.
     */
    public PacketExtension getExtension(String namespace) {
        for (PacketExtension ext : mExtensions) {
            // A null namespace never matches, so the call then returns null.
            if (namespace != null && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        mExtensions.add(extension);
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<message").append(getAttributesXML()).append(">");
        for (PacketExtension ext : mExtensions) {
            sb.append(ext.toXML());
        }
        if (getError() != null) {
            sb.append(getError().toXML());
        }
        sb.append("</message>");
        return sb.toString();
    }
}
