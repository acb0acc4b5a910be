/*
 * Plain mutable holder with public fields and no behavior: one side fills it and another reads it.
 * String fields start as null, numbers as 0 and flags as false until they are set.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

/**
 * Connection parameters NdmRil.setNdmCfg gathers (downloaded service config, account, attach
 * choices) for NdmClient.connect.
 */
public class NdmConfigData {

    public String regRenewalBaseTimer;
    public String regRenewalSpreadTimer;
    public String regRetryBaseTimer;
    public String regRetrySpreadTimer;
    public String reconnBaseTimer;
    public String reconnSpreadTimer;
    public String asp1IpAddr;
    public String asp1Port;
    public String asp2IpAddr;
    public String asp2Port;
    public String ttsVoiceUri;
    public String ttsVoiceFontUri;
    public String pbUri;
    public String pwdUri;
    public String egcAvail;
    public String dmPort;
    public int talkgroupId;
    public boolean isTalkgroupSilent;
    public int ranType;
    public boolean forceFullReg;

    /**
     * Account fields, kept apart from the service timers and addresses above.
     */
    public String username;
    public String passwd;
    public String buid;
    public String domain;
}
