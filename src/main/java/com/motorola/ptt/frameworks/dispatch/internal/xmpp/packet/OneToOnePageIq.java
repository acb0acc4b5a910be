/*
 * Models the page request for a one-to-one call as an IQ whose child element is pc-page or
 * pc-page-omg in the Omicron namespace. The Provider parses the session, route, relay and
 * originator attributes into the inherited fields, plus two flags, and records in name which
 * element it saw. getChildElementXML writes the same attributes back under that name, so a parsed
 * request serializes with the element name it arrived with.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class OneToOnePageIq extends OmicronPageIq {
    public static final String ELEMENT_NAME = "pc-page";
    public static final String ELEMENT_NAME_OMG = "pc-page-omg";

    public boolean fullDuplex;
    private boolean p2pAllowed;

    /**
     * Defaults to pc-page for instances built by the constructor. OneToOnePageIqResult copies this
     * value, so the reply uses the request's element name.
     */
    public String name = ELEMENT_NAME;

    public OneToOnePageIq() {
    }

    public boolean isP2pAllowed() {
        return p2pAllowed;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(name);
        sb.append(" xmlns='")
                .append(Omicron.NAMESPACE)
                .append("'");
        sb.append(" sid='").append(sid).append("'");
        sb.append(" rid='").append(rid).append("'");
        sb.append(" relay='").append(omicronRelayServer).append("'");
        sb.append(" orig='").append(originator).append("'");
        sb.append(" fd='").append(fullDuplex).append("'");
        sb.append(" p2p-allowed='").append(p2pAllowed).append("'");

        sb.append(" />");

        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            boolean done = false;

            // Ensure the IQ namespace is the expected one
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            // Extract IQ values
            OneToOnePageIq pageAck = new OneToOnePageIq();

            // Any element other than pc-page-omg keeps the default pc-page.
            if (parser.getName().equals(ELEMENT_NAME_OMG)) {
                pageAck.name = ELEMENT_NAME_OMG;
            }

            pageAck.sid = parser.getAttributeValue("", "sid");
            pageAck.rid = parser.getAttributeValue("", "rid");
            pageAck.originator = parser.getAttributeValue("", "orig");
            pageAck.omicronRelayServer = parser.getAttributeValue("", "relay");
            // Boolean.parseBoolean returns true only for "true" in any letter case; a missing
            // attribute gives null and therefore false.
            pageAck.fullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            pageAck.p2pAllowed = Boolean.parseBoolean(parser.getAttributeValue("", "p2p-allowed"));

            // Everything should be set from the attributes, skip on to the end of the element
            while (!done) {
                int eventTyp = parser.next();

                if (eventTyp == XmlPullParser.START_TAG) {
                    // Nothing to do, should never be here
                } else if (eventTyp == XmlPullParser.END_TAG) {
                    // Either element name ends the loop, whichever one was opened.
                    if (parser.getName().equals(ELEMENT_NAME)
                            || parser.getName().equals(ELEMENT_NAME_OMG)) {
                        done = true;
                    }
                }
            }

            return pageAck;
        }

    }
}
