/*
 * Models a request announcing that a crowd was deleted, carrying only the crowd id. The nested
 * Provider reads that id from the current start tag, and getChildElementXML writes it back in the
 * same form.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * <iq to='tid2' type='get' id='u3'>
 * <crowd-delete xmlns='omic1' crowd-id='8223452'/>
 */
public class CrowdDeletedIndicationIq extends IQ {
    private static final String NAMESPACE = "omic1";
    public static final String ELEMENT_NAME = "crowd-delete";

    private String mCrowdId;

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getChildElementXML() {
        String xml = "<" + ELEMENT_NAME + " " +
                "xmlns='" + NAMESPACE + "' " +
                "crowd-id='" + mCrowdId + "'/>";
        return xml;
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Only attributes are read and the parser is left on the start tag; a missing crowd-id
            // gives a null mCrowdId.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdDeletedIndicationIq iq = new CrowdDeletedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");

            return iq;
        }
    }
}
