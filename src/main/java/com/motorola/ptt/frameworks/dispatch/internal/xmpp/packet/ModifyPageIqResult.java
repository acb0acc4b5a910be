/*
 * Builds the answer to a page modification request, saying whether it was accepted and, when it
 * was not, a code and optional reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class ModifyPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "modify-page";

    public String sid;
    public boolean accept;
    public int code;
    public String reason;

    /**
     * Defaults code to -1 and reason to null, so a rejection built here writes code='-1' and no
     * reason.
     */
    public ModifyPageIqResult(String sid, boolean accept) {
        this.sid = sid;
        this.accept = accept;
        this.code = -1;
        this.reason = null;
    }

    public ModifyPageIqResult(String sid, boolean accept, int code,
            String reason) {
        this.sid = sid;
        this.accept = accept;
        this.code = code;
        this.reason = reason;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(sid).append("'");
        sb.append(" accept='").append(Boolean.toString(accept)).append("'");
        // An accepted result writes neither code nor reason, whatever values they hold; a rejected
        // one always writes code, and reason only when it is not null.
        if (!accept) {
            sb.append(" code='").append(code).append("'");
            if (reason != null)
                sb.append(" reason='").append(reason).append("'");
        }
        sb.append(" />");

        return sb.toString();
    }
}
