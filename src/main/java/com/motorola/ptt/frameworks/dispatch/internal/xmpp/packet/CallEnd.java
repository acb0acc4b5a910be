/*
 * Packet extension announcing the end of call session sid, with a code and a reason, in the omic1
 * namespace. There are no setters, so the fields can be filled only by the nested Provider, which
 * copies them from the end element's attributes. toXML writes the same three attributes back, and
 * the getters expose them to callers.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class CallEnd implements PacketExtension {
    public static final String ELEMENT_NAME = "end";
    /**
     * sid, code and reason hold the raw attribute values; each is null when its attribute was
     * absent from the parsed element.
     */
    private String sid;
    private String code;
    private String reason;

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return "omic1";
    }

    public String toXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("omic1").append("'");
        str.append(" sid='").append(sid).append("'");
        str.append(" code='").append(code).append("'");
        str.append(" reason='").append(reason).append("'");
        str.append(" />");
        return str.toString();
    }

    public String getSid() {
        return sid;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            // The namespace check comes first, so a foreign end element fails before any fields
            // are read.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CallEnd ext = new CallEnd();
            ext.sid = parser.getAttributeValue("", "sid");
            ext.code = parser.getAttributeValue("", "code");
            ext.reason = parser.getAttributeValue("", "reason");

            // Consumes events up to and including the matching closing end tag; any nested
            // elements are ignored.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                } else if (eventType == XmlPullParser.END_TAG) {

                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return ext;
        }
    }
}
