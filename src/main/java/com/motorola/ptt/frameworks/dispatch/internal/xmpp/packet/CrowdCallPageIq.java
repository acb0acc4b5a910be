/*
 * Pages a device into a crowd call with a cc-page2 element in omic1. It extends OmicronPageIq,
 * reading and writing that class's sid, rid, omicronRelayServer and originator fields, and adds a
 * crowd address and version. The Provider fills everything from the start tag's attributes,
 * passing orig through StringUtils.parseBareAddress. getChildElementXML serialises the fields, and
 * CrowdCallPageIqResult builds the reply from a parsed instance.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * <pre>
 * DATA MODEL
 * <cc-page2 xmlns='omic1' sid='call6' rid='callleg2' relay='relay-jid' orig='originator-jid' crowd-id='crowd-id-goes-here' ver='0' />
 * </pre>
 */
public class CrowdCallPageIq extends OmicronPageIq {
    public static final String ELEMENT_NAME = "cc-page2";

    private String mCrowdAddress;
    /**
     * Crowd version from the ver attribute; after parsing, -1 marks a value that was missing or
     * not numeric.
     */
    private int mCrowdVersion;

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("omic1").append("'");

        // calls
        str.append(" sid='").append(sid).append("'");
        str.append(" rid='").append(rid).append("'");

        str.append(" relay='").append(omicronRelayServer).append("'");
        str.append(" orig='").append(originator).append("'");

        // crowd
        str.append(" crowd-id='").append(mCrowdAddress).append("'");
        // Written straight from mCrowdVersion, so a parsed -1 is sent back as ver='-1'.
        str.append(" ver='").append(mCrowdVersion).append("'");
        str.append(" />");

        return str.toString();
    }

    public String getCrowdAddress() {
        return mCrowdAddress;
    }

    public void setCrowdAddress(String address) {
        mCrowdAddress = address;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public void setCrowdVersion(int version) {
        mCrowdVersion = version;
    }

    public static class Provider implements IQProvider {

        /**
         * Parses IQ packet based on the extension provided
         *
         * @param parser
         *            the parser used to parse the packet
         * @return IQ instance
         */
        public IQ parseIQ(XmlPullParser parser)
                throws Exception {

            boolean done = false;
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCallPageIq iq = new CrowdCallPageIq();

            iq.sid = parser.getAttributeValue("", "sid");
            iq.rid = parser.getAttributeValue("", "rid");
            // Only orig goes through parseBareAddress; relay and the other ids are stored exactly
            // as received.
            iq.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            iq.omicronRelayServer = parser.getAttributeValue("", "relay");
            iq.mCrowdAddress = parser.getAttributeValue("", "crowd-id");
            // A missing ver attribute also ends up in the catch, because Integer.parseInt(null)
            // throws NumberFormatException. So ver='abc' and an absent ver both give -1, while
            // ver='3' gives 3.
            try {
                iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "ver"));
            }
            catch (NumberFormatException e) {
                iq.mCrowdVersion = -1;
            }

            while (!done) {
                int eventType = parser.next();

                String name = parser.getName();
                String namespace = parser.getNamespace();

                if (eventType == XmlPullParser.START_TAG) {
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Stops at the cc-page2 end tag; any child elements are skipped.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
