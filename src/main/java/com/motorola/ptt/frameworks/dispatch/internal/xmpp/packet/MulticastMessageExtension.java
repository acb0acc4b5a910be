/*
 * Adds an addresses element in the address namespace to a message, turning a comma-separated list
 * of node names into one address entry each. The domain is read from the account each time the XML
 * is built.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.util.StringUtils;

import java.util.List;

public class MulticastMessageExtension implements PacketExtension {
    // Lists several recipients of one message stanza, each as a jid built
    // from a node on the account's domain.
    public static final String ELEMENT_NAME = "addresses";
    public static final String NAMESPACE = "http://jabber.org/protocol/address";
    /**
     * Kept as raw text and split into nodes only in toXML, so each call parses it again.
     */
    private String mJidNodesAsCsl;

    public MulticastMessageExtension(String jidNodesAsCsl) {
        super();
        mJidNodesAsCsl = jidNodesAsCsl;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME + " xmlns='" + getNamespace() + "'>");

        // For example 'tid1,tid2' on domain d gives two entries, tid1@d and tid2@d, in list order;
        // the domain is read from XmppAccount at this call.
        List<String> jidNodes = StringUtils.cslToList(mJidNodesAsCsl);
        for (String jidNode : jidNodes) {
            sb.append("<address type='to' jid='" + jidNode
                    + "@" + XmppAccount.getDomain() + "'/>");
        }
        sb.append("</" + ELEMENT_NAME + ">");

        return sb.toString();
    }
}
