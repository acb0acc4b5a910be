/*
 * Holds the answer to a one-to-one call request: the session and call leg ids, whether the call is
 * full duplex, and whether peer-to-peer is allowed. The nested Provider fills the private fields
 * from the attributes of the pc element. Callers read them through the getters, and toXML writes
 * the same attributes back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * <pre>
 * Answer to a start one-to-one request:
 * <pc xmlns='omic1' sid='call6' rid='callleg2' fd='false' p2p-allowed='true' />
 * </pre>
 */
public class StartOneToOneIqResult extends IQ {
    public static final String ELEMENT_NAME = "pc";

    private String mSid;
    private String mRid;
    private boolean mFullDuplex;
    private boolean mP2pAllowed;

    public String getSid() {
        return mSid;
    }

    public String getRid() {
        return mRid;
    }

    public boolean getFD() {
        return mFullDuplex;
    }

    public boolean isP2pAllowed() {
        return mP2pAllowed;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(Omicron.NAMESPACE).append("'");
        sb.append(" sid='").append(mSid).append("'");
        sb.append(" rid='").append(mRid).append("'");
        sb.append(" fd='").append(mFullDuplex).append("'");
        sb.append(" p2p-allowed='").append(mP2pAllowed).append("'");
        sb.append(" />");
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            boolean done = false;

            // A pc element in another namespace throws, so it is never taken for this answer.
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            StartOneToOneIqResult iq = new StartOneToOneIqResult();
            iq.mSid = parser.getAttributeValue("", "sid");
            iq.mRid = parser.getAttributeValue("", "rid");
            // A missing flag parses as false.
            iq.mFullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            // Boolean.parseBoolean ignores case and treats anything but true as false, e.g.
            // p2p-allowed='TRUE' gives true and 'yes' gives false.
            iq.mP2pAllowed = Boolean.parseBoolean(parser.getAttributeValue("", "p2p-allowed"));

            // Consumes the element up to its pc end tag, leaving the parser where
            // PacketParserUtils.parseIQ expects it.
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
