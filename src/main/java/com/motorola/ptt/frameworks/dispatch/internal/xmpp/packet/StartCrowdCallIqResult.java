/*
 * Holds the session and call leg ids returned for a crowd call; they can be read only through the
 * getters. The nested Provider is the only place they are set, straight from the attributes of the
 * cc element. toXML writes them back in the same form.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * <pre>
 * Answer to a start crowd call request:
 * <cc xmlns='omic1' sid='call6' rid='callleg2' />
 * </pre>
 */
public class StartCrowdCallIqResult extends IQ {
    public static final String ELEMENT_NAME = "cc";

    private String mSid;
    private String mRid;

    public String getSid() {
        return mSid;
    }

    public String getRid() {
        return mRid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(Omicron.NAMESPACE).append("'");
        sb.append(" sid='").append(mSid).append("'");
        sb.append(" rid='").append(mRid).append("'");
        sb.append(" />");
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            boolean done = false;

            // Rejects a cc in another namespace by throwing; the exception ends the parse of the
            // enclosing iq.
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            StartCrowdCallIqResult iq = new StartCrowdCallIqResult();
            iq.mSid = parser.getAttributeValue("", "sid");
            iq.mRid = parser.getAttributeValue("", "rid");

            // Consumes events up to the cc end tag, so PacketParserUtils.parseIQ resumes right
            // after the element.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
