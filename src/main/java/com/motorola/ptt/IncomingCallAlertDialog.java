/*
 * Shows an incoming call alert as a non-cancelable dialog with three actions: a private call, a
 * full-duplex call, or dismiss; the PTT key also places the private call. onStart starts an
 * asynchronous caller-info lookup, reads tone preferences, arms two alarms (one that clears the
 * alert after 15 minutes, one that stops the tone shortly after the configured duration), replays
 * the tone every 15 seconds, requests audio focus and watches phone state. onStop undoes this: it
 * cancels the alarms and queued replays, releases audio focus and stops listening. onQueryComplete
 * later fills in the caller name and photo, falling back to MyInfo data when the contact has no
 * name.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

public class IncomingCallAlertDialog extends AlertDialog implements CallerInfoAsyncQuery.OnQueryCompleteListener {

    private static final String TAG = "CallAlertDialogImp";

    /**
     * Interval between tone replays; the tone duration divided by this value gives the number of
     * replays queued in setTimer.
     */
    private static final int ALERT_TIME_REPEAT = 15 * 1000; // millisec

    /**
     * Delay before the DISMISS_INCALL_ALERT alarm fires, 900 000 ms or 15 minutes after onStart.
     */
    private static int sCallAlertClearTimeout = 900 * 1000; // millisec

    private AlarmManager mAlarmManager = null;

    private PendingIntent mDialogTimerOutIntent = null;

    private PendingIntent mRingtoneTimerOutIntent = null;

    private PendingIntent mRingtoneRepeatIntent = null;

    private AudioManager mAudioMgr = null;

    private int mRingtoneId; /* Ringtone id from preference */

    private View mContentView = null;

    /**
     * Set by reloadView and cleared by mtDialogClosed; isShowingMtDialog exposes it to callers.
     */
    private boolean showingMTDialog = false;

    /* Alert Dialog's custom view fields */
    private TextView mCallerNameView;

    private TextView mTvCallerInfo;

    private ImageView mPhotoView;

    /* Alert Dialog attributes needed for processing */
    private int mAlertRingtoneTimeout = 60 * 1000;// millisec

    private Runnable mAlertRingtoneRunnable;

    private Handler mAlertRingtoneHandler;

    private PttPhotoLoader mPhotoLoader;

    private TelephonyManager mTelephonyMgr; /* Telephony service Mgr */

    /* Called Party's name from contacts, if available */
    private String mCallerName;

    /* Caller's Private number */
    private String mNumber;

    private Context mContext;

    private KeyguardManager mKeyguardManager;

    public IncomingCallAlertDialog(Context context, String number,
            boolean isCallAlertBackgroundActivity) {
        super(context);
        mNumber = number;
        // The application context is held because it is used for broadcasts, alarms and dialing
        // after the dialog has closed.
        mContext = context.getApplicationContext();

        if (isCallAlertBackgroundActivity) {
            // With the background-activity flag, the window gets a toast type on API 23 and later
            // or a system alert type earlier, so the dialog uses its own window type rather than
            // an activity window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Back cannot close the alert; it ends only through a button, the PTT key, a phone call,
        // or the dismiss alarm.
        setCancelable(false);

        /* Init the dialog here */
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.make_dc),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The positive button does not call dismiss or stopAlertRingtone itself;
                        // AlertDialog closes on a button click, and onStop then stops the tone and
                        // cancels the timers.
                        mtDialogClosed();
                        startDCCall(mContext);
                    }
                });

        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.fd_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopAlertRingtone();
                        mtDialogClosed();
                        CallAlertBackgroundActivity.recentlyClosed();
                        startFDCall(mContext);
                        dismiss();
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dismiss_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopAlertRingtone();
                        mtDialogClosed();
                        Intent i = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        dismiss();
                    }
                });

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;

                if (PttUtils.isPttKeycode(keyCode, mContext)) {
                    // Every down event of the PTT key is consumed, but only the first one (repeat
                    // count 0) dials, so holding the key places one call; up events return false
                    // and pass on.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        result = true;
                        if (event.getRepeatCount() == 0) {
                            startDCCall(mContext);
                            mtDialogClosed();
                            dismiss();
                        }
                    }
                }

                return result;
            }
        });

        LayoutInflater i = LayoutInflater.from(context);
        mContentView = i.inflate(R.layout.call_alert_mt, null);
        setView(mContentView);

        setTitle(context.getString(R.string.alert_label));
        setIcon(R.drawable.sym_action_mlink_alert);

        /* Get dialog views and adjust accordingly */
        mCallerNameView = (TextView) mContentView.findViewById(R.id.ca_mt_name);
        mPhotoView = (ImageView) mContentView.findViewById(R.id.picture_id);
        mPhotoLoader = MainApp.getInstance().getPhotoLoader();
        mTvCallerInfo = (TextView) mContentView.findViewById(R.id.ca_mt_infor);

        // Must run after mPhotoView is found above, since it resizes that view's layout params.
        adjustPhotoSize();
    }

    @Override
    public void onStart() {
        // The lookup is asynchronous; its result reaches onQueryComplete, which may run after
        // reloadView below has already shown the number.
        ContactUtils.startGetCallerInfo(mContext, mNumber, this, null);

        mCallerName = null;

        super.onStart();

        MainApp.requestWakeState(2);

        getPreference();
        // getPreference must come first because setTimer reads the tone id and duration that it
        // loads.
        setTimer();

        // Listening for call state lets a ringing or off-hook phone call close this alert.
        if (mPhoneStateListener != null) {
            mTelephonyMgr.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

        reloadView();

        Intent i = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_QUEUE");
        i.putExtra("address", mNumber);
        // Announces the queued alert with the caller's address to local broadcast receivers.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

        // show "receiving" color
        if (MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder()
                    .updatePttLedStatus(3);
        }
    }

    @Override
    public void onStop() {
        CallAlertBackgroundActivity.stop();
        super.onStop();

        cancelTimer();
        // Runs on every dismissal path, which covers the positive button and the PTT key that do
        // not stop the tone themselves.
        stopAlertRingtone();

        if (mPhoneStateListener != null) {
            mTelephonyMgr.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        DispatchConnection c = ipDispatch.getForegroundDispatchCall().getConnection();
        // The wake state is released only when no other live call holds the foreground: no
        // connection, a dead one, or the call alert connection itself.
        if (c == null || !c.isAlive() || c instanceof CallAlertConnection) {
            MainApp.requestWakeState(0);
        }

        if (MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
        }
    }

    public void updateDialog(String phoneNumber) {
        mNumber = phoneNumber;
    }

    public void dismissPre() {
        super.dismiss();
    }

    private void reloadView() {
        View v = mContentView;
        if (mContentView != null) {
            setTitle(v.getResources().getString(R.string.alert_label));

            Button bt = getButton(BUTTON_POSITIVE);
            bt.setText(v.getContext().getString(R.string.make_dc));

            bt = getButton(BUTTON_NEUTRAL);
            bt.setText(v.getContext().getString(R.string.fd_label));

            bt = getButton(BUTTON_NEGATIVE);
            bt.setText(v.getContext().getString(R.string.dismiss_label));

            // With no known name, the number is shown as the name and the second line is cleared;
            // otherwise the name is shown with the number beneath, prefixed by a space.
            if ((mCallerName == null) || (mCallerName.trim().equals(""))) {
                mCallerName = mNumber;
                mTvCallerInfo.setText("");
            } else {
                mTvCallerInfo.setText(" " + mNumber);
            }
            mCallerNameView.setText(mCallerName);

            // Resets the picture to the default contact image; onQueryComplete may replace it with
            // the contact photo.
            mPhotoView.setImageDrawable(v.getResources().getDrawable(
                    R.drawable.ic_contact_picture_180_holo_dark));

            showingMTDialog = true;
        }
    }

    private void setTimer() {
        Intent dialogTimeroutIntent = (new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT"))
                .setClass(mContext, CallAlertReceiver.class);
        // The dismiss and tone-stop PendingIntents share request code 0 but carry different
        // actions, so they stay separate; FLAG_UPDATE_CURRENT reuses an existing one for the same
        // action.
        mDialogTimerOutIntent = PendingIntent
                .getBroadcast(mContext, 0, dialogTimeroutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact is used from KitKat on; on older versions set already fires at the given
            // time.
            mAlarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis()
                    + sCallAlertClearTimeout, mDialogTimerOutIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
                    + sCallAlertClearTimeout, mDialogTimerOutIntent);
        }

        OLog.d(TAG, "mAlertRingtoneTimeout = " + mAlertRingtoneTimeout + "ms");
        if (mAlertRingtoneTimeout > 0) {
            Intent ringtoneTimerOutIntent = (new Intent(
                    "com.motorola.ptt.STOP_INCALL_ALERT_TONE"))
                    .setClass(mContext, CallAlertReceiver.class);
            mRingtoneTimerOutIntent = PendingIntent
                    .getBroadcast(mContext, 0, ringtoneTimerOutIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            /*
             * alert tone has a limit time, so stop ringtone 500ms later when
             * timeout
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // With the default 60 000 ms duration, the tone-stop alarm fires 60 500 ms after
                // onStart, half a second after the last replay is queued.
                mAlarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis()
                        + mAlertRingtoneTimeout + 500, mRingtoneTimerOutIntent);
            } else {
                mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
                        + mAlertRingtoneTimeout + 500, mRingtoneTimerOutIntent);
            }
        }

        mAlertRingtoneHandler = new Handler();
        mAlertRingtoneRunnable = new Runnable() {
            public void run() {
                startAlertRingtone();
            }
        };

        // Plays the tone once immediately; the loop below queues the repeats.
        startAlertRingtone();

        // replay the alert tone every ALERT_TIME_REPEAT ms until the timeout
        for (int k = 1; k <= (mAlertRingtoneTimeout / ALERT_TIME_REPEAT); k++) {
            mAlertRingtoneHandler.postDelayed(mAlertRingtoneRunnable, k * ALERT_TIME_REPEAT);
        }

        int streamType = AudioManager.STREAM_RING;
        // Devices whose manufacturer matches the checked name take focus on the notification
        // stream; all others use the ring stream.
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
            streamType = AudioManager.STREAM_NOTIFICATION;
        }

        // The transient focus is released in stopAlertRingtone.
        mAudioMgr.requestAudioFocus(mAudioFocusListener, streamType,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void cancelTimer() {
        // Assumes setTimer has run, since this PendingIntent is created there.
        mAlarmManager.cancel(mDialogTimerOutIntent);
        if (mRingtoneTimerOutIntent != null) {
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
        }
    }

    public boolean startAlertRingtone() {
        PttTonePlayer.startTone(mContext, mRingtoneId);
        return true;
    }

    public void stopAlertRingtone() {
        // Removes every queued replay, because all were posted with this one runnable.
        mAlertRingtoneHandler.removeCallbacks(mAlertRingtoneRunnable);
        if (mRingtoneTimerOutIntent != null) {
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
        }
        // The tone is left playing if a dispatch call is active, but the replays, the stop alarm
        // and audio focus are released in either case.
        if (!PttUtils.isDispatchCallActive()) {
            PttTonePlayer.stopTone();
        }
        mAudioMgr.abandonAudioFocus(mAudioFocusListener);
    }

    public void mtDialogClosed() {
        showingMTDialog = false;
    }

    public boolean isShowingMtDialog() {
        return showingMTDialog;
    }

    /* Listen to Phone state for hibernating alert */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Any ringing or off-hook state closes the alert; idle is ignored.
            switch (state) {
                /*
                 * A ringing or off-hook state has been detected. This means one
                 * must hibernate the Call Alert Dialog for the duration of the
                 * GSM call.
                 */
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    /*
                     * At this point we need to stop the tone and call
                     * mtDialogClosed() so that the current call alert dialog is
                     * advised of the GSM call
                     */
                    stopAlertRingtone();
                    mtDialogClosed();

                    /* We do this so the beep stops while on call */
                    dismiss();
                    break;

                default: /* IDLE */
                    break;
            }
        };
    };

    /* Logs audio focus changes */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Only logs focus changes; losing focus does not stop the tone.
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    OLog.i(TAG,
                            "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    OLog.i(TAG, "PttMTCallAlert: received AUDIOFOCUS_GAIN");
                    break;
                default:
                    OLog.e(TAG, "PttMTCallAlert: Unknown audio focus change code");
                    break;
            }
        }
    };

    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        // Fall back to the newest MyInfo when the contact has no name
        if (ci == null || TextUtils.isEmpty(ci.name)) {
            final MyInfo myInfo = MyInfoManager.getInstance().getNewestMyInfo(mContext, mNumber);
            if (myInfo == null) {
                return;
            }
            ci = new CallerInfoAsyncQuery.CallerInfo();
            ci.name = myInfo.getName();
            ci.isMyInfo = true;
        }

        mCallerName = ci.name;

        // A blank name here keeps the number as the caller name; the name view is left as
        // reloadView set it.
        if ((mCallerName == null) || (mCallerName.trim().equals(""))) {
            mCallerName = mNumber;
            mTvCallerInfo.setText("");
        } else {
            mCallerNameView.setText(mCallerName);
            mTvCallerInfo.setText(" " + mNumber);
        }

        // The photo is loaded only for a positive contact id; otherwise, or when loading returns
        // null, the default image stays.
        if (ci.person_id > 0) {
            Bitmap bmp = ContactUtils.loadContactPhoto(getContext(), ci.person_id);
            if (bmp != null) {
                mPhotoView.setImageBitmap(bmp);
            }
        }
    }

    private void getPreference() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        if (pref != null) {
            // The stored tone index is offset by 12 to get the id passed to PttTonePlayer, e.g. a
            // stored 0 plays tone 12; with no stored values the id is 12 and the duration 60 000
            // ms.
            mRingtoneId = (pref.getInt("alerttoneId", 0)) + 12;
            mAlertRingtoneTimeout = pref.getInt("alertdurationId", 60000);
        }
    }

    private void startDCCall(Context context) {
        PttUtils.dialPrivate(context, mNumber);
        // Both call paths broadcast the same dismiss action after dialing.
        Intent i = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    void startFDCall(Context context) {
        PttUtils.dialFullDuplex(context, mNumber);
        Intent i = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void adjustPhotoSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int w = (int) (wm.getDefaultDisplay().getWidth() * 0.35);
        @SuppressWarnings("deprecation")
        int h = (int) (wm.getDefaultDisplay().getHeight() * 0.25);
        ViewGroup.LayoutParams lp = mPhotoView.getLayoutParams();
        // The photo is a square sized to the smaller of 35% of the display width and 25% of its
        // height, e.g. 1080x1920 gives 378 and 480, so 378 pixels.
        lp.width = lp.height = w > h ? h : w;
        mPhotoView.setLayoutParams(lp);
    }
}
