/*
 * Pages a user about a piece of content in the ocontent1 namespace, naming the originator, the
 * content type and a content id. The Provider fills orig, ctype and cid from an incoming
 * content-page element, and getChildElementXML writes them back in the same form.
 * ContentPageIqResult uses the same element name and namespace for the reply.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * <pre>
 * DATA MODEL
 * <content-page xmlns='ocontent1' orig='test1' ctype='name' cid='reference to content object'  />
 * </pre>
 */
public class ContentPageIq extends IQ {
    public static final String ELEMENT_NAME = "content-page";

    public String orig;
    /**
     * ctype is exposed as getContentType; all three fields are public and are assigned directly by
     * the Provider.
     */
    public String ctype;
    public String cid;

    public String getOrig() {
        return orig;
    }

    public String getContentType() {
        return ctype;
    }

    public String getCid() {
        return cid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("ocontent1").append("'");
        str.append(" orig='").append(orig).append("'");
        str.append(" ctype='").append(ctype).append("'");
        str.append(" cid='").append(cid).append("'");
        str.append(" />");

        return str.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            // Only ocontent1 is accepted, unlike the call pages, which require omic1.
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            ContentPageIq iq = new ContentPageIq();

            iq.orig = parser.getAttributeValue("", "orig");
            iq.ctype = parser.getAttributeValue("", "ctype");
            iq.cid = parser.getAttributeValue("", "cid");

            // The loop ends only on a content-page end tag; start tags of nested elements are
            // passed over without being read.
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
