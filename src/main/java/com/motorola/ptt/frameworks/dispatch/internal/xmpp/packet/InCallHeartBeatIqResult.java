/*
 * Builds the answer to an in-call heartbeat, carrying only the result type and the session id,
 * which is escaped for XML when written.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class InCallHeartBeatIqResult extends IQ {
    public static final String ELEMENT_NAME = "ping";

    public String sid;

    /**
     * Sets only the type and sid; packet id and addresses are left to the caller.
     */
    public InCallHeartBeatIqResult(String sid) {
        setType(Type.RESULT);
        this.sid = sid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(StringUtils.escapeForXML(sid)).append("'");
        sb.append(" />");

        return sb.toString();
    }
}
