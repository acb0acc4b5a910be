/*
 * Packs an event source into the high byte and an event code into the low byte of one short, and
 * keeps the packed value with both parts.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

/**
 * Input events for the IExchange Engine
 * 
 */
public class iExEngineEvent {

    short mEvent;
    byte mSrc;
    byte mEventcode;

    public iExEngineEvent(short event) {

        iExEngineMain.writeLog("iExEngineEvent in");

        mEvent = event;
        mSrc = (byte) ((event >>> 8) & (0x00ff));
        mEventcode = (byte) ((event) & (0x00ff));

        iExEngineMain.writeLog("iExEngineEvent out");

    }

    public iExEngineEvent(byte src, byte eventcode) {

        iExEngineMain.writeLog("iExEngineEvent() in");

        short event = buildEvent(src, eventcode);

        mEvent = event;
        mSrc = (byte) ((event >>> 8) & (0x00ff));
        mEventcode = (byte) ((event) & (0x00ff));

        iExEngineMain.writeLog("iExEngineEvent() out");
    }

    public static short buildEvent(byte src, byte eventcode) {

        // Masking with 0xff stops a negative byte from sign-extending into the high byte. Src 0x02
        // and code (byte) 0x85 give 0x0285, where the unmasked code would give 0xFF85.
        int Src = 0xff & (int) src;
        int Eventcode = 0xff & (int) eventcode;

        return (short) ((Src << 8) | Eventcode);

    }

    public short getEvent() {
        return mEvent;
    }

}
