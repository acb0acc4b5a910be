/*
 * Central audio controller for push-to-talk and full-duplex calls, created once per process and
 * reached through getInstance(). External callers drive it through setDispatchMode(), which walks
 * a state machine of idle, hangtime, listen, talk and three full-duplex states; each handler
 * switches the platform audio mode, audio focus, the playback queue and the recorder. Tone
 * requests go through startTone(), which picks tone and/or vibration from the ringer mode; while a
 * tone plays, listen/talk and environment changes are parked and replayed by onToneComplete().
 * updateSpeaker() is the single place that chooses the output route (speaker, wired headset,
 * Bluetooth SCO or none) from the shared headset, Bluetooth, environment and tone state, and it is
 * re-run after nearly every state change. Volume, boost and audio-dump settings are kept in
 * default shared preferences and pushed to the native client.
 */
package com.motorola.ptt.frameworks.audio;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.bluetooth.BluetoothA2dpUtility;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem.OnToneStatusListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NDMAudioManager implements IAudioManager,
                          MDTAudioSystem.OnToneStatusListener {

    private static final String TAG = NDMAudioManager.class.getSimpleName();

    /**
     * Vibration/tone policy values returned by getVibeMode() and switched on in startTone();
     * derived from the ringer mode, not stored.
     */
    private static final int TONE_ONLY = 0;
    private static final int VIBE_ONLY = 1;
    private static final int VIBE_AND_TONE = 2;
    private static final int SILENCE = 3;
    /**
     * Static, so getDispatchMode() can read it without an instance. Values 0..6 are hangtime,
     * listen, talk, idle, full duplex, FD ringback and FD ringing, as the log tags in
     * setDispatchMode() show; 3 (idle) is set by the constructor.
     */
    private static int mDispatchMode;
    /**
     * Static PTT volume on the voice-call stream scale; values above the stream maximum are
     * carried as boost steps by setCurrentVolumeLevel().
     */
    private static int mCurrentVolumeLevel = 3;

    private ToneGenerator mRingbackToneGenerator;
    private boolean mIsRingbackTonePlaying = false;
    /**
     * 1 selects the loudspeaker route in updateSpeaker() and getActivePath(); 0 selects no forced
     * route. setAudioEnv() accepts only these two values.
     */
    private int mAudioEnvMode = 1;
    /**
     * -1 means nothing pending. setAudioEnv() stores a request here while a tone in the range
     * 0..11 plays, and onToneComplete() applies it only if it is 0 or 1.
     */
    private int mPendingAudioEnv = -1;
    /**
     * -1 means nothing pending. Only listen (1) or talk (2) requested during a tone land here;
     * onToneComplete() resends it through setDispatchMode(), which clears it again.
     */
    private int mPendingDispatchMode = -1;
    private AudioQueue mAudioQueue = null;
    private AudioRecorder mAudioRecorder = null;
    private ConfigurationUpdateClient.ResultListener mResultListener = null;
    private OnToneStatusListener mOnToneStatusListener = null;

    private boolean mIsHeadsetPlugged = false;
    private boolean mIsBTA2dpPlugged = false;
    VibratorThread mVibratorThread = null;
    Vibrator mVibrator = null;
    /**
     * Pattern handed to Vibrator.vibrate() by VibratorThread; startTone() swaps it between the
     * long and short arrays before starting the thread.
     */
    private long[] mCurrentVibePattern = mVibePatternShort;
    /**
     * Set when transient focus loss happens during a cellular call outside full duplex, so the
     * next focus gain only restores the speakerphone flag instead of running a full route update.
     */
    private boolean mPausedByRinging = false;
    /**
     * True only when handleDispatchHangtime() itself switched the platform to
     * MODE_IN_COMMUNICATION; isMicAvailable() uses it to tell its own mode change apart from
     * another app's call, and handleDispatchIdle() uses it to decide whether to restore
     * MODE_NORMAL.
     */
    private boolean talkAllowed = false;
    /**
     * Marks that MODE_IN_COMMUNICATION may still need resetting to MODE_NORMAL; clearAudioMode()
     * acts only while this is true and clears it once the mode is restored.
     */
    private boolean mClearAudioMode = false;
    private final String KEY_PTT_VOLUME = "preference_ptt_volume";
    /**
     * Auto-tuning settings taken from the ENABLE_AUTO_TUNING broadcast; they are fields, so values
     * from an earlier broadcast carry over when a later one omits an extra.
     */
    private String tuning_mode = null;
    private String file_name = null;
    private String dir_name = null;
    public boolean isRingerMuted = false;

    private BluetoothManager mBluetoothManager = null;

    /**
     * 1 when a Bluetooth headset is connected, 0 otherwise; set from BluetoothManager in the
     * constructor and from the local status broadcast.
     */
    private int mBluetoothHeadsetStatus = 0;
    /**
     * Snapshot of the audio environment and the user's Bluetooth choice taken when a full-duplex
     * call starts, so handleDispatchIdle() can put them back after the call.
     */
    private int mPreviousEnvMode = 0;
    private boolean mPreviousUserWantBTOn = true;

    /**
     * Output routes chosen by updateSpeaker(). WIRED_HEADSET takes the same branch as NONE when
     * applied, since the platform picks the headset once speaker and SCO are off.
     */
    private final int FORCE_ROUTE_NONE = 0;
    private final int FORCE_ROUTE_SPEAKER = 1;
    private final int FORCE_ROUTE_SCO = 2;
    private final int FORCE_ROUTE_WIRED_HEADSET = 3;
    /**
     * Last route applied by updateSpeaker(); a route equal to this one is not re-applied, which
     * avoids repeated platform calls and sleeps. onToneComplete() resets it to NONE after dropping
     * the Bluetooth link.
     */
    private int mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
    private boolean mUserWantBTOn = true;

    /**
     * Buffer size of the last queue built by audioQueueCreate(); audioQueueWrite() reuses it when
     * it has to rebuild a missing queue.
     */
    private int mAudioTrackBufferSizeMsec = 0;
    /**
     * Android vibration patterns of alternating off/on durations in milliseconds, starting with a
     * delay: the long one buzzes twice for 500 ms with 1500 ms gaps, the short one once for 500 ms
     * followed by 2000 ms off.
     */
    private static final long[] mVibePatternLong = { 0, 500, 1500, 500, 1500 };
    private static final long[] mVibePatternShort = { 0, 500, 2000 };
    /**
     * Milliseconds VibratorThread sleeps after starting the vibration.
     */
    private static final int PAUSE_LENGTH = 1200;
    /**
     * Native client used for volume, speakerphone state in full duplex, microphone mute and the
     * app path; taken from NdmRil once at construction.
     */
    private NdmClient mNdmClient = NdmRil.mNdmClient;
    /**
     * Set only when dump files go to internal storage; handleDispatchIdle() media-scans this
     * folder at the end of a call.
     */
    private String currentDumpDir = null;

    /**
     * Milliseconds between audio mode checks in AudioModePollingThread.
     */
    private static final int AUDIO_POLL_SLEEP_TIMER = 250;
    /**
     * Caps how many dump files one media scan announces; recurDumpCnt counts them and
     * handleDispatchIdle() resets it.
     */
    private final int MAX_RECUR_DUMP_FILES = 110;
    private int recurDumpCnt = 0;
    /**
     * isFDCall tells handleDispatchIdle() that the finished call was full duplex and the pre-call
     * speaker and Bluetooth choices must be restored. mIsUpgradeFDCall marks a full-duplex call
     * that grew out of an active PTT call, where the speaker is not toggled.
     */
    private boolean isFDCall = false;
    private boolean mIsUpgradeFDCall = false;
    /**
     * True when startRingbackTone() itself switched to MODE_IN_COMMUNICATION, so hangtime or idle
     * knows to switch back.
     */
    private boolean audioModeChange = false;

    /**
     * A volume level above the stream maximum becomes boost steps; each step adds
     * AUDIO_BOOST_STEP_GAIN to the value passed to setAudioBoost(), for example 2 steps give 6.
     */
    public static final int AUDIO_BOOST_STEPS = 3;
    private static final int AUDIO_BOOST_STEP_GAIN = 3;
    private int mAudioBoostSteps = 0;

    /**
     * Receives headset, Bluetooth and tuning broadcasts. After any branch it re-runs
     * updateSpeaker() and reloads AudioSettings from file, so even unhandled registered actions
     * refresh the route.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle_extras = intent.getExtras();
            OLog.v(TAG, "onReceive(): action = " + action);

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The headset plug broadcast reports state 1 for plugged; any other value, or a
                // missing extra, counts as unplugged.
                mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1) ? true
                                                                    : false;
                OLog.v(TAG, "Headset "
                                        + ((mIsHeadsetPlugged) ? "Plugged!" :
                                                                 "Unplugged!"));
                MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            }
            else if (action.equals(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED)) {
                mBluetoothHeadsetStatus = intent.getIntExtra(BluetoothManager.BLUETOOTH_STATUS_EXTRA,
                                    0);
                // Bluetooth is preferred only when it is connected and not disabled by the tuning
                // data; a new connection therefore overrides an earlier user choice to turn it
                // off.
                mUserWantBTOn = (!isBluetoothDisabled() && mBluetoothHeadsetStatus == 1) ? true : false;
                MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
                OLog.v(TAG, "mBluetoothHeadsetStatus = " + mBluetoothHeadsetStatus);
            }
            else if (BluetoothA2dpUtility.getActions().contains(action)) {
                mIsBTA2dpPlugged = BluetoothA2dpUtility
                                        .isBluetoothA2dpConnected(intent);
                OLog.v(TAG, "BTA2dp "
                            + ((mIsBTA2dpPlugged) ? "Plugged!" : "Unplugged!"));
            }
            else if (action
                            .equals("com.motorola.ptt.framework.audio.INTENT_PLAY_TONES")) {
                // All tuning and test actions below are ignored unless the auto-tuning preference
                // is true; the constructor writes it back to false every time the manager is
                // created.
                if (prefs.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                    if (bundle_extras != null) {
                        if (bundle_extras.containsKey("TONE_NAME")) {
                            String tone_name = bundle_extras
                               .getString("TONE_NAME").toUpperCase();
                             // The tone name is upper-cased and looked up by position in
                             // MDTAudioSystem.TONE_NAME_ARRAY, and that index is the tone id
                             // passed to PttTonePlayer; "ALL" runs ToneTuningThread instead, and
                             // an unknown name shows dialog 4.
                             if (tone_name.equals("ALL")) {
                                 ToneTuningThread mToneTuningThread = new ToneTuningThread();
                                 mToneTuningThread.start();
                             } else {
                                 int tone_index = Arrays
                                    .asList(MDTAudioSystem.TONE_NAME_ARRAY)
                                    .indexOf(tone_name);
                                 if (tone_index == -1) {
                                     OLog.v(TAG, "tone name does not exist. ");
                                     showDialog("dlg_type", 4);
                                 } else {
                                     PttTonePlayer.startTone(mContext, tone_index);
                                 }
                             }
                        }
                    } else {
                        OLog.v(TAG, "adb command must have at least an extra named TONE_NAME.");
                    }
                }
            }
            else if (action
                            .equals("com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER")) {
                if (prefs.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                    MainApp.getInstance().mAudioModeManager.toggleSpeaker_icon();
                }
            }
            else if (action
                    .equals("com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING")) {
                if (prefs.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                    boolean isAutoTuningEnabled = false;
                    if (bundle_extras != null) {
                        if (bundle_extras.containsKey("ENABLE_AUTO_TUNING")) {
                            isAutoTuningEnabled = bundle_extras.getBoolean("ENABLE_AUTO_TUNING");
                            MDTAudioSystem.getInstance().setAutoTuningEnabled(isAutoTuningEnabled);
                        }

                        // Only the extras that are present are read; when ENABLE_AUTO_TUNING is
                        // absent, isAutoTuningEnabled stays false and no path is set.
                        if (isAutoTuningEnabled == true) {
                            //Parsing other extras and setup auto tuning paths
                            if (bundle_extras.containsKey("MODE")) {
                                tuning_mode = bundle_extras.getString("MODE");
                            }
                            if (bundle_extras.containsKey("DIR_NAME")) {
                                dir_name = bundle_extras.getString("DIR_NAME");
                                // A relative directory gets a leading slash, so "tuning" becomes
                                // "/tuning"; an absent DIR_NAME falls back to "/auto_tuning".
                                if (!dir_name.substring(0,1).equals("/")) //If dir_name specified a relative path
                                    dir_name = "/" + dir_name; //Append slash in front of dir_name
                            } else {
                                dir_name = "/auto_tuning";
                            }
                            if (bundle_extras.containsKey("FILE_NAME")) {
                                file_name = bundle_extras.getString("FILE_NAME");
                            } else if (tuning_mode != null) {
                                if (tuning_mode.equalsIgnoreCase("rec")) {
                                    file_name = "outgoing_call";
                                } else if (tuning_mode.equalsIgnoreCase("play")) {
                                    file_name = "incoming_call";
                                } else {
                                    OLog.e(TAG, "typo of MODE option: " + tuning_mode + ", should be \"rec\" or \"play\"");
                                }
                            } else {
                                OLog.e(TAG, "MODE input is missing. This is a must-have option.");
                            }
                            // The path is handed to MDTAudioSystem only when neither part contains
                            // a ".." segment; otherwise the previous path stays in effect.
                            if (hasParentReference(dir_name) || hasParentReference(file_name)) {
                                OLog.e(TAG, "DIR_NAME and FILE_NAME must not refer to a parent directory.");
                            } else {
                                MDTAudioSystem.getInstance().setAutoTuningPath(dir_name, file_name);
                            }
                        }
                    }
                }
            } else if ("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES".equals(action)) {
                if (prefs.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                    PttTonePlayer.loadToneTuningData();
                    PttTonePlayer.loadEQValues();
                }
            }
            updateSpeaker();
            AudioSettings audioSettings = AudioSettings.getInstance(context);
            audioSettings.loadSettingsFromFile();
        }
    };

    /**
     * Splits on both slash and backslash and matches whole segments only: "a/../b" gives true,
     * while "..b" or "a.." give false. A null path gives false, so a missing file name passes this
     * check.
     */
    private static boolean hasParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Audio focus is requested in hangtime, during ringback and when FD ringing starts from idle;
     * this listener turns focus changes into route updates.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT");
                    // A cellular call state of 1 during a non-full-duplex call is the case
                    // remembered as a pause, so that focus gain can restore the speakerphone.
                    if (MainApp.getInstance().mAudioModeManager.getUMTSCallState() == 1
                            && mDispatchMode != 4) {
                        mPausedByRinging = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    OLog.v(TAG, "Received AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    OLog.v(TAG, "received AUDIOFOCUS_GAIN");
                    if (mPausedByRinging) {
                        // After a pause only the speakerphone flag is set back from the audio
                        // environment (on when env is 1); the full route update runs for other
                        // gains.
                        mAudioManager.setSpeakerphoneOn(getAudioEnv() == 1);
                        mPausedByRinging = false;
                        break;
                    }
                    updateSpeaker();
                    break;
                default:
                    OLog.e(TAG, "Unknown audio focus change code");
                    break;
            }
        }
    };

    /**
     * Chooses and applies the output route from headset, Bluetooth, environment, ongoing tone and
     * dispatch mode. Every state handler calls it after changing those inputs, and
     * mCurVoiceSpkStatus keeps it from re-applying the same route.
     */
    @TargetApi(11)
    public void updateSpeaker() {

        OLog.v(TAG, "Tone"
                        + ((mIsTonePlaying) ? " is" : " Not")
                        + " Playing, "
                        + ((mDispatchMode != 3) ? " Is" :
                                                    " Not")
                        + " In Dispatch calling.");
        AudioModeManager amm = MainApp.getInstance().mAudioModeManager;
        // Compared further down against the value of AudioManager.MODE_IN_CALL; when equal, no
        // route change is applied.
        int umtsCallState = amm.getUMTSCallState();

        // Not playing tones and dispatch idle: reset the forced route.
        if (!mIsRingbackTonePlaying && !mIsTonePlaying &&
                (mDispatchMode == 3)) {
            // In idle with nothing playing the target is always NONE, which turns the speakerphone
            // and SCO off unless a call already owns the audio mode.
            int speakerOption = FORCE_ROUTE_NONE;
            // Leave the route alone while a phone or VoIP call holds the audio mode.
            if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL &&
                    mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                OLog.v(TAG, "Setting Speaker when not in voice call, speaker route = " + speakerOption);
                if (mCurVoiceSpkStatus != speakerOption && umtsCallState != AudioManager.MODE_IN_CALL) {
                    switch (speakerOption) {
                        case FORCE_ROUTE_NONE:
                            mAudioManager.setSpeakerphoneOn(false);
                            mAudioManager.setBluetoothScoOn(false);
                            break;
                        case FORCE_ROUTE_SPEAKER:
                            mAudioManager.setSpeakerphoneOn(true);
                            break;
                        case FORCE_ROUTE_SCO:
                            mAudioManager.setBluetoothScoOn(true);
                            break;
                        default:
                            break;
                    }
                }
                // The route is recorded even when the switch was skipped because of the cellular
                // call state.
                mCurVoiceSpkStatus = speakerOption;
            }
        }
        else {
            // Playing tones or active Omega voice call.
            int speakerOption;

            // Priority: wired headset first, then Bluetooth if connected and wanted, then the
            // environment (1 gives speaker, 0 gives none). Tones 5 and 6 force the speaker unless
            // a wired headset is plugged; for example Bluetooth connected with tone 6 gives
            // SPEAKER.
            if (mIsHeadsetPlugged) {
                speakerOption = FORCE_ROUTE_WIRED_HEADSET;
            } else if (mBluetoothHeadsetStatus == 1 &&
                            mUserWantBTOn) {
                speakerOption = FORCE_ROUTE_SCO;
                if (mOngoingTone == 6 || mOngoingTone == 5) {
                    speakerOption = FORCE_ROUTE_SPEAKER;
                }
            }
            else {
                if (mAudioEnvMode == 1) {
                    speakerOption = FORCE_ROUTE_SPEAKER;
                } else {
                    speakerOption = FORCE_ROUTE_NONE;
                }
                if (mOngoingTone == 6 || mOngoingTone == 5) {
                    speakerOption = FORCE_ROUTE_SPEAKER;
                }
            }
            OLog.v(TAG, "Setting Speaker during tone playing or active omega call."
                + " SpeakerRoute = " + speakerOption);
            OLog.v(TAG, "    previous speaker option = " + mCurVoiceSpkStatus);

            if (mCurVoiceSpkStatus != speakerOption && umtsCallState != AudioManager.MODE_IN_CALL)  {
                switch (speakerOption) {
                    case FORCE_ROUTE_SPEAKER:
                        // From SCO to speaker the thread sleeps one second before turning the
                        // speaker on; the 100 ms sleep afterwards applies on every speaker switch.
                        // These sleeps block the calling thread.
                        if (mCurVoiceSpkStatus == FORCE_ROUTE_SCO) {
                           // Coming from SCO: wait before routing to the speaker.
                           SystemClock.sleep(1000);
                        }
                        mAudioManager.setSpeakerphoneOn(true);
                        // In full duplex (mode 4) the native client also gets the speakerphone
                        // state, keeping it in step with the platform flag.
                        if (mDispatchMode == 4) {
                            mNdmClient
                                    .FDSetSpeakerphoneState(true);
                        }
                        SystemClock.sleep(100);
                        break;
                    case FORCE_ROUTE_WIRED_HEADSET:
                    case FORCE_ROUTE_NONE:
                        // Both NONE and WIRED_HEADSET drop the Bluetooth audio link and turn off
                        // SCO and the speakerphone; with a headset plugged the platform then
                        // routes to it.
                        mBluetoothManager.disconnectAudio();
                        mAudioManager.setBluetoothScoOn(false);
                        mAudioManager.setSpeakerphoneOn(false);
                        if (mDispatchMode == 4) {
                            mNdmClient
                                    .FDSetSpeakerphoneState(false);
                        }
                        SystemClock.sleep(100);
                        break;
                    case FORCE_ROUTE_SCO:
                        mAudioManager.setSpeakerphoneOn(false);
                        if (mDispatchMode == 4) {
                            mNdmClient
                                    .FDSetSpeakerphoneState(false);
                        }
                       // The speakerphone is turned off and the thread waits 50 ms before SCO is
                       // turned on and the Bluetooth audio link connected.
                       OLog.w(TAG, "Sleep 50 ms before Setting sco on.");
                       SystemClock.sleep(50);
                       mAudioManager.setBluetoothScoOn(true);
                       mBluetoothManager.connectAudio();
                       break;
                    default:
                        break;
                }
                mCurVoiceSpkStatus = speakerOption;
                // Only PTT states reset the voice-call stream to the stored PTT volume after a
                // route change; the full-duplex states keep the volume set by handleFullDuplex().
                if (mDispatchMode != 4
                    && mDispatchMode != 6
                    && mDispatchMode != 5) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                                    getCurrentVolumeLevel(),
                                                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        }

        // The active accessory path (0 none, 1 speaker, 2 wired headset, 3 Bluetooth) is passed to
        // the equalizer data after every route decision, whether or not the route changed.
        if (mAudioEqData != null) {
            mAudioEqData.updateActiveAudioAccessory(getActivePath());
        }
    }

    private static NDMAudioManager sInstance = null;

    /**
     * Creates the single instance on first call with the application context; the constructor also
     * stores itself in sInstance.
     */
    public static NDMAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new NDMAudioManager(MainApp.getInstance()
                                                            .getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Starts in idle with the speaker environment, registers the broadcast receiver both globally
     * and with LocalBroadcastManager, and seeds the PTT volume preference.
     */
    private NDMAudioManager(Context context) {
        mDispatchMode = 3;
        mAudioEnvMode = 1;
        // The TonePlayer receives this manager both as a constructor argument and as its status
        // listener, so tone completions come back through onToneStatus().
        mTonePlayer = new TonePlayer(context, this);
        OLog.v(TAG, "Start get system audiomananger...");

        mContext = context;
        mAudioManager = (AudioManager) context
                                .getSystemService(Context.AUDIO_SERVICE);

        mTonePlayer.setOnToneStatusListener(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        for (String action: BluetoothA2dpUtility.getActions()) {
            filter.addAction(action);
        }
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_PLAY_TONES");
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_SET_VOICE_VOLUME");
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER");
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING");
        filter.addAction("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES");
        // The receiver is registered here and never unregistered in this class, so it lives as
        // long as the process-wide instance.
        mContext.registerReceiver(receiver, filter);

        // Bluetooth status changes arrive as local broadcasts, so they need this second
        // registration of the same receiver.
        IntentFilter btIntentFilter =
                new IntentFilter(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED);
        LocalBroadcastManager
                .getInstance(mContext)
                .registerReceiver(receiver, btIntentFilter);

        mIsTonePlaying = false;
        mIsPttStarted = false;
        mOngoingTone = -1;
        mPendingDispatchMode = -1;
        mPendingAudioEnv = -1;
        mAudioQueue = null;
        mAudioRecorder = null;
        mAudioEqData = new AudioEqCoeffsData(context);
        mIsBTA2dpPlugged = BluetoothA2dpUtility.isBluetoothA2dpConnected();

        // Default PTT volume is two steps below the voice-call stream maximum, for example 5 when
        // the maximum is 7; it is written only if no value was stored before.
        int ptt_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) -2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs = prefs;
        SharedPreferences.Editor prefs_editor = prefs.edit();

        if (! prefs.contains(KEY_PTT_VOLUME)) {
            prefs_editor.putInt(KEY_PTT_VOLUME, ptt_vol);
            prefs_editor.apply();
        }
        // Called with adjustVolume false: the level is stored and sent to native code, but the
        // stream is not touched; the boost uses the step count held at this point.
        setCurrentVolumeLevel(prefs.getInt(KEY_PTT_VOLUME, ptt_vol), false);
        mAudioDumpMode = MDTAudioSystem.AUDIO_DUMP_MODE_NONE;
        mNdmClient.setNativeVolume(mCurrentVolumeLevel);
        // Auto-tuning and automatic full-duplex preferences are forced off on every construction,
        // so tuning broadcasts stay ignored until something sets the preference again.
        prefs_editor.putBoolean("preference_audio_auto_tuning_enabled", false);
        prefs_editor.putBoolean("preference_auto_fd_call_enabled", false);
        prefs_editor.apply();

        sInstance = this;

        mBluetoothManager = BluetoothManager.getInstance(context);
        // Bluetooth state is read directly once here; afterwards only the local status broadcast
        // updates it.
        mBluetoothHeadsetStatus = (mBluetoothManager.isBluetoothHeasetConnected()) ?
                1 :
                0;
        File appPath = mContext.getFilesDir();
        mNdmClient.setNativeAppPath(appPath.toString());
    }

    /**
     * Validates the mode, logs an entry marker, then runs the transition handler. Listen and talk
     * requested while a tone plays are deferred and still report 0; unknown modes return -1.
     * Handlers themselves ignore transitions they do not accept, and this method still returns 0
     * for those.
     */
    @Override
    public int setDispatchMode(int mode) {
        int result = -1;

        switch (mode) {
            case 0:
                OLog.v(TAG, "AM-DISPATCH-HangTime-I-1");
                break;
            case 1:
                OLog.v(TAG, "AM-DISPATCH-Listen-I-1");
                break;
            case 2:
                OLog.v(TAG, "AM-DISPATCH-Talk-I-1");
                break;
            case 3:
                OLog.v(TAG, "AM-DISPATCH-Idle-I-1");
                break;
            case 4:
                OLog.v(TAG, "AM-FULL-DUPLEX-I-1");
                break;
            case 5:
                OLog.v(TAG, "AM-FD-RINGBACK-I-1");
                break;
            case 6:
                OLog.v(TAG, "AM-FD-RINGING-I-1");
                break;
            default:
                OLog.w(TAG, "Illegal value: setDispatchMode: " + mode);
                return result;
        }

        // Deferring only listen and talk lets idle, hangtime and full-duplex transitions cut in
        // during a tone, while a pending listen/talk is resent by onToneComplete().
        if (mIsTonePlaying
                && (mode == 1 || mode == 2)) {
            mPendingDispatchMode = mode;
            OLog.v(TAG, "setDispatchMode() pending, mode=" + mode);
            result = 0;
            return result;
        }

        // Any older pending mode is discarded once a mode is applied directly.
        mPendingDispatchMode = -1;

        switch (mode) {
            case 0:
                handleDispatchHangtime();
                break;
            case 1:
                handleDispatchListen();
                break;
            case 2:
                handleDispatchTalk();
                break;
            case 3:
                handleDispatchIdle();
                break;
            case 4:
                handleFullDuplex();
                break;
            case 5:
                handleFDRingback();
                break;
            case 6:
                handleFDRinging();
                break;
            default:
                break;
        }

        switch (mode) {
            case 0:
                OLog.v(TAG, "AM-DISPATCH-HangTime-O-1");
                break;
            case 1:
                OLog.v(TAG, "AM-DISPATCH-Listen-O-1");
                break;
            case 2:
                OLog.v(TAG, "AM-DISPATCH-Talk-O-1");
                break;
            case 3:
                OLog.v(TAG, "AM-DISPATCH-Idle-O-1");
                break;
            case 4:
                OLog.v(TAG, "AM-FULL-DUPLEX-O-1");
                break;
            case 5:
                OLog.v(TAG, "AM-FD-RINGBACK-O-1");
                break;
            case 6:
                OLog.v(TAG, "AM-FD-RINGING-O-1");
                break;
            default:
                break;
        }

        result = 0;
        return result;
    }

    /**
     * Applies environment 0 or 1 and re-routes; while a tone with id 0..11 plays, the value is
     * only stored and applied when the tone completes, without validation until then.
     */
    @Override
    public int setAudioEnv(int envMode) {
        int result = 0;
        OLog.v(TAG, "enter setAudioEnv() with envMode = " + envMode);

        if (mIsTonePlaying && mOngoingTone >= 0 && mOngoingTone <= 11) {
            mPendingAudioEnv = envMode;
        } else {
            switch (envMode) {
                case 0:
                case 1:
                    mAudioEnvMode = envMode;
                    updateSpeaker();
                    break;
                default:
                    OLog.e(TAG, "Invalid envMode: " + envMode);
                    result = -1;
                    break;
            }
        }
        return result;
    }

    @Override
    public int getAudioEnv() {
        return mAudioEnvMode;
    }

    /**
     * These setters replace the reference only; a queue or recorder already held is not released.
     */
    public int setAudioQueue(AudioQueue audio_queue) {
        mAudioQueue = audio_queue;
        return 0;
    }

    public int setAudioRecorder(AudioRecorder audio_recorder) {
        mAudioRecorder = audio_recorder;
        return 0;
    }

    /**
     * Maps the ringer mode to a policy: silent gives SILENCE; vibrate gives VIBE_AND_TONE when the
     * ring stream volume is above 0, else VIBE_ONLY; normal gives VIBE_AND_TONE when the "vibrate
     * when ringing" setting is 1. If that setting cannot be read, the result stays TONE_ONLY.
     */
    public int getVibeMode() {
        int ret = TONE_ONLY;

        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                ret = SILENCE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                    ret = VIBE_AND_TONE;
                } else {
                    ret = VIBE_ONLY;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                try {
                    if (Settings.System.getInt(mContext
                            .getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING) == 1) {
                        ret = VIBE_AND_TONE;
                    } else {
                        ret = TONE_ONLY;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Starts a tone and/or vibration by tone id according to getVibeMode(), returning playTone()'s
     * result, or 0 when only vibration or nothing was started.
     */
    @Override
    public int startTone(int tone) {
        OLog.v(TAG, "startTone, tone = " + tone);

        // Any playing voice note is stopped first, except for tone 11.
        if (tone != 11) {
            VoiceNote voiceNote = VoiceNote.getVoiceNoteInstance();
            voiceNote.stop();
        }

        int res = 0;
        switch (getVibeMode()) {
            case TONE_ONLY:
                res = playTone(tone);
                break;
            case VIBE_ONLY:
                // Repeat index 0 makes the pattern loop until cancelled, which only tone 25 gets;
                // -1 plays it once.
                mVibRepeat = (tone == 25) ? 0 : -1;
                // Tones 12..25 and above 26 get the long pattern, 5 and 6 the short one. Here they
                // vibrate instead of sounding; other tones still play. Tone 26 plays as a sound.
                if ((tone >= 12 && tone <= 25) || tone > 26) {
                    mCurrentVibePattern = mVibePatternLong;
                    startVibrator();
                } else if (tone == 5 || tone == 6) {
                    mCurrentVibePattern = mVibePatternShort;
                    startVibrator();
                } else {
                    res = playTone(tone);
                }
                break;
            case VIBE_AND_TONE:
                mVibRepeat = (tone == 25) ? 0 : -1;
                // Same pattern choice as vibrate-only, but the tone also plays; playTone() accepts
                // only ids 0..26, so ids above 26 vibrate and return -1.
                if ((tone >= 12 && tone <= 25) || tone > 26) {
                    mCurrentVibePattern = mVibePatternLong;
                    startVibrator();
                } else if (tone == 5 || tone == 6) {
                    mCurrentVibePattern = mVibePatternShort;
                    startVibrator();
                }
                res = playTone(tone);
                break;
            case SILENCE:
                // In silent mode only tones 0..4, 7..11, 25 and 26 sound; 5, 6 and 12..24 are
                // dropped and 0 is returned.
                if ((tone < 5 && tone >= 0)
                                || (tone > 6 && tone <= 11)
                        || tone == 25 || tone == 26) {
                    res = playTone(tone);
                }
                break;
            default:
                OLog.e(TAG, "invalid vibe mode");
                break;
        }

        return res;
    }

    /**
     * Repeat index passed to Vibrator.vibrate(); set by startTone() before each vibration.
     */
    private int mVibRepeat;

    /**
     * Maps the tone id to a player type (0..11 type 0, 12..25 type 1, 26 type 2), marks the tone
     * as playing, mutes queue playback, re-routes and starts playback. The flag and mOngoingTone
     * must be set before updateSpeaker() so the tone route applies, for example the forced speaker
     * for tones 5 and 6.
     */
    public int playTone(int tone) {
        int result = -1;
        int type;

        if (tone >= 0 && tone <= 11) {
            type = 0;
        } else if (tone >= 12 && tone <= 25) {
            type = 1;
        } else if (tone >= 26 && tone <= 26) {
            type = 2;
        } else {
            OLog.e(TAG, "Unsupport tone playing! id = " + tone);
            return result;
        }

        if (mTonePlayer == null) {
            OLog.e(TAG, "TonePlayer is null!");
        } else {
            OLog.v(TAG, "calling TonePlayer to play tone " + tone);
            mIsTonePlaying = true;
            if (mAudioQueue != null)
                mAudioQueue.enablePlaying(false);

            mOngoingTone = tone;
            updateSpeaker();
            mTonePlayer.play(mContext, tone, type);
            result = 0;
        }

        return result;
    }

    /**
     * Each call starts a new VibratorThread; the Vibrator service is fetched only on the first
     * call, so stopVibrator() must not run before a vibration was started.
     */
    private void startVibrator() {
        if (mVibratorThread == null) {
            mVibratorThread = new VibratorThread();
            mVibrator = (Vibrator) mContext
                                            .getSystemService(Context.VIBRATOR_SERVICE);
            mVibratorThread.start();
        } else {
            mVibratorThread = new VibratorThread();
            mVibratorThread.start();
        }
    }

    /**
     * Cancelling the Vibrator stops a looping pattern; dropping the thread reference does not stop
     * the thread itself.
     */
    private void stopVibrator() {
        if (mVibratorThread != null) {
            mVibratorThread = null;
        }
        mVibrator.cancel();
    }

    private class VibratorThread extends Thread {
        @Override
        public void run() {
            // Vibrator.vibrate() returns without waiting for the pattern, so the sleep only keeps
            // this thread alive for PAUSE_LENGTH ms.
            mVibrator
                    .vibrate(mCurrentVibePattern, mVibRepeat);
            SystemClock.sleep(PAUSE_LENGTH);
        }
    }

    /**
     * Stops the tone and any vibration, then runs the same completion path as a natural end, so
     * pending env and dispatch requests still get applied. Returns -1 only when no TonePlayer
     * exists.
     */
    @Override
    public int stopTone() {
        int result = -1;

        OLog.v(TAG, "stopTone()");

        if (mTonePlayer != null) {
            mTonePlayer.stop();
            if (mVibrator != null)
                stopVibrator();

            mOngoingTone = -1;
            onToneComplete();
            result = 0;
        }

        return result;
    }

    /**
     * Same priority as updateSpeaker(): 2 for a wired headset, 3 for wanted and connected
     * Bluetooth, 1 for the speaker environment, otherwise 0. Tone overrides are not included here.
     */
    public int getActivePath() {
        int path = 0;

        if (mIsHeadsetPlugged) {
            path = 2;
        } else if ((mBluetoothHeadsetStatus == 1)
                   && mUserWantBTOn) {
            path = 3;
        } else if (mAudioEnvMode == 1) {
            path = 1;
        }

        OLog.v(TAG, "Active path = " + path);

        return path;
    }

    /**
     * Enters hangtime, the pause between talk and listen phases. From idle it claims focus and the
     * communication mode, from listen or full duplex it lets buffered audio drain, from ringback
     * it undoes the ringback's mode change. Both recording and playback are disabled in every
     * accepted case.
     */
    @TargetApi(11)
    private void handleDispatchHangtime() {
        boolean shouldUpdateSpeaker = false;
        switch (mDispatchMode) {
            case 0:
            case 2:
                break;
            case 1:
            case 4:
                // Let queued jitter packets play out first.
                if(VoiceNote.getVoiceNoteInstance().getVoiceNoteState() == 0)
                    MDTAudioSystem.getInstance().waitJitterPacketsOut();
                break;

            case 3:
                OLog.v(TAG, "requestAudioFocus() called in HANGTIME!");
                // A new dump directory is prepared at the start of each PTT call, before any dump
                // starts in listen or talk.
                cleanUpAudioDumpDirectory();
                mAudioManager.requestAudioFocus(mAudioFocusListener,
                        AudioManager.MODE_NORMAL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // The mode switch is made on API 16 and above, or for one manufacturer on older
                // versions. If the platform is already in MODE_IN_COMMUNICATION, talkAllowed stays
                // false so idle will not reset a mode this class did not set.
                if ((Build.VERSION.SDK_INT >= 16) ||
                      DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
                    if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        talkAllowed = false;
                    } else {
                        talkAllowed = true;
                        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        mAudioManager.setParameters("voip=on");
                        mClearAudioMode = true;
                    }
                }
                shouldUpdateSpeaker = true;
                break;
            case 5:
                // Restore the audio mode changed by startRingbackTone()
                if (audioModeChange == true) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setParameters("voip=off");
                    audioModeChange = false;
                }
                break;
            // Entry from FD ringing (6) or any unknown mode is refused and the mode is left
            // unchanged.
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
                return;
        }

        if (mAudioRecorder != null)
            mAudioRecorder.enableRecording(false);

        if (mAudioQueue != null)
            mAudioQueue.enablePlaying(false);

        mDispatchMode = 0;
        OLog.v(TAG, "DispatchMode transit to DISPATCH_HANGTIME");

        if (shouldUpdateSpeaker) {
            updateSpeaker();
        }
    }

    /**
     * Accepted only from hangtime; other current modes are logged and left unchanged, so listen
     * always follows hangtime.
     */
    private void handleDispatchListen() {
        switch (mDispatchMode) {
            // With dumping enabled, dump 1 is started before playback is opened.
            case 0:
                if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE)
                    MDTAudioSystem.getInstance().startAudioDump(1);

                if (mAudioQueue != null)
                    mAudioQueue.enablePlaying(true);

                mDispatchMode = 1;
                mIsPttStarted = true;
                OLog.v(TAG, "DispatchMode transit to DISPATCH_LISTEN");
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
                break;
        }
    }

    /**
     * Accepted only from hangtime, like listen; starts dump 0 when dumping is on and enables
     * microphone capture.
     */
    private void handleDispatchTalk() {
        switch (mDispatchMode) {
            case 0:
                if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE)
                    MDTAudioSystem.getInstance().startAudioDump(0);

                if (mAudioRecorder != null)
                    mAudioRecorder.enableRecording(true);

                mDispatchMode = 2;
                mIsPttStarted = true;
                OLog.v(TAG, "DispatchMode transit to DISPATCH_TALK");
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
                break;
        }
    }

    /**
     * Tears down a call from any mode: releases the recorder, stops vibration, releases the queue
     * unless a dispatch call is still active, restores the audio mode and focus, media-scans dump
     * files and, after a full-duplex call, restores the pre-call speaker and Bluetooth choices.
     */
    @TargetApi(11)
    private void handleDispatchIdle() {
        mIsUpgradeFDCall = false;
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        if (mVibrator != null) {
            stopVibrator();
        }

        if (mAudioQueue != null && !PttUtils.isDispatchCallActive()) {
            OLog.v(TAG, "Destroy Audio Queue");
            mAudioQueue.release();
            mAudioQueue = null;
        }

        if ((Build.VERSION.SDK_INT >= 16) ||
                DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
            // The mode that the ringback of a connected full-duplex call set is restored too.
            if (talkAllowed || audioModeChange) {
                if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setParameters("voip=off");
                    mClearAudioMode = false;
                }
                audioModeChange = false;
            }
        }

        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            MDTAudioSystem.getInstance().freeAudioDumpDir();
            if (currentDumpDir != null) {
                mediaScanRecursive(new File(currentDumpDir));
                recurDumpCnt = 0;
            }
        }
        // Focus is kept while the platform is still in a non-normal mode; mClearAudioMode lets
        // clearAudioMode() reset the mode and abandon focus later.
        if (mAudioManager.getMode() == AudioManager.MODE_NORMAL) {
            OLog.v(TAG, "abandonAudioFocus() called in IDLE!");
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        } else {
            mClearAudioMode = true;
        }

        //If it's FD call, restore to speaker state and Bluetooth before FD call
        if (isFDCall == true) {
            SystemClock.sleep(200);
            // A Bluetooth choice that is still on stays on; one turned off is replaced by the
            // choice saved at ringback.
            mUserWantBTOn = (mUserWantBTOn) ? mUserWantBTOn : mPreviousUserWantBTOn;
            // The speaker icon toggle is used to switch the environment back when it differs from
            // the value saved before the call.
            if (mPreviousEnvMode != getAudioEnv()) {
                MainApp.getInstance().mAudioModeManager.toggleSpeaker_icon();
            }
            MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            isFDCall = false;
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        // Idle is recorded before updateSpeaker(), so the idle branch resets the forced route.
        mDispatchMode = 3;
        mIsPttStarted = false;
        talkAllowed = false;
        OLog.v(TAG, "DispatchMode transit to IDLE");

        updateSpeaker();
    }

    /**
     * Enters full duplex. Coming from ringing it saves the environment and, for a new call on
     * speaker, switches to the earpiece; it then prepares dumps, opens recording and playback and
     * applies the full-duplex volume.
     */
    private void handleFullDuplex() {

        /* Coming from ringing: remember the audio env to restore after the call. */
        if (mDispatchMode == 6) {
            mPreviousEnvMode = getAudioEnv();

            if (!mIsUpgradeFDCall && (mPreviousEnvMode == 1)) {
                MainApp.getInstance().mAudioModeManager.toggleSpeaker_icon();
            }
        }

        isFDCall = true;
        /* Set up the audio dump directory for this call */
        cleanUpAudioDumpDirectory();

        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            MDTAudioSystem.getInstance().startAudioDump(2);
        }

        if (mAudioRecorder != null)
            mAudioRecorder.enableRecording(true);

        if (mAudioQueue != null)
            mAudioQueue.enablePlaying(true);

        if (mAudioEqData != null) {
            mAudioEqData.updateActiveAudioAccessory(getActivePath());
        }

        // Change volume for full duplex
        int defaultFDVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
        // Full duplex uses its own stored volume, defaulting to two below the stream maximum, for
        // example 5 when the maximum is 7; it is applied directly to the voice-call stream.
        int volume = prefs.getInt("preference_fd_volume", defaultFDVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        mDispatchMode = 4;
        OLog.v(TAG, "DispatchMode transit to FULL_DUPLEX");
    }


    @Override
    public void setOnToneStatusListener(OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
    }

    /**
     * Status 0 is a completed tone. It ends the current tone only if the id matches mOngoingTone,
     * so a late completion from a replaced tone is ignored. Every status is then passed on to the
     * external listener if one is set.
     */
    @Override
    public void onToneStatus(int status, int toneType) {

        switch (status) {
            case 0:
                OLog.v(TAG, "Tone (tone: " + toneType + ") Completed!");

                if (mOngoingTone == toneType) {
                    mOngoingTone = -1;
                    onToneComplete();
                }

                break;
        }

        if (mOnToneStatusListener != null) {
            mOnToneStatusListener.onToneStatus(status, toneType);
        }
    }

    /**
     * Replays everything held back during the tone in a fixed order: playback resumes if
     * listening, a pending environment is applied, the route is recomputed, then a pending
     * listen/talk is resent. The flag is cleared first so the resent setDispatchMode() is not
     * deferred again.
     */
    protected void onToneComplete() {
        mIsTonePlaying = false;

        if (mAudioQueue != null) {
            if (mDispatchMode == 1)
                mAudioQueue.enablePlaying(true);
        }

        // if set audio env request pending, just apply it
        if (mPendingAudioEnv == 1
                || mPendingAudioEnv == 0) {
            setAudioEnv(mPendingAudioEnv);
            MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            mPendingAudioEnv = -1;
        }
        updateSpeaker();

        // if set dispatch mode request pending, resent it here.
        if (mPendingDispatchMode >= 0) {
            OLog.v(TAG, "onToneComplete(), set pending mode= "
                            + mPendingDispatchMode);
            setDispatchMode(mPendingDispatchMode);
        }
        OLog.v("OMICRON_INT_KPI", "NDM_AUDIO_MANAGER_TONE_COMPLETE");
        // Back in idle with a wanted and enabled Bluetooth headset, the SCO link opened for the
        // tone is dropped and the recorded route reset, so the next tone reconnects it.
        boolean shouldResetCurVoiceSpkStatus =
                                (isBluetoothConnected() &&
                                !isBluetoothDisabled() && getUserWantBT() &&
                                mDispatchMode == 3);
        if (shouldResetCurVoiceSpkStatus) {
            /* Back to idle: drop the BT audio link and reset the forced route. */
            mBluetoothManager.disconnectAudio();
            mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
        }
    }

    @Override
    public void loadToneTuningData() {
        if (mTonePlayer != null)
            mTonePlayer.loadToneTuningData();
    }

    @Override
    public void loadEQValues() {
        if (mAudioEqData != null)
            mAudioEqData.loadEQValues();
    }

    public boolean isPTTOngoing() {
        return mIsPttStarted;
    }

    /**
     * Reuses the existing queue when its buffer size matches; a different size releases it and
     * builds a new one.
     */
    @Override
    public void audioQueueCreate(int audioTrackbufferSizeMsec) {
        OLog.v(TAG, "audioQueueCreate");
        if (mAudioQueue != null && mAudioQueue.mAudioTrackbufferSizeMsec != audioTrackbufferSizeMsec) {
           mAudioQueue.release();
           mAudioQueue = null;
        }
        if (mAudioQueue == null) {
            mAudioQueue = new AudioQueue(mContext, audioTrackbufferSizeMsec);
            mAudioTrackBufferSizeMsec = audioTrackbufferSizeMsec;
        }
    }

    @Override
    public void audioQueueDestroy() {

    }

    @Override
    public void audioQueueStart() {
        OLog.v(TAG, "audioQueueStart");
        if (mAudioQueue != null)
            mAudioQueue.play();
    }

    @Override
    public void audioQueueStop() {
        OLog.v(TAG, "audioQueueStop");
        if (mAudioQueue != null)
            mAudioQueue.stop();
    }

    /**
     * A write after the queue was released rebuilds and starts it with the last buffer size;
     * playback is enabled only while listening with no tone, otherwise audio stays off until the
     * listen transition or tone completion enables it.
     */
    @Override
    public void audioQueueWrite(short[] buffer, int length) {
        if (mAudioQueue == null) {
           OLog.v(TAG, "AudioQueueWrite creating audioqueue");
           audioQueueCreate(mAudioTrackBufferSizeMsec);
           audioQueueStart();
           if (mOngoingTone == -1 && mDispatchMode == 1) {
                mAudioQueue.enablePlaying(true);
           }
        }
        mAudioQueue.write(buffer, length);
    }

    /**
     * Keeps the recorder when the sampling rate matches; a different rate releases it and builds a
     * new one. If construction throws IllegalStateException, the recorder stays null and
     * audioRecordStart() does nothing.
     */
    private synchronized void audioRecordCreate(int samplingRate, int samplesPerBuffer,
                                     boolean needRefresh) {
        if (mAudioRecorder != null && samplingRate != mAudioRecorder.mSamplingRate) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        /* If AudioRecorder is set to null then recreate, otherwise reuse it */
        if (mAudioRecorder == null) {
            try {
                mAudioRecorder = new AudioRecorder(mContext,
                    MDTAudioSystem.getInstance(),
                    samplingRate, samplesPerBuffer, needRefresh);
            } catch (IllegalStateException e) {
                OLog.e(TAG, "mAudioRecorder failed to be " +
                    "intialized.");
            }
        }
    }
    @Override
    public void audioRecordCreate(int samplingRate, int samplesPerBuffer) {
        audioRecordCreate(samplingRate, samplesPerBuffer, false);
    }

    @Override
    public void audioRecordDestroy() {
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    @Override
    public synchronized void audioRecordStart(int samplesPerBuffer) {
        if (mAudioRecorder == null) {
            return;
        } else {
            mAudioRecorder.startRecording(samplesPerBuffer);
        }
    }

    @Override
    public void audioRecordStop() {
        if (mAudioRecorder != null)
            mAudioRecorder.stopRecording();
    }

    /**
     * Only when the server feature is on, starts a download of audio tuning data from the URL in
     * resources. The listener is created once and reused across checks; result 4 loads new EQ
     * values and tone tuning data.
     */
    public void checkConfigurationUpdate() {
        if (MainApp.isOmegaServerEnabled()) {
            OLog.i(TAG, "Checking for audio configuration update");
            if (mResultListener == null) {
                mResultListener = new ConfigurationUpdateClient.ResultListener() {
                    @Override
                    public void onResult(ConfigurationUpdateClient client,
                            int resultId) {
                        switch (resultId) {
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                                OLog.v(TAG, "onResult, resultId = " + resultId);
                                break;
                            case 4:
                                OLog.v(TAG, "Apply downloaded audio tuning data...");
                                MDTAudioSystem mdtAudioSystem = MDTAudioSystem
                                        .getInstance();
                                mdtAudioSystem.loadEQValues();
                                NDMAudioManager.this.loadToneTuningData();
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
            ConfigurationUpdateClient configClient = ConfigurationUpdateClient
                    .getInstance();
            String url = mContext.getResources().getString(
                    R.string.audio_tuning_path);
            configClient.setContext(mContext);
            configClient.setServerUrl(url);
            configClient.addResultListener(mResultListener);
            configClient.startUpdate();
        }
    }

    @Override
    public boolean istHeadsetPlugged() {
        return mIsHeadsetPlugged;
    }

    /**
     * The microphone is unavailable while another call or communication mode holds the platform,
     * unless this class set MODE_IN_COMMUNICATION itself in hangtime. Normal and ringtone modes
     * always allow it.
     */
    @Override
    public boolean isMicAvailable() {
        boolean available = true;
        int audioMode = mAudioManager.getMode();
        if (!talkAllowed &&
                (audioMode != AudioManager.MODE_NORMAL &&
                audioMode != AudioManager.MODE_RINGTONE)) {
            OLog.v(TAG, "mic not available");
            available = false;
        }
        return available;
    }

    /**
     * Stores the level in preferences and native code, derives boost from the part above the
     * stream maximum, and with adjustVolume also moves the voice-call stream. Example with maximum
     * 7: level 9 gives 2 boost steps and setAudioBoost(6); level 5 resets the steps to 0.
     */
    private void setCurrentVolumeLevel(int level, boolean adjustVolume) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefs_editor = prefs.edit();

        prefs_editor.putInt(KEY_PTT_VOLUME, level);
        prefs_editor.apply();
        mNdmClient.setNativeVolume(level);

        int maxVolumeLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (level > maxVolumeLevel) {
            // Without adjustVolume the step count is not recomputed, but the boost is still
            // reapplied from the existing steps.
            if (adjustVolume) {
                mAudioBoostSteps = level - maxVolumeLevel;
            }
            MDTAudioSystem.getInstance().setAudioBoost(mAudioBoostSteps * AUDIO_BOOST_STEP_GAIN);
        } else {
            mAudioBoostSteps = 0;
            if (adjustVolume) {
                MDTAudioSystem.getInstance().setAudioBoost(mAudioBoostSteps);
            }
        }
        // On API 23 and above the stream is changed only while listening, one step at a time from
        // the old level to the new one, for example 3 to 5 sets 3, 4, 5. Below that the stream is
        // set directly in any non-idle mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mDispatchMode == 1 && adjustVolume) {
                if (level > mCurrentVolumeLevel) {
                    for(int increment = mCurrentVolumeLevel;
                        increment <= level;
                        increment++) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            increment,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                else {
                    for(int decrement = mCurrentVolumeLevel;
                            decrement >= level;
                            decrement--) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, decrement, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
            }
        }
        else {
            if (mDispatchMode != 3 && adjustVolume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, level, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
        mCurrentVolumeLevel = level;
        OLog.v(TAG, "setCurrentVolume to " + mCurrentVolumeLevel + ". Adjust stream level: " + adjustVolume);
    }

    private void applyVolume() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentVolumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void setCurrentVolumeLevel(int level) {
        setCurrentVolumeLevel(level, true);
    }

    public int getCurrentVolumeLevel() {
        OLog.v(TAG, "mCurrentVolumeLevel is " + mCurrentVolumeLevel);
        return mCurrentVolumeLevel;
    }

    /**
     * Capping the level at the stream maximum makes setCurrentVolumeLevel() reset the boost steps
     * to 0 and set the boost to 0.
     */
    public void disableAudioBoost() {
        int maxVolumeLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (mCurrentVolumeLevel > maxVolumeLevel) {
            setCurrentVolumeLevel(maxVolumeLevel);
        }
    }

    /**
     * Outside idle, takes a voice-call stream volume below the maximum, as after a hardware key
     * press, as the new level plus the current boost steps, for example 4 plus 0 gives 4. The
     * stream is not written back.
     */
    public void syncVolumeLevel() {
        if (mDispatchMode != 3) {
            int currentPlayerVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int voiceCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (voiceCallVolume < currentPlayerVolume) {
                setCurrentVolumeLevel(voiceCallVolume + mAudioBoostSteps, false);
            }
        }
    }

    /**
     * Plays the network ringback tone on the voice-call stream at full volume. The communication
     * mode is switched only if not already set, and audioModeChange records that so hangtime or
     * idle can undo it.
     */
    @Override
    public int startRingbackTone() {
        mIsRingbackTonePlaying = true;
        if (mAudioManager.getMode() !=
                AudioManager.MODE_IN_COMMUNICATION ) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setParameters("voip=on");
            audioModeChange = true;
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.MODE_NORMAL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mRingbackToneGenerator = new ToneGenerator(
                AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

        mRingbackToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);

        return 0;
    }

    /**
     * Must follow startRingbackTone(), since it stops and releases the generator that call
     * created.
     */
    @Override
    public int stopRingbackTone() {
        OLog.v(TAG, "+stopRingbackTone");
        mIsRingbackTonePlaying = false;
        mRingbackToneGenerator.stopTone();
        mRingbackToneGenerator.release();
        OLog.v(TAG, "-stopRingbackTone");
        return 0;
    }

    @Override
    public void amrInit() {
        OLog.v(TAG, "amrInit");
    }

    public static int getDispatchMode() {
        return mDispatchMode;
    }

    public int getAudioDumpSetting() {
        return mAudioDumpMode;
    }

    /**
     * Stores the dump mode here and in native code; when dumping is on, free space is computed as
     * available blocks times block size divided by 1048576, so 200 blocks of 4096 bytes give about
     * 0.78 MB, which is below 1 MB and shows the low-memory dialog.
     */
    public void setAudioDumpSetting(Integer newValue) {
        OLog.v(TAG, "setAudioDumpSetting " + newValue.intValue());
        mAudioDumpMode = newValue;
        MDTAudioSystem mdtAudio = MDTAudioSystem.getInstance();
        mdtAudio.setAudioDumpModeNative(mAudioDumpMode);

        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            String storagePath = DeviceProfile.getStoragePath();
            StatFs stat = new StatFs(storagePath);
            double freeSpace = (double) stat.getAvailableBlocks() * stat.getBlockSize() / 1048576.0;
            OLog.v(TAG, "Available space  at " + storagePath + " = " + freeSpace + " MB.");
            if (freeSpace < 1.0f) {
                showDialog("dlg_type", DialogActivity.ID_AUDIO_DUMP_INSUFFICIENT_MEMORY_DIALOG);
            }
        }
    }

    private SharedPreferences prefs;
    private int mAudioDumpMode;
    /**
     * At most this many dated dump folders are kept in internal storage; the oldest is deleted
     * before a new one is made.
     */
    private static final int AUDIO_DUMP_MAX_LOGS = 10;
    /**
     * Prepares a dump folder named by the current time in yyyy-MM-dd_HHmmss format. External
     * storage gets the folder directly; internal storage first removes the oldest folder when 10
     * or more entries exist.
     */
    private void cleanUpAudioDumpDirectory() {
        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            MDTAudioSystem mdtAudio = MDTAudioSystem.getInstance();
            String extStoragePath = mdtAudio.getExtStoragePath();
            if (extStoragePath != null) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df =
                    new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                mdtAudio.setAudioDumpDir(
                    extStoragePath + File.separator + "ndm_log",
                    df.format(c.getTime()));
            } else {
                final String ndmLogPath = mdtAudio.getIntStoragePath() +
                        File.separator + "ndm_log";
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                File f = new File(ndmLogPath);
                File[] files = null;
                if (f != null) {
                    files = f.listFiles();
                }
                if (files != null) {
                    if (files.length >= AUDIO_DUMP_MAX_LOGS) {
                        List<Date> dateList = new ArrayList<Date>();
                        File folderToDelete;
                        for (File inFile : files) {
                            try {
                                // Only entry names that parse as timestamps take part in the age
                                // comparison; other names are logged and skipped, though they
                                // still count toward the limit.
                                dateList.add(df.parse(inFile.getName()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        Collections.sort(dateList, new Comparator<Date>() {
                            @Override
                            public int compare(Date o1, Date o2) {
                                return o1.compareTo(o2);
                            }
                        });
                        // After the ascending sort the first date is the oldest; formatting it
                        // again gives back that folder's name.
                        folderToDelete = new File(ndmLogPath + File.separator +
                                df.format(dateList.get(0)).toString());
                        OLog.v(TAG, "Deleting audio dir = " + folderToDelete);
                        if (folderToDelete != null) {
                            deleteRecursive(folderToDelete);
                        }
                    }
                }
                // Both calls format the same Calendar value, so the remembered path matches the
                // folder handed to native code.
                currentDumpDir =  ndmLogPath + "/" + df.format(c.getTime());
                mdtAudio.setAudioDumpDir(ndmLogPath,
                                         df.format(c.getTime()));
            }
        }
    }

    /**
     * Announces dump files to the media scanner so they show up over USB. Directories are entered
     * only while fewer than MAX_RECUR_DUMP_FILES files were announced, though files inside a
     * directory already entered are still announced.
     */
    private void mediaScanRecursive(File DumpFile) {
        if (DumpFile.isDirectory() && recurDumpCnt < MAX_RECUR_DUMP_FILES) {
            for (File child : DumpFile.listFiles()) {
                mediaScanRecursive(child);
            }
        }
        if (!DumpFile.isDirectory()) {
            OLog.v(TAG, "MediaScan Path  = " + DumpFile.toString());
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(DumpFile)));
            recurDumpCnt += 1;
        }
    }

    /**
     * Children are deleted first because File.delete() fails on a non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public void showDialog(String dlg_type, int dlg_id) {
        Intent intent = new Intent(mContext, DialogActivity.class);
        intent.putExtra(dlg_type, dlg_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void muteRinger() {

        if (!isRingerMuted) {
            mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
            isRingerMuted = true;
        }
    }

    public void unmuteRinger() {

        if (isRingerMuted) {
            mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
            isRingerMuted = false;
        }
    }

    /**
     * Restores MODE_NORMAL and abandons focus once idle; while a cellular call or ringtone still
     * holds the mode, a polling thread waits and calls this again. In communication mode outside
     * idle nothing happens and the flag stays set.
     */
    @Override
    public void clearAudioMode() {
        OLog.v(TAG, "mClearAudioMode = " + mClearAudioMode + " AudioManagerMode = " + mAudioManager.getMode());
        if (mClearAudioMode) {
          if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION && mDispatchMode == 3) {
              mAudioManager.setMode(AudioManager.MODE_NORMAL);
              mAudioManager.setParameters("voip=off");
              mClearAudioMode = false;
              mAudioManager.abandonAudioFocus(mAudioFocusListener);
          }
          else if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL ||
                   mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
              AudioModePollingThread audio_poll_thread = new AudioModePollingThread();
              audio_poll_thread.start();
          }
        }
    }

    /**
     * Turning Bluetooth off drops the audio link at once; turning it on only records the choice,
     * and the next updateSpeaker() connects SCO.
     */
    public void userWantBT(boolean on) {
        if (!on) {
            // User override BT headset
            mBluetoothManager.disconnectAudio();
            mAudioManager.setBluetoothScoOn(false);
        }
        mUserWantBTOn = on;
    }

    public boolean isBluetoothDisabled() {
        return mAudioEqData.isBluetoothDisabled();
    }

    public boolean isBluetoothConnected() {
        return mBluetoothManager.isBluetoothHeasetConnected();
    }

    public boolean getUserWantBT() {
        return mUserWantBTOn;
    }

    public void muteMicrophone(boolean mute) {
        mNdmClient.muteDuplexMicrophone(mute);
    }

    /**
     * Saves the environment and Bluetooth choice for restoring after the call; with no headset
     * connected the saved choice is true. A new call on speaker is switched to the earpiece and
     * flagged as full duplex for the idle restore.
     */
    private void handleFDRingback() {
        mPreviousEnvMode = getAudioEnv();
        mPreviousUserWantBTOn = isBluetoothConnected() ? mUserWantBTOn : true;
        /* For a new (not upgraded) FD call, toggle the loudspeaker off */
        if (!mIsUpgradeFDCall && (mPreviousEnvMode == 1)) {
            MainApp.getInstance().mAudioModeManager.toggleSpeaker_icon();
            isFDCall = true;
        }
        mDispatchMode = 5;
    }

    /**
     * Ringing while not idle marks the call as an upgrade, which later skips the speaker toggles;
     * from idle, transient focus is requested on the ring stream.
     */
    private void handleFDRinging() {
        /* Ringing outside of idle means a PTT call is being upgraded to FD */
        if (mDispatchMode != 3) {
            mIsUpgradeFDCall = true;
        } else {
            mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        mDispatchMode = 6;
    }

    /**
     * Reports stereo microphone support as false for a fixed set of manufacturers and one model,
     * true for all others.
     */
    @Override
    public boolean isStereoMicSupported() {
        boolean supported = true;
        String manufacturer = DeviceProfile.getManufacturer();
        boolean isSamsung = manufacturer.equalsIgnoreCase("samsung");
        boolean isSonyC5303 = (manufacturer.equalsIgnoreCase("sony") &&
              DeviceProfile.getModel().equalsIgnoreCase("C5303")) ? true : false;
        boolean isHTC = manufacturer.equalsIgnoreCase("htc");

        if (isSamsung || isSonyC5303 || isHTC) {
           supported = false;
        }

        return supported;
    }

    public void setUpgradeFDCallFlag(boolean isUpgradeFDCall) {
        mIsUpgradeFDCall = isUpgradeFDCall;
    }

    /**
     * Boost counts as disabled when the tuning data disables it or the configuration client is in
     * developer tuning mode.
     */
    public boolean isVolBoostDisabled() {
        ConfigurationUpdateClient configClient = ConfigurationUpdateClient.getInstance();
        return mAudioEqData.isVolBoostDisabled() || configClient.getDevTuningMode();
    }

    /**
     * Polls every AUDIO_POLL_SLEEP_TIMER ms until the mode leaves in-call and ringtone, then calls
     * clearAudioMode() again, so the mode reset happens after the call ends.
     */
    private final class AudioModePollingThread extends Thread {
        @Override
        public void run() {
            while(mAudioManager.getMode() == AudioManager.MODE_IN_CALL ||
                  mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
                try {
                    OLog.v(TAG, "still in IN_CALL mode");
                    Thread.sleep(AUDIO_POLL_SLEEP_TIMER);
                } catch (Exception e) {
                }
            }
            clearAudioMode();
        }
    }

    private TonePlayer mTonePlayer;
    private Context mContext;
    private AudioManager mAudioManager;
    private boolean mIsTonePlaying;
    private boolean mIsPttStarted;
    private int mOngoingTone;
    private AudioEqCoeffsData mAudioEqData;
}
