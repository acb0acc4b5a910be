/*
 * Writes the single target set through setTarget into the child element. An unset target is
 * written as the text null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * <pre>
 * Request to send a call alert:
 * <ca xmlns='omic1' target='target-jid' />
 * </pre>
 */
public class StartCallAlertIq extends IQ {
    public static final String ELEMENT_NAME = "ca";

    private String mTarget;

    public void setTarget(String target) {
        mTarget = target;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        // Uses the same namespace as the other call stanzas here, all taken from
        // Omicron.NAMESPACE.
        sb.append(" xmlns='").append(Omicron.NAMESPACE).append("'");
        sb.append(" target='").append(mTarget).append("'");
        sb.append(" />");
        return sb.toString();
    }
}
