/*
 * Reports the delivery status of a content item for a user in the ocontent1 namespace. The
 * Provider copies status, ctype, cid and for from the incoming content-status element without
 * checking status against the DELIVERED or FAILED codes. getChildElementXML writes the same four
 * attributes back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class ContentStatusIq extends IQ {
    public static final String ELEMENT_NAME = "content-status";

    /**
     * Short codes carried in the status attribute; they are compared against the raw string
     * returned by getStatus.
     */
    public static final String DELIVERED = "dlvr";
    public static final String FAILED = "fail";

    public String status;
    public String ctype;
    public String cid;
    /**
     * Maps to the for attribute; ctype is read through getContentType.
     */
    public String forUser;

    public String getStatus() {
        return status;
    }

    public String getContentType() {
        return ctype;
    }

    public String getCid() {
        return cid;
    }

    public String getForUser() {
        return forUser;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("ocontent1").append("'");
        str.append(" status='").append(status).append("'");
        str.append(" ctype='").append(ctype).append("'");
        str.append(" cid='").append(cid).append("'");
        str.append(" for='").append(forUser).append("'");
        str.append(" />");

        return str.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            // The namespace is checked against ocontent1 before any attribute is read.
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            ContentStatusIq iq = new ContentStatusIq();

            iq.status = parser.getAttributeValue("", "status");
            iq.ctype = parser.getAttributeValue("", "ctype");
            iq.cid = parser.getAttributeValue("", "cid");
            iq.forUser = parser.getAttributeValue("", "for");

            // Drains events until the content-status end tag, so the next read starts after this
            // element.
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
