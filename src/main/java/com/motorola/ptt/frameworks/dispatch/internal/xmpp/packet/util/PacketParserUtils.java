/*
 * Turns the current stanza of a pull parser into a Message or an IQ. Child elements go to the IQ
 * and extension providers that ProviderManager looks up by element name and namespace.
 * parseMessage and parseIQ walk events until they reach their own end tag. Error elements go to
 * parseError, unknown content goes to skipElement, and extensions without a provider become
 * UnknownExtension placeholders.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses message and iq stanzas into packets through the providers registered with
 * ProviderManager. Each parse starts with the parser on the stanza's start tag and ends on its end
 * tag.
 */
public class PacketParserUtils {
    private static final String TAG = "PacketParserUtils";

    private PacketParserUtils() {
    }

    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        // The attributes must be read now, while the parser still sits on the message start tag;
        // the loop below moves it away.
        parseAddresses(message, parser);

        boolean done = false;
        while (!done) {
            // Error children and skipped children are consumed through their end tag, so their
            // nested tags never reach this loop.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if ("error".equals(elementName)) {
                    message.setError(parseError(parser));
                } else if ("body".equals(elementName) || "subject".equals(elementName)
                        || "thread".equals(elementName)) {
                    // Plain chat text is no extension; the app does not read it here.
                    skipElement(parser);
                } else {
                    // Any other child, whatever its namespace, is kept as an extension, either
                    // parsed or as an unknown placeholder.
                    message.addExtension(parsePacketExtension(elementName, namespace, parser));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("message".equals(parser.getName())) {
                    done = true;
                }
            }
        }
        return message;
    }

    /**
     * Returns null for a get or set whose child element has no provider; any other iq without a
     * provider (such as a bare result) comes back as a plain IQ.
     */
    public static IQ parseIQ(XmlPullParser parser) throws Exception {
        IQ iqPacket = null;

        // Read before the loop moves the parser off the iq start tag. They are applied to the
        // packet only at the end, once its class is known.
        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        // An unknown or missing type gives null here, and setType later turns that into GET.
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        XMPPError error = null;

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if ("error".equals(elementName)) {
                    // If several error elements arrive, the last one wins.
                    error = parseError(parser);
                } else {
                    IQProvider provider = ProviderManager.getInstance().getIQProvider(elementName,
                            namespace);
                    // If more than one child has a provider, the last parsed packet is kept.
                    if (provider != null) {
                        // Some providers stop on their start tag; the loop then runs on to the
                        // iq end tag.
                        iqPacket = provider.parseIQ(parser);
                    } else {
                        skipElement(parser);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("iq".equals(parser.getName())) {
                    done = true;
                }
            }
        }

        if (iqPacket == null) {
            // E.g. a bare result with no child gives a plain IQ. An iq with no type attribute and
            // no provider also falls through here, because type is null, and ends up as GET after
            // setType.
            if (type == IQ.Type.GET || type == IQ.Type.SET) {
                OLog.w(TAG, "No provider for iq " + id + " of type " + type);
                return null;
            }
            iqPacket = new IQ() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };
        }

        // These calls overwrite whatever the provider set, so a provider only needs to read its
        // child element.
        iqPacket.setPacketID(id);
        iqPacket.setTo(to);
        iqPacket.setFrom(from);
        iqPacket.setType(type);
        iqPacket.setError(error);
        return iqPacket;
    }

    private static void parseAddresses(Packet packet, XmlPullParser parser) {
        packet.setPacketID(parser.getAttributeValue("", "id"));
        packet.setTo(parser.getAttributeValue("", "to"));
        packet.setFrom(parser.getAttributeValue("", "from"));
    }

    /**
     * Reads an error element: its type, the stanza condition and the application extensions in
     * other namespaces (such as the omicron-error).
     */
    private static XMPPError parseError(XmlPullParser parser) throws Exception {
        // The parser sits on the error start tag here; type is null when the attribute is absent.
        String type = parser.getAttributeValue("", "type");
        String condition = null;
        List<PacketExtension> extensions = new ArrayList<PacketExtension>();

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                // Children in the stanza namespace name the condition; if several appear, the last
                // one that is not text is kept.
                if (XMPPError.NAMESPACE.equals(namespace)) {
                    // The optional text element is not kept.
                    if (!"text".equals(elementName)) {
                        condition = elementName;
                    }
                    // Skipped even when it supplies the condition, because only the element name
                    // is kept, not its content.
                    skipElement(parser);
                } else {
                    // E.g. an omicron-error child in its own namespace is parsed by its provider
                    // if one is registered, and otherwise kept as an UnknownExtension.
                    extensions.add(parsePacketExtension(elementName, namespace, parser));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("error".equals(parser.getName())) {
                    done = true;
                }
            }
        }
        return new XMPPError(type, condition, extensions);
    }

    /**
     * Parses an extension through its provider; one without provider is skipped and kept by
     * name and namespace only.
     */
    private static PacketExtension parsePacketExtension(String elementName, String namespace,
            XmlPullParser parser) throws Exception {
        PacketExtensionProvider provider = ProviderManager.getInstance()
                .getExtensionProvider(elementName, namespace);
        if (provider != null) {
            // Where the provider leaves the parser decides what the caller's loop sees next.
            // Nested tags left unread would be taken as further children.
            return provider.parseExtension(parser);
        }
        skipElement(parser);
        // The attributes and content are lost; toXML writes back only an empty element with the
        // name and namespace.
        return new UnknownExtension(elementName, namespace);
    }

    /**
     * Moves the parser from an element's start tag to its end tag.
     */
    private static void skipElement(XmlPullParser parser) throws Exception {
        // The depth is taken on the start tag. The element's end tag is at the same depth, while
        // nested end tags are deeper. E.g. skipping <a><b/></a> passes the end tag of b at depth+1
        // and stops on the end tag of a.
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Skips the element's content.
        }
    }

    /**
     * Placeholder for extensions that no provider handles, so that message and error extension
     * lists still record what arrived.
     */
    private static class UnknownExtension implements PacketExtension {
        private final String mElementName;
        private final String mNamespace;

        UnknownExtension(String elementName, String namespace) {
            mElementName = elementName;
            mNamespace = namespace;
        }

        @Override
        public String getElementName() {
            return mElementName;
        }

        @Override
        public String getNamespace() {
            return mNamespace;
        }

        @Override
        public String toXML() {
            return "<" + mElementName + " xmlns='" + mNamespace + "'/>";
        }
    }
}
