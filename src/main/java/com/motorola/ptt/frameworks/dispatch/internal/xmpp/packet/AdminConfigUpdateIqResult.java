/*
 * Builds the reply to a received AdminConfigUpdateIq, reporting whether the command was accepted
 * and, if not, the reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * This is basically a skeletal acceptance of config update command
 */
public class AdminConfigUpdateIqResult extends IQ {
    public static final String ELEMENT_NAME = "admin-config-update";
    public static final String COMMAND_NOT_IMPLEMENTED = "command-not-implemented";

    public boolean accept;
    String rejectReason;

    /**
     * Mirrors the request: it reuses the request's packet ID so the sender can match the reply,
     * and swaps from and to so the reply goes back to the requester.
     */
    public AdminConfigUpdateIqResult(AdminConfigUpdateIq cmd, boolean accept, String reason) {
        setType(Type.RESULT);
        setPacketID(cmd.getPacketID());
        setFrom(cmd.getTo());
        setTo(cmd.getFrom());
        this.accept = accept;
        rejectReason = reason;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("omic1").append("'");
        str.append(" accept='").append(accept).append("'");
        // rejectReason is always written, even when accept is true; a null reason appears as the
        // text null.
        str.append(" rejectReason='").append(rejectReason).append("'");
        str.append(" />");

        return str.toString();
    }
}
