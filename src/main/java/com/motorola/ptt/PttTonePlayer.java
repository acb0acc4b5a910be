/*
 * Plays and stops tones by integer id through a single MDTAudioSystem instance held in a static
 * field. init must run before the other methods, because stopTone, loadToneTuningData,
 * loadEQValues and getToneIDForName call through the field directly. startTone catches and logs
 * any exception, so calling it before init or after destroy fails quietly, while the other methods
 * throw. The TONE_ constants are passed unchanged to MDTAudioSystem.startTone.
 */
package com.motorola.ptt;

import android.content.Context;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.logger.OLog;

public class PttTonePlayer {

    public static final int TONE_CA_ACK_RCVD             = 0;
    public static final int TONE_CA_NO_ACK_RCVD          = 1;
    public static final int TONE_CA_SENT                 = 2;
    public static final int TONE_CLEAR_TO_SEND           = 3;
    public static final int TONE_DISPATCH_SYSTEM_BUSY    = 4;
    public static final int TONE_GC_RCVD                 = 5;
    public static final int TONE_PC_RCVD                 = 6;
    public static final int TONE_PROP_NACK               = 7;
    public static final int TONE_REJECT                  = 8;
    public static final int TONE_TALK_PERMIT             = 9;
    public static final int TONE_PTT_CONNECTING          = 10;
    public static final int TONE_VN_RECORD               = 11;
    public static final int TONE_CA_STYLE_1              = 12;
    public static final int TONE_CA_STYLE_2              = 13;
    public static final int TONE_CA_STYLE_3              = 14;
    public static final int TONE_CA_STYLE_4              = 15;
    public static final int TONE_CA_STYLE_5              = 16;
    public static final int TONE_CA_STYLE_6              = 17;
    public static final int TONE_CA_STYLE_7              = 18;
    public static final int TONE_CA_STYLE_8              = 19;
    public static final int TONE_CA_STYLE_9              = 20;
    public static final int TONE_CA_STYLE_10             = 21;
    public static final int TONE_CA_STYLE_11             = 22;
    public static final int TONE_CA_STYLE_12             = 23;
    public static final int TONE_CALL_WAITING            = 24;
    public static final int TONE_TALK_PROHIBIT           = 26;

    private static final String TAG = "PttTonePlayer";

    private static MDTAudioSystem mMDTAudioSystem = null;

    /**
     * Obtains the audio system instance
     */
    public static void init() {
        // Calling init again simply reassigns the same singleton.
        mMDTAudioSystem = MDTAudioSystem.getInstance();
    }

    /**
    * Stops any tone and releases the audio system instance
    */
    public static void destroy() {
        // The tone is stopped before the field is cleared, because stopTone throws once the field
        // is null.
        stopTone(); //Just making sure tone is not running
        mMDTAudioSystem = null;
    }

    /**
    * Start the tone
    * @param id the tone id
    */
    public static void startTone(Context context, int id) {
        try {
            // Any exception, including the NullPointerException raised when init has not run, is
            // logged through OLog and swallowed.
            mMDTAudioSystem.startTone(id);
        } catch (Exception e) {
            OLog.e(TAG, e.toString(), e);
        }
    }

    /**
    * Stop the tone
    */
    public static void stopTone() {
        mMDTAudioSystem.stopTone();
    }

    public static void loadToneTuningData() {
        mMDTAudioSystem.loadToneTuningData();
    }

    public static void loadEQValues() {
        mMDTAudioSystem.loadEQValues();
    }

    /**
     * Returns whatever id MDTAudioSystem maps the name to; with no prior init it throws.
     */
    public static int getToneIDForName(String toneName) {
        return mMDTAudioSystem.getToneIDForName(toneName);
    }
}
