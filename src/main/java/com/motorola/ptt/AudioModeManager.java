/*
 * Tracks whether speaker high-audio mode is on (mAudioMode 1) or off (0). It pushes that mode to
 * the audio system and keeps it in the "preferences_speaker_on" preference. The constructor reads
 * the starting mode from a settings class loaded by reflection, or else from the stored
 * preference. It then listens for ringer-mode changes from the system and for speaker-key presses
 * through LocalBroadcastManager. A speaker-key intent flips or sets the mode, applies it, saves
 * it, broadcasts the new state and notifies registered ModeChangeListeners. Callers must keep the
 * UMTS call state current, because toggling is skipped while that state is off-hook.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class AudioModeManager {
    private static final String MOTOROLA_SETTINGS_CLASS_NAME = "com.motorola.android.provider.MotorolaSettings";
    private static final String MOTOROLA_PROPERTY_SPEAKER_HIGH_AUDIO = "speaker_high_audio";
    public static final String ACTION_SPEAKER_KEY_PRESSED = "com.motorola.internal.intent.action.SPEAKER_KEY_PRESSED";
    private static final String ACTION_SPEAKER_STATUS_CHANGED = "com.motorola.internal.intent.action.SPEAKER_STATUS_CHANGED";
    private static final String ACTION_RINGER_MODE_CHANGED = "android.media.RINGER_MODE_CHANGED";
    private static final String MOT_EXTRA_SPEAKER_STATE = "com.motorola.internal.intent.extra.SPEAKER_STATE";
    /**
     * Holds a TelephonyManager call-state value that only updateUMTSCallState changes; 0 matches
     * CALL_STATE_IDLE.
     */
    private int mUMTSCallState = 0; //default call state; is not in call.
    private Context mContext;
    /**
     * When false, the next ringer-mode broadcast is consumed without changing the speaker and this
     * flag is reset to true. The constructor clears it whenever a saved preference of 0 or 1 was
     * used.
     */
    private boolean speaker_sync = true;
    /**
     * Stays at its default of 0 when the setting or the preference holds a value outside -1, 0 and
     * 1, since no switch case then matches.
     */
    private int mAudioMode;
    private BroadcastReceiver mAudioReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both actions: ringer changes arrive through the Context
            // registration and speaker-key presses through the local one.
            if (intent.getAction().equals(ACTION_SPEAKER_KEY_PRESSED))
                toggleSpeaker_key(intent);
            else if (intent.getAction().equals(ACTION_RINGER_MODE_CHANGED))
                updateSpeakerIconStatus(intent);
        }
    };

    public AudioModeManager(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        //register audio change receivers
        filter.addAction(ACTION_RINGER_MODE_CHANGED);
        // Ringer-mode changes come from the system, so this filter is registered on the Context.
        mContext.registerReceiver(mAudioReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(ACTION_SPEAKER_KEY_PRESSED);
        // A separate filter keeps speaker-key presses on the app-local channel, which is the same
        // channel toggleSpeaker_icon sends to.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mAudioReceiver, filter);
        /*
         * First use com.motorola.android.provider.MotorolaSettings class to
         * determine the speaker_high_audio state of this device.
         */
        boolean classFound = true;
        try {
            // Any failure in the reflective steps (class or method missing, instantiation or
            // invocation error) lands in the catch below and switches to the preference fallback.
            Class externalClass = Class.forName(MOTOROLA_SETTINGS_CLASS_NAME);
            Method getIntMethod = externalClass.getMethod("getInt", ContentResolver.class, String.class,
                    Integer.TYPE);
            Object obj = externalClass.newInstance();
            // Passing -1 as the default makes a result of -1 mean the setting is absent.
            Object result = getIntMethod.invoke(obj, mContext.getContentResolver(),
                    MOTOROLA_PROPERTY_SPEAKER_HIGH_AUDIO, -1);
            // A null result throws on unboxing and is handled by the catch like any other failure.
            switch ((Integer) result) {
                case 1:
                    mAudioMode = 1;
                    break;
                case 0:
                    mAudioMode = 0;
                    break;
                case -1: {
                    /*
                     * mode is -1, speaker_high_audio not returned from
                     * MotorolaSettings. Use the stored speaker preference.
                     */
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Case 1 clears speaker_sync and falls through into case -1's assignment. So a
                    // saved 1 and a missing value both give mode 1, but only a saved value
                    // suppresses the next ringer sync.
                    switch (prefs.getInt("preferences_speaker_on", -1)) {
                        case 1:
                            speaker_sync = false;
                        case -1:
                            mAudioMode = 1;
                            break;
                        case 0:
                            mAudioMode = 0;
                            speaker_sync = false;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            classFound = false;
        }
        // Uses the same rules as the -1 case above: a saved 1 or a missing value gives mode 1, a
        // saved 0 gives mode 0, and any saved value clears speaker_sync.
        if (!classFound) {
            /*
             * MotorolaSettings not usable. Use the stored speaker preference.
             */
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            switch (prefs.getInt("preferences_speaker_on", -1)) {
                case 1:
                    speaker_sync = false;
                case -1:
                    mAudioMode = 1;
                    break;
                case 0:
                    mAudioMode = 0;
                    speaker_sync = false;
                    break;
            }
        }
    }

    /**
     * Fetches the MDTAudioSystem singleton on each call and hands it the 0/1 mode.
     */
    private void setAudioEnv(int mode) {
        MDTAudioSystem mMDTAudioSystem = MDTAudioSystem.getInstance();
        mMDTAudioSystem.setAudioEnv(mode);
    }

    public boolean isSpeakerOn() {
        return mAudioMode == 1;
    }

    /**
     * Normally flips mAudioMode. For a speaker-key intent flagged isFromUpdateVolume, the
     * hiLoAudioState extra decides instead, defaulting to the flipped value. For example, mode 1
     * with hiLoAudioState 1 ends at 1 rather than 0. The method then applies, saves, broadcasts
     * and notifies, and does none of this while off-hook.
     */
    public void toggleSpeaker_key(Intent intent) {
        int hiLoAudioState;
        // toggle only when not off-hook in a UMTS call
        if (mUMTSCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
            boolean isHiVolume;
            if (mAudioMode == 1) {
                mAudioMode = 0;
                isHiVolume = false;
            } else {
                mAudioMode = 1;
                isHiVolume = true;
            }
            if (intent.getAction().equals(ACTION_SPEAKER_KEY_PRESSED)) {
                hiLoAudioState = isHiVolume ? 1 : 0;
                boolean isFromUpdateVolume = intent.getBooleanExtra("isFromUpdateVolume", false);
                if (isFromUpdateVolume) {
                    hiLoAudioState = intent.getIntExtra("hiLoAudioState", hiLoAudioState);
                    // Any extra value other than 1 maps to mode 0.
                    mAudioMode = (hiLoAudioState == 1) ? 1 : 0;
                }
            }
            // Applies the mode first, then persists it, broadcasts ACTION_SPEAKER_STATUS_CHANGED
            // with the mode, and finally tells listeners.
            setAudioEnv(mAudioMode);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("preferences_speaker_on", mAudioMode);
            edit.apply();
            Intent spstate = new Intent(ACTION_SPEAKER_STATUS_CHANGED);
            spstate.putExtra(MOT_EXTRA_SPEAKER_STATE, mAudioMode);
            mContext.sendBroadcast(spstate);
            updateAudioModeChange();
        }
    }

    /**
     * Does not change the mode itself; it sends the local speaker-key intent, which the receiver
     * routes to toggleSpeaker_key.
     */
    public void toggleSpeaker_icon() {
        // toggle only when not off-hook in a UMTS call
        if (mUMTSCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
            Intent sendIntent = new Intent(ACTION_SPEAKER_KEY_PRESSED);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(sendIntent);
        }
    }

    /**
     * Re-applies the current mode without changing or saving it.
     */
    public void setSpeaker() {
        setAudioEnv(mAudioMode);
    }

    /**
     * Keeps the speaker in step with the ringer: silent or vibrate turns it off and normal turns
     * it on. Each change goes through toggleSpeaker_icon and happens only when the state differs.
     * While speaker_sync is false, one broadcast is skipped and sync is re-enabled.
     */
    public void updateSpeakerIconStatus(Intent intent) {
        if (speaker_sync) {
            AudioManager mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = mAudio.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                if (this.isSpeakerOn()) {
                    this.toggleSpeaker_icon();
                }
            } else if (!this.isSpeakerOn()) {
                this.toggleSpeaker_icon();
            }
        } else
            speaker_sync = true;
    }

    /**
     * Every access goes through this list's monitor. Duplicates are allowed, and remove drops only
     * the first matching entry.
     */
    private ArrayList<ModeChangeListener> mListeners = new ArrayList<ModeChangeListener>();

    public void registerListener(ModeChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(ModeChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public interface ModeChangeListener {
        public void onAudioModeChange();
    }

    /**
     * toggleSpeaker_key and toggleSpeaker_icon do nothing while this value equals
     * CALL_STATE_OFFHOOK.
     */
    public void updateUMTSCallState(int newState) {
        mUMTSCallState = newState;
    }

    public int getUMTSCallState() {
        return mUMTSCallState;
    }

    /**
     * Save the audio route setting into shared preferences and then route the
     * audio to the desired path.
     *
     * @param newRoute
     *            one of speakerRouting, earpieceRouting, or bluetoothRouting.
     */
    public void audioRouteChange(int newRoute) {
        NDMAudioManager ndmAudioManager = NDMAudioManager.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        switch (newRoute) {
            // Bluetooth leaves the preference and mAudioMode untouched, and asks for BT only when
            // getActivePath does not already return 3.
            case R.id.bluetoothRouting:
                if (ndmAudioManager.getActivePath() != 3) {
                    ndmAudioManager.userWantBT(true);
                    ndmAudioManager.updateSpeaker();
                }
                break;
            case R.id.earpieceRouting:
                // The earpiece and speaker cases save the preference even when the path already
                // matches. They change mAudioMode and the audio env only when getActivePath
                // differs from 0 or 1 respectively.
                edit.putInt("preferences_speaker_on", 0);
                edit.apply();
                if (ndmAudioManager.getActivePath() != 0) {
                    ndmAudioManager.userWantBT(false);
                    mAudioMode = 0;
                    setAudioEnv(mAudioMode);
                }
                break;
            case R.id.speakerRouting:
                edit.putInt("preferences_speaker_on", 1);
                edit.apply();
                if (ndmAudioManager.getActivePath() != 1) {
                    ndmAudioManager.userWantBT(false);
                    mAudioMode = 1;
                    setAudioEnv(mAudioMode);
                }
                break;
        }
        // Listeners are notified for every route, including an id that matched no case.
        updateAudioModeChange();
    }

    /**
     * Calls each listener on the calling thread while holding the list lock, so registering or
     * unregistering from another thread waits until the loop ends.
     */
    public void updateAudioModeChange() {
        synchronized (mListeners) {
            for (ModeChangeListener listener : mListeners) {
                listener.onAudioModeChange();
            }
        }
    }
}
