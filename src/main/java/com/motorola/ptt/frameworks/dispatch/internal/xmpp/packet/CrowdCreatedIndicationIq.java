/*
 * Models a request that announces a newly created crowd, carrying its id, alias, member list,
 * owner and version as attributes of one child element. The nested Provider reads those attributes
 * from the parser into a new instance, and the getters expose them to the code that handles the
 * request. getChildElementXML rebuilds the same element from the stored fields.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.util.StringUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * <iq to='tid2' type='get' id='v8'>
 * <crowd-create xmlns='omic1' crowd-id='8223452' alias='Team Main' members='tid1,tid3,tid4,tid5'
 * owner='tid1' version='1'/>
 */
public class CrowdCreatedIndicationIq extends IQ {
    private static final String NAMESPACE = "omic1";
    public static final String ELEMENT_NAME = "crowd-create";

    private String mCrowdId;
    private String mAlias;
    private List<String> mMembers;
    private String mOwner;
    private int mCrowdVersion;

    /**
     * Raw comma-separated member text as received; kept next to mMembers so getChildElementXML can
     * write back exactly the text that was parsed.
     */
    private String mMembersAsCsl;

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getAlias() {
        return mAlias;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    public String getOwner() {
        return mOwner;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public String getChildElementXML() {
        String xml = "<" + ELEMENT_NAME + " " +
                "xmlns='" + NAMESPACE + "' " +
                "crowd-id='" + mCrowdId + "' " +
                "alias='" + mAlias + "' " +
                "members='" + mMembersAsCsl + "' " +
                "owner='" + mOwner + "' " +
                "version='" + mCrowdVersion + "'/>";
        return xml;
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Only the attributes of the current start tag are read and the parser is not
            // advanced, so it stays positioned on this element.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCreatedIndicationIq iq = new CrowdCreatedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            iq.mAlias = parser.getAttributeValue("", "alias");
            iq.mMembersAsCsl = parser.getAttributeValue("", "members");
            // The list form is derived from the raw text here; later changes to the list returned
            // by getMembers do not change mMembersAsCsl or the XML output.
            iq.mMembers = StringUtils.cslToList(iq.mMembersAsCsl);
            iq.mOwner = parser.getAttributeValue("", "owner");
            // A missing version attribute also lands in the catch, since Integer.parseInt(null)
            // throws NumberFormatException; for example version='abc' or no version gives -1.
            try {
                iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "version"));
            } catch (NumberFormatException e) {
                iq.mCrowdVersion = -1;
            }

            return iq;
        }
    }
}
