/*
 * Records, stores and sends push-to-talk voice notes for a private call screen, and resends notes
 * that earlier could not be sent. A press on the record button first makes sure the target's
 * capabilities are known, polling once a second while a check runs, and then starts recording
 * under a one-second timer capped at 60 seconds. A release or the cap stops recording; the user
 * then chooses to send or discard. Sent notes are written as a conversation event plus a media
 * row, then posted over the IP dispatch or parked under a status (Pending, NeedCapabilityCheck,
 * CheckingCapabilities, Resend) that the resend methods later query. Most state is static and
 * shared, and timer threads hand work to mHandler so that screen updates run on the handler's
 * thread.
 */
package com.motorola.ptt.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields are static, so every instance and every caller reads and writes one shared recording
 * and sending state; the constructor resets all of it, so the instance built last defines the
 * current state.
 */
public class VoicenoteUtils {
    
    /**
     * Log tag used for every OLog call in this class.
     */
    static final public String TAG = "VoicenoteUtils";
    
    /**
     * Content-type token for the older voice-note codec; the matching file extension is the next
     * constant.
     */
    static final public String VOICE_NOTES_VSELP_CONTENT_TYPE = "vn";
    /**
     * Extension used by startRecord, with a leading dot added, when the target is not
     * Opus-capable.
     */
    static final public String VOICE_NOTES_VSELP_FILE_EXT = "vnf";
    
    // OPUS audio
    static final public String VOICE_NOTES_OPUS_CONTENT_TYPE = "vhd";

    /**
     * Display kinds accepted by showVNMessage: ERROR shows a short centred toast, DIALOG shows a
     * modal alert.
     */
    static final public int VN_MSG_TYPE_ERROR = 1;
    static final private int VN_MSG_TYPE_DIALOG = 2;
    
    /**
     * Set when a note was stored as Pending for lack of network; cleared by resendPendingVN after
     * its pass.
     */
    static public boolean mPendingVN = false;
    /**
     * Whole seconds recorded so far, advanced by updateTask and reset to 0 by startVNRecordTimer.
     */
    static public int mVNRecordSeconds = 0;
    /**
     * Per-instance recording timer; a cancelled java.util.Timer cannot be rescheduled, so
     * startVNRecordTimer replaces it each time.
     */
    private Timer mVNTimer = null;
    /**
     * True when recording started without a known target capability because there was no network;
     * chooseToSendCurrentVN then checks capability after the fact and clears it.
     */
    static public boolean mVNRecordWithoutCap = false;

    /**
     * True from a successful record press until release, a failed start or a refused invitation;
     * prepareVNSending only starts sending while it is set, so a button released during the
     * capability check ends the attempt.
     */
    static public boolean mVNInProcess = false;
    /**
     * Values for the msgtype argument of showVNMessage; only SEND_INVITATION can hide the dialog's
     * invite button.
     */
    static private final int SEND_VN = 0;
    static private final int SEND_INVITATION = 1;
    
    /**
     * Enforced by updateTask, which sends VN_RECORD_FORCE_RELEASE on the first tick after this
     * many seconds have been counted.
     */
    private static final int VN_RECORD_TIME_LIMIT = 60; //60 seconds
    /**
     * Message codes handled by mHandler; they share one switch with the CHECK_CAPABILITY codes and
     * VN_RESEND_TIMEOUT, so all must stay distinct (currently 0 to 6).
     */
    private static final int VN_RECORD_UPDATED = 0;
    private static final int VN_RECORD_COMPLETED = 1;
    private static final int VN_RECORD_FORCE_RELEASE = 2;
    
    /**
     * Ticks counted by updateCapabilityTask during one capability check, reset by
     * startCheckCapabilityTimer.
     */
    static public int mVNCapabilitySeconds = 0;
    public Timer mVNCapabilityTimer = null;
    /**
     * Set when at least one stored note needs a capability check that could not be sent;
     * resendPendingCapReq clears it.
     */
    static public boolean mVNCapNeeded = false;
    /**
     * Marks that the running capability check was started after recording, so a successful check
     * resends CheckingCapabilities notes instead of starting a recording.
     */
    static public boolean mVNCheckCapAfterRecording = false;
    
    /**
     * Set when stored notes have the Resend status; cleared after resendPostFailedVN's pass.
     */
    static public boolean mResendVN = false;
    /**
     * Guards startVNResendTimer so that only one delayed resend message is queued at a time.
     */
    static public boolean mResendTimerStarted = false;
    /**
     * Seconds; multiplied by 1000 when queued, giving a delay of 600000 ms.
     */
    static private final int VN_RESEND_TIMER = 600; // 10 minutes
    private static final int VN_RESEND_TIMEOUT = 6;

    //contain the vn file name, associated number, cttype
    static public String mCurrentVnFileName = null;
    /**
     * File extension of the current recording, including the leading dot, chosen in startRecord
     * from the target's Opus capability.
     */
    static public String mCtype = null;        

    /**
     * Number of one-second polls before a capability check times out; with the first poll after 1
     * s, the timeout arrives on the fourth tick, about 4 s after the check starts.
     */
    private static final int VN_MAX_CAPABILITY_GET_LENGTH = 3;
    private static final int VN_RECHECK_CAPABILITY_WAIT_LENGTH = 6;
    private static final int CHECK_CAPABILITY_UPDATED = 4;
    private static final int CHECK_CAPABILITY_TIMEOUT = 3;
    private static final int CHECK_CAPABILITY_AFTER_RECORDING_TIMEOUT = 5;

    /**
     * Readable boolean arguments; prepareVNSending is called with !VN_CAP_CHECK_ONGOING from a
     * button press and with VN_CAP_CHECK_ONGOING from each timer poll.
     */
    public static final boolean VN_RECORD_COMPLETE = true;
    public static final boolean VN_CAP_CHECK_ONGOING = true;

    /**
     * True only while the record timer runs (between startVNRecordTimer and cancelVNRecordTimer);
     * onVNRecordReleased stops the recorder only when it is set.
     */
    public static boolean mVNInRecording = false;
    
    /**
     * Wall-clock milliseconds at which the current recording started, passed on as the note's
     * start.
     */
    static public long mCurrentVnStart = 0;
    
    static public ConversationEvent.EventDirection mCurrentVnType;
    /**
     * Address of the private-call target; startRecord and the capability checks read it, so it
     * must be set before a record press.
     */
    static public String mCurrentVnNumber = null;
    
    /**
     * Audio helpers filled in by setVNRecordActivityAndAudio, which must run before any record
     * press, disk-space check or recording.
     */
    private MDTAudioSystem mdt_as;
    private VoiceNote mVoiceNote;
    
    private NdmClient mNdmClient;
    
    /**
     * Static, so the context, activity and resources of the latest instance serve every caller.
     */
    static public Context mVNContext = null;
    static public PrivateCallActivity mPCActivity;
    static public Resources mVNResource = null;
    
    /**
     * Last base file name and its repeat count, used by generateVoiceNoteFileName to keep names
     * made within the same second distinct.
     */
    static private String mLastVNName = null;
    static private int mVNFileNameSeqNumber = 0;
    
    /**
     * Status the current note will be stored with; Resending marks a user-requested resend of an
     * existing file, which updates its row instead of inserting one.
     */
    static public Media.MediaStatus mCurrentVNStatus;

    /**
     * Resets every shared flag, counter and timer reference so that no state from an earlier
     * instance leaks in, then starts a background scan for stored notes still waiting to go out.
     */
    public VoicenoteUtils(Context context) {
        mVNContext = context;
        mPCActivity = null;
        mVNResource = mVNContext.getResources();
        
        mCurrentVnNumber = null;
        mCurrentVnFileName = null;
        mCurrentVnType = ConversationEvent.EventDirection.Incoming;
        mCurrentVNStatus = Media.MediaStatus.Pending;
        mCurrentVnStart = 0;
        
        mPendingVN = false;
        mVNInProcess = false;
        mVNInRecording = false;
        mVNRecordSeconds = 0;
        mVNCapabilitySeconds = 0;
        
        mVNTimer = null;
        mVNCapabilityTimer = null;
        
        mVNRecordWithoutCap = false;
        mVNCheckCapAfterRecording = false;
        mVNCapNeeded = false;
        mResendTimerStarted = false;
        
        //check for stored voice notes still waiting to be sent
        initializeVNPendingStatus(mVNContext);
    }

    /**
     * Entry point for the record-button press: it stops any voice-note playback or recording
     * first, keeps the device awake and locks volume keys, then hands off to the capability check.
     * When the microphone is busy, only an error toast is shown and no state changes.
     */
    public void onVNRecordPressed() {
        if (MDTAudioSystem.getInstance().isMicAvailable()) {
            mVoiceNote.stop();
            mVNInProcess = true;
            
            MainApp.requestWakeState(2);
    
            if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
                mPCActivity.enableVolumeControl(false);
            }

            // Passing false means no check is running yet, so prepareVNSending may start one.
            prepareVNSending(!VN_CAP_CHECK_ONGOING);
        } else {
            showVNMessage(R.string.error_mic_is_being_used, VoicenoteUtils.VN_MSG_TYPE_ERROR);
        }        
    }

    /**
     * Entry point for the button release, also used by forceVNRecordRelease. Clearing mVNInProcess
     * first stops a capability poll still in flight from starting a recording after the finger is
     * lifted.
     */
    public void onVNRecordReleased() {
        mVNInProcess = false;

        if (mVNInRecording) {
            if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
                mPCActivity.setVNRecordButtonDisabled();
            }
            // Stopping the recorder before queuing VN_RECORD_COMPLETED lets the handler check the
            // finished file.
            stopRecord();
            mHandler.sendEmptyMessage(VN_RECORD_COMPLETED);
        }
        
        // Undoes the wake request made on press and restores volume control, even when no
        // recording ran.
        MainApp.requestWakeState(0);
        
        if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
            mPCActivity.enableVolumeControl(true);
        }
    }
    
    /**
     * Binds the screen and the audio singletons; it has to be called before a press, because
     * onVNRecordPressed, startRecord and isDiskSpaceSufficient use the fields set here.
     */
    public void setVNRecordActivityAndAudio(Activity activity) {
        mPCActivity = (PrivateCallActivity)activity;
        
        mVoiceNote = VoiceNote.getVoiceNoteInstance();
        mNdmClient = NdmRil.mNdmClient; 
        
        mdt_as = MDTAudioSystem.getInstance();
    }    

    /**
     * Drops the screen reference so that later UI calls are skipped; the recording state is left
     * untouched.
     */
    public void setVNRecordActivityEmpty() {
        mPCActivity = null;
    }    
        
    /**
     * Decides the next step from the target's capability state. Invalid capabilities on a fresh
     * press start a network check and a one-second poll, or without network record at once and
     * defer the check. Each poll re-enters with true; while capabilities are still invalid it does
     * nothing and waits for the next poll or the timeout. Once capabilities are valid the poll is
     * stopped, and the caller either resends after-recording notes or, if the button is still
     * held, moves on to sending.
     */
    public void prepareVNSending(boolean cap_chk_ongoing) {
        if (!CapabilityManager.getInstance(mVNContext).areTargetCapabilitiesValid(
                mCurrentVnNumber,
                2)) {
            // No valid capability is available
            if (!cap_chk_ongoing) {
                if (MainApp.getInstance().isNetworkAvailable()) {
                    CapabilityManager.getInstance(mVNContext).checkTargetCapability(mCurrentVnNumber);
                
                    startCheckCapabilityTimer();
                } else {
                    mVNRecordWithoutCap = true;
                    handleVNRecording();
                }
            }
        } else {
            if (cap_chk_ongoing) {
                cancelCheckCapabilityTimer();
            }
            if (mVNCheckCapAfterRecording) {
                mVNCheckCapAfterRecording = false;
                resendCheckCapVN(mVNContext);
            } else {
                if (mVNInProcess) {
                    handleVNSending();
                }
            }
        }
    }        
    
    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that created this instance; timer threads and background threads post here so UI changes
     * happen on that thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case VN_RECORD_UPDATED:
                if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
                    // Minutes and zero-padded seconds; for example 75 seconds shows as 1:15.
                    mPCActivity.setTextForVoiceNote(String.format("%d:%02d", mVNRecordSeconds / 60, mVNRecordSeconds % 60));
                }
                break;
            
            case VN_RECORD_COMPLETED:
                // Stops the one-second ticks first so the displayed count is final.
                cancelVNRecordTimer();
                
                if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
                    mPCActivity.setTextForVoiceNote(String.format("%d:%02d", mVNRecordSeconds / 60, mVNRecordSeconds % 60));
                    mPCActivity.setVNRecordButtonEnabled();
                }
                
                File myFile = new File(mCurrentVnFileName);
                // A note is kept only if the file exists, is non-empty and at least one second was
                // counted; a release before the first tick leaves the count at 0, so such a note
                // is reported as empty and deleted.
                if ((myFile != null) && (myFile.exists()) && (myFile.length() > 0)
                    && (mVNRecordSeconds > 0)) {
                    handleVNPost();
                } else {
                    showVNMessage(R.string.vn_emptyfile, VoicenoteUtils.VN_MSG_TYPE_ERROR);
                    if (myFile != null) {
                        deleteVNFile(mCurrentVnFileName);
                    }
                }
                
                break;
            
            case VN_RECORD_FORCE_RELEASE:
                // Reached when updateTask passes the 60-second cap; it follows the same path as a
                // user release.
                forceVNRecordRelease();
                break;
            
            case CHECK_CAPABILITY_TIMEOUT:
                // The capability check got no valid answer within the poll window, so recording is
                // abandoned with a no-capability message.
                cancelCheckCapabilityTimer();
                showVNMessage(R.string.vn_nocap, VoicenoteUtils.VN_MSG_TYPE_ERROR);
                forceVNRecordRelease();
                break;
            
            case CHECK_CAPABILITY_UPDATED:
                // One poll tick: re-evaluates with a check already running, so no new check or
                // timer is started.
                prepareVNSending(VN_CAP_CHECK_ONGOING);
                break;
            
            case CHECK_CAPABILITY_AFTER_RECORDING_TIMEOUT:
                // Sent by resendPendingCapReq after 6 s to give the capability checks it issued
                // time to answer.
                resendCheckCapVN(mVNContext);
                break;

            case VN_RESEND_TIMEOUT:
                // Cleared before the resend so that a later startVNResendTimer can queue another
                // round.
                mResendTimerStarted = false;
                resendPostFailedVN(mVNContext);
                break;

            default:
                break;
            }
        }
    };
        
    /**
     * Called once capabilities are valid. A target that cannot take voice notes gets an invitation
     * dialog, and the press state, wake request and UI are undone as on release; otherwise
     * recording begins.
     */
    public void handleVNSending() {
        if (!CapabilityManager.getInstance(mVNContext).isTargetVNCapable(mCurrentVnNumber)) {
            showVNMessage(R.string.vn_invite, VoicenoteUtils.VN_MSG_TYPE_DIALOG, SEND_INVITATION);
            if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
                mPCActivity.resetPttFragment();
                mPCActivity.enableVolumeControl(true);
            }
            mVNInProcess = false;
            MainApp.requestWakeState(0);
        } else {
            handleVNRecording();
        }
    }
    
    /**
     * On a successful start, the note is marked outgoing and the timer starts, resetting the count
     * so the screen shows 0:00. A failed start has already shown its message in startRecord; only
     * the in-process flag is cleared here.
     */
    public void handleVNRecording() {
        boolean startrec_success = startRecord();
        if (startrec_success) {
            mCurrentVnType = ConversationEvent.EventDirection.Outgoing;

            startVNRecordTimer();
            
            if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
                mPCActivity.setTextForVoiceNote(String.format("%d:%02d", mVNRecordSeconds / 60, mVNRecordSeconds % 60));
            }
        } else {
            mVNInProcess = false;
        }
    }
    
    /**
     * Switches the screen to its send-or-discard state; the user's choice comes back through
     * chooseToSendCurrentVN.
     */
    public void handleVNPost() {
        if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
            mPCActivity.setPttFragmentToSendVn();
        }
        mVNInProcess = false;

    }
    
    /**
     * Applies the user's choice for the current file. With a known capability, the note is posted
     * when the network is up, otherwise stored as Pending. When the capability was never checked
     * (recorded offline, or any resendSelectedFile call), a check is started and the note is
     * stored as CheckingCapabilities, or as NeedCapabilityCheck without network; in that branch
     * postflag stays false. A resend updates the existing row by file path; anything else inserts
     * a new one. Discarding deletes the file.
     */
    public void chooseToSendCurrentVN(boolean send) {
        if (send) {
            // Captured before the branches below overwrite mCurrentVNStatus.
            boolean updateflag = (mCurrentVNStatus == Media.MediaStatus.Resending ? true : false);
            boolean postflag = false;
            
            if (!mVNRecordWithoutCap) {
                if (MainApp.getInstance().isNetworkAvailable()) {
                    OLog.v(TAG, "Network Available");
                    postflag = true;
                    mCurrentVNStatus = Media.MediaStatus.Sending;
                } else {
                    OLog.v(TAG, "Network Not Available");
                    showVNMessage(R.string.vn_nonetwork, VoicenoteUtils.VN_MSG_TYPE_ERROR);
                    mCurrentVNStatus = Media.MediaStatus.Pending;
    
                    // Picked up by resendAtNetworkAvailable or the next startup scan.
                    mPendingVN = true;
                }
            } else {
                //if true, means vn capability was not checked yet
                if (MainApp.getInstance().isNetworkAvailable()) {
                    CapabilityManager.getInstance(mVNContext).checkTargetCapability(mCurrentVnNumber);
                    startCheckCapabilityTimer();
                    mCurrentVNStatus = Media.MediaStatus.CheckingCapabilities;
                    // Makes prepareVNSending, once the poll sees valid capabilities, call
                    // resendCheckCapVN rather than start a new recording.
                    mVNCheckCapAfterRecording = true;
                } else {
                    showVNMessage(R.string.vn_nonetwork, VoicenoteUtils.VN_MSG_TYPE_ERROR);
                    mCurrentVNStatus = Media.MediaStatus.NeedCapabilityCheck;
                    mVNCapNeeded = true;
                }

                // Cleared in both branches so the next recording starts from a known capability
                // state.
                mVNRecordWithoutCap = false;
            }
            
            if (!updateflag) {
                addToVoiceNoteDatabase(mVNContext, mCurrentVnNumber, ConversationEvent.EventDirection.Outgoing,
                                   mCurrentVnStart, mVNRecordSeconds, mCurrentVnFileName, mCurrentVNStatus, "", postflag);            
            } else {
                updateVoiceNoteDatabase(mVNContext, mCurrentVNStatus,
                                    mCurrentVnFileName, "");
            }
        } else {
            deleteVNFile(mCurrentVnFileName);
        }
    }
        
    public boolean isVNRecordingInProgress() {
        return (mVNInProcess);
    }
    
    /**
     * Stores one outgoing or incoming note on a new thread, so the caller never waits on the
     * database or network. The event is stamped with the current time, and its media row is added
     * only when the event insert reports success. When postflag is set, the file is posted to the
     * target afterwards whether or not the insert worked. Any exception is logged and dropped.
     */
    public void addToVoiceNoteDatabase(final Context context, final String number,
            ConversationEvent.EventDirection direction, long start, int duration, 
            final String filename, final Media.MediaStatus status, String vnid, boolean postflag) {
        //Create conversation event
        final ConversationEvent event = new ConversationEvent();
        event.setTimestamp(System.currentTimeMillis());
        event.setType(ConversationEvent.EventType.Media);
        // The subtype is stored as the enum ordinal, so the order of EventMediaSubtype constants
        // must not change.
        event.setSubtype(ConversationEvent.EventMediaSubtype.VoiceNote.ordinal());
        event.setDirection(direction);
        event.setDuration(duration);
        
        final Media media = new Media();
        media.setRemoteId(vnid);
        media.setStatus(status);
        media.setPath(filename);
        
        final boolean local_postflag = postflag;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    ConversationEventDAO dao = new ConversationEventDAO();
                    if (dao.addEvent(context, number, event)) {
                        dao.addMedia(context, event, media);
                    }

                    if (local_postflag) {
                        Dispatch ipDispatch =  MainApp.getInstance().getIpDispatch();
                        if (ipDispatch != null) {
                            ipDispatch.postVoiceNotesToHttpServer(number,filename);
                        } else {
                            OLog.v(TAG, "IpDispatch() is null, could not post voice notes.");
                        }
                    }
                } catch (Exception e) {
                    OLog.v(TAG, "Could not add voice note to database", e);
                }
            }
        };
        t.start();
    }

    /**
     * Updates a stored note's status on a new thread. The row is looked up by remote id when one
     * is given, else by file path; for example, a resend passes an empty id, so the path is used.
     * The remote id is overwritten only when a non-empty one is supplied.
     */
    public void updateVoiceNoteDatabase (final Context context, 
            final Media.MediaStatus status, final String path, final String vnid) {
        
        Thread t = new Thread() {
            
            @Override
            public void run() {
                try {
                    MediaDAO mediaDao = new MediaDAO();
                    Media voiceNote = null;
                    
                    if (!TextUtils.isEmpty(vnid)) {
                        voiceNote = mediaDao.getMedia(context, vnid);
                    }
                    
                    if ((voiceNote == null) && (!TextUtils.isEmpty(path))) {
                        voiceNote = mediaDao.getMediaByFilePath(context, path);
                    }
                    
                    
                    if (voiceNote != null) {
                        voiceNote.setStatus(status);
                        if (!TextUtils.isEmpty(vnid)) {
                            voiceNote.setRemoteId(vnid);
                        }
                        
                        mediaDao.updateMedia(context, voiceNote);
                    } else {
                        OLog.e(TAG, "Could not update voice note: No voice note found with id "+vnid);
                    }
                } catch (Exception e) {
                    OLog.e(TAG, "Could not update voice note", e);
                }
            }
        };
        
        t.start();
    }
    
    /**
     * Sends capability checks for every note stored as NeedCapabilityCheck and moves those notes
     * to CheckingCapabilities in one batch. Addresses and row ids are collected into sets, so
     * three notes to the same address cause one check. Whatever the query found, the flag is
     * cleared and a 6-second delayed message triggers resendCheckCapVN to act on the answers.
     */
    public void resendPendingCapReq(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    String column[] = new String[] {
                            "address",
                            BaseColumns._ID
                    };
                    
                    // The status filter travels as a query parameter holding the enum ordinal; the
                    // provider behind CONVERSATION_MEDIA_URI is expected to apply it.
                    Uri mediaUri = NdmContract.CONVERSATION_MEDIA_URI.buildUpon()
                            .appendQueryParameter("media_status",
                                    String.valueOf(Media.MediaStatus.NeedCapabilityCheck.ordinal())).build();
                            
                    ContentResolver contentResolver = context.getContentResolver();
                    cursor = contentResolver.query(mediaUri, column, null, null, null);
                    
                    Set<String> address_set = new HashSet<String>();
                    Set<Long> media_set = new HashSet<Long>();
                    
                    if ((cursor != null) && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            address_set.add(cursor.getString(0));
                            media_set.add(cursor.getLong(1));
                            cursor.moveToNext();
                        }
                        
                        for (String address : address_set) {
                            OLog.v(TAG, "check capability in resendPendingCapReq for "+address);
                            CapabilityManager.getInstance(mVNContext).checkTargetCapability(address);
                        }
                        
                        ArrayList<ContentProviderOperation> operations = 
                                new ArrayList<ContentProviderOperation>();
                        
                        for (Long mediaId : media_set) {
                            operations.add(ContentProviderOperation
                                    .newUpdate(NdmContract.MEDIA_URI)
                                    .withSelection(
                                            BaseColumns._ID + " = ?",
                                            new String[] {
                                                mediaId.toString()
                                            })
                                    .withValue("status",
                                            Media.MediaStatus.CheckingCapabilities.ordinal()).build());
                        }
                        
                        // applyBatch runs all status updates in one call to the provider with this
                        // authority.
                        context.getContentResolver().applyBatch(
                                "com.motorola.ptt.data.v2.com.motorola.ptt.prip", operations);
                    }
                    
                    mVNCapNeeded = false;
                    
                    mHandler.sendEmptyMessageDelayed(CHECK_CAPABILITY_AFTER_RECORDING_TIMEOUT, 6000);
                    
                } catch (Exception e) {
                    OLog.e(TAG, "Could not resendPendingCapReq", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        t.start();
    }
    
    /**
     * Runs on the caller's thread, so the three resend wrappers call it from their own threads.
     * For each stored note with the given status it decides whether to post and writes the new
     * status back: Sending when posted, Failed otherwise. CheckingCapabilities notes are posted
     * only if the target's capability is known and allows voice notes, otherwise a failed-note
     * broadcast is sent; notes of any other status are posted directly. For example, a Pending
     * note posts and becomes Sending, but becomes Failed if no IP dispatch exists.
     */
    public void resendVoiceNotes(final Context context, Media.MediaStatus voiceNoteStatus) {
        Cursor cursor = null;
        try {
            String column[] = new String[] {
                    "address",
                    BaseColumns._ID,"path"
            };
            
            Uri mediaUri = NdmContract.CONVERSATION_MEDIA_URI.buildUpon()
                    .appendQueryParameter("media_status",
                            String.valueOf(voiceNoteStatus.ordinal())).build();
                    
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(mediaUri, column, null, null, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String address = cursor.getString(0);
                    Long mediaId = cursor.getLong(1);
                    String path = cursor.getString(2);
                    boolean post_vn = false;
                    Media.MediaStatus status = Media.MediaStatus.Failed;

                    // Capabilities are read from CapabilityManager's cache here; no new check is
                    // issued, so an unanswered check ends as Failed.
                    if (voiceNoteStatus == Media.MediaStatus.CheckingCapabilities) {
                        if (!CapabilityManager.getInstance(mVNContext).areTargetCapabilitiesValid(
                                address, 2)) {
                            OLog.v(TAG, "target capability not known at resendCheckCapVN for target:"+address);
                            addNotification("com.motorola.ptt.ACTION_FAILED_VOICE_NOTE", address, context);
                        } else if (!CapabilityManager.getInstance(mVNContext).isTargetVNCapable(address)) {
                            OLog.v(TAG, "target capability is false at resendCheckCapVN for target:"+address);
                            addNotification("com.motorola.ptt.ACTION_FAILED_VOICE_NOTE", address, context);
                        } else {
                            post_vn = true;
                            status = Media.MediaStatus.Sending;
                            OLog.v(TAG, "post vn at resendCheckCapVN for target:"+address);
                        }
                    } else {
                        post_vn = true;
                        status = Media.MediaStatus.Sending;
                        OLog.v(TAG, "post vn at resendCheckCapVN for target:"+address);
                    }

                    if (post_vn) {
                        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
                        if (ipDispatch != null) {
                            ipDispatch.postVoiceNotesToHttpServer(address, path);
                        } else {
                            OLog.v(TAG, "IpDispatch() is null, could not post voice notes.");
                            status = Media.MediaStatus.Failed;
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("status", status.ordinal());
                    Uri updateUri = ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId);
                    context.getContentResolver().update(updateUri, values, null, null);
                    
                    // Every row gets its status rewritten, so no note keeps the queried status
                    // after one pass.
                    cursor.moveToNext();
                }
            }
            
        } catch (Exception e) {
            OLog.e(TAG, "Could not resend voice notes with status: "+voiceNoteStatus, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Background wrappers around resendVoiceNotes for one status each; the flag for that status is
     * cleared only after its pass.
     */
    public void resendCheckCapVN(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                resendVoiceNotes(context, Media.MediaStatus.CheckingCapabilities);
            }
        };
        t.start();
    }
    
    public void resendPendingVN(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                resendVoiceNotes(context, Media.MediaStatus.Pending);
                mPendingVN = false;
            }
        };
        t.start();
    }
    
    private void resendPostFailedVN(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                resendVoiceNotes(context, Media.MediaStatus.Resend);
                mResendVN = false;
            }
        };
        t.start();
    }
    
    /**
     * Resends an existing file chosen by the user. It falls back to the open call's number when
     * none is set, and forces the capability-check path so that the check and the post both
     * happen; the Resending status makes chooseToSendCurrentVN update the file's existing row.
     */
    public void resendSelectedFile(String filename) {
        //VN_Record_without_Cap will do two jobs: get cap and post VN
        mCurrentVnNumber = ((mCurrentVnNumber == null) && 
                (mPCActivity != null) && (!mPCActivity.isFinishing())) ?
                    mPCActivity.getPrivateCallNumber() : mCurrentVnNumber;
        mVNRecordWithoutCap = true;
        mCurrentVnFileName = filename;
        mCurrentVNStatus = Media.MediaStatus.Resending;
        chooseToSendCurrentVN(true);
    }
    
    /**
     * Counts stored notes in the Pending, Resend and NeedCapabilityCheck statuses on a new thread,
     * setting the matching flags, and starts all three resend kinds right away when the network is
     * up. Queries run one after another on a single cursor variable, and each is closed before the
     * next, with the last one closed in finally.
     */
    private void initializeVNPendingStatus(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    String[] projection = {
                            BaseColumns._ID
                    };
                    String selection = "status = ?";
                    String[] selectionArgs = {String.valueOf(Media.MediaStatus.Pending.ordinal())};
                    cursor =  
                            context.getContentResolver().query( NdmContract.MEDIA_URI,
                                    projection, selection, selectionArgs, null);
                    
                    // Each status count only sets a flag. The actual resends are started once all
                    // counts are read, or by resendAtNetworkAvailable.
                    mPendingVN = ((cursor != null) && (cursor.getCount() > 0)) ? true : false;
                    
                    cursor.close();
                    
                    String[] selectionArgs1 = {String.valueOf(Media.MediaStatus.Resend.ordinal())};
                    cursor =  
                            context.getContentResolver().query( NdmContract.MEDIA_URI,
                                    projection, selection, selectionArgs1, null);
                    
                    mResendVN = ((cursor != null) && (cursor.getCount() > 0)) ? true : false;
                    
                    cursor.close();
                    
                    String[] selectionArgs2 = {String.valueOf(Media.MediaStatus.NeedCapabilityCheck.ordinal())};
                    cursor =  
                            context.getContentResolver().query( NdmContract.MEDIA_URI,
                                    projection, selection, selectionArgs2, null);
                    
                    mVNCapNeeded = ((cursor != null) && (cursor.getCount() > 0)) ? true : false;
                    
                    if (MainApp.getInstance().isNetworkAvailable()) {
                        if (mPendingVN) {
                            resendPendingVN(mVNContext);
                        }
                    
                        if (mVNCapNeeded) {
                            resendPendingCapReq(mVNContext);
                        }
                        if (mResendVN) {
                            resendPostFailedVN(mVNContext);
                        }
                    }
                    
                } catch (Exception e) {
                    OLog.e(TAG, "Could not initializeVNPendingStatus", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        t.start();
    }    

    
    /**
     * Deletes the files in the sent and received voice-note folders under internal storage, using
     * the same folder layout as generateVoiceNoteFileName.
     */
    static public void cleanVoiceNotesCache(Context context) {
        String intstorage = MDTAudioSystem.getInstance().getIntStoragePath();
        String appname = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        
        for (ConversationEvent.EventDirection notetype : ConversationEvent.EventDirection.values()) {
            String dname = intstorage + File.separator + appname 
                    + File.separator + "media" + File.separator + "voicenotes"
                    + File.separator + ((notetype == ConversationEvent.EventDirection.Outgoing) ? "sent":"received");
            
            File theDir = new File(dname);
            cleanDirectory(theDir);
        }
    }
    
    /**
     * Deletes only files directly inside the directory, without recursing; a failed delete is
     * logged and skipped. It returns true when the directory existed and was writable, even if
     * some deletes failed, and false for a missing or read-only directory.
     */
    private static boolean cleanDirectory(File directory) {
        boolean status = false;
        if (directory != null && directory.exists() && directory.canWrite()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (!file.delete())
                    OLog.w(TAG, "Unable to remove file from voice notes' cache folder. Path: [" + file.getPath() + "]");
            }
            status = true;
        }
        return status;
    }
    
    /**
     * Builds a unique path for a new note under internal storage, creating the sent or received
     * folder on demand and returning null when that fails. The name is vn_, the address with each
     * * replaced by _, and a 14-digit timestamp; the address must not be null. When the base name
     * equals the last one made, a counter is added: with base B and extension .vnf, three calls in
     * the same second give B.vnf, B_1.vnf and B_2.vnf. Only the last base is remembered, and the
     * counter resets on a new one.
     */
    public static String generateVoiceNoteFileName(Context context, ConversationEvent.EventDirection type, 
            String address, long date, String extension) {
        String filename = null;
        address = address.replace("*", "_");
        
        String intstorage = MDTAudioSystem.getInstance().getIntStoragePath();
        String appname = context.getApplicationInfo().loadLabel(
                context.getPackageManager()).toString();

        String dname = intstorage + File.separator + appname + File.separator
                + "media" + File.separator + "voicenotes" + File.separator
                + ((type == ConversationEvent.EventDirection.Outgoing) ? "sent"
                        : "received");
        
        File theDir = new File(dname);
        boolean folder_create_success = true;
        if ((theDir != null) && !theDir.exists()) {
            folder_create_success = theDir.mkdirs();
        }
        
        if (!folder_create_success) {
            return filename;
        }
        
        // Base Filename
        String basename = dname + File.separator
                + ("vn_" + address + "_" + getDate());

        // A sequence number keeps names unique when the base name repeats
        if ((mLastVNName != null) && (mLastVNName.equals(basename))) {
            mVNFileNameSeqNumber++;
            filename = basename + "_" + mVNFileNameSeqNumber + extension;
        } else {
            filename = basename + extension;
            mVNFileNameSeqNumber = 0;
        }
        mLastVNName = basename;
        
        OLog.v(TAG, "finalname:" + filename);
        
        return filename;
    }
    
    /**
     * Local time as yyyyMMddHHmmss with no separators. Calendar months start at 0, hence the +1:
     * month index 0 prints as 01, and 9:05:03 prints as 090503.
     */
    public static String getDate() {
        Calendar c = Calendar.getInstance();

        StringBuffer sbBuffer = new StringBuffer();

        sbBuffer.append(String.format("%04d", c.get(Calendar.YEAR)));
        sbBuffer.append(String.format("%02d", c.get(Calendar.MONTH) + 1));
        sbBuffer.append(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
        sbBuffer.append(String.format("%02d", c.get(Calendar.HOUR_OF_DAY)));
        sbBuffer.append(String.format("%02d", c.get(Calendar.MINUTE)));
        sbBuffer.append(String.format("%02d", c.get(Calendar.SECOND)));

        return (sbBuffer.toString());
    }
    
    /**
     * Shifting right by 16 makes the test true only when the reported free space is at least 65536
     * of the units getAvailableInternalStorageSpace returns.
     */
    public boolean isDiskSpaceSufficient() {
        return ((mdt_as.getAvailableInternalStorageSpace() >> 16) > 0) ? true : false;
    }
    
    /**
     * Deletes a note's file, logging whether the delete worked; exceptions, such as a null name
     * rejected by the File constructor, are printed and swallowed.
     */
    public void deleteVNFile(String filename)
    {
        try {
            File fileToDelete = new File(filename);
            if ((fileToDelete != null) && (fileToDelete.delete())) {
                OLog.v(TAG, "VN file deleted:" + filename);
            } else {
                OLog.v(TAG, "Failed to delete VN file:" + filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs once a second on the record Timer's thread. It counts up to the 60-second cap, then
     * sends a force-release on each tick until the release path cancels the timer; with the first
     * tick at 1 s, the count reaches 60 at 60 s and the release is sent at 61 s.
     */
    class updateTask extends TimerTask {

        @Override
        public void run() {
            if (mVNRecordSeconds < VN_RECORD_TIME_LIMIT) {
                mVNRecordSeconds++;
                mHandler.sendEmptyMessage(VN_RECORD_UPDATED);
                OLog.v(TAG, "VN_Record_Updated:" + mVNRecordSeconds);
            } else {
                OLog.v(TAG, "VN_Record_Completed:" + mVNRecordSeconds);
                mHandler.sendEmptyMessage(VN_RECORD_FORCE_RELEASE);
            }
        }
    }

    /**
     * Runs once a second on the capability Timer's thread; it asks the handler to re-evaluate
     * three times, then sends a timeout on the next tick until the timer is cancelled.
     */
    class updateCapabilityTask extends TimerTask {
        @Override
        public void run() {
            if (mVNCapabilitySeconds < VN_MAX_CAPABILITY_GET_LENGTH) {
                mVNCapabilitySeconds++;
                OLog.v(TAG, "mVNCapabilitySeconds:"+mVNCapabilitySeconds);
                mHandler.sendEmptyMessage(CHECK_CAPABILITY_UPDATED);
            } else {
                mHandler.sendEmptyMessage(CHECK_CAPABILITY_TIMEOUT);
            }
        }
    }
    
  
    /**
     * Starts recording to a fresh file when there is enough disk space. The extension is chosen
     * from the target's Opus capability, then a tone plays and the recorder starts. Incoming voice
     * and outgoing call alerts are masked on both the NDM and OMICRON technologies for the length
     * of the recording. It returns false, after showing a toast, when space is short or no file
     * name could be made; mCurrentVnNumber must be set beforehand.
     */
    public boolean startRecord() {
        boolean record_starts = true;
        
        if (isDiskSpaceSufficient()) {
            mCurrentVnStart = System.currentTimeMillis();

            //check whether support OPUS
            mCtype = CapabilityManager.getInstance(mVNContext).
                    isTargetVNOpusCapable(mCurrentVnNumber) ? ("."+VoicenoteUtils.VOICE_NOTES_OPUS_CONTENT_TYPE) : ("."+VoicenoteUtils.VOICE_NOTES_VSELP_FILE_EXT);
            
            mCurrentVnFileName = generateVoiceNoteFileName(mVNContext,
                    ConversationEvent.EventDirection.Outgoing, mCurrentVnNumber,
                    mCurrentVnStart, mCtype);
            
            if (mCurrentVnFileName == null || mCurrentVnFileName.isEmpty()) {
                showVNMessage(R.string.vn_crfailed, VoicenoteUtils.VN_MSG_TYPE_ERROR);
                record_starts = false;
            } else {
                
                mVoiceNote.setFileName(mCurrentVnFileName);
                
                PttTonePlayer.startTone(mVNContext, 11);
                
                mVoiceNote.record();
                
                //Mask services while the voice note is being recorded
                Dispatch ipDispatch =  MainApp.getInstance().getIpDispatch();
                if (ipDispatch != null) {
                    ((IdenDispatchPhone) ipDispatch).maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT,true, 9, Dispatch.Technology.NDM);
                    ((IdenDispatchPhone) ipDispatch).maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT,true, 9, Dispatch.Technology.OMICRON);
                } else {
                    OLog.v(TAG, "ipDispatch is null, could not mask services at voice note recording.");
                }
            }
        } else {
            showVNMessage(R.string.vn_nospace, VoicenoteUtils.VN_MSG_TYPE_ERROR);
            record_starts = false;
        }
                
        return (record_starts);

    }
    
    /**
     * Stops the recorder, shows the final length and lifts the service mask set in startRecord; it
     * does not touch the timer or mVNInRecording, which the VN_RECORD_COMPLETED message handles.
     */
    public void stopRecord() {
        mVoiceNote.stop();
        
        if ((mPCActivity != null) && (!mPCActivity.isFinishing())) {
            mPCActivity.setTextForVoiceNote(String.format("%d:%02d", mVNRecordSeconds / 60, mVNRecordSeconds % 60));
        }

        //Unmask services after finishing voice note recording
        Dispatch ipDispatch =  MainApp.getInstance().getIpDispatch();
        if (ipDispatch != null) {
            ((IdenDispatchPhone) ipDispatch).maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT,false, 9, Dispatch.Technology.NDM);
            ((IdenDispatchPhone) ipDispatch).maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT,false, 9, Dispatch.Technology.OMICRON);
        } else {
            OLog.v(TAG, "ipDispatch is null, could not unmask services at stopping voice note recording.");
        }
    }
    
    /**
     * Convenience form passing SEND_VN, so a dialog shown through it always has the positive
     * button.
     */
    public void showVNMessage(int msgid, int type /*toast or dialog*/) {
        showVNMessage(msgid, type, SEND_VN);
    }
    
    /**
     * Shows nothing when no screen is bound. ERROR shows a centred short toast and also resets the
     * PTT fragment; DIALOG shows a non-cancelable alert whose positive button opens the
     * invite-friend dialog and whose negative button only closes it. Any other type is ignored.
     */
    public void showVNMessage(int msgid, int type /*toast or dialog*/, int msgtype) {
        if (mPCActivity != null) {
            String msg = mVNContext.getString(msgid);
            
            switch (type) {
            case VN_MSG_TYPE_ERROR:
                Toast toast = Toast.makeText(mPCActivity, msg,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                
                mPCActivity.resetPttFragment();
                break;
                
            case VN_MSG_TYPE_DIALOG:
                final AlertDialog.Builder builder = new AlertDialog.Builder(mPCActivity);
                builder.setMessage(msg);
                
                int positive_rsid = R.string.vn_sndinvite;
                
                int negative_rsid = R.string.cancel_label;
                
                //For invitations, show the Invite friend option only if the feature flag is turned on.
                if (msgtype != SEND_INVITATION || MainApp.isInviteFriendsFeatureOn()) {
                    builder.setPositiveButton(positive_rsid, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.createInviteFriendDialog(mPCActivity);
                            dialog.dismiss();
                        }
                    });
                }
    
                builder.setNegativeButton(negative_rsid,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                
                });
                
                AlertDialog dialog = builder.create();
                // Outside taps and back cannot close the dialog, so the user must press one of its
                // buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                break;
                
            default:
                break;
            }
        }
    }
    
    /**
     * Queues one resend of Resend-status notes 600000 ms (10 minutes) ahead; later calls are
     * ignored until that message runs and clears the guard.
     */
    public void startVNResendTimer() {
        if (!mResendTimerStarted) {
            mHandler.sendEmptyMessageDelayed(VN_RESEND_TIMEOUT, VN_RESEND_TIMER*1000);
            mResendTimerStarted = true;
        }
    }
    
    /**
     * Replaces any earlier record timer, resets the count and sets mVNInRecording before the first
     * tick, so a release arriving at once still stops the recorder. Ticks come every second after
     * a one-second delay.
     */
    public void startVNRecordTimer() {
        if (mVNTimer != null) {
            mVNTimer.cancel();
            mVNTimer.purge();
        }
    
        mVNRecordSeconds = 0;
        mVNTimer = new Timer();
        
        mVNInRecording = true;
        mVNTimer.schedule(new updateTask(), 1000, 1000);
    }
    
    /**
     * Stopping the timer and clearing mVNInRecording together keeps onVNRecordReleased from
     * stopping the recorder a second time.
     */
    public void cancelVNRecordTimer() {
        if (mVNTimer != null) {
            mVNTimer.cancel();
            mVNTimer.purge();
        }
        
        mVNInRecording = false;
    }

    /**
     * Replaces any earlier capability timer and restarts its tick count, so every check gets the
     * full poll window.
     */
    public void startCheckCapabilityTimer() {
        if (mVNCapabilityTimer != null) {
            mVNCapabilityTimer.cancel();
            mVNCapabilityTimer.purge();
        }
    
        mVNCapabilitySeconds = 0;
        mVNCapabilityTimer = new Timer();
        mVNCapabilityTimer.schedule(new updateCapabilityTask(), 1000, 1000);
    }
    
    /**
     * Unlike cancelVNRecordTimer, no flag is cleared; mVNCapabilitySeconds stays as it was until
     * the next start.
     */
    public void cancelCheckCapabilityTimer() {
        if (mVNCapabilityTimer != null) {
            mVNCapabilityTimer.cancel();
            mVNCapabilityTimer.purge();
        }
    }    
    

    /**
     * Used when the recording cap or a capability timeout ends the recording without a button
     * release.
     */
    public void forceVNRecordRelease() {
        OLog.v(TAG, "force release called");
        onVNRecordReleased();
    }

    /**
     * Sends the given action as an app-local broadcast, carrying the address only when it is
     * non-null, and sets the PTT LED to slow blink when the main service binder is available.
     */
    public static void addNotification(String intent,
            String origUFMI, Context context) {
        Intent i = new Intent(intent);
        
        if (origUFMI != null) {
            i.putExtra("address", origUFMI);
        }
        
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        
        //ledstatus
        if (MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_SLOW_BLINK);
        }
    }
    
    /**
     * Called when connectivity returns; it resends Pending notes and capability checks that were
     * waiting on the network. Resend-status notes are left to the resend timer or the startup
     * scan.
     */
    public void resendAtNetworkAvailable() {
        if (MainApp.getInstance().isNetworkAvailable()) {
            if (mPendingVN) {
                resendPendingVN(mVNContext);
            }
            
            if (mVNCapNeeded) {
                resendPendingCapReq(mVNContext);
            }
        }
    }
}
