/*
 * Carries an admin-config-update command in the omic1 namespace as the child element of an IQ.
 * Outbound, getChildElementXML writes the command attribute into a self-closing element. Inbound,
 * the nested Provider reads the same attribute from the start tag and then advances the parser to
 * the element's closing tag.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class AdminConfigUpdateIq extends IQ {
    public static final String ELEMENT_NAME = "admin-config-update";

    /**
     * Written into the command attribute as it is, with no escaping; a null value is emitted as
     * the text null.
     */
    public String command;

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("omic1").append("'");
        str.append(" command='").append(command).append("'");
        str.append(" />");

        return str.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            // The namespace is checked before any attribute is read, so a foreign element fails
            // with an exception rather than giving a half-filled packet.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            AdminConfigUpdateIq iq = new AdminConfigUpdateIq();
            iq.command = parser.getAttributeValue("", "command");

            // Passes over every event, including nested start tags, until the closing
            // admin-config-update tag, and leaves the parser positioned on that tag.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                } else if (eventType == XmlPullParser.END_TAG) {

                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
