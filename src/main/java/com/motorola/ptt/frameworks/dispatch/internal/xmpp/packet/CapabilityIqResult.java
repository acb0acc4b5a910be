/*
 * Content-capability answer in the ocontent1 namespace that pairs a user (the for attribute) with
 * a capability string (cap). The Provider builds it from an incoming content-cap element, and
 * getChildElementXML serialises the same two attributes. It shares the content-cap element name
 * with ContentCapReqIq, which writes only the for attribute.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class CapabilityIqResult extends IQ {
    public static final String ELEMENT_NAME = "content-cap";

    /**
     * Maps to the for attribute on the wire; getFor returns it.
     */
    public String forUser;
    public String cap;

    public String getFor() {
        return forUser;
    }

    public String getCap() {
        return cap;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("ocontent1").append("'");
        str.append(" for='").append(forUser).append("'");
        str.append(" cap='").append(cap).append("'");
        str.append(" />");

        return str.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            // Checks for ocontent1, not omic1, which matches the namespace this class writes.
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            CapabilityIqResult iq = new CapabilityIqResult();

            iq.forUser = parser.getAttributeValue("", "for");
            iq.cap = parser.getAttributeValue("", "cap");

            // Reads forward to the closing content-cap tag, so the parser is left at the end of
            // this element.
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
