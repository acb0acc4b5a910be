/*
 * Shared integer and boolean constants for transport types, technology types, vocoder codes and
 * voice-session states. Each vocoder code other than VOCODER_NONE is a distinct single bit (0x01,
 * 0x02, 0x04, 0x08), so several codes can be combined with OR, and VOCODER_NONE (0) is the empty
 * set.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public class OslConstants {
    /**
     * -1 marks that no transport is in use. The relay and P2P codes are 1 and 128.
     */
    public static final int TRANSPORT_TYPE_NONE  = -1;
    public static final int TRANSPORT_TYPE_RELAY =  1;
    public static final int TRANSPORT_TYPE_P2P   = 128;

    public static final int TECH_TYPE_OMEGA = 0;
    public static final int TECH_TYPE_OMICRON = 1;
    public static final int TECH_TYPE_IOTA = 2;

    /**
     * Fixed compile-time switches; both are set to true here.
     */
    public static final boolean SERVICE_LAYER_OMICRON_ENABLED = true;
    public static final boolean SERVICE_LAYER_OMICRON_ID_UFMI_USED = true;


    public static final int VOCODER_NONE  = 0x00;
    public static final int VOCODER_VSELP = 0x01;
    public static final int VOCODER_OPUS  = 0x02;
    public static final int VOCODER_EVRC  = 0x04;
    public static final int VOCODER_AMR   = 0x08;
    
    /**
     * Voice-session states numbered 0 to 3.
     */
    public static final int VS_STATE_OPEN = 0;
    public static final int VS_STATE_TALKING = 1;
    public static final int VS_STATE_LISTENING = 2;
    public static final int VS_STATE_FULL_DUPLEX = 3;
}
