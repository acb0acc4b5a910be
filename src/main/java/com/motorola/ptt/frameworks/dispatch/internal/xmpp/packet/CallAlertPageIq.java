/*
 * Represents a call-alert page IQ in omic1 that carries the session id and the originator. The
 * element name is either ca-page or ca-page-omg. The Provider records which one arrived in name,
 * getChildElementXML writes it back, and CallAlertPageIqResult copies it so the reply uses the
 * same variant.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class CallAlertPageIq extends IQ {
    public static final String ELEMENT_NAME = "ca-page";
    public static final String ELEMENT_NAME_OMG = ELEMENT_NAME + "-omg";

    /**
     * Defaults to ca-page; it becomes ca-page-omg only when an element of that name is parsed.
     */
    public String name = ELEMENT_NAME;
    public String sid;
    public String originator;

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<" + name);
        str.append(" xmlns='").append("omic1").append("'");
        str.append(" orig='").append(originator).append("'");
        str.append(" sid='").append(sid).append("'");
        str.append(" />");

        return str.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            CallAlertPageIq iq;
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            iq = new CallAlertPageIq();
            // The parser is still on the start tag here, so getName reports which variant was
            // received.
            if (parser.getName().equals(ELEMENT_NAME_OMG)) {
                iq.name = ELEMENT_NAME_OMG;
            }

            iq.sid = parser.getAttributeValue("", "sid");
            iq.originator = parser.getAttributeValue("", "orig");

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Either name ends the loop, because the start tag could have been either
                    // variant.
                    if (parser.getName().equals(ELEMENT_NAME) || parser.getName().equals(ELEMENT_NAME_OMG)) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
