/*
 * Carries the crowd id, crowd version, reflexive address and relay server of a crowd call request.
 * Each is set on its own and written as an attribute of the cc child. Unset strings are written as
 * the text null, and an unset version as 0.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * <pre>
 * Request to start a crowd call:
 * <cc xmlns='omic1' crowd-id='crowd-id-goes-here' ver='0' ip='reflexive-address' relay='relay-jid' />
 * </pre>
 */
public class StartCrowdCallIq extends IQ {
    public static final String ELEMENT_NAME = "cc";

    private String mCrowdId;
    private int mCrowdVersion;
    private String mReflexiveAddress;
    private String mRelayServer;

    public void setCrowdId(String crowdId) {
        mCrowdId = crowdId;
    }

    public void setCrowdVersion(int crowdVersion) {
        mCrowdVersion = crowdVersion;
    }

    public void setReflexiveAddress(String reflexiveAddress) {
        mReflexiveAddress = reflexiveAddress;
    }

    public void setRelayServer(String relayServer) {
        mRelayServer = relayServer;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(Omicron.NAMESPACE).append("'");
        sb.append(" crowd-id='").append(mCrowdId).append("'");
        // The int is written in decimal, e.g. version 3 gives ver='3'.
        sb.append(" ver='").append(mCrowdVersion).append("'");
        sb.append(" ip='").append(mReflexiveAddress).append("'");
        sb.append(" relay='").append(mRelayServer).append("'");
        sb.append(" />");
        return sb.toString();
    }
}
