/*
 * Models a request announcing a change to a crowd: a new alias, members to add, members to remove
 * and the new version. The nested Provider reads these from the attributes of the current start
 * tag and turns the add and remove lists into string lists, and getChildElementXML writes the
 * element back. The two-argument constructor builds an instance with only the crowd id and version
 * set.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.util.StringUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * <iq to='tid2' type='get' id='v7'>
 * <crowd-update xmlns='omic1' crowd-id='8223452' alias='New name' add='tid6' remove='tid4,tid5'
 * version='3'/>
 */
public class CrowdUpdatedIndicationIq extends IQ {
    private static final String NAMESPACE = "omic1";
    public static final String ELEMENT_NAME = "crowd-update";

    private String mCrowdId;
    private String mNewAlias;
    private List<String> mMembersToAdd;
    private List<String> mMembersToRemove;
    private int mCrowdVersion;

    /**
     * The raw comma-separated text for add and remove is kept so getChildElementXML writes back
     * exactly what was parsed, apart from the list forms.
     */
    private String mMembersToAddAsCsl;
    private String mMembersToRemoveAsCsl;

    public CrowdUpdatedIndicationIq() {
        super();
    }

    /**
     * Sets only the id and version; alias, both member lists and their raw text stay null.
     */
    public CrowdUpdatedIndicationIq(String crowdId, int crowdVersion) {
        super();
        mCrowdId = crowdId;
        mCrowdVersion = crowdVersion;
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getNewAlias() {
        return mNewAlias;
    }

    public List<String> getMembersToAdd() {
        return mMembersToAdd;
    }

    public List<String> getMembersToRemove() {
        return mMembersToRemove;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public String getChildElementXML() {
        String xml = "<" + ELEMENT_NAME + " " +
                "xmlns='" + NAMESPACE + "' " +
                "crowd-id='" + mCrowdId + "' " +
                "alias='" + mNewAlias + "' " +
                "add='" + mMembersToAddAsCsl + "' " +
                "remove='" + mMembersToRemoveAsCsl + "' " +
                "version='" + mCrowdVersion + "'/>";
        return xml;
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Only attributes are read and the parser is not advanced, so it stays on this start
            // tag.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdUpdatedIndicationIq iq = new CrowdUpdatedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            iq.mNewAlias = parser.getAttributeValue("", "alias");
            iq.mMembersToAddAsCsl = parser.getAttributeValue("", "add");
            // Each list is derived from its raw text here; changing a list returned by a getter
            // does not change the XML output.
            iq.mMembersToAdd = StringUtils.cslToList(iq.mMembersToAddAsCsl);
            iq.mMembersToRemoveAsCsl = parser.getAttributeValue("", "remove");
            iq.mMembersToRemove = StringUtils.cslToList(iq.mMembersToRemoveAsCsl);
            // A missing version also lands in the catch, because Integer.parseInt(null) throws
            // NumberFormatException; version='x' or no version gives -1.
            try {
                iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "version"));
            } catch (NumberFormatException e) {
                iq.mCrowdVersion = -1;
            }

            return iq;
        }
    }
}
