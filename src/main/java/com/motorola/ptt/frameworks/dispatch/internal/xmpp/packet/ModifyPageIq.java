/*
 * Models a request to change a page call's mode for a session, carrying the sid and a full-duplex
 * flag. The nested Provider reads both attributes from the current start tag and then advances to
 * the element's end tag; getChildElementXML writes them back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class ModifyPageIq extends IQ {
    public static final String ELEMENT_NAME = "modify-page";

    public String sid;
    public boolean fullDuplex;

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(sid).append("'");
        // A boolean appends as the text true or false.
        sb.append(" fd='").append(fullDuplex).append("'");
        sb.append(" />");

        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            boolean done = false;

            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            ModifyPageIq iq = new ModifyPageIq();

            iq.sid = parser.getAttributeValue("", "sid");
            // Boolean.parseBoolean gives true only for the text true in any letter case; a missing
            // fd or any other text gives false.
            iq.fullDuplex = Boolean.parseBoolean(parser.getAttributeValue("",
                    "fd"));

            // Skips child elements and stops at the end tag named modify-page, leaving the parser
            // after this element.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    // Nothing to do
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
