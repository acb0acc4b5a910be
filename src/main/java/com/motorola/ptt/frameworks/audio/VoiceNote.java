/*
 * Singleton that plays and records voice-note files through the NDM client. It keeps a small state
 * machine (ready, play, record, pause) and switches MDTAudioSystem dispatch modes around each
 * change. setFileName must supply a name before play, record or seek use it. stop returns to
 * ready, tears down the local stream unless a dispatch call is active, and asks each registered
 * StatusChangeListener to reset.
 */
package com.motorola.ptt.frameworks.audio;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.PttUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class VoiceNote {
    private static final String TAG = VoiceNote.class.getSimpleName();
    /**
     * play and stop lock on this object, so it must exist through getVoiceNoteInstance before they
     * run.
     */
    private static volatile VoiceNote mVoiceNoteInstance = null;
    private MDTAudioSystem mdt_as;
    private int mAudioRoute = MDTAudioSystem.DEVICE_OUT_EARPIECE;
    public static final int    VOICENOTE_READY  = 0;
    public static final int    VOICENOTE_PLAY   = 1;
    public static final int    VOICENOTE_RECORD = 2;
    public static final int    VOICENOTE_PAUSE  = 3;
    public static final int    TIMER_INTERVAL   = 250;
    
    private NdmClient mNdmClient;
    private String vn_filename;
    private String mPrimaryRelayHostAddress;
    /**
     * Static, so every VoiceNote object and the static getter share one state.
     */
    private static int mVoiceNoteState;
    
    private ArrayList<StatusChangeListener> mListeners = new ArrayList<StatusChangeListener>();
    
    public Timer mVNTimer;

    public interface StatusChangeListener {
       public void resetVoiceNoteComponents();
    }

    public VoiceNote() {
        mVoiceNoteState = VOICENOTE_READY;
        mdt_as = MDTAudioSystem.getInstance();
        // The client is read from NdmRil's static field once, here; a client assigned there later
        // is not seen.
        mNdmClient = NdmRil.mNdmClient;
        MainApp.getInstance().getApplicationContext();
    }

    public void play() {
        synchronized(mVoiceNoteInstance) {
            // From ready the order is: hangtime mode, open the file for playback, create the local
            // stream, choose the vocoder, start the stream with state 2 on the current route, then
            // listen mode. From pause it only resumes, and any other state just logs.
            if (mVoiceNoteState == VOICENOTE_READY) {
                mVoiceNoteState = VOICENOTE_PLAY;
                mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                mNdmClient.initVoiceNote(VOICENOTE_PLAY, vn_filename);
                mNdmClient.createLocalVoiceStream();
                // Only the last four characters are compared, case-sensitively: ".vnf" selects
                // vocoder 1, ".vhd" selects 2, and others set none. A name shorter than four
                // characters makes substring throw.
                if (vn_filename.substring(vn_filename.length() - 4).equals(".vnf")) {
                    mNdmClient.setLocalVocoder(1);
                }
                else
                if (vn_filename.substring(vn_filename.length() - 4).equals(".vhd")) {
                    mNdmClient.setLocalVocoder(2);
                }
                mNdmClient.setLocalVoiceStreamState(2, mAudioRoute);
                mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_LISTEN);
            } else if (mVoiceNoteState == VOICENOTE_PAUSE) {
                mVoiceNoteState = VOICENOTE_PLAY;
                mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_LISTEN);
                mNdmClient.setVoiceNotePause(false);
            } else {
                OLog.v(TAG, "Cannot play voicenote due to the incorrect state. Current state = " + mVoiceNoteState);
            }
        }
    }

    public void pause() {
        // Only a playing note can pause. The client pauses before the mode drops to hangtime, and
        // other states are ignored.
        if (mVoiceNoteState == VOICENOTE_PLAY) {
            mVoiceNoteState = VOICENOTE_PAUSE;
            mNdmClient.setVoiceNotePause(true);
            mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
        }
    }

    public void seek(int pos) {
        // While playing, pause and then play send play down its pause branch, so the stream
        // resumes at the new position without being rebuilt. From ready the file is reopened and
        // positioned without playing, and during recording nothing happens.
        if (mVoiceNoteState == VOICENOTE_PLAY) {
            pause();
            mNdmClient.setCurrentPosition(pos);
            play();
        } else if (mVoiceNoteState == VOICENOTE_READY) {
            mNdmClient.initVoiceNote(VOICENOTE_READY, vn_filename);
            mNdmClient.setCurrentPosition(pos);
        } else if (mVoiceNoteState == VOICENOTE_PAUSE) {
            mNdmClient.setCurrentPosition(pos);
        }
    }

    public void record() {
        // Same setup as play, but only from ready; it starts the stream with state 1 and ends in
        // talk mode.
        if (mVoiceNoteState == VOICENOTE_READY) {
            mVoiceNoteState = VOICENOTE_RECORD;
            mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
            mNdmClient.initVoiceNote(VOICENOTE_RECORD, vn_filename);
            mNdmClient.createLocalVoiceStream();
            if (vn_filename.substring(vn_filename.length() - 4).equals(".vnf")) {
                mNdmClient.setLocalVocoder(1);
            }
            else
            if (vn_filename.substring(vn_filename.length() - 4).equals(".vhd")) {
                mNdmClient.setLocalVocoder(2);
            }
            mNdmClient.setLocalVoiceStreamState(1, mAudioRoute);
            mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_TALK);
        } else {
            OLog.v(TAG, "Cannot record voicenote due to the incorrect state. Current state = " + mVoiceNoteState);
        }
    }

    public void stop(){
        synchronized(mVoiceNoteInstance) {
            // A paused client is unpaused first. The stream is stopped with state 0 and destroyed
            // only when no dispatch call is active. The mode then steps through hangtime to idle
            // either way, and listeners are told last.
            if (mVoiceNoteState != VOICENOTE_READY) {
                if (mVoiceNoteState == VOICENOTE_PAUSE) {
                    mNdmClient.setVoiceNotePause(false);
                }
                mVoiceNoteState = VOICENOTE_READY;
                if (!PttUtils. isDispatchCallActive()) {
                    mNdmClient.setLocalVoiceStreamState(0, mAudioRoute);
                    mNdmClient.destroyLocalVoiceStream();
                }
                mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                mdt_as.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_IDLE);
                updateVoiceNoteStatusChange();
            }
        }
    }

    public static int getVoiceNoteState(){
        return mVoiceNoteState;
    }

    public void setFileName(String fn){
        vn_filename = fn;
    }

    public static VoiceNote getVoiceNoteInstance(){
        if (mVoiceNoteInstance == null) {
            synchronized(VoiceNote.class) {
                mVoiceNoteInstance = new VoiceNote();
            }
        }
        return mVoiceNoteInstance;
    }

    public void updateVoiceNoteStatusChange(){
        // Runs under the same lock that register and unregister take, so other threads cannot
        // change the list during the loop; null entries are skipped.
        synchronized(mListeners) {
            for(StatusChangeListener l : mListeners) {
                if (l != null) {
                    l.resetVoiceNoteComponents();
                }
            }
        }
    }

    public void registerListener(VoiceNote.StatusChangeListener listener) {
        synchronized(mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(VoiceNote.StatusChangeListener listener) {
        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Estimates duration from file size alone: the length in whole 48-byte units times 90, or
     * times 20 for a ".vhd" name in any letter case. A 4,800-byte file gives 100 units, so 9000,
     * or 2000 for .vhd. A null path returns -1, and a missing file has length 0, so it gives 0.
     */
    public static int getVoiceNoteDuration(String filePath){
        int vnDuration;
        String vnFile = null;
        if (filePath != null) {
            int size = 48;
            int amrdata_duration = 90;
            if (filePath.substring(filePath.length() - 4).equalsIgnoreCase(".vhd")) {
                amrdata_duration = 20;
            }
            vnFile = filePath;
            File file = new File(vnFile);
            vnDuration = (int) (file.length() / size * amrdata_duration);
            return vnDuration;
        }
        else
            return -1;
    }

}
