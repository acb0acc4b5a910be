/*
 * Runs the full-duplex call screen. It reads the number, caller flag, mute flag and start time
 * from the launching intent, and looks the number up in the contacts provider to show a name and a
 * circular photo. It shows either the in-call buttons or the answer/reject buttons, based on the
 * dispatch state read from the main service binder. onResume re-reads that state and ends the
 * screen when the call is idle. Otherwise it refreshes the audio route button, checks
 * audio-quality capability on a background task and starts a one-second Timer whose ticks, like
 * quality scores, arrive on mHandler. Accept, reject and end actions are forwarded to the
 * PrivateCallActivity instance before the screen finishes.
 */
package com.motorola.ptt;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.ImageUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ModeChangeListener so AudioModeManager can call onAudioModeChange between
 * registration in onCreate and removal in onDestroy. Implements ProximitySensorListener so
 * onFaceplant gets sensor changes between onResume and onPause.
 */
public class FullDuplexActivity extends BaseActivity implements AudioModeManager.ModeChangeListener, ProximityListener.ProximitySensorListener {
    private static final String TAG = "FullDuplexActivity";
    /**
     * Message code posted by FDTimerTask once a second so the elapsed-time label is redrawn on the
     * handler's thread.
     */
    private static final int FD_CALLTIME_UPDATE = 1;
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this object, so
     * destroying an older screen does not wipe a newer one's reference.
     */
    private static FullDuplexActivity sInstance;
    /**
     * Contact id from the first matching contacts row; a photo is loaded only when it is greater
     * than zero.
     */
    private long mPersonId = 0;
    private String mNumber = null;
    private TextView mName = null;
    private TextView mUfmi = null;
    private ImageView mPhotoView;
    private TextView mAudioQualityText;
    private ImageView mHaloView;
    private TextView mTime = null;
    private Timer mFDTimer;
    /**
     * Starts from the intent extra and is flipped by toggleMute. It is copied to
     * PrivateCallActivity.mFDCallMuted so the mute state outlives this screen.
     */
    private boolean mMuteMode = false;
    /**
     * Read by onFaceplant; while true, a covered proximity sensor does not blank the call screen.
     */
    private boolean mSpeakerMode = false;
    /**
     * Wall-clock milliseconds when the call connected; 0 means unknown, in which case
     * getCallDuration reports 0 and startFDCallTimer replaces it with the current time.
     */
    private long mFDCallStartTime = 0;
    private AudioModeManager mAudioModeManager = null;
    private boolean mFDCaller = false;
    /**
     * True between startFDCallTimer and cancelFDCallTimer. updateData uses it to choose elapsed
     * time over a status text, and it keeps onResume and showInCallUi from starting a second
     * timer.
     */
    private boolean mFDTimerStarted = false;
    /**
     * True when the dispatch state was FULL_DUPLEX at the last resume or after showInCallUi;
     * volume keys only change the native volume while it is true.
     */
    private boolean mFDInCall = false;
    private boolean mFDRemoteRinging = false;
    private AudioManager mAudioManager;
    /**
     * Last quality shown. It is reset to UNKNOWN when the number changes or the call ends, and
     * startFDCallTimer shows it again when it is known.
     */
    private AudioQuality mCurrentAudioQuality = AudioQuality.UNKNOWN;
    private ImageButton mMuting;
    private LinearLayout mInCallButtonsLayout;
    private LinearLayout mReceiveCallButtonsLayout;
    private ImageView mTouchLockImage;
    private LinearLayout mTouchLockOverlay;
    private LinearLayout mFDOverlay;
    /**
     * Both capability flags are filled by the background task in updateAudioQualityIndicator and
     * read later by startFDCallTimer.
     */
    private boolean mIsSelfAudioQualityCapable;
    private boolean mIsTargetAudioQualityCapable;
    /**
     * Kept so onPause and endFdCall can cancel it; a cancelled AsyncTask does not run
     * onPostExecute, so no score listener is registered afterwards.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncAudioQuality;
    /**
     * Message code under which quality scores are delivered to mHandler, passed in
     * registerForListenerAudioQualityScore.
     */
    private static final int AUDIO_QUALITY_SCORE = 2;

    /**
     * Column positions into the projections below; updateData reads contact_id at 7 and
     * display_name at 1 from the first row.
     */
    static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 7;
    static final int SUMMARY_DATA1_COLUMN_INDEX = 9;
    static final int SUMMARY_DATA_COLUMN_INDEX = 8;
    static final int SUMMARY_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_LOOKUP_KEY = 6;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
    // The projection to use when querying the contacts table

    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[]{
            "_id",                                   // 0
            "display_name",                          // 1
            "starred",                               // 2
            "times_contacted",                       // 3
            "contact_presence",                      // 4
            "photo_id",                              // 5
            "lookup",                                // 6
            "contact_id",                            // 7
            "data3",                                 // 8
    };

    /**
     * Same columns as CONTACTS_SUMMARY_PROJECTION except position 8 holds data1 instead of data3.
     * This projection is used when DeviceProfile.mPttCapable is true.
     */
    static final String[] NATIVE_CONTACTS_SUMMARY_PROJECTION = new String[]{
            "_id",                                   // 0
            "display_name",                          // 1
            "starred",                               // 2
            "times_contacted",                       // 3
            "contact_presence",                      // 4
            "photo_id",                              // 5
            "lookup",                                // 6
            "contact_id",                            // 7
            "data1",                                 // 8
    };

    /**
     * Built with the looper of the thread that constructs the activity. Timer ticks posted from
     * the Timer's own thread are therefore applied to the views on that thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case FD_CALLTIME_UPDATE:
                    // Recomputes from the start time on each tick instead of counting ticks, so a
                    // late tick cannot make the display drift.
                    mTime.setText(formatDuration(getCallDuration()));
                    break;
                case AUDIO_QUALITY_SCORE:
                    MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                    // Scores are dropped once the dispatch state is no longer FULL_DUPLEX, so a
                    // score arriving after the call has left that state does not redraw the halo.
                    if (mainServiceBinder != null && mainServiceBinder.getDispatchDetailState() == DispatchCall.State.FULL_DUPLEX) {
                        AsyncResult ar = (AsyncResult) msg.obj;
                        if (ar == null) {
                            OLog.e(TAG, "handleMessage, AsyncResult in Message is null for Call Quality Indicator");
                            break;
                        }
                        // The result carried by the AsyncResult is expected to be an AudioQuality
                        // value.
                        AudioQuality audioQuality = (AudioQuality) ar.result;
                        updateUiAudioQuality(audioQuality);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        OLog.v(TAG, "onCreate");

        setContentView(R.layout.fullduplex_call);

        mPhotoView = (ImageView) findViewById(R.id.caller_fd);
        // Placeholder picture until updateData finds a contact photo for the number.
        setCallerImage(R.drawable.ic_contact_picture_180_holo_dark);

        mName = (TextView) findViewById(R.id.fd_name_text);
        mUfmi = (TextView) findViewById(R.id.fd_call_text);

        mTime = (TextView) findViewById(R.id.fd_time_text);

        mMuting = (ImageButton) findViewById(R.id.fd_muting);

        mTouchLockOverlay = (LinearLayout) findViewById(R.id.touch_lock_overlay);
        mFDOverlay = (LinearLayout) findViewById(R.id.fd_call_main);

        mTouchLockImage = (ImageView) findViewById(R.id.touch_lock_image);

        mInCallButtonsLayout = (LinearLayout) findViewById(R.id.fd_incall);
        mReceiveCallButtonsLayout = (LinearLayout) findViewById(R.id.fd_receivecall);

        mAudioQualityText = (TextView) findViewById(R.id.fd_call_quality_text);
        mHaloView = (ImageView) findViewById(R.id.fd_call_quality_halo);

        // getBoolean returns false for a missing caller or mute extra.
        final Bundle extras = getIntent().getExtras();
        mNumber = extras.getString("full_duplex_number");
        mFDCaller = extras.getBoolean("fd_caller_status");
        mMuteMode = extras.getBoolean("fd_mute_status");

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sInstance = this;
        mAudioModeManager = MainApp.getInstance().mAudioModeManager;
        // Registration here is paired with unregisterListener in onDestroy.
        mAudioModeManager.registerListener(this);


        // Take the call start time only when the call is already in full duplex
        final MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        // The start time is kept only when the call is already in full duplex, with the current
        // time used if the extra is missing. Otherwise it stays 0 and startFDCallTimer fills it in
        // when the call connects.
        if (mainServiceBinder != null && mainServiceBinder.getDispatchDetailState() == DispatchCall.State.FULL_DUPLEX) {
            mFDCallStartTime = extras.getLong("fd_start_time", System.currentTimeMillis());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Each extra falls back to the current field value, so an intent that carries only some
        // extras leaves the others as they were; the following onResume redraws the screen.
        if (intent.getExtras() != null) {
            final Bundle extras = intent.getExtras();
            final String number = extras.getString("full_duplex_number", mNumber);
            mFDCaller = extras.getBoolean("fd_caller_status", mFDCaller);
            mFDCallStartTime = extras.getLong("fd_start_time", mFDCallStartTime);
            mMuteMode = extras.getBoolean("fd_mute_status", mMuteMode);

            // A new number invalidates the last quality score, which belonged to the previous call
            // partner.
            if (!TextUtils.equals(mNumber, number)) {
                // Update current number and reset it audio quality indicator
                mNumber = number;
                mCurrentAudioQuality = AudioQuality.UNKNOWN;
            }
        }
    }

    @Override
    public void onResume() {
        OLog.v(TAG, "onResume");
        super.onResume();
        // FLAG_SHOW_WHEN_LOCKED lets the call screen appear on top of the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        final DispatchCall.State currentState = getCallState();
        mFDInCall = currentState == DispatchCall.State.FULL_DUPLEX;
        mFDRemoteRinging = (currentState == DispatchCall.State.REMOTE_RINGING);

        // Outside full duplex, a leftover start time and timer are cleared so the next connected
        // call counts from its own start.
        if (!mFDInCall) {
            mFDCallStartTime = 0;
            cancelFDCallTimer();
        }
        // The screen is drawn before the idle check, so even a call that is about to be ended is
        // drawn once.
        updateData();
        MainApp.getInstance().getProximityListener().startProximitySensor(this);

        // No call is active (this also happens when the service binder is unavailable), so the
        // screen ends itself; endFdCall does not use its view argument.
        if (currentState == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            endFdCall(null);
        } else if (MainApp.askMandatoryPermissions(this)) {
            onAudioModeChange();
            updateAudioQualityIndicator();

            if (mFDInCall && !mFDTimerStarted) {
                startFDCallTimer();
            }
        } else {
            OLog.v(TAG, "No mandatory permissions, Request dialog will be shown");
        }
    }

    /**
     * Falls back to IDLE_OR_DISCONNECTED when the main service binder is not available.
     */
    private DispatchCall.State getCallState() {
        DispatchCall.State currentState = DispatchCall.State.IDLE_OR_DISCONNECTED;
        final MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        if (mainServiceBinder != null) {
            currentState = mainServiceBinder.getDispatchDetailState();
        }
        return currentState;
    }

    @Override
    public void onPause() {
        OLog.v(TAG, "onPause");
        super.onPause();
        // Sensor and quality listener are released while hidden; onResume starts the sensor again
        // and re-registers for scores through updateAudioQualityIndicator.
        MainApp.getInstance().getProximityListener().stopProximitySensor(this);
        MainApp.getInstance().getIpDispatch().unregisterForListenerAudioQualityScore(mHandler);

        if (mAsyncAudioQuality != null) {
            mAsyncAudioQuality.cancel(false);
        }
        // onResume recomputes mFDInCall from the dispatch state.
        mFDCaller = false;
        mFDInCall = false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean isVolumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP);

        if (isVolumeKey) {
            // Outside an active call a volume key only stops the tone being played, then falls
            // through to default handling.
            if (!mFDInCall) {
                NDMAudioManager.getInstance().stopTone();
            } else {
                // Set the native volume level ourselves
                int volumeIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    volumeIndex--;

                    if (volumeIndex < 0) {
                        volumeIndex = 0;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    volumeIndex++;

                    if (volumeIndex > mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                        volumeIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    }
                }

                // The clamped index is applied to the native layer and saved under
                // "preference_fd_volume".
                NdmRil.mNdmClient.setNativeVolume(volumeIndex);

                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                prefs.edit()
                        .putInt("preference_fd_volume", volumeIndex).apply();
            }
        }

        // The key is never consumed here, so the platform still gets its default handling after
        // the native volume is set.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Update all the fields in the UI.
     */
    private void updateData() {
        final ContentResolver resolver = getContentResolver();

        // Remote ringing counts as in-call for the buttons, so the answer/reject set is shown only
        // when neither flag is set.
        if (mFDInCall || mFDRemoteRinging) {
            mInCallButtonsLayout.setVisibility(View.VISIBLE);
            mReceiveCallButtonsLayout.setVisibility(View.GONE);
        } else {
            mInCallButtonsLayout.setVisibility(View.GONE);
            mReceiveCallButtonsLayout.setVisibility(View.VISIBLE);
        }

        if (!mFDTimerStarted) {
            // Before the timer runs, a caller in full duplex sees the ringing text and a callee
            // sees the connecting text; outside full duplex the ringing text is shown.
            if (mFDInCall) {
                mTime.setText((mFDCaller) ? R.string.fd_ringing
                        : R.string.fd_connecting);
            } else {
                mTime.setText(R.string.fd_ringing);
            }
        } else {
            mTime.setText(formatDuration(getCallDuration()));
        }

        if (mMuteMode) {
            mMuting.setImageResource(R.drawable.fd_mute);
        } else {
            mMuting.setImageResource(R.drawable.fd_unmute);
        }

        OLog.v(TAG, "mNumber is:" + mNumber);

        // With an empty number nothing is looked up, and the name and number labels keep their
        // earlier text.
        if (!TextUtils.isEmpty(mNumber)) {
            mUfmi.setText(mNumber);
            Cursor cursor = null;

            try {
                // try to get the contact from the number
                final Uri myUri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),
                        "data");
                final String sortBy = "display_name COLLATE LOCALIZED ASC";
                final String where = "(mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/vnd.iden20.profile')  AND data1=?";
                final String[] whereArgs = new String[]{Uri.encode(mNumber)};

                // Without contacts permission the cursor stays null, so the name label falls back
                // to the number.
                if (PermissionManager.hasContactsPermissions(this)) {
                    if (DeviceProfile.mPttCapable) {
                        cursor = resolver.query(myUri,
                                NATIVE_CONTACTS_SUMMARY_PROJECTION, where, whereArgs, sortBy);
                    } else {
                        cursor = resolver.query(myUri,
                                CONTACTS_SUMMARY_PROJECTION, where, whereArgs, sortBy);
                    }
                } else {
                    OLog.v(TAG, "Contact permission has not been granted to updateData");
                }

                // When several contacts share the number, the first by sorted display name is
                // used.
                if (cursor != null && cursor.moveToFirst()) {
                    mPersonId = cursor.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX);

                    if (mPersonId > 0) {
                        final Bitmap bitmap = ContactUtils.loadContactPhoto(this, mPersonId);

                        // If no photo loads, the placeholder set in onCreate stays.
                        if (bitmap != null) {
                            setCallerImage(bitmap);
                        }
                    }

                    mName.setText(cursor.getString(SUMMARY_NAME_COLUMN_INDEX));
                } else {
                    mName.setText(mNumber);
                }
            } finally {
                // The finally block closes the cursor even if reading a column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Whole seconds since the start, truncated; for example, 61,900 ms elapsed gives 61.
     */
    private long getCallDuration() {
        if (mFDCallStartTime != 0) {
            return (System.currentTimeMillis() - mFDCallStartTime) / 1000;
        }

        return 0;
    }

    /**
     * Formats a duration in seconds to a minutes:seconds string
     */
    private String formatDuration(final long durationInSeconds) {
        // For example, 125 gives 2 minutes and 5 seconds, shown as "2:05", and 45 gives "0:45".
        // Minutes are not folded into hours, so 3725 gives "62:05".
        long minutes = 0;
        long seconds = durationInSeconds;

        if (durationInSeconds >= 60) {
            minutes = durationInSeconds / 60;
            seconds -= minutes * 60;
        }

        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Click handler that flips the microphone mute and its icon and copies the new state to
     * PrivateCallActivity.mFDCallMuted.
     */
    public void toggleMute(final View view) {
        mMuteMode = !mMuteMode;
        NDMAudioManager.getInstance().muteMicrophone(mMuteMode);

        if (mMuteMode) {
            mMuting.setImageResource(R.drawable.fd_mute);
        } else {
            mMuting.setImageResource(R.drawable.fd_unmute);
        }

        PrivateCallActivity.mFDCallMuted = mMuteMode;
    }

    /**
     * Click handler; while Bluetooth is connected the route is chosen from the popup in
     * speakerButtonBTModeClickListener instead.
     */
    public void toggleSpeaker(final View view) {
        // do not change audio route if BT is connected
        if (!NDMAudioManager.getInstance().isBluetoothConnected()) {
            mAudioModeManager.toggleSpeaker_icon();
        }
    }

    /**
     * Stops the timer and the quality updates, asks PrivateCallActivity to end the call when one
     * exists, then finishes. The view may be null, as onResume calls it.
     */
    public void endFdCall(final View view) {
        mTime.setText(R.string.fd_endcall);
        cancelFDCallTimer();
        mCurrentAudioQuality = AudioQuality.UNKNOWN;

        if (mAsyncAudioQuality != null) {
            mAsyncAudioQuality.cancel(false);
        }

        MainApp.getInstance().getIpDispatch().unregisterForListenerAudioQualityScore(mHandler);

        final PrivateCallActivity pvc = PrivateCallActivity.getInstance();

        if (pvc != null) {
            pvc.endCall();
        }

        finish();
    }

    /**
     * Returns null before the first onCreate and after onDestroy of the current screen.
     */
    public static FullDuplexActivity getInstance() {
        return sInstance;
    }

    /**
     * Back is ignored, so the screen leaves through end, accept, reject, dismissAcceptCall or the
     * idle check in onResume.
     */
    @Override
    public void onBackPressed() {
        // Nothing to do, prevent from finishing the Activity.
    }

    /**
     * When this side supports quality reporting and the partner also does, an unknown quality is
     * first assumed GOOD. Any known quality is shown again before the elapsed time starts.
     */
    public void startFDCallTimer() {
        if (mIsSelfAudioQualityCapable) {
            if (mIsTargetAudioQualityCapable && mCurrentAudioQuality == AudioQuality.UNKNOWN) {
                mCurrentAudioQuality = AudioQuality.GOOD;
            }

            // Display last AudioQuality for every AudioQuality update restart
            if (mCurrentAudioQuality != AudioQuality.UNKNOWN) {
                updateUiAudioQuality(mCurrentAudioQuality);
            }
        }

        // No start time known yet, start counting now
        if (mFDCallStartTime == 0) {
            mFDCallStartTime = System.currentTimeMillis();
        }

        mFDTimerStarted = true;
        mTime.setText(formatDuration(getCallDuration()));

        // A cancelled Timer cannot be reused, so the old one is cancelled and a new one is
        // created; otherwise two timers would both post ticks.
        if (mFDTimer != null) {
            mFDTimer.cancel();
            mFDTimer.purge();
        }

        mFDTimer = new Timer();
        // First tick after 1000 ms, then every 1000 ms.
        mFDTimer.schedule(new FDTimerTask(), 1000, 1000);
    }

    /**
     * Keeps mFDCallStartTime, so a later start resumes the same count unless onResume has zeroed
     * it.
     */
    public void cancelFDCallTimer() {
        mFDTimerStarted = false;

        if (mFDTimer != null) {
            mFDTimer.cancel();
            mFDTimer.purge();
        }
    }

    @Override
    public void onFaceplant(final boolean state) {
        OLog.i(TAG, "onFaceplant, state = " + state);

        // Sensor covered with the speaker off: the call controls are hidden behind the touch-lock
        // overlay in fullscreen, and the lock image appears 300 ms later.
        if (state && !mSpeakerMode) {
            mFDOverlay.setVisibility(View.GONE);
            mTouchLockImage.setVisibility(View.GONE);
            mTouchLockOverlay.setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTouchLockImage.setVisibility(View.VISIBLE);
                }

            }, 300);
        } else {
            // Sensor uncovered (or speaker on): wake state 2 is requested, then wake state 1 after
            // 250 ms. The call controls come back at once, while fullscreen and the overlay are
            // removed after 200 ms.
            MainApp.requestWakeState(2);
            final Handler wakeLockHandler = new Handler();
            wakeLockHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainApp.requestWakeState(1);
                }
            }, 250);

            mTouchLockImage.setVisibility(View.GONE);
            mFDOverlay.setVisibility(View.VISIBLE);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mTouchLockOverlay.setVisibility(View.GONE);
                }
            }, 200);
        }
    }

    @Override
    public void onAudioModeChange() {
        // The layout may lack the speaker button, in which case nothing changes.
        final ImageButton speakerButton = (ImageButton) findViewById(R.id.fd_speaker);

        if (speakerButton != null) {
            final int activePath = NDMAudioManager.getInstance().getActivePath();

            // Path 0 shows speaker off, 1 speaker on, 2 headset with the button status set to
            // false, and 3 Bluetooth connected; any other value is only logged.
            switch (activePath) {
                case 0:
                    speakerButton.setImageResource(R.drawable.fd_speaker_off);
                    ImageUtils.setImageStatus(this, true, speakerButton);
                    break;
                case 1:
                    speakerButton.setImageResource(R.drawable.fd_speaker_on);
                    ImageUtils.setImageStatus(this, true, speakerButton);
                    break;
                case 2:
                    speakerButton.setImageResource(R.drawable.fd_headset);
                    ImageUtils.setImageStatus(this, false, speakerButton);
                    break;
                case 3:
                    speakerButton.setImageResource(R.drawable.fd_bluetooth_connected);
                    ImageUtils.setImageStatus(this, true, speakerButton);
                    break;
                default:
                    OLog.e(TAG, "Unknown active path " + activePath);
                    break;
            }

            // The click behaviour is swapped with the route: with Bluetooth a popup lists routes,
            // otherwise a click toggles the speaker.
            if (NDMAudioManager.getInstance().isBluetoothConnected()) {
                speakerButton.setOnClickListener(speakerButtonBTModeClickListener);
            } else {
                speakerButton.setOnClickListener(speakerButtonClickListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        OLog.v(TAG, "onDestroy");
        if (sInstance == this) {
            sInstance = null;
        }

        super.onDestroy();
        // The Timer is cancelled so its thread stops posting ticks after the screen is gone.
        cancelFDCallTimer();

        if (mAudioModeManager != null) {
            mAudioModeManager.unregisterListener(this);
        }

        // Hands the final mute state back for the remaining call handling.
        PrivateCallActivity.mFDCallMuted = mMuteMode;
    }

    /**
     * Passes the current time as the reject time and finishes even when no PrivateCallActivity
     * exists.
     */
    public void rejectCall(final View view) {
        final PrivateCallActivity pvc = PrivateCallActivity.getInstance();

        if (pvc != null) {
            pvc.rejectFDCall(System.currentTimeMillis());
        }

        finish();
    }

    /**
     * Passes the current time as the accept time and finishes this screen even when no
     * PrivateCallActivity exists.
     */
    public void acceptCall(final View view) {
        final PrivateCallActivity pvc = PrivateCallActivity.getInstance();

        if (pvc != null) {
            pvc.acceptFDCall(System.currentTimeMillis());
        }

        finish();
    }

    /**
     * Shows the speaker_mode_menu popup centred on the speaker button; the chosen item goes to
     * mSpeakerPopupListener.
     */
    View.OnClickListener speakerButtonBTModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final View speakerView = findViewById(R.id.fd_speaker);
            final PopupMenu popupMenu = new PopupMenu(FullDuplexActivity.this, speakerView, Gravity.CENTER);
            popupMenu.inflate(R.menu.speaker_mode_menu);
            popupMenu.setOnMenuItemClickListener(mSpeakerPopupListener);
            popupMenu.show();
        }
    };

    PopupMenu.OnMenuItemClickListener mSpeakerPopupListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // The menu item id is handed to audioRouteChange as the requested route, and true
            // marks the click as handled.
            mAudioModeManager.audioRouteChange(item.getItemId());
            return true;
        }
    };

    View.OnClickListener speakerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Bluetooth is checked again at click time, because it may have connected after this
            // listener was attached.
            if (!NDMAudioManager.getInstance().isBluetoothConnected()) {
                mAudioModeManager.toggleSpeaker_icon();
            }
        }
    };

    /**
     * Finishes without telling PrivateCallActivity, unlike acceptCall and rejectCall.
     */
    public void dismissAcceptCall() {
        finish();
    }

    /**
     * A function to update the call slot's caller image with new drawable from resource id.
     *
     * @param drawableRes The new caller image's drawable resource id
     */
    private void setCallerImage(@DrawableRes final int drawableRes) {
        // The cast expects the resource to be a bitmap drawable; a null drawable leaves the
        // current picture.
        final BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, drawableRes);

        if (drawable != null) {
            setCallerImage(drawable.getBitmap());
        }
    }

    /**
     * A function to update the call slot's caller image with a new bitmap.
     *
     * @param drawableBitmap the new bitmap to be used
     */
    private void setCallerImage(final Bitmap drawableBitmap) {
        // A null bitmap is ignored, so the previous picture stays.
        if (drawableBitmap != null) {
            final RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(getResources(), drawableBitmap);
            img.setAntiAlias(true);
            img.setCircular(true);

            mPhotoView.setImageDrawable(img);
        }
    }

    /**
     * Shows the indicator and records the quality, then maps GOOD, FAIR and POOR to their text and
     * colour. Any other value, UNKNOWN included, is shown as good. The colour tints the halo
     * through SRC_ATOP.
     */
    public void updateUiAudioQuality(final AudioQuality audioQuality) {
        mAudioQualityText.setVisibility(View.VISIBLE);
        mHaloView.setVisibility(View.VISIBLE);

        String currentQuality;
        int color;
        mCurrentAudioQuality = audioQuality;

        switch (audioQuality) {
            case GOOD:
                currentQuality = getString(R.string.audio_quality_good);
                color = R.color.audio_quality_good;
                break;

            case FAIR:
                currentQuality = getString(R.string.audio_quality_fair);
                color = R.color.audio_quality_fair;
                break;

            case POOR:
                currentQuality = getString(R.string.audio_quality_poor);
                color = R.color.audio_quality_poor;
                break;

            default:
                currentQuality = getString(R.string.audio_quality_good);
                color = R.color.audio_quality_good;
                break;
        }

        mAudioQualityText.setText(getString(R.string.call_quality_message, currentQuality));
        mHaloView.setColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_ATOP);
    }

    private void updateAudioQualityIndicator() {
        // Capability lookups run off the main thread, and each call replaces the task kept in
        // mAsyncAudioQuality.
        mAsyncAudioQuality = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                final CapabilityManager capabilityManager = CapabilityManager.getInstance(FullDuplexActivity.this);
                mIsSelfAudioQualityCapable = capabilityManager.isSelfFdAudioQualityCapable();
                mIsTargetAudioQualityCapable = !TextUtils.isEmpty(mNumber) && capabilityManager.isTargetFdAudioQualityCapable(mNumber);

                // Registration needs a non-empty number and self capability only; partner
                // capability just lets startFDCallTimer assume GOOD.
                return !TextUtils.isEmpty(mNumber) && mIsSelfAudioQualityCapable;
            }

            @Override
            protected void onPostExecute(final Boolean isCapable) {
                super.onPostExecute(isCapable);

                // Scores are requested only if the task is still wanted, so a task cancelled
                // during the lookup registers nothing.
                if (isCapable && !isCancelled()) {
                    MainApp.getInstance().getIpDispatch().registerForListenerAudioQualityScore(mHandler, AUDIO_QUALITY_SCORE, null);
                }
            }
        }.execute();
    }

    /**
     * Helper class that updates the Full Duplex in call timer.
     */
    class FDTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts a message and leaves the view update to
         * mHandler.
         */
        @Override
        public void run() {
            mHandler.sendEmptyMessage(FD_CALLTIME_UPDATE);
        }
    }

    /**
     * Switches the screen to the connected state with the given start time. It redraws, checks
     * quality capability again and starts the timer unless it is already running; a start time of
     * 0 makes the timer count from now.
     */
    public void showInCallUi(final long callStartTime) {
        mFDInCall = true;
        mFDRemoteRinging = false;
        mFDCallStartTime = callStartTime;

        updateData();
        updateAudioQualityIndicator();

        if (!mFDTimerStarted) {
            startFDCallTimer();
        }
    }
}
