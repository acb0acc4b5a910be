/*
 * Holds the values VoiceClient.login takes for one account: the credentials and resource, the
 * media engine's STUN, relay and TURN settings, and the XMPP host, port and security mode.
 */
package com.elrefen.voice.core.data;

/**
 * Login parameters of an XMPP connection.
 */
public class Connection {
    /**
     * VoiceClient splits this at the first '@' into the local part and the domain; without '@' the
     * XMPP host serves as the domain.
     */
    private String mUsername;
    private String mPassword;
    private String mResource;
    private String mStunHost;
    private String mRelayHost;
    private String mTurnHost;
    private String mTurnUsername;
    private String mTurnPassword;
    private String mXmppHost;
    private int mXmppPort;
    /** 0 none, 1 SSL, 2 TLS upgrade. */
    private int mXmppUseSsl;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getResource() {
        return mResource;
    }

    public void setResource(String resource) {
        mResource = resource;
    }

    public String getStunHost() {
        return mStunHost;
    }

    public void setStunHost(String stunHost) {
        mStunHost = stunHost;
    }

    /**
     * Relay and TURN values have only getters in this class, so a fresh instance returns null for
     * them.
     */
    public String getRelayHost() {
        return mRelayHost;
    }

    public String getTurnHost() {
        return mTurnHost;
    }

    public String getTurnUsername() {
        return mTurnUsername;
    }

    public String getTurnPassword() {
        return mTurnPassword;
    }

    public String getXmppHost() {
        return mXmppHost;
    }

    public void setXmppHost(String xmppHost) {
        mXmppHost = xmppHost;
    }

    public int getXmppPort() {
        return mXmppPort;
    }

    /**
     * No range check; the value reaches Smack as given.
     */
    public void setXmppPort(int xmppPort) {
        mXmppPort = xmppPort;
    }

    public int getXmppUseSsl() {
        return mXmppUseSsl;
    }

    /**
     * Read as VoiceClient.login reads it: 2 uses STARTTLS, 1 uses TLS from the first byte, and any
     * other value connects without TLS.
     */
    public void setXmppUseSsl(int xmppUseSsl) {
        mXmppUseSsl = xmppUseSsl;
    }
}
