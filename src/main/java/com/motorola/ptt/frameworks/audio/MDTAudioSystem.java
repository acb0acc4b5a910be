/*
 * Central singleton for push-to-talk audio: it holds tone, mode, route and dispatch-technology
 * constants and a map from tone names to numeric ids. Its mode, tone, queue, record and dialog
 * requests go to an IAudioManager chosen in setup. Native methods cover tuning, audio dumps,
 * vocoder and slot queries, and the iEx exchange, and native code calls back into notifyiExMsgRcv,
 * which hands results to a registered iExchange listener. Callers get the one instance through
 * getInstance and then call setup before most forwarding methods, since those use the manager
 * field, which only setup (for NDM) or the two audio-environment methods assign.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;

public final class MDTAudioSystem {
    /**
     * Backend that the forwarding methods delegate to; null until setup selects NDM or
     * setAudioEnv/getAudioEnv fall back to the NDM manager.
     */
    private IAudioManager am;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile MDTAudioSystem mInstance = null;
    private static final boolean DEBUG = true;
    private static final String TAG = MDTAudioSystem.class.getSimpleName();

    private native void init();
    /**
     * Set by setup; it stays 0 (DISPATCH_OVER_RF) until then, and setOnToneStatusListener checks
     * it.
     */
    private int mDispatchTech;
    public static final int    DISPATCH_OVER_RF    = 0;
    public static final int    DISPATCH_OVER_OMAPOC   = 0x01;
    public static final int    DISPATCH_OVER_NDM   = 0x02;
    public static final int    DISPATCH_OVER_QCHAT   = 0x03;

    /* Modes */
    public static final int    MODE_DISPATCH_HANGTIME  = 0x00;
    public static final int    MODE_DISPATCH_LISTEN    = 0x01;
    public static final int    MODE_DISPATCH_TALK      = 0x02;
    public static final int    MODE_DISPATCH_IDLE      = 0x03;
    public static final int    MODE_FULL_DUPLEX        = 0x04;
    public static final int    MODE_FD_RINGBACK        = 0x05;
    public static final int    MODE_FD_RINGING         = 0x06;
    
    /* Environmental Modes */
    public static final int    AUDIO_ENV_DEFAULT       = -1;
    public static final int    AUDIO_ENV_LOW           = 0;
    public static final int    AUDIO_ENV_HIGH          = 1;
    
    public static final int    STATUS_TONE_PLAYING_SUCCESS        = 0;
    public static final int    STATUS_TONE_PLAYING_FAIL           = -1;

    /* Dispatch Tone types */
    public static final int    START_OF_MOMENTARY_TONE = 0;
    /**
     * Together with the start values, these bound inclusive id ranges per tone type: momentary 0
     * to 11, repeating 12 to 25, and continuous only 26. ToneTuningThread uses the continuous
     * bounds to decide which tones it stops itself.
     */
    public static final int    END_OF_MOMENTARY_TONE   = 11;
    public static final int    START_OF_REPEATING_TONE = 12;
    public static final int    END_OF_REPEATING_TONE   = 25;
    public static final int    START_OF_CONTINUOUS_TONE = 26;
    public static final int    END_OF_CONTINUOUS_TONE   = 26;
    public static final int    END_OF_PATH              = 4;
    
    // Tones
    public static final int    TONE_CA_ACK_RCVD          = 0;
    /**
     * Tone ids double as indexes into TONE_RESOURCE_ID_ARRAY and TONE_NAME_ARRAY, so each value
     * must match the position of its entry in both arrays.
     */
    public static final int    TONE_CA_NO_ACK_RCVD       = 1;
    public static final int    TONE_CA_SENT              = 2; 
    public static final int    TONE_CLEAR_TO_SEND        = 3;
    public static final int    TONE_DISPATCH_SYSTEM_BUSY = 4;
    public static final int    TONE_GC_RCVD              = 5;
    public static final int    TONE_PC_RCVD              = 6;
    public static final int    TONE_PROP_NACK            = 7;
    public static final int    TONE_REJECT               = 8;    
    public static final int    TONE_TALK_PERMIT          = 9;
    public static final int    TONE_PTT_CONNECTING       = 10;
    public static final int    TONE_VN_RECORD            = 11;    
    
    public static final int    TONE_CA_STYLE_1           = 12;
    public static final int    TONE_CA_STYLE_2           = 13;
    public static final int    TONE_CA_STYLE_3           = 14;
    public static final int    TONE_CA_STYLE_4           = 15;
    public static final int    TONE_CA_STYLE_5           = 16;
    public static final int    TONE_CA_STYLE_6           = 17;
    public static final int    TONE_CA_STYLE_7           = 18;
    public static final int    TONE_CA_STYLE_8           = 19;
    public static final int    TONE_CA_STYLE_9           = 20;
    public static final int    TONE_CA_STYLE_10          = 21;    
    public static final int    TONE_CA_STYLE_11          = 22;    
    public static final int    TONE_CA_STYLE_12          = 23;
    public static final int    TONE_CALL_WAITING         = 24;
    public static final int    TONE_FD_RINGER            = 25;
    public static final int    TONE_TALK_PROHIBIT        = 26;
    

    public static final int    DEVICE_OUT_SPEAKER          = 0x01;
    public static final int    DEVICE_OUT_WIRED_HEADSET    = 0x02;
    public static final int    DEVICE_OUT_BLUETOOTH_SCO    = 0x03;
    public static final int    DEVICE_OUT_BLUETOOTH_A2DP   = 0x04;
    /**
     * The earpiece is 0, the route VoiceNote starts with.
     */
    public static final int    DEVICE_OUT_EARPIECE         = 0x00;

    public static final int    TYPE_TONE_MOMENTARY = 0;
    public static final int    TYPE_TONE_REPEATING = 1;
    public static final int    TYPE_TONE_CONTINUOUS = 2;

    /**
     * Filled once in the constructor with the 27 tone names mapped to their ids, and read by
     * getToneIDForName.
     */
    private Map<String, Integer> mToneNameIDMap = null;

        // List tones from resources
    public final static int[] TONE_RESOURCE_ID_ARRAY = {
        /** Momentary Tone */ 

        /** Callback Announcement Tone  */
        /*  0*/ R.raw.tone_ca_ack_rcvd, 
        /*  1*/ R.raw.tone_ca_no_ack_rcvd, 
        /*  2*/ R.raw.tone_ca_sent, 
        /** Toggle Tone  */
        /*  3*/ R.raw.tone_clear_to_send, 
        /*  4*/ R.raw.tone_dispatch_busy, 

        /** Pri. Tone */
        /*  5*/ R.raw.tone_gc_rcvd, 
        /*  6*/ R.raw.tone_pc_rcvd, 
        /*  7*/ R.raw.tone_dispatch_tot_warning, 
        /*  8*/ R.raw.tone_reject,       
        /*  9*/ R.raw.tone_talk_permit, 
        /* 10*/ R.raw.tone_ptt_connecting, 
        /* 11*/ R.raw.tone_vn_record,
        
        /* Repeating Tone */ 
        /*  12*/ R.raw.tone_ca_style_1,
        /*  13*/ R.raw.tone_ca_style_2,
        /*  14*/ R.raw.tone_ca_style_3,
        /*  15*/ R.raw.tone_ca_style_4,
        /*  16*/ R.raw.tone_ca_style_5,
        /*  17*/ R.raw.tone_ca_style_6,
        /*  18*/ R.raw.tone_ca_style_7,
        /*  19*/ R.raw.tone_ca_style_8,
        /*  20*/ R.raw.tone_ca_style_9,
        /*  21*/ R.raw.tone_ca_style_10,
        /*  22*/ R.raw.tone_ca_style_11,
        /*  23*/ R.raw.tone_ca_style_12,
        /*  24*/ R.raw.tone_call_waiting,
        /*  25*/ R.raw.tone_fd_ringer,
        
        /* Continuous Tone */ 
        /*  26*/ R.raw.tone_talk_prohibit
    };

    /**
     * Parallel to TONE_RESOURCE_ID_ARRAY by index. The constructor reads indexes 0 through
     * END_OF_CONTINUOUS_TONE, so this array needs at least 27 entries or construction throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] TONE_NAME_ARRAY = {
        /** Momentary Tone */ 

        /** Callback Announcement Tone  */
        /*  0*/ "TONE_CA_ACK_RCVD", 
        /*  1*/ "TONE_CA_NO_ACK_RCVD", 
        /*  2*/ "TONE_CA_SENT", 
        /** Toggle Tone  */
        /*  3*/ "TONE_CLEAR_TO_SEND", 
        /*  4*/ "TONE_DISPATCH_SYSTEM_BUSY", 

        /** Pri. Tone */
        /*  5*/ "TONE_GC_RCVD", 
        /*  6*/ "TONE_PC_RCVD", 
        /*  7*/ "TONE_PROP_NACK", 
        /*  8*/ "TONE_REJECT",        
        /*  9*/ "TONE_TALK_PERMIT", 
        /* 10*/ "TONE_PTT_CONNECTING", 
        /* 11*/ "TONE_VN_RECORD",
        
        /* Repeating Tone */ 
        /*  12*/ "TONE_CA_STYLE_1",
        /*  13*/ "TONE_CA_STYLE_2",
        /*  14*/ "TONE_CA_STYLE_3",
        /*  15*/ "TONE_CA_STYLE_4",
        /*  16*/ "TONE_CA_STYLE_5",
        /*  17*/ "TONE_CA_STYLE_6",
        /*  18*/ "TONE_CA_STYLE_7",
        /*  19*/ "TONE_CA_STYLE_8",
        /*  20*/ "TONE_CA_STYLE_9",
        /*  21*/ "TONE_CA_STYLE_10",
        /*  22*/ "TONE_CA_STYLE_11",
        /*  23*/ "TONE_CA_STYLE_12",
        /*  24*/ "TONE_CALL_WAITING",
        /*  25*/ "TONE_FD_RINGER",
        
        /* Continuous Tone */ 
        /*  26*/ "TONE_TALK_PROHIBIT"
    };    
    /**
     * Interface to acquire tone playing status.
     */
    public static interface OnToneStatusListener
    {
        public void onToneStatus(int toneType, int status);
    }
    
    private OnToneStatusListener mOnToneStatusListener;


    /* Audio Tuning */
    public native void setAutoTuningEnabled(boolean isAutoTuningEnabled);

    public native void setAutoTuningPath(String ext_path, String int_path);

    /* Audio Dump */
    public native void setAudioDumpDir(String SrcPath, String RemotePath);

    public native void setAudioDumpModeNative(int mode);

    public native void freeAudioDumpDir();
    
    public native int waitJitterPacketsOut();
    
    public native int getActiveVocoder();
    
    public native int getInitialTxSlot();

    public native void startAudioDump(int direction);
    
    public native int recordedDataReady(short buffer[], int len);
    
    public native void setAudioBoost(int level);
    
    public native int getInitialRxSlot();
    
    public native int iExSendCommand(int command);
    
    public native int iExSendData(byte[] buffer);
    
    public static final int AUDIO_DUMP_MODE_NONE        = 0;
    public static final int AUDIO_DUMP_MODE_ALL_FILES   = 1;
    public static final int AUDIO_DUMP_MODE_SRC_ONLY    = 2;

    /**
     * Calls the native init before anything else, then builds the name-to-id map. The loop bound
     * is inclusive, so ids 0 to 26 give 27 entries; for example "TONE_TALK_PROHIBIT" maps to 26.
     */
    private MDTAudioSystem() {
        init();
        mToneNameIDMap = new HashMap<String, Integer>();
        for (int i=0; i<=END_OF_CONTINUOUS_TONE; i++) {
            mToneNameIDMap.put(TONE_NAME_ARRAY[i], i);
        }
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each building an instance and
     * running native init twice.
     */
    public static MDTAudioSystem getInstance() {
        if (mInstance == null) {
            synchronized (MDTAudioSystem.class) {
                if (mInstance == null) {
                    mInstance = new MDTAudioSystem();
                }
            }
        }
        return mInstance;
    }


    public void setup(int dispatchTech, Context context) {
        // The settings object is used here only to log the system sampling rate.
        AudioSettings as = AudioSettings.getInstance(context);

        OLog.v(TAG, "Begin to setup MDTAudioSystem. setting sampling reate to " + as.querySystemSamplingRate());

        mDispatchTech = dispatchTech;
        
        // Only DISPATCH_OVER_NDM assigns a manager; any other value leaves am unchanged, which is
        // null on a first call.
        switch (mDispatchTech) {
           case DISPATCH_OVER_NDM:
               am = NDMAudioManager.getInstance();
               break;
           default:
               break;
        }
    }

    /**
     * Returns whatever the manager returns, so am must already be set.
     */
    public int setDispatchMode(int mode) {
        OLog.v(TAG, "setDispatchMode, mode = " + mode);
        return am.setDispatchMode(mode);
    }

    public void setDispatchTech(int dispatchTech){}
    
    public int setAudioEnv(int open) {
        // Unlike the other forwarding methods, this falls back to the NDM manager when none is
        // assigned, so the environment can be set before setup.
        if (am ==null) am = NDMAudioManager.getInstance();
        return am.setAudioEnv(open);
    }
    
    public int getAudioEnv() {
        if (am ==null) am = NDMAudioManager.getInstance();
        return am.getAudioEnv();
    }

    public int startTone(int tone) {
        OLog.v(TAG, "Playing tone " + tone);
        return am.startTone(tone);
    }

    public int stopTone() {
        return am.stopTone();
    }
    
    public int startRingbackTone() {
        return am.startRingbackTone();
    }
    
    public int stopRingbackTone() {
        return am.stopRingbackTone();
    }
    
    /**
     * An unknown or null name makes get return null, and unboxing that to int throws
     * NullPointerException.
     */
    public int getToneIDForName(String name) {
        return mToneNameIDMap.get(name);
    }
    
    /**
     * The listener is always stored locally, but it is handed to the manager only when the
     * recorded tech is DISPATCH_OVER_QCHAT.
     */
    public void setOnToneStatusListener(OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
        if (DISPATCH_OVER_QCHAT == mDispatchTech) {
            am.setOnToneStatusListener(listener);
        }
    }

    public void loadToneTuningData() {
        am.loadToneTuningData();
    }

    public void loadEQValues() {
        am.loadEQValues();
    }

    /**
     * Target of notifyiExMsgRcv; while it is null, native notifications are only logged.
     */
    private iExchange.iExchangeListener miExchangeListener = null;
    public void setiExchangeListener(iExchange.iExchangeListener listener) {
        miExchangeListener = listener;
    }

    /* Invoked from native code; command 9 carries outbound data */
    private void notifyiExMsgRcv(int cmd, byte[] bufferOB) {
        // Without a listener nothing is delivered. For command 9 the payload is logged as signed
        // decimal bytes followed by spaces, so {-1, 7} gives "-1 7 ", and is then passed on. Any
        // other command counts as a send confirmation, and only its number is passed on.
        OLog.v(TAG, "notifyiExMsgRcv: got command " + cmd);
        if (miExchangeListener != null) {
            OLog.v(TAG, "trying to callback onOBDataReceive()");
            if (9 == cmd) {
                String str = "";
                for (byte buff : bufferOB) {
                    str = str + (int) buff + " ";
                }
                OLog.v(TAG, "onOBDataReceive():" + str);
                miExchangeListener.onOBDataReceive(bufferOB);
            } else {
                OLog.v(TAG, "trying to callback onIBDataSendConfirm()");
                miExchangeListener.onIBDataSentConfirm(cmd);
            }
        }
    }

    /**
     * Runs VoiceNote's stop on its own thread, so the caller does not wait on the lock that stop
     * takes on the VoiceNote instance.
     */
    public class TaskToStopVoiceNote extends Thread {

        @Override
        public void run(){
            VoiceNote.getVoiceNoteInstance().stop();
        }
    }
    
    public void showAlertDialog(int alertNo) {
        // The alert number is passed with the fixed key "dlg_type".
        am.showDialog("dlg_type", alertNo);

     }

    public void showErrorMessage(int errNo) {
        // The only effect is starting a TaskToStopVoiceNote, so any voice note is stopped
        // asynchronously and this returns at once.
        new TaskToStopVoiceNote().start();
    }

    public void clearAudioMode() {
        am.clearAudioMode();
    }

    public boolean isHeadSetPlugged() {
        return am.istHeadsetPlugged();
    }

    public String getExtStoragePath(){
        String ext_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        OLog.v(TAG,"getExtStoragePath returns " + ext_path);
        return ext_path;
    }
    
    public String getIntStoragePath(){
        String int_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        OLog.v(TAG,"getIntStoragePath returns " + int_path);
        return int_path;
    }

    /**
     * Free bytes at the getIntStoragePath location, computed as available blocks times block size
     * in long arithmetic. For example, 2,000,000 blocks of 4096 bytes give 8,192,000,000 with no
     * int overflow. Returns 0 when the path is null.
     */
    public long getAvailableInternalStorageSpace(){
        long free_memory = 0;

        OLog.v(TAG,"availableInternalStorageFreeSpace():");
        String int_path = getIntStoragePath();
        if ( int_path != null ) {
            StatFs stat = new StatFs(int_path);
            long availcount = stat.getAvailableBlocks();
            long blocksize = stat.getBlockSize();
            free_memory = availcount * blocksize;
        }
        return free_memory;
    }
    
    /**
     * The queue, record, AMR and mic methods below pass straight to the manager, so am must
     * already be set by setup or by an earlier setAudioEnv or getAudioEnv call.
     */
    public void audioQueueCreate(int audiotrackBufferSize) {
        am.audioQueueCreate(audiotrackBufferSize);
    }

    public void audioQueueDestroy() {
        am.audioQueueDestroy();
    }

    public void audioQueueStart() {
        am.audioQueueStart();
    }

    public void audioQueueStop() {
        am.audioQueueStop();
    }

    public void audioQueueWrite(short[] samples, int size) {
        am.audioQueueWrite(samples, size);
    }

    public void audioRecordCreate(int sampleRate, int totalBufferSize) {
        am.audioRecordCreate(sampleRate, totalBufferSize);
    }

    public void audioRecordDestroy() {
        am.audioRecordDestroy();
    }

    public void audioRecordStart(int chunkSize) {
        am.audioRecordStart(chunkSize);
    }

    public void audioRecordStop() {
        am.audioRecordStop();
    }
        
    public void amrInit() {
        am.amrInit();
    }
        
    public boolean isMicAvailable() {
        return am.isMicAvailable();
    }
        
    public boolean isStereoMicSupported() {
        return am.isStereoMicSupported();
    }
        
}
