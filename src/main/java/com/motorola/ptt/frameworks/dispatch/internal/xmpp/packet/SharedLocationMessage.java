/*
 * Carries a latitude and a longitude as a location extension in the Omicron namespace. Outgoing
 * instances take the coordinates from a SharedLocation and store them as strings through
 * String.valueOf. Incoming instances are built by the Provider from the lat and long attributes
 * and keep the received text with no numeric parsing or validation. toXML writes both values
 * unescaped into a self-closing element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class SharedLocationMessage implements PacketExtension {
    public static final String ELEMENT_NAME = "location";

    private String latitude;
    private String longitude;

    public SharedLocationMessage(SharedLocation location) {
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
    }

    /**
     * Reserved for Provider, which sets both fields directly.
     */
    private SharedLocationMessage() {
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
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
        sb.append(" lat='").append(latitude).append("'");
        sb.append(" long='").append(longitude).append("'");
        sb.append(" />");

        return sb.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            boolean done = false;

            // Ensure the PacketExtension namespace is the expected one
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            SharedLocationMessage locationMessage = new SharedLocationMessage();

            // A missing attribute leaves its field null, and toXML would then write the text null.
            locationMessage.latitude = parser.getAttributeValue("", "lat");
            locationMessage.longitude = parser.getAttributeValue("", "long");

            while (!done) {
                int eventTyp = parser.next();
                if (eventTyp == XmlPullParser.START_TAG) {
                    // Nothing to do, should never be here
                } else if (eventTyp == XmlPullParser.END_TAG) {
                    // Ends at the first location end tag; nested elements and text are skipped.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return locationMessage;
        }

    }
}
