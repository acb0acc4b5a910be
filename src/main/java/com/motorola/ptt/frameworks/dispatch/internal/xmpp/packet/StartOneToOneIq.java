/*
 * Describes a one-to-one call request: target, reflexive address, relay server, the full-duplex
 * and peer-to-peer flags, and the call channel, all written as attributes of the pc child. target
 * and fullDuplex are public fields as well as having setters; the other values can be set only
 * through their setters.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * <pre>
 * Request to start a one-to-one call:
 * <pc xmlns='omic1' target='target-jid' ip='reflexive-address' relay='relay-jid' fd='false'
 *     p2p-capable='false' call-channel='1' />
 * </pre>
 */
public class StartOneToOneIq extends IQ {
    public static final String ELEMENT_NAME = "pc";

    public String target;
    public boolean fullDuplex;
    private boolean mP2pCapable;
    /**
     * Channel 1 unless the caller sets another, so an untouched request asks for call-channel='1'.
     */
    private int mCallChannel = 1;
    private String mReflexiveAddress;
    private String mRelayServer;

    public void setTarget(String target) {
        this.target = target;
    }

    public void setFullDuplex(boolean fullDuplex) {
        this.fullDuplex = fullDuplex;
    }

    public void setP2pCapable(boolean p2pCapable) {
        mP2pCapable = p2pCapable;
    }

    public void setCallChannel(int callChannel) {
        mCallChannel = callChannel;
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
        sb.append(" target='").append(target).append("'");
        sb.append(" ip='").append(mReflexiveAddress).append("'");
        sb.append(" relay='").append(mRelayServer).append("'");
        // Booleans are written as true or false, e.g. an untouched request gives fd='false'
        // p2p-capable='false'.
        sb.append(" fd='").append(fullDuplex).append("'");
        sb.append(" p2p-capable='").append(mP2pCapable).append("'");
        sb.append(" call-channel='").append(mCallChannel).append("'");
        sb.append(" />");
        return sb.toString();
    }
}
