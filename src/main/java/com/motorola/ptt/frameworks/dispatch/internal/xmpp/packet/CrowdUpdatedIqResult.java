/*
 * Builds the reply to a crowd update request, echoing its packet id, crowd id and version with
 * sender and receiver swapped. When the configured padding length is positive, a random attribute
 * is added to stretch the child element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * <iq to='tid2' type='result' id='v7'>
 * <crowd-update xmlns='omic1' crowd-id='8223452' version='3'/>
 */
public class CrowdUpdatedIqResult extends IQ {
    public static final String ELEMENT_NAME = "crowd-update";

    private String mCrowdId;
    private int mCrowdVersion;

    /**
     * Copying the packet id lets the other side match the result to its request, and copying the
     * version echoes the version the request carried, including -1 if it could not be parsed.
     */
    public CrowdUpdatedIqResult(CrowdUpdatedIndicationIq request) {
        setType(Type.RESULT);
        setPacketID(request.getPacketID());
        setFrom(request.getTo());
        setTo(request.getFrom());
        mCrowdId = request.getCrowdId();
        mCrowdVersion = request.getCrowdVersion();
    }

    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");

        // pads the message up to the configured length with random data
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            sb.append(" random='");
            // The prefix up to random=' is 36 characters, so a configured length of 200 gives 200
            // - 36 - 3 = 161 random characters.
            int randomDataLen = Omicron.sBloatedOmicronMsgLength - sb.length()
                    - 3;
            sb.append(StringUtils.randomString(randomDataLen)).append("'");
        }

        sb.append(" crowd-id='" + mCrowdId + "'");
        sb.append(" version='" + mCrowdVersion + "'");
        sb.append("/>");

        return sb.toString();
    }
}
