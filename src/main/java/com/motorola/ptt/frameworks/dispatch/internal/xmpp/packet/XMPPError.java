/*
 * Holds a parsed error element, built by PacketParserUtils.parseError from the type attribute, the
 * last stanza condition and the child elements in other namespaces. getCondition and getExtension
 * let listeners tell errors apart. toXML rebuilds the element with the condition in NAMESPACE,
 * followed by the extensions.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * The error element of a stanza: its type, its defined condition and any application extensions
 * (such as the omicron-error) that came with it.
 */
public class XMPPError {
    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final String mType;
    private final String mCondition;
    private final List<PacketExtension> mExtensions;

    public XMPPError(String type, String condition, List<PacketExtension> extensions) {
        mType = type;
        mCondition = condition;
        // A null list becomes an empty one, so getExtension and toXML can loop without a null
        // check.
        mExtensions = (extensions == null) ? new ArrayList<PacketExtension>() : extensions;
    }

    /**
     * The condition's element name, e.g. "item-not-found"; compare with Condition.toString().
     */
    public String getCondition() {
        return mCondition;
    }

    /**
     * The extension with this element name and namespace, or null.
     */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : mExtensions) {
            // The first extension in list order whose element name and namespace both match is
            // returned.
            if (ext.getElementName().equals(elementName) && ext.getNamespace().equals(namespace)) {
                return ext;
            }
        }
        return null;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<error");
        // A null type or condition is left out, so an error with neither is written as
        // <error></error> plus any extensions.
        if (mType != null) {
            sb.append(" type='").append(mType).append("'");
        }
        sb.append(">");
        if (mCondition != null) {
            // The condition is written as an empty element in NAMESPACE, e.g. condition
            // item-not-found gives <item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>.
            sb.append("<").append(mCondition).append(" xmlns='").append(NAMESPACE).append("'/>");
        }
        for (PacketExtension ext : mExtensions) {
            sb.append(ext.toXML());
        }
        sb.append("</error>");
        return sb.toString();
    }

    /**
     * Stanza error conditions the app tells apart; toString() is the element name on the wire.
     */
    public enum Condition {
        feature_not_implemented("feature-not-implemented"),
        interna_server_error("internal-server-error"),
        item_not_found("item-not-found"),
        service_unavailable("service-unavailable"),
        undefined_condition("undefined-condition");

        private final String mValue;

        Condition(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}
