/*
 * Holds the parsed answer to a call alert and can write it back as XML. PacketParserUtils.parseIQ
 * calls its Provider with the parser on the ca start tag. The Provider reads the attributes there
 * and then consumes events up to the matching end tag. parseIQ fills in the id, addresses, type
 * and error afterwards.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * <pre>
 * Answer to a call alert request; the code tells how the alert ended:
 * <ca xmlns='omic1' sid='ca6' code='0' reason='' />
 * </pre>
 */
public class StartCallAlertIqResult extends IQ {
    public static final String ELEMENT_NAME = "ca";

    public String sid;
    public String code;
    public String reason;

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(Omicron.NAMESPACE).append("'");
        sb.append(" sid='").append(sid).append("'");
        sb.append(" code='").append(code).append("'");
        sb.append(" reason='").append(reason).append("'");
        sb.append(" />");
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            boolean done = false;

            // A ca element in another namespace throws, which aborts the whole iq parse instead of
            // falling back to another provider.
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            StartCallAlertIqResult iq = new StartCallAlertIqResult();
            // Missing attributes come back null from the pull parser and stay null here.
            iq.sid = parser.getAttributeValue("", "sid");
            iq.code = parser.getAttributeValue("", "code");
            iq.reason = parser.getAttributeValue("", "reason");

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
