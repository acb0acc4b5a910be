/*
 * Represents an omicron-error extension that carries a session id, a code and a reason, all as
 * strings. The nested Provider builds an instance from the attributes of an incoming element and
 * reads on until its end tag. The fields have no setters, so only that Provider fills them. toXML
 * writes the same three attributes back into a self-closing element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class OmicronError implements PacketExtension {
    public static final String ELEMENT_NAME = "omicron-error";

    private String sid;
    private String code;
    private String reason;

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

        // All three attributes are written unconditionally and unescaped, and a null field appears
        // as the text null.
        sb.append(" sid='").append(sid).append("'");
        sb.append(" code='").append(code).append("'");
        sb.append(" reason='").append(reason).append("'");

        sb.append(" />");

        return sb.toString();
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getSid() {
        return sid;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            boolean done = false;

            // Ensure the PacketExtension namespace is the expected one
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            // Extract PacketExtension values
            OmicronError omicronError = new OmicronError();

            // An absent attribute yields null, and code is kept as text rather than parsed into a
            // number.
            omicronError.sid = parser.getAttributeValue("", "sid");
            omicronError.code = parser.getAttributeValue("", "code");
            omicronError.reason = parser.getAttributeValue("", "reason");

            // Everything should be set from the attributes, skip on to the end of the element
            while (!done) {
                int eventTyp = parser.next();

                if (eventTyp == XmlPullParser.START_TAG) {
                    // Nothing to do, should never be here
                } else if (eventTyp == XmlPullParser.END_TAG) {
                    // Stops at the first end tag named omicron-error; all other events are
                    // skipped.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return omicronError;
        }

    }
}
