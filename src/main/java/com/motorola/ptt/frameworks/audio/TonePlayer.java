/*
 * Plays numbered tones through one background command queue. play() and stop() append commands
 * that a single worker thread takes in order. Each play first stops whatever is sounding. A
 * momentary tone with ID 0 to 11 on an API level above KitKat uses a SoundPool preloaded with
 * those tones; any other tone runs on a MediaPlayer on its own looper thread. Volume comes from
 * per-tone, per-audio-path attenuation values read from XML, and completion (real from
 * MediaPlayer, or a delayed message for SoundPool) reaches the tone status listener through a
 * Handler, which also drops audio focus.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Xml;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Registers itself as the completion listener of each MediaPlayer it creates; because each player
 * is built on a thread with its own looper, onCompletion runs on that looper thread, not on the
 * caller's.
 */
class TonePlayer implements MediaPlayer.OnCompletionListener {

    private static final String TAG = TonePlayer.class.getSimpleName();
    private static final boolean mDebug = true;

    /**
     * Message codes handled by EventHandler; MSG_TONE_NOP is accepted and ignored.
     */
    private static final int MSG_TONE_NOP = 0;
    private static final int MSG_TONE_PLAYBACK_COMPLETE = 1;
    /**
     * Command codes, also used as the values of mState.
     */
    private static final int PLAY = 1;
    private static final int STOP = 2;

    /* XT1572-XT1575 extra attenuation: 60dB */
    private static final int ATTENUATION_60DB = 60;

    /* HTC One extra attenuation: 30dB */
    private static final int ATTENUATION_30DB = 30;

    /**
     * Momentary tone durations in milliseconds, indexed by toneID, used by play() for flag 0 while
     * PTT is ongoing; with 12 entries, toneID must be 0 to 11 for that flag.
     */
    public static final int[] TONE_MOMENTARY_DURATION_ARRAY = new int[] {
        320,
        491,
        320,
        53,
        981,
        272,
        272,
        64,
        750,
        220,
        3000,
        320,
    };

    /**
     * Durations used for flag 0 when PTT is not ongoing; each entry is the ongoing value plus 300
     * ms, except index 8, which is 100 ms longer (750 becomes 850).
     */
    public static final int[] TONE_MOMENTARY_DURATION_ARRAY_IDLE = new int[] {
        620,
        791,
        620,
        353,
        1281,
        572,
        572,
        364,
        850,
        520,
        3300,
        620,
    };

    /**
     * Supplies the active audio path used to pick an attenuation entry, and the PTT-ongoing flag
     * used to pick a duration table.
     */
    private final NDMAudioManager mMDTAudioManager;
    /**
     * One queued request, filled by play() or stop() and consumed by CmdThread; a duration of -1
     * means no momentary duration, which sends the tone down the MediaPlayer path.
     */
    private static final class Command {
        int code;
        Context context;
        int toneID;
        boolean looping;
        int stream;
        long requestTime;
        int duration; /* in milli-second */

        @Override
        public String toString() {
            return "{ code=" + code + " looping=" + looping + " stream=" + stream
                    + " toneID=" + MDTAudioSystem.TONE_NAME_ARRAY[toneID]
                    + " duration=" + duration
                    + " }";
        }
    }

    /**
     * FIFO shared by callers and CmdThread; its monitor also guards mState and carries the
     * wait/notify handoff to the worker.
     */
    private LinkedList<Command> mCmdQueue = new LinkedList<Command>();
    private Context mContext = null;
    private MDTAudioSystem.OnToneStatusListener mOnToneStatusListener;

    private CmdThread mThread;
    /**
     * Built on the completion thread, then released and set to null by stopSound() or
     * onCompletion().
     */
    private MediaPlayer mPlayer = null;
    /**
     * -1 until the first tone is started; reported to the listener when a tone ends or is cut off.
     */
    private int mPlayingToneID = -1;
    private AudioManager mAudioManager;
    /**
     * Holds the 12 preloaded tone samples; mSoundsMap maps toneID to the sample ID returned by
     * load().
     */
    private SoundPool mSoundPool;
    private SoundPool mSoundPoolDtmf;
    /**
     * Scratch array the parsers fill five values at a time before storing it in mToneMap.
     */
    private int attnArray[];
    private int mSoundIDOfTalkPermitInDtmf;
    private Map<Integer,Integer> mSoundsMap;

    /**
     * Set true by the loader thread only after every sample has loaded; until then startSound()
     * uses MediaPlayer.
     */
    private boolean mSoundPoolReady;
    /**
     * Stream ID from the last successful SoundPool.play(); stopSound() stops it while positive.
     */
    private int mPlayingStreamID = -1;
    /**
     * Last command code queued, so stop() can skip queuing a second STOP in a row.
     */
    private int mState = STOP;
    /**
     * Tone name to five attenuation values, indexed by audio path; a tone missing here plays at
     * attenuation 100, which is full volume.
     */
    private Map<String,int[]> mToneMap = new HashMap<String, int[]>();
    private PowerManager.WakeLock mWakeLock;
    private EventHandler mEventHandler;
    /**
     * Looper of the current completion thread; quitting it ends that thread's loop.
     */
    private Looper mLooper;
    private CreationAndCompletionThread mCompletionThread;
    /**
     * Serialises starting a completion thread in startSound() with tearing it down in
     * onCompletion().
     */
    private final Object mCompletionHandlingLock = new Object();
    /**
     * Guards mAudioManager, which the handler, onCompletion() and stopSound() all clear after
     * abandoning focus.
     */
    private final Object mAudioManagerLock = new Object();

    public TonePlayer(Context context, NDMAudioManager ndmAudioManager) {
        mContext = context;
        mMDTAudioManager = ndmAudioManager;

        // Binds the handler to the constructing thread's looper, or else the main looper, so
        // listener callbacks run there rather than on the worker threads.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }

        // Samples load in the background; tones requested before loading finishes go through
        // MediaPlayer.
        new PrepareSoundPoolThread().start();

        mThread = new CmdThread();
        mThread.start();
    }

    /**
     * Reads tuning data from the first source that exists: the storage-path file, then the app
     * files-directory file, then the bundled XML resource. Each parser clears mToneMap before
     * filling it.
     */
    public void loadToneTuningData() {
        if (mContext != null) {
            File dir = mContext.getFilesDir();
            File dataFileFromServer = new File(dir, "tuning_tone.xml");
            OLog.v(TAG, "Calling NdmGetStoragePath at TonePlayer");
            File dataFile = new File(new File(DeviceProfile.getStoragePath()), "tuning_default_tone.xml");

            if (dataFile.exists() == true)
            {
                OLog.d (TAG, "Parse file in SD card at " + dataFile.getAbsolutePath() + "/"
                        + dataFile.getName());
                parseXmlFromFile(dataFile);
            }
            else
            {
                if (dataFileFromServer.exists() == true)
                {
                    OLog.d (TAG, "Parse file from the remote server at " + dataFileFromServer.getAbsolutePath() +
                            "/" + dataFileFromServer.getName());
                    parseXmlFromFile(dataFileFromServer);
                }
                else
                {
                    Resources res = mContext.getResources();
                    XmlResourceParser  parser = res.getXml(R.xml.tuning_default_tone);
                    OLog.d (TAG, "Parse file from App");
                    parseXmlFromApp(parser);
                }
            }
        }
    }

    /**
     * Load tone tuning data
     */
    private void parseXmlFromApp(XmlResourceParser parser) {

        // Each start tag named preloads gives one attenuation attribute, and five such tags in a
        // row make one tone's array, stored under the id attribute of the fifth tag. For example,
        // ten preloads tags give two entries, keyed by the ids of tags 5 and 10. Tags with other
        // names are skipped and do not reset the count.
        try {
            int eventType = parser.getEventType();
            int toneNum = 0;
            int attenuationNum = 0;
            // Cleared first; if parsing throws partway, the entries stored before the failure
            // remain.
            mToneMap.clear();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {

                        // Once 27 tones are stored, the next start tag of any name ends parsing,
                        // so later tags are never read.
                        if (toneNum == 27){
                            OLog.e(TAG, "Tone out of range");
                            return;
                        }
                        String item = parser.getName();
                        if (item != null && item.equals("preloads")) {
                            if (attenuationNum == 0) {
                                // A new array for every group of five keeps tones already stored
                                // from being overwritten by the next tone's values.
                                attnArray = new int[5];
                            }
                            // Integer.valueOf throws NumberFormatException on a missing or
                            // non-numeric attribute; the catch below then ends parsing.
                            attnArray[attenuationNum] =
                                    Integer.valueOf(parser.
                                    getAttributeValue(null, "attenuation"));
                            attenuationNum ++;
                            if (attenuationNum == 5){
                                toneNum ++;
                                attenuationNum  = 0;
                                mToneMap.put(parser.getAttributeValue(null, "id"),attnArray);
                            }
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
            return;
        }
    }

    /**
     * Applies the same counting and storage rules as parseXmlFromApp, reading the file through a
     * new pull parser.
     */
    private void parseXmlFromFile(File dataFile) {
        FileReader confreader = null;
        try {
            int eventType = -1;
            XmlPullParser   parser;

            int toneNum = 0;
            int attenuationNum = 0;
            mToneMap.clear();

            confreader = new FileReader (dataFile);
            parser = Xml.newPullParser();
            parser.setInput (confreader);
            eventType = parser.getEventType();
            OLog.d (TAG, "eventType is " + eventType);

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {

                        if (toneNum == 27){
                            OLog.e(TAG, "Tone out of range");
                            // Returning here still runs the finally block, so the reader is
                            // closed.
                            return;
                        }
                        String item = parser.getName();
                        if (item != null && item.equals("preloads")) {
                            if (attenuationNum == 0) {
                                attnArray = new int[5];
                            }
                            attnArray[attenuationNum] =
                                    Integer.valueOf(parser.
                                    getAttributeValue(null, "attenuation"));
                            attenuationNum ++;
                            if (attenuationNum == 5){
                                toneNum ++;
                                attenuationNum  = 0;
                                mToneMap.put(parser.getAttributeValue(null, "id"),attnArray);
                            }
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        } finally {
            // Make sure that the file is closed.
            if (confreader != null) {
                try {
                    confreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    OLog.w(TAG, "Fail closing a file", e);
                }
            }
        }
    }

    /**
     * Loads tuning data, then builds the SoundPool(s) and blocks until the last sample reports
     * loaded before marking the pool ready.
     */
    private final class PrepareSoundPoolThread extends Thread {
        private int mLastSampleId;

        @Override
        public void run() {
            mSoundPoolReady = false;

            // Tuning data is parsed on this thread, before any sample loads.
            loadToneTuningData();

            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }

            try {
                // Samsung (except SGH-I727): keep Talk_Permit in a separate DTMF SoundPool.
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung") &&
                        !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727")) {
                    // On this device check, tone 9's sample also goes into a separate pool on the
                    // DTMF stream; startSound() plays tone 9 from it under the same check.
                    mSoundPoolDtmf = new SoundPool(1, AudioManager.STREAM_DTMF, 0);
                    mSoundIDOfTalkPermitInDtmf = mSoundPoolDtmf.load(mContext, MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[9], 1);
                }
                mSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Syncing on the same monitor as the load loop keeps this callback from
                        // notifying before the loader reaches wait(), which releases the monitor.
                        synchronized(mSoundPool) {
                            OLog.v(TAG, "Sample " + sampleId + " load status = " + status);
                            if (status != 0) {
                                OLog.e(TAG, "Load Sample " + sampleId + " failed!");
                                interrupt();
                            }
                            // Only the completion of the sample whose ID load() returned last
                            // wakes the loader.
                            if (sampleId == mLastSampleId) {
                                mSoundPool.notify();
                            }
                        }
                    }
                });

                // Preload tones 0~11 into the SoundPool
                mSoundsMap = new HashMap<Integer,Integer>();
                // 12 matches the toneID range accepted by isFastPlaying() and the length of the
                // duration tables.
                int size = 12;

                synchronized(mSoundPool) {
                    for (int i = 0; i < size; i++) {
                        mLastSampleId = mSoundPool.load(mContext,
                                MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[i], 1);
                        mSoundsMap.put(i,mLastSampleId);
                    }
                    // Releases the monitor so load callbacks can run, and returns once the last
                    // sample's callback calls notify().
                    mSoundPool.wait();
                }
                // An InterruptedException skips this, leaving the pool marked not ready, so every
                // tone then takes the MediaPlayer path.
                mSoundPoolReady = true;
                OLog.v(TAG, "SoundPool is ready for use!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The single consumer of mCmdQueue; it handles one command at a time, so a play's
     * stop-then-start finishes before the next command is taken.
     */
    private final class CmdThread extends Thread {

        CmdThread() {
            super("TonePlayer-"+TAG);
        }

        @Override
        public void run() {
            Command cmd;
            while (true) {
                synchronized (mCmdQueue) {
                    // Sleeps while the queue is empty; play() and stop() call notifyAll after
                    // adding a command.
                    if (mCmdQueue.size() == 0) {
                        try {
                            mCmdQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized(mCmdQueue) {
                    OLog.v(TAG, "RemoveFirst");
                    cmd = mCmdQueue.removeFirst();
                }
                switch(cmd.code) {
                    case PLAY:
                        OLog.v(TAG, "PLAY");
                        startSound(cmd);
                        break;

                    case STOP:
                    {
                        OLog.v(TAG, "STOP");
                        if (!stopSound(false)) {
                            OLog.w(TAG, "STOP command, do nothing!");
                        }
                        // Time from enqueue to the end of the stop; gaps over one second are
                        // logged.
                        long delay = SystemClock.uptimeMillis() - cmd.requestTime;
                        if (delay > 1000) {
                            OLog.w(TAG, "Tone stop delayed by " + delay + "msecs");
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * One thread per MediaPlayer tone; after starting playback it keeps its looper running to
     * receive player callbacks until startSound(), stopSound() or onCompletion() quits mLooper.
     */
    private final class CreationAndCompletionThread extends Thread {

        public Command mCmd;

        public CreationAndCompletionThread(Command cmd) {
            mCmd = cmd;
        }

        @Override
        public void run() {
            // The looper is prepared before the MediaPlayer is built, so the player posts its
            // events to this thread.
            Looper.prepare();
            mLooper = Looper.myLooper();
            // startSound() starts this thread while holding its monitor and then waits on it, so
            // this block enters only after that wait releases the monitor, and the notify below
            // cannot be lost.
            synchronized(this) {
                AudioManager audioManager = (AudioManager) mCmd.context
                        .getSystemService(Context.AUDIO_SERVICE);
                try {
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                    }
                    mPlayer.setAudioStreamType(mCmd.stream);
                    mPlayer.setLooping(mCmd.looping);

                    // Chooses attenuation like the SoundPool path, but without the 60 dB per-model
                    // override.
                    int path = mMDTAudioManager.getActivePath();
                    int attenuation = 100; /* maximum decibel in default, no attenuation */
                    int[] attnArrayForTone = mToneMap.get(MDTAudioSystem.TONE_NAME_ARRAY[mCmd.toneID]);

                    int alertStreamType = AudioManager.STREAM_RING; // default 2
                    // Moto device: change STREAM_RING to STREAM_NOTIFICATION
                    if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                        alertStreamType = AudioManager.STREAM_NOTIFICATION;
                    }

                    /* For path 0 with an alert stream or tone 5/6: use the path 1 attenuation. */
                    if ((path == 0) && ((mCmd.stream == alertStreamType) ||
                            (6 == mCmd.toneID) ||
                            (5 == mCmd.toneID))) {
                        // Example: path 0, stream equal to the alert stream, tuning value 80 at
                        // index 1: 80 is above 60, so it is capped to 60 unless the 30 dB device
                        // check matches.
                        path = 1;
                        if (attnArrayForTone != null){
                            attenuation = attnArrayForTone[path];
                        }

                        // For HTC One: extra attenuation 30dB
                        if (DeviceProfile.getManufacturer().equalsIgnoreCase("htc")
                                && DeviceProfile.getModel().equalsIgnoreCase("htc one")) {
                            attenuation = ATTENUATION_30DB;
                        }
                        // default path of OEMs
                        else if (attenuation > ATTENUATION_60DB){
                            attenuation = ATTENUATION_60DB;
                        }
                    } else {
                        if (attnArrayForTone != null){
                            attenuation = attnArrayForTone[path];
                        }
                    }

                    // change attenuation
                    double vol_db = (attenuation - 100.0) / 40.0;
                    // Attenuation a becomes linear gain 10^((a-100)/40): 100 gives 1.0, 60 gives
                    // 0.1 and 30 gives about 0.018.
                    float volume = (float) Math.pow(10.0, vol_db);
                    OLog.d(TAG, "Tone ID is " + mCmd.toneID + " Path is " + path
                            + " Attenuation is " + attenuation + " volume is " + volume);

                    mPlayer.setVolume(volume, volume);

                    AssetFileDescriptor afd = mContext.getResources()
                                    .openRawResourceFd(MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[mCmd.toneID]);
                    if (afd != null) {
                        // A negative declared length means the length is unknown, so the whole
                        // descriptor is handed to the player.
                        if (afd.getDeclaredLength() < 0) {
                            mPlayer.setDataSource(afd.getFileDescriptor());
                        } else {
                            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd
                                    .getDeclaredLength());
                        }
                        afd.close();

                        // Looping tones take lasting focus; one-shot tones take transient focus.
                        if (mCmd.looping) {
                            audioManager.requestAudioFocus(null, mCmd.stream,
                                    AudioManager.AUDIOFOCUS_GAIN);
                        } else {
                            audioManager.requestAudioFocus(null, mCmd.stream,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        }

                        mPlayer.prepare();
                        // Completion calls this object's onCompletion() on this thread's looper.
                        mPlayer.setOnCompletionListener(TonePlayer.this);
                        if (6 == mCmd.toneID) {
                            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_START_PC_RCVD_TONE");
                        } else if (9 == mCmd.toneID) {
                            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_START_TALK_PERMIT_TONE");
                        }

                        mPlayer.start();
                    }

                } catch (Exception ex) {
                    OLog.w(TAG, "MediaPlayer: error playing sound for " + mCmd.toneID, ex);
                }
                // Stored even when playback failed or the descriptor was null, so a later stop or
                // completion still abandons focus and reports this toneID.
                mAudioManager = audioManager;
                mPlayingToneID = mCmd.toneID;
                // Wakes startSound(), which is blocked in wait() on this thread object.
                notify();
            }
            // Runs until some caller quits mLooper.
            Looper.loop();
        }
    }

    /**
     * Runs on CmdThread. It stops the current tone with aUserInterrupted true, then plays the new
     * one through SoundPool or through a fresh completion thread.
     */
    private void startSound(Command cmd) {
        try {
            int soundID = 0;
            stopSound(true);
            AudioManager audioManager = (AudioManager)cmd.context.getSystemService(Context.AUDIO_SERVICE);

            OLog.v(TAG, "Starting playback");
            if (cmd.stream == 0) {
                OLog.v(TAG, "Starting voice tone playback");
            }

            // Example: flag 0, tone 3, API 21, pool ready gives SoundPool; a flag 1 or 2 tone has
            // duration -1 and always goes to MediaPlayer.
            if (mSoundPoolReady && isFastPlaying(cmd.toneID) && cmd.duration >= 0) { /* play tone by SoundPool */
                OLog.v(TAG, "startSound(), play tone by SoundPool!");
                OLog.v(TAG, "startSound(), before mSoundPool.play()");
                // SoundPool
                int path = mMDTAudioManager.getActivePath();
                int attenuation = 100; /* maximum decibel in default, no attenuation */
                int[] attnArrayForTone = mToneMap.get(MDTAudioSystem.TONE_NAME_ARRAY[cmd.toneID]);

                int alertStreamType = AudioManager.STREAM_RING; // default 2
                // Moto device: change STREAM_RING to STREAM_NOTIFICATION
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                    alertStreamType = AudioManager.STREAM_NOTIFICATION;
                }
                // Path 0 with the alert stream or tone 5 or 6 uses the path 1 tuning value, then
                // per-device overrides or a 60 dB cap apply.
                if ((path == 0) && ((cmd.stream == alertStreamType) ||
                                    (6 == cmd.toneID) ||
                                    (5 == cmd.toneID))) {
                    path = 1;
                    if ( attnArrayForTone != null){
                        attenuation = attnArrayForTone[path];
                    }

                    // For XT1572-XT1575: extra attenuation 60dB
                    if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")
                            && (DeviceProfile.getModel().equalsIgnoreCase("XT1572")
                                    || DeviceProfile.getModel().equalsIgnoreCase("XT1575"))) {
                        attenuation = ATTENUATION_60DB;
                    }
                    // For HTC One: extra attenuation 30dB
                    else if (DeviceProfile.getManufacturer().equalsIgnoreCase("htc")
                            && DeviceProfile.getModel().equalsIgnoreCase("htc one")) {
                        attenuation = ATTENUATION_30DB;
                    }
                    // default path of OEMs
                    else if (attenuation > ATTENUATION_60DB){
                        attenuation = ATTENUATION_60DB;
                    }
                } else {
                    if ( attnArrayForTone != null){
                        attenuation = attnArrayForTone[path];
                    }
                }

                // Same mapping as the MediaPlayer path: attenuation 60 gives vol_db -1 and volume
                // 0.1.
                double vol_db = (attenuation - 100.0) / 40.0;
                float volume = (float) Math.pow(10.0, vol_db);

                OLog.d(TAG, "Tone ID is " + cmd.toneID + " Path is " + path
                        + " Attenuation is " + attenuation + " volume is " + volume);

                // Samsung (except SGH-I727): play Talk_Permit from the DTMF SoundPool
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung") &&
                        !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727") &&
                        cmd.toneID == 9) {
                    soundID = mSoundPoolDtmf.play(mSoundIDOfTalkPermitInDtmf, volume, volume, 1, 0, 1.0f);
                } else {
                    // SoundPool has no completion callback. Completion is instead simulated by a
                    // delayed message after cmd.duration, so only momentary tones, which have a
                    // duration, are played here.
                    soundID = mSoundPool.play(mSoundsMap.get(cmd.toneID), volume, volume,
                            1, cmd.looping ? -1 : 0, 1.0f);
                }

                OLog.v(TAG, "startSound(), after mSoundPool.play()");

                // SoundPool.play returns 0 when it cannot play, so only a positive ID counts as
                // started.
                if (soundID > 0) {
                    if (mEventHandler != null) {
                        // Completion is simulated: after cmd.duration ms the handler delivers this
                        // message with the toneID in arg1.
                        Message msg = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                        msg.arg1 = cmd.toneID;
                        OLog.v(TAG, "startSound(), before sendMessageDelayed("+cmd.duration+")");
                        int TONE_DURATION = cmd.duration;
                        mEventHandler.sendMessageDelayed(msg, TONE_DURATION);
                    }
                    mAudioManager = audioManager;
                    mPlayingToneID = cmd.toneID;
                    mPlayingStreamID = soundID;

                    // Looping tones take lasting focus; one-shot tones take transient focus that
                    // lets others duck.
                    if (cmd.looping) {
                        audioManager.requestAudioFocus(null, cmd.stream,
                                AudioManager.AUDIOFOCUS_GAIN);
                    } else {
                        audioManager.requestAudioFocus(null, cmd.stream,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    }
                } else {
                    OLog.w(TAG, "SoundPool: error playing sound for " + cmd.toneID);
                }
            } else {
                // Play on a dedicated looper thread so the completion callback can be delivered.
                OLog.v(TAG, "startSound(), play tone by MediaPlayer!");
                // Quits any earlier completion looper before creating a new thread; holding the
                // lock keeps onCompletion() from changing mLooper and mPlayer meanwhile.
                synchronized(mCompletionHandlingLock) {
                    if  ((mLooper != null) && (mLooper.getThread().getState() != Thread.State.TERMINATED)) {
                        mLooper.quit();
                        mLooper = null;
                    }
                    mCompletionThread = new CreationAndCompletionThread(cmd);
                    // Starting and waiting under the thread's own monitor blocks this worker until
                    // the new thread has set up and started the player.
                    synchronized (mCompletionThread) {
                        mCompletionThread.start();
                        mCompletionThread.wait();
                    }
                }
                // Measures enqueue-to-start time for MediaPlayer tones; gaps over one second are
                // logged.
                long delay = SystemClock.uptimeMillis() - cmd.requestTime;
                if (delay > 1000) {
                    OLog.w(TAG, "Tone sound delayed by "+delay+"msecs");
                }
            }
        } catch (Exception e) {
            OLog.w(TAG, "error loading sound for " + cmd.toneID, e);
        }
    }

    /**
     * Returns true if a SoundPool stream or a MediaPlayer was stopped, and abandons any held focus
     * in either case. A SoundPool tone's pending delayed completion message is not removed, so the
     * listener still receives it.
     */
    private boolean stopSound(boolean aUserInterrupted) {
        OLog.v(TAG, "mPlayingStreamID = "+mPlayingStreamID+", mPlayingToneID = " + mPlayingToneID);
        boolean doStopped = false;
        if ((mSoundPool != null) && (mPlayingStreamID > 0)) {
            mSoundPool.stop(mPlayingStreamID);
            doStopped = true;
        }
        if (mPlayer != null) {
            // When a new tone cuts off a MediaPlayer tone still playing, the listener is told now,
            // because onCompletion() will not run for a released player.
            if (aUserInterrupted && mPlayer.isPlaying()) {
                if (mEventHandler != null) {
                    Message msg = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                    msg.arg1 = mPlayingToneID;
                    mEventHandler.sendMessage(msg);
                }
                OLog.v(TAG, "Tone " + mPlayingToneID + " playing is interrupted by next tone.");
            }
            mPlayer.release();
            mPlayer = null;
            // Quitting the looper ends the completion thread that hosted the released player.
            if ((mLooper != null) && (mLooper.getThread().getState() != Thread.State.TERMINATED)) {
                mLooper.quit();
                mLooper = null;
            }
            doStopped = true;
        }

        synchronized (mAudioManagerLock) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(null);
                mAudioManager = null;
            }
        }

        return doStopped;
    }

    /**
     * Runs on the completion thread. It drops focus and posts a completion message to the
     * listener's handler.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (6 == mPlayingToneID) {
            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_COMPLETED_PC_RCVD_TONE");
        } else if (9 == mPlayingToneID) {
            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_COMPLETED_TALK_PERMIT_TONE");
        }
        synchronized (mAudioManagerLock) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(null);
                mAudioManager = null;
            }
        }
        if (mEventHandler != null) {
            Message msg = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
            msg.arg1 = mPlayingToneID;
            mEventHandler.sendMessage(msg);
        }
        // Teardown happens only when no command is queued; otherwise the next startSound()
        // releases the player and quits the looper through stopSound().
        synchronized(mCmdQueue) {
            if (mCmdQueue.size() == 0) {
                // Lock order here is mCmdQueue, then mCompletionHandlingLock.
                synchronized(mCompletionHandlingLock) {
                    if  (mLooper != null) {
                        mLooper.quit();
                        mLooper = null;
                    }
                    mCompletionThread = null;
                    if (mPlayer != null){
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            }
        }
    }

    /**
     * The listener is called from EventHandler on the handler's looper thread.
     */
    public void setOnToneStatusListener (MDTAudioSystem.OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
    }

    /**
     * Maps the flag to stream, looping and duration, then enqueues a PLAY command. Flag 0 is
     * momentary with a timed duration, flag 1 is one-shot on an alert stream, and flag 2 loops on
     * the voice call stream. Any other flag leaves stream -1 and duration -1.
     */
    public void play(Context context, int toneID, int flag) {
        OLog.v(TAG, "enter play(): Playing tone:" +
                MDTAudioSystem.TONE_NAME_ARRAY[toneID]);
        boolean looping = false;
        int stream = -1;
        int duration = -1; /* in milli-second */
        switch (flag) {
            case 0: // TONE_MOMENTARY
                looping = false;
                stream = AudioManager.STREAM_VOICE_CALL;

                // change STREAM_VOICE_CALL to STREAM_DTMF
                // For Samsung device
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
                    // Uses the constructor's context here, not the context passed in.
                    AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                    // amplify the volume of Talk_Permit tone
                    if (MDTAudioSystem.TONE_NAME_ARRAY[toneID].equalsIgnoreCase("TONE_TALK_PERMIT")) {
                        stream = AudioManager.STREAM_DTMF;
                        // Sets the DTMF stream index to three times the current voice call index,
                        // so voice call 4 gives DTMF 12.
                        am.setStreamVolume(stream, 3 * (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)), 0);
                    }
                    // set the DTMF volume while in MODE_IN_COMMUNICATION, then restore the mode
                    else if (MDTAudioSystem.TONE_NAME_ARRAY[toneID].equalsIgnoreCase("TONE_VN_RECORD")) {
                        stream = AudioManager.STREAM_DTMF;
                        // The mode is switched only around the volume change and then restored to
                        // its previous value.
                        int current_mode = am.getMode();
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        am.setStreamVolume(stream, 3 * (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)), 0);
                        am.setMode(current_mode);
                    }
                }

                // set correct duration for TONE_XXXX in the two tone map, TONE_MOMENTARY_DURATION_ARRAY and TONE_MOMENTARY_DURATION_ARRAY_IDLE.
                if (mMDTAudioManager.isPTTOngoing()) {
                    duration = TONE_MOMENTARY_DURATION_ARRAY[toneID];
                } else {
                    duration = TONE_MOMENTARY_DURATION_ARRAY_IDLE[toneID];
                }
                break;

            case 1: // TONE_VOLUME
                looping = false;

                // Tone 24 plays on the voice call stream
                if (toneID == 24) {
                    stream = AudioManager.STREAM_VOICE_CALL;
                }
                // change STREAM_RING to STREAM_NOTIFICATION
                // For Moto device
                else if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                    stream = AudioManager.STREAM_NOTIFICATION;
                }
                // Normally, STREAM_RING
                else {
                    stream = AudioManager.STREAM_RING;
                }
                break;

            // Looping tones keep duration -1, so they take the MediaPlayer path and end only
            // through stop() or the next play.
            case 2:
                looping = true;
                stream = AudioManager.STREAM_VOICE_CALL;
                break;
        }

        Command cmd = new Command();
        cmd.requestTime = SystemClock.uptimeMillis();
        cmd.code = PLAY;
        cmd.context = context;
        cmd.toneID = toneID;
        cmd.looping = looping;
        cmd.stream = stream;
        cmd.duration = duration;

        // mState is updated under the same lock that stop() checks.
        synchronized(mCmdQueue) {
            mCmdQueue.add(cmd);
            mCmdQueue.notifyAll();
            mState = PLAY;
        }
    }

    /**
     * Queues a STOP only if the last queued command was not already STOP, so repeated calls add
     * one command. It also sets an audio parameter string on the constructor context's
     * AudioManager.
     */
    public void stop() {
        synchronized(mCmdQueue) {
            if (mState != STOP) {
                Command cmd = new Command();
                cmd.requestTime = SystemClock.uptimeMillis();
                cmd.code = STOP;

                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setParameters("QChatVoiceTonePlaying=false");

                mCmdQueue.add(cmd);
                mCmdQueue.notifyAll();
                mState = STOP;
            }
        }
    }

    /**
     * Delivers tone completion (real or simulated) on the looper chosen in the constructor.
     */
    private class EventHandler extends Handler {
        public EventHandler(TonePlayer tonePlayer, Looper currentMyLooper) {
            super(currentMyLooper);
        }
        @Override
        public void handleMessage(Message msg) {
            OLog.v(TAG, "enter handleMessage(): have msg: " + msg);
            switch (msg.what) {
                case MSG_TONE_NOP:
                    break;
                case MSG_TONE_PLAYBACK_COMPLETE:
                    // The listener receives status 0 and the toneID carried in arg1.
                    if (mOnToneStatusListener != null) {
                        OLog.v(TAG, "onCompletion(): have listner! invoking the call back");
                        mOnToneStatusListener.onToneStatus(
                                0,
                                msg.arg1);

                    }
                    // Dropping focus here covers SoundPool tones, which have no onCompletion().
                    synchronized (mAudioManagerLock) {
                        if (mAudioManager != null) {
                            mAudioManager.abandonAudioFocus(null);
                            mAudioManager = null;
                            OLog.v(TAG, "abandonAudioFocus() called in MSG_TONE_PLAYBACK_COMPLETE!");
                        }
                    }
                    break;
                default:
                    OLog.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * True on API levels above KitKat (20 and up) for toneIDs 0 to 11, the range preloaded into
     * the SoundPool.
     */
    private boolean isFastPlaying(int toneID) {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && toneID >= 0
                && toneID <= 11);
    }
}
