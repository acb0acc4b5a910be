/*
 * Drives the bottom action bar of the private-call screen: a soft push-to-talk button plus
 * alternate panels for call alert, full-duplex confirmation, voice-note recording and sending,
 * crowd membership and a "more actions" menu. The bar's visible panel is chosen by
 * updatePTTCallActionIcons and returned to the plain push-to-talk layout by resetPttFragment, and
 * the last chosen phase is kept in mCurrentAction. Clicks and touches are turned into calls on the
 * hosting PrivateCallActivity, PttUtils, MainApp's service binder and the shared VoicenoteUtils.
 * Capability and voice-note listeners are registered in onCreate and removed in onDestroy, and
 * views must exist, which onCreateView ensures, before any update method runs.
 */
package com.motorola.ptt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ImageUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.VoicenoteUtils;

/**
 * Listens for its own clicks and touches, for voice-note status changes and for changes to the
 * device's own capabilities; every handler casts getActivity() to PrivateCallActivity, so the
 * fragment must be hosted by that activity.
 */
@SuppressLint("NewApi")
public class PttCallActionBarFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        VoiceNote.StatusChangeListener, CapabilityManager.ISelfCapabilitiesChangedListener {
    /**
     * Log tag shared by every OLog call here and by the error log in DrawableGradient.
     */
    private static final String TAG = "PttCallActionBarFragment";

    /**
     * Phases the bar can be in; each value selects one branch of updatePTTCallActionIcons, and PTT
     * means the default layout that resetPttFragment builds.
     */
    public enum PTTFragmentType {
        PTT,
        TALKGROUP,
        ALREADY_JOINED_TALKGROUP,
        CROWD,
        CROWD_UNAVAILABLE,
        CAll_ALERT,
        FD_SEND,
        VOICE_NOTE_RECORD_NOW,
        VOICE_NOTE_RECORDING,
        VOICE_NOTE_SEND,
        MORE_ACTIONS
    }

    /**
     * Last phase passed to updatePTTCallActionIcons, or PTT after resetPttFragment; it stays null
     * until one of them runs, and onTouch and the end_vn click read it to decide what the soft
     * button and the end button mean.
     */
    private PTTFragmentType mCurrentAction;
    /**
     * Full-duplex upgrade button shown beside the PTT button only during an active dispatch call
     * when the device is full-duplex capable.
     */
    private ImageButton mFullDuplexInPttButton;
    /**
     * Soft push-to-talk button; it takes touch rather than click events so press and release map
     * to PTT down and up, and in voice-note phases the same button records.
     */
    private PttButton mPttButton;
    /**
     * Single button whose icon and action flip between call alert or talkgroup join when idle and
     * cancel when a dispatch call is active.
     */
    private ImageButton mAlertOrEndCallButton;

    private View mFullDuplexLayout;
    private View mPrivateCallLayout;

    private Button mFdEndButton;

    private ImageButton mMembersButton;
    private ImageButton mInactiveMembersButton;
    private ImageButton mVoiceNoteButton;
    /**
     * True from a soft PTT press until its release outside the voice-note phases; read by other
     * code through isSoftPttButtonPressed.
     */
    private boolean mSoftPttButtonPressed = false;


    private View  mAlertActionLayout;
    private View  mFDActionLayout;

    private ImageButton mEndAlertAction;
    private ImageButton mSendAlertAction;
    private ImageButton mEndFDAction;
    private ImageButton mSendFDAction;
    private TextView mSendFDMessage;

    private View mVNActionLayout;
    private View mCrowdInactiveLayout;

    private ImageButton mEndVNAction;
    private ImageButton mSendVNAction;
    private TextView mSendVNMessage;
    private ImageButton mMoreActionsButton;

    /**
     * Shared voice-note helper from MainApp, set in onCreateView; it may be null, which onDestroy
     * checks for.
     */
    private VoicenoteUtils mVNUtils;

    //Voice note
    private VoiceNote mVoiceNote;

    /**
     * Container of the more-actions menu; it is cast to LinearLayout when the spacer view has to
     * be removed from it.
     */
    private View mMoreActionsLayout;
    private View mVoiceNoteButtonLayout;
    /**
     * Spacer inside the more-actions menu; removed from its parent when either full duplex or
     * voice notes are unavailable.
     */
    private View mSpacePttLayout;
    private View mFullDuplexButtonLayout;
    private ImageButton mFullDuplexButton;
    private ImageButton mAlertActionButton;
    private ImageButton mPttOnBarButton;
    /**
     * Releases the voice-note record when VoiceNote reports state value 2 as the screen pauses,
     * using the same call as a soft PTT release.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(VoiceNote.getVoiceNoteState() == 2) {
            mVNUtils.onVNRecordReleased();
        }
    }

    /**
     * Refreshes the action icons when the current target is a talkgroup
     */
    @Override
    public void onResume() {
        // Only talkgroup targets are handled here: the join button is offered when the group is
        // not joined yet, otherwise it is hidden or turned into cancel, depending on whether a
        // dispatch call is active; other targets keep their current bar.
        super.onResume();
        if(PttUtils.isValidGroupNumber(((PrivateCallActivity)getActivity()).getPrivateCallNumber())) {
            boolean inCall = PttUtils.isDispatchCallActive();
            if(PttUtils.isTalkgroupJoined(((PrivateCallActivity)getActivity()).getPrivateCallNumber())){
                updatePTTCallActionIcons(PTTFragmentType.ALREADY_JOINED_TALKGROUP,inCall);
            }
            else
             updatePTTCallActionIcons(PTTFragmentType.TALKGROUP,inCall);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both registrations are undone in onDestroy, so they must stay paired with that method.
        super.onCreate(savedInstanceState);
        CapabilityManager.getInstance(getActivity()).addSelfCapabilitiesChangedListener(this);
        mVoiceNote = VoiceNote.getVoiceNoteInstance();
        mVoiceNote.registerListener(this);
    }

    @Override
    public void onDestroy() {
        // Tears down in the order the resources were set up: voice-note timer and activity
        // reference first, then the two listeners added in onCreate.
        super.onDestroy();

        // mVNUtils is set in onCreateView. It is null if onCreateView never ran, or MainApp
        // returned null.
        if (mVNUtils != null && mVNUtils.mVNCapabilityTimer != null) {
            mVNUtils.cancelCheckCapabilityTimer();
        }

        if (mVNUtils != null) {
            mVNUtils.setVNRecordActivityEmpty();
        }
        // getActivity() is still non-null in onDestroy, so the same CapabilityManager instance
        // used for registration is reached.
        CapabilityManager.getInstance(getActivity()).removeSelfCapabilitiesChangedListener(this);

        // Voice note
        mVoiceNote.unregisterListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OLog.v(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contents = inflater.inflate(R.layout.ptt_call_action_bar, container, false);

        mAlertOrEndCallButton = (ImageButton) contents.findViewById(R.id.ptt_alert_button);
        mPttButton = (PttButton) contents.findViewById(R.id.ptt_call_button);
        mFdEndButton = (Button) contents.findViewById(R.id.fd_end_button);
        mFullDuplexLayout = contents.findViewById(R.id.fd_layout);
        mPrivateCallLayout = contents.findViewById(R.id.pc_layout);
        mMoreActionsButton = (ImageButton) contents.findViewById(R.id.addaction_button);
        mMembersButton = (ImageButton) contents.findViewById(R.id.member_list_button);
        mVoiceNoteButton = (ImageButton) contents.findViewById(R.id.voicenotes_button);
        // Each button is wired once here; the shared onClick switches on view id, so every id
        // wired below needs a case there or it falls to the default log.
        mMoreActionsButton.setOnClickListener(this);

        mFullDuplexInPttButton = (ImageButton) contents.findViewById(R.id.fd_inptt_button);
        mFullDuplexInPttButton.setOnClickListener(this);

        mAlertActionLayout = contents.findViewById(R.id.alert_action);
        mEndAlertAction = (ImageButton) contents.findViewById(R.id.end_alert_button);
        mSendAlertAction = (ImageButton) contents.findViewById(R.id.send_alert_button);
        mEndAlertAction.setOnClickListener(this);
        mSendAlertAction.setOnClickListener(this);

        mFDActionLayout = contents.findViewById(R.id.fd_action);
        mEndFDAction = (ImageButton) contents.findViewById(R.id.end_fd_button);
        mSendFDAction = (ImageButton) contents.findViewById(R.id.send_fd_button);
        mEndFDAction.setOnClickListener(this);
        mSendFDAction.setOnClickListener(this);
        mSendFDMessage = (TextView) contents.findViewById(R.id.send_fd_message);

        mVNActionLayout = contents.findViewById(R.id.voicenote_action);
        mEndVNAction = (ImageButton) contents.findViewById(R.id.end_vn_button);
        mSendVNAction = (ImageButton) contents.findViewById(R.id.send_vn_button);
        mSendVNMessage = (TextView) contents.findViewById(R.id.send_vn_message);
        mEndVNAction.setOnClickListener(this);
        mSendVNAction.setOnClickListener(this);

        mCrowdInactiveLayout = contents.findViewById(R.id.crowd_inactive);
        mInactiveMembersButton = (ImageButton) contents.findViewById(R.id.inactive_member_list_button);


        // PTT button gets a touch listener only, because down and up events carry the meaning; the
        // others are plain clicks.
        mAlertOrEndCallButton.setOnClickListener(this);
        mPttButton.setOnTouchListener(this);
        mFdEndButton.setOnClickListener(this);
        mMembersButton.setOnClickListener(this);
        mInactiveMembersButton.setOnClickListener(this);

        //More Actions Popup
        mMoreActionsLayout = contents.findViewById(R.id.actions_layout);
        // Later buttons in the more-actions menu are looked up from the same inflated tree, so
        // they belong to this fragment's layout.
        mVoiceNoteButton = (ImageButton)contents.findViewById(R.id.voicenotes_button);
        mFullDuplexButton = (ImageButton) contents.findViewById(R.id.fd_phone_button);
        mAlertActionButton = (ImageButton) contents.findViewById(R.id.alert_action_button);
        mPttOnBarButton = (ImageButton) contents.findViewById(R.id.pttbar_button);
        mFullDuplexButtonLayout = contents.findViewById(R.id.fd_button_layout);
        mVoiceNoteButtonLayout = contents.findViewById(R.id.vn_button_layout);
        mSpacePttLayout = contents.findViewById(R.id.ptt_space_layout);


        mAlertActionButton.setOnClickListener(this);
        mFullDuplexButton.setOnClickListener(this);
        mVoiceNoteButton.setOnClickListener(this);
        // The voice-note button also gets the touch listener; onTouch sends it to its default
        // branch and returns false, so the click still reaches onClick unless the faceplant check
        // consumes the touch.
        mVoiceNoteButton.setOnTouchListener(this);
        mPttOnBarButton.setOnClickListener(this);

        Resources resources = this.getResources();
        // Both dimensions come back in pixels, already scaled for the screen.
        int stroke = (int) resources.getDimension(R.dimen.ptt_button_stroke_width);
        int height = (int) resources.getDimension(R.dimen.ptt_button_height);

        // Converts 15dp to pixels; at a density of 2.0 this is 30px, and the 10dp bottom padding
        // becomes 20px.
        int paddingHorizontal =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, resources.getDisplayMetrics());
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, resources.getDisplayMetrics());
        // Pushes the label into the upper part of the round button: with a 160px height, 4px
        // stroke and 30px/20px paddings, padding is left 34, top 20, right 34, bottom 100.
        mPttButton.setPadding(stroke + paddingHorizontal, height / 8, stroke + paddingHorizontal, (height / 2) + paddingBottom);

        // The helper is told which activity and audio to record against before any record press
        // can reach it.
        mVNUtils = MainApp.getInstance().getVoiceNoteUtils();
        if (mVNUtils != null) {
            mVNUtils.setVNRecordActivityAndAudio(getActivity());
        }
        // Sets the voice-note button's initial visibility from current capability; later changes
        // arrive through onSelfCapabilitiesChanged.
        updateVoiceNoteButton(CapabilityManager.getInstance(getActivity()).isSelfVoiceCapable());
        // Gives the PTT button focus so its focused background from setPttButtonText shows first.
        mPttButton.requestFocus();

        return contents;
    }

    @Override
    public void onClick(View v) {
        // Ignores events once the fragment is detached, since every branch needs the activity and
        // resources.
        if (isAdded()) {
            OLog.v(TAG, "onClick, view id = " + v.getId());

            final PrivateCallActivity pcActivity = (PrivateCallActivity)getActivity();
            if (pcActivity == null) {
                OLog.e(TAG, "Using a non-attached fragment.");
                return;
            }
            // While the activity reports faceplant, clicks are dropped unless they come from a
            // view whose id is ptt_button.
            boolean faceplant = pcActivity.isFaceplant();
            if (faceplant && R.id.ptt_button != v.getId()) {
                OLog.i(TAG, "onClick, ignoring click event because of faceplant");
                return;
            }
            switch (v.getId()) {
                // Same handler for the bar's alert button and the more-actions alert button: it
                // ends an active dispatch call, otherwise joins a talkgroup target or starts a
                // call alert for a private target.
                case R.id.ptt_alert_button:
                case R.id.alert_action_button:
                    // Are we in call?
                    if (PttUtils.isDispatchCallActive()) {
                        // End call
                        pcActivity.endCall();
                    } else {
                        // isNumberValid shows an error and plays a tone itself on a bad number, so
                        // this branch does nothing more in that case.
                        final String number = pcActivity.getPrivateCallNumber();
                        if (isNumberValid(number)){
                            if(PttUtils.isValidGroupNumber(number)){
                                // TODO Check if target is in the groups list before calling joinGroup
                                // If not, should check if target is in the contact list
                                // In case not, tag it as GT and call join group to start the given conversation
                                PttUtils.joinGroup(getActivity(), number);
                            }
                            else {
                                // Early wake-up of the target starts before the alert confirmation
                                // panel is shown; the end_alert branch stops it if the user backs
                                // out.
                                MainApp.getInstance().startEarlyWakeupOfTarget(number);
                                updatePTTCallActionIcons(PTTFragmentType.CAll_ALERT, false);
                                pcActivity.switchFromDialerToConversation();
                            }
                        }
                    }
                    break;

                case R.id.voicenotes_button:
                // Voice-note button and full-duplex end button share one path: end an active
                // dispatch call, otherwise move to voice-note record mode for a valid target.
                case R.id.fd_end_button:
                    // Are we in call?
                    if (PttUtils.isDispatchCallActive()) {
                        // End call
                        pcActivity.endCall();
                    }else if(isNumberValid(pcActivity.getPrivateCallNumber())){

                        // Switching to record mode is deferred into a runnable handed to
                        // requestStorageTo, and it is skipped if the target number has become
                        // empty by the time it runs.
                        Runnable activeRecordMode = new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(pcActivity.getPrivateCallNumber())) {
                                    updatePTTCallActionIcons(PTTFragmentType.VOICE_NOTE_RECORD_NOW, false);
                                }
                            }
                        };

                        pcActivity.requestStorageTo(activeRecordMode);
                    }
                    break;

                // Toggles the member list open or closed based on its current state.
                case R.id.member_list_button:
                    pcActivity.setMemberListScreen(!pcActivity.isCrowdMembersOpen());
                    break;

                case R.id.pttbar_button:
                    resetPttFragment();
                    break;

                // Toggles the member list for an unavailable crowd and swaps the icon and spoken
                // description to match what the next tap will show.
                case R.id.inactive_member_list_button:
                    if (pcActivity.isCrowdMembersOpen()) {
                        pcActivity.setMemberListScreen(false);
                        mInactiveMembersButton.setImageResource(R.drawable.button_members_list);
                        mInactiveMembersButton.setContentDescription(getString(R.string.talkback_group_members_btn));
                    }
                    else {
                        pcActivity.setMemberListScreen(true);
                        mInactiveMembersButton.setImageResource(R.drawable.button_bubbles_list);
                        mInactiveMembersButton.setContentDescription(getString(R.string.talkback_group_bubbles_btn));
                    }
                    break;


                // View for actions
                case R.id.addaction_button:
                    {
                        // Starts a capability check for the target before the menu opens, so the
                        // menu's options can reflect the target; a null number skips the check.
                        String number = ((PrivateCallActivity)getActivity()).getPrivateCallNumber();
                        if (number != null) {
                            CapabilityManager.getInstance(getActivity()).precheckUserCapability(number);
                        }
                    }
                    updatePTTCallActionIcons(PTTFragmentType.MORE_ACTIONS, false);
                    break;

                // Full duplex is only offered to valid private targets, never to group numbers;
                // the in-PTT button marks the request as an upgrade of the current call, while the
                // menu button starts a fresh one.
                case R.id.fd_phone_button:
                case R.id.fd_inptt_button:
                    final String number = pcActivity.getPrivateCallNumber();
                    if (isNumberValid(number) &&
                            !PttUtils.isValidGroupNumber(number)) {
                        pcActivity.switchFromDialerToConversation();
                        boolean upgrade = false;
                        if (v.getId() == R.id.fd_inptt_button){
                            upgrade = true;
                        }
                        // The upgrade flag is stored on the audio manager before the call is
                        // placed, so audio setup sees the same value makeFullDuplexCall receives.
                        NDMAudioManager.getInstance().setUpgradeFDCallFlag(upgrade);
                        pcActivity.makeFullDuplexCall(upgrade);
                    }
                    break;

                case R.id.end_fd_button:
                case R.id.end_alert_button:
                    // Only the alert cancel stops the early wake-up begun by the alert button;
                    // both cancels then return to the default bar.
                    if (R.id.end_alert_button == v.getId()) {
                        MainApp.getInstance().stopEarlyWakeupOfTarget();
                    }
                    resetPttFragment();
                    break;

                case R.id.send_alert_button:
                        // A call alert is dialled only when no dispatch call is active and the
                        // service binder exists; otherwise a toast reports that a call is already
                        // in progress.
                        final String callSendAlertTargetAddress = pcActivity.getPrivateCallNumber();
                        if (isNumberValid(callSendAlertTargetAddress)) {

                            if (!PttUtils.isDispatchCallActive() && MainApp.getInstance().getMainServiceBinder() != null) {
                                MainApp.getInstance().getMainServiceBinder().dialCallAlert(callSendAlertTargetAddress);
                            }
                            else {
                                OLog.w(TAG, "dialCallAlert, ignoring dial request because another call is active");
                                Toast.makeText(pcActivity, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            OLog.w(TAG, "dialCallAlert, invalid target address = " + callSendAlertTargetAddress);
                            PttErrorMsg.showErrorMsgFromApp(pcActivity, 1);
                            PttTonePlayer.startTone(pcActivity, 7);
                        }

                    // The PTT LED is switched off and the bar reset whether or not the alert was
                    // dialled.
                    if (MainApp.getInstance().getMainServiceBinder() != null)
                        MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    resetPttFragment();
                    break;

                case R.id.send_fd_button:
                    // Starts the confirmed full-duplex function, then drops the confirmation
                    // panel.
                    pcActivity.startFullDuplexFunction();
                    resetPttFragment();
                    break;
                case R.id.end_vn_button:
                    // Only in VOICE_NOTE_SEND is there a recorded note to discard; in the record
                    // phases the end button just leaves voice-note mode.
                    if (mCurrentAction == PTTFragmentType.VOICE_NOTE_SEND){
                        mVNUtils.chooseToSendCurrentVN(false);

                    }
                    resetPttFragment();
                    break;

                case R.id.send_vn_button:
                    // Sends the recorded note and returns to the default bar; relies on mVNUtils
                    // having been set in onCreateView.
                    mVNUtils.chooseToSendCurrentVN(true);
                    resetPttFragment();
                    break;

                default:
                    OLog.i(TAG, "onClick, there's no button");
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles press and release of the soft PTT button; the return value is false except for
        // the early returns, so the button's own pressed-state handling still runs.
        if (isAdded()) {
            OLog.v(TAG, "onTouch, view id = " + v.getId());

            final PrivateCallActivity pcActivity = (PrivateCallActivity)getActivity();
            if (pcActivity == null) {
                OLog.e(TAG, "Using a non-attached fragment.");
                return false;
            }
            boolean faceplant = pcActivity.isFaceplant();
            // During faceplant, touches on any view but the PTT button are consumed by returning
            // true, which also keeps the voice-note button's click from firing.
            if (faceplant && R.id.ptt_call_button != v.getId()) {
                OLog.i(TAG, "onClick, ignoring click event because of faceplant");
                return true;
            }
            switch (v.getId()) {
                case R.id.ptt_call_button:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Soft PTT down
                            if (pcActivity.isCrowdCall() && !pcActivity.canCrowdPerformPttCall()) {
                                return true;
                            }

                            // In the two voice-note phases the PTT button acts as the record
                            // button instead of starting a call.
                            if (mCurrentAction == PTTFragmentType.VOICE_NOTE_RECORD_NOW ||
                      	      (mCurrentAction == PTTFragmentType.VOICE_NOTE_RECORDING )) {
                                if (PttUtils.isDispatchCallActive()) {
                                    //Voice note is not available during dispatch call
                                } else {
                                    //Start recording a Voice Note
                                    if (pcActivity.requestStorageTo(null)) {
                                        String responseNumber = pcActivity.getPrivateCallNumber();
                                        if (isNumberValid(responseNumber)){
                                            // The static target number is normalised to dispatch
                                            // form before recording; an empty result stops the
                                            // record from starting.
                                            VoicenoteUtils.mCurrentVnNumber = DispatchNumberUtils.amendNumberToDispatchNumber(responseNumber);
                                            if (!TextUtils.isEmpty(VoicenoteUtils.mCurrentVnNumber)) {
                                                // The bar switches to the recording phase before
                                                // onVNRecordPressed, so the button shows its
                                                // connecting text while recording begins.
                                                updatePTTCallActionIcons(PTTFragmentType.VOICE_NOTE_RECORDING, false);
                                                pcActivity.switchFromDialerToConversation();

                                                mVNUtils.onVNRecordPressed();
                                            }
                                        }
                                    } else {
                                        OLog.v(TAG, "Record Voicenote permission has NOT been granted.");
                                    }
                                }
                                break;
                            }
                            // Separate log tag marks the soft PTT press, alongside the key-code
                            // statistic that records a soft-button origin.
                            OLog.v("OMICRON_INT_KPI", "SOFT_PTT_BUTTON_DOWN");
                            // Making a manual call through soft-ptt button
                            StatisticsLogger.getInstance().setLastPttKeyCode(StatisticsLogger.PTT_KEY_CODE_SOFT_BUTTON);

                            // Stops VoiceNote before a dispatch call is started from the soft
                            // button.
                            mVoiceNote.stop();

                            if (pcActivity.isCrowdCall() ||
                                    isNumberValid(pcActivity.getPrivateCallNumber())) {
                                //in dev tuning mode a still pressed PTT is released instead of starting a call
                                if(ConfigurationUpdateClient.getInstance().getDevTuningMode() && (MainApp.getInstance().getMainServiceBinder().getIsPttPressed())) {
                                   pcActivity.onPttUp();
                                } else if (mPttButton.isClickable() && !faceplant) {

                                    // When the conversation target changed, the old call is ended
                                    // first and the new one starts 250ms later on the main thread;
                                    // the button is then held pressed and not clickable.
                                    if (pcActivity.hasConversationChanged()) {
                                        // If conversation has changed, reset PTT state & hangup ongoing call
                                        pcActivity.endCall();

                                        // Copy of final variable
                                        final PrivateCallActivity activity = pcActivity;
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.startCallFromDialer();
                                                adjustPttButton(true, false);
                                            }
                                        }, 250);
                                    } else {
                                        pcActivity.startCallFromDialer();
                                    }
                                } else {
                                    OLog.v(TAG, "onTouch, soft ptt not clickable, ignore ptt down: isClickable=" + mPttButton.isClickable() + ", mFaceplant=" + faceplant);
                                }
                            }

                            // Set for every press that reaches this point, including presses that
                            // did not start a call.
                            mSoftPttButtonPressed = true;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Soft PTT up
                            OLog.v(TAG, "onTouch, soft ptt up");
                            // In voice-note phases, release ends the recording only if one is
                            // still in progress, and mSoftPttButtonPressed is left unchanged.
                            if (mCurrentAction == PTTFragmentType.VOICE_NOTE_RECORD_NOW ||
                                (mCurrentAction == PTTFragmentType.VOICE_NOTE_RECORDING)) {
                                //Check if the voice record button has been released before current VN recording ready
                                if (VoicenoteUtils.mVNInProcess){
                                    mVNUtils.onVNRecordReleased();
                                }
                            } else {
                                //End manual calls only
                                if(!ConfigurationUpdateClient.getInstance().getDevTuningMode()) {
                                    pcActivity.onPttUp();
                                }
                                mSoftPttButtonPressed = false;
                                break;
                            }

                        default:
                            break;
                    }
                    break;
                default:
                    OLog.i(TAG, "onTouch, there's no button");
                    break;
            }
            // Activity buttons are refreshed after every touch that gets past the attach and
            // faceplant checks, including ones handled by the default branch.
            pcActivity.refreshControlButtons();
        }
        return false;
    }

    /**
     * Checks a target address and, when it fails, shows error message 1 and plays tone 7 before
     * returning false, so callers need no feedback of their own.
     */
    private boolean isNumberValid(String number) {
        boolean valid = PttUtils.isValidTargetAddress(number);
        if (!valid){
            OLog.w(TAG, "invalid target address = " + number);
            PttErrorMsg.showErrorMsgFromApp(getActivity(), 1);
            PttTonePlayer.startTone(getActivity(), 7);
        }
        return valid;
    }

    /**
     * Sets the soft button's pressed look and whether onTouch may start a call from it; used by
     * the delayed restart in onTouch.
     */
    public void adjustPttButton(boolean pressed, boolean clickable) {
        mPttButton.setPressed(pressed);
        mPttButton.setClickable(clickable);
    }

    /**
     * Sets the button label from a string resource and rebuilds its background; the same id picks
     * the ring color in DrawableGradient, so only the push-to-talk, connecting, talking and
     * listening ids get a colored ring.
     */
    public void setPttButtonText(int id) {
        if (mPttButton != null && getActivity() != null && !getActivity().isFinishing()) {
            // The label is wrapped in white font markup and parsed with Html.fromHtml.
            String txt = "<medium> <font color='#FFFFFF'>" + getText(id) + "</font> </medium>";
            mPttButton.setText(Html.fromHtml(txt));

            Context context = getActivity();
            // The normal and focused backgrounds differ only in their top gradient color;
            // transparency 0 keeps both fully opaque.
            DrawableGradient drawableNormal = new DrawableGradient(
                                               new int[] {
                                                   ContextCompat.getColor(context, R.color.ptt_button_color),
                                                   ContextCompat.getColor(context, R.color.ptt_button_color_gradient),
                                                   ContextCompat.getColor(context, R.color.WHITE)
                                               }, id)
                                              .SetTransparency(0);

            DrawableGradient drawableFocused = new DrawableGradient(
                                                new int[] {
                                                    ContextCompat.getColor(context, R.color.background_revo_light),
                                                    ContextCompat.getColor(context, R.color.ptt_button_color_gradient),
                                                    ContextCompat.getColor(context, R.color.WHITE)
                                                }, id)
                                               .SetTransparency(0);

            // Create state drawable
            StateListDrawable drawable = new StateListDrawable();
            // Focused state is added before the empty state because StateListDrawable picks the
            // first matching entry and an empty state set matches every state.
            drawable.addState(new int[] {android.R.attr.state_focused}, drawableFocused);
            drawable.addState(new int[] {}, drawableNormal);

            // Set drawable
            if (android.os.Build.VERSION.SDK_INT >= 16)
                mPttButton.setBackground(drawable);
            else
                mPttButton.setBackgroundDrawable(drawable);
        }
    }


    /**
     * Sets the record-phase label: record-now shows the push-to-record text, recording shows the
     * given text small above a talk-now line, and other phases change nothing.
     */
    public void setTextForVoiceNote(PTTFragmentType inputParam, CharSequence textFromVN) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Resources resources = getResources();
            String txt = "";
            if (inputParam == PTTFragmentType.VOICE_NOTE_RECORD_NOW) {
                mPttButton.setText(R.string.vn_pushtorecord);
            }  else if (inputParam == PTTFragmentType.VOICE_NOTE_RECORDING) {
                // The caller's text is inserted into the markup unescaped, then parsed with
                // Html.fromHtml.
                txt = "<small> <font color='#FFFFFF'>" + textFromVN +
                                "</font> </small><br/><br/><medium> <font color='#FFFFFF'>" +
                                getString(R.string.vn_talknow) +
                                "</font> </medium>";
                mPttButton.setText(Html.fromHtml(txt));

                // Create state drawable
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    mPttButton.setBackground(new DrawableGradient(
                            new int[] {
                                    resources.getColor(R.color.ptt_button_color),
                                    resources.getColor(R.color.ptt_button_color_gradient),
                                    resources.getColor(R.color.WHITE)
                            }, R.string.ptt_status_talking)
                            .SetTransparency(0));
                } else
                    mPttButton.setBackgroundDrawable(new DrawableGradient(
                            new int[] {
                                    resources.getColor(R.color.ptt_button_color),
                                    resources.getColor(R.color.ptt_button_color_gradient),
                                    resources.getColor(R.color.WHITE)
                            }, R.string.ptt_status_talking)
                            .SetTransparency(0));
            }
        }
    }

    /**
     * Disables the record button, presumably while voice notes can't proceed;
     * setVNRecordButtonEnabled re-enables it.
     */
    public void setVNRecordButtonDisabled(){
        mPttButton.setEnabled(false);
    }

    public void setVNRecordButtonEnabled(){
        mPttButton.setEnabled(true);
    }


    /**
     * Records the phase, then shows only the panels that phase needs; each branch sets visibility
     * for the views it touches, and views it leaves out keep their previous state.
     */
    public void updatePTTCallActionIcons(PTTFragmentType phase, boolean inCall){
        if (getActivity() != null && !getActivity().isFinishing()) {
            mCurrentAction = phase;
            final CapabilityManager capManager = CapabilityManager.getInstance(getActivity());
            // PTT is delegated to resetPttFragment, which also sets mCurrentAction back to PTT.
            if (phase == PTTFragmentType.PTT) {
                resetPttFragment();
            } else if (phase == PTTFragmentType.TALKGROUP && !inCall) {
                mVNActionLayout.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.VISIBLE);
                mPttButton.setVisibility(View.VISIBLE);
                mMembersButton.setVisibility(View.GONE);
                mMembersButton.setEnabled(false);
                mVoiceNoteButton.setVisibility(View.GONE);
                mAlertOrEndCallButton.setVisibility(View.VISIBLE);
                mAlertOrEndCallButton.setImageResource(R.drawable.ic_action_tlkgroup_join);
                mAlertOrEndCallButton.setContentDescription(getString(R.string.talkback_join_tg_btn));
                mAlertOrEndCallButton.setEnabled(true);
                mCrowdInactiveLayout.setVisibility(View.GONE);
                mFullDuplexInPttButton.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
            } else if (phase == PTTFragmentType.TALKGROUP && inCall) {
                mVNActionLayout.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.VISIBLE);
                mPttButton.setVisibility(View.VISIBLE);
                mMembersButton.setVisibility(View.GONE);
                mMembersButton.setEnabled(false);
                mVoiceNoteButton.setVisibility(View.GONE);
                mAlertOrEndCallButton.setVisibility(View.VISIBLE);
                mAlertOrEndCallButton.setImageResource(R.drawable.button_cancel);
                mAlertOrEndCallButton.setContentDescription(getString(R.string.talkback_cancel_btn));
                mAlertOrEndCallButton.setEnabled(true);
                mFullDuplexInPttButton.setVisibility(View.GONE);
                mCrowdInactiveLayout.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
            } else if (phase == PTTFragmentType.ALREADY_JOINED_TALKGROUP && !inCall) {
                mVNActionLayout.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.VISIBLE);
                mPttButton.setVisibility(View.VISIBLE);
                mVoiceNoteButton.setVisibility(View.GONE);
                mAlertOrEndCallButton.setVisibility(View.GONE);
                mMembersButton.setVisibility(View.GONE);
                mMembersButton.setEnabled(false);
                mCrowdInactiveLayout.setVisibility(View.GONE);
                mFullDuplexInPttButton.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
            }else if (phase == PTTFragmentType.ALREADY_JOINED_TALKGROUP && inCall) {
                mVNActionLayout.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.VISIBLE);
                mPttButton.setVisibility(View.VISIBLE);
                mVoiceNoteButton.setVisibility(View.GONE);
                mAlertOrEndCallButton.setVisibility(View.VISIBLE);
                mAlertOrEndCallButton.setImageResource(R.drawable.button_cancel);
                mAlertOrEndCallButton.setContentDescription(getString(R.string.talkback_cancel_btn));
                mAlertOrEndCallButton.setEnabled(true);
                mMembersButton.setVisibility(View.GONE);
                mMembersButton.setEnabled(false);
                mFullDuplexInPttButton.setVisibility(View.GONE);
                mCrowdInactiveLayout.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
            } else if (phase == PTTFragmentType.CROWD && inCall) {
                mCrowdInactiveLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
                mFullDuplexInPttButton.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mVNActionLayout.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mAlertOrEndCallButton.setImageResource(R.drawable.button_cancel);
                mAlertOrEndCallButton.setContentDescription(getString(R.string.talkback_cancel_btn));
                mAlertOrEndCallButton.setEnabled(true);
                mAlertOrEndCallButton.setVisibility(View.VISIBLE);
                mMembersButton.setVisibility(View.VISIBLE);
                mMembersButton.setEnabled(true);
                mPrivateCallLayout.setVisibility(View.VISIBLE);
                mPttButton.setVisibility(View.VISIBLE);
            } else if (phase == PTTFragmentType.CROWD && !inCall) {
                mAlertOrEndCallButton.setVisibility(View.GONE);
                mAlertOrEndCallButton.setEnabled(false);
                mCrowdInactiveLayout.setVisibility(View.GONE);
                mVNActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mMoreActionsButton.setVisibility(View.GONE);
                mFullDuplexInPttButton.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.VISIBLE);
                mPttButton.setVisibility(View.VISIBLE);
                mMembersButton.setVisibility(View.VISIBLE);
                mMembersButton.setEnabled(true);
            } else if (phase == PTTFragmentType.CROWD_UNAVAILABLE) {
                mPttButton.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mCrowdInactiveLayout.setVisibility(View.VISIBLE);

                mInactiveMembersButton.setVisibility(View.VISIBLE);
                mInactiveMembersButton.setEnabled(true);
            } else if (phase == PTTFragmentType.CAll_ALERT) {
                mPttButton.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.GONE);

                mAlertActionLayout.setVisibility(View.VISIBLE);
                mAlertActionLayout.requestFocus();
                mFDActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mCrowdInactiveLayout.setVisibility(View.GONE);

            } else if (phase == PTTFragmentType.FD_SEND) {
                mPttButton.setVisibility(View.GONE);
                mFDActionLayout.requestFocus();
                mPrivateCallLayout.setVisibility(View.GONE);

                mAlertActionLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.GONE);
                mCrowdInactiveLayout.setVisibility(View.GONE);

                mVNActionLayout.setVisibility(View.GONE);
                mEndVNAction.setVisibility(View.GONE);
                mSendFDMessage.setText( inCall ? R.string.upgrade_fd_confirmation : R.string.send_fd_confirmation);
                mFDActionLayout.setVisibility(View.VISIBLE);
            } else if (phase == PTTFragmentType.VOICE_NOTE_RECORD_NOW) {
                mPrivateCallLayout.setVisibility(View.GONE);

                mVNActionLayout.setVisibility(View.VISIBLE);
                mVNActionLayout.requestFocus();
                mMoreActionsLayout.setVisibility(View.GONE);

                mEndVNAction.setVisibility(View.VISIBLE);
                mSendVNAction.setVisibility(View.GONE);
                mSendVNMessage.setVisibility(View.GONE);

                mPttButton.setVisibility(View.VISIBLE);
                setTextForVoiceNote(phase, "");
                mCrowdInactiveLayout.setVisibility(View.GONE);
            } else if (phase == PTTFragmentType.VOICE_NOTE_RECORDING) {
                mEndVNAction.setVisibility(View.GONE);
                mPttButton.setText(R.string.vn_connect);
                mCrowdInactiveLayout.setVisibility(View.GONE);
            } else if (phase == PTTFragmentType.VOICE_NOTE_SEND) {
                mPttButton.setVisibility(View.GONE);

                mSendVNAction.setVisibility(View.VISIBLE);
                mSendVNMessage.setVisibility(View.VISIBLE);

                mEndVNAction.setVisibility(View.VISIBLE);
                mCrowdInactiveLayout.setVisibility(View.GONE);
            } else if (phase == PTTFragmentType.MORE_ACTIONS && !inCall) {
                mVNActionLayout.setVisibility(View.GONE);
                mAlertActionLayout.setVisibility(View.GONE);
                mFDActionLayout.setVisibility(View.GONE);
                mPrivateCallLayout.setVisibility(View.GONE);
                mMoreActionsLayout.setVisibility(View.VISIBLE);
                mMoreActionsLayout.requestFocus();
                mPttButton.setVisibility(View.GONE);
                // The spacer is removed from the layout, not just hidden, when full duplex is
                // unavailable; later branches may make it visible again without re-adding it.
                if(!capManager.isSelfFullDuplexCapable()){
                    mFullDuplexButtonLayout.setVisibility(View.GONE);
                    ((LinearLayout)mMoreActionsLayout).removeView(mSpacePttLayout);
                }
                else{
                    mFullDuplexButtonLayout.setVisibility(View.VISIBLE);
                    mSpacePttLayout.setVisibility(View.VISIBLE);
                }

                // Voice-note capability is re-read here so the menu reflects the latest state even
                // without a capability callback.
                boolean  isVNCapable = capManager.isSelfVoiceCapable();
                updateVoiceNoteButton(isVNCapable);
                if(isVNCapable){
                    mVoiceNoteButtonLayout.setVisibility(View.VISIBLE);
                    mSpacePttLayout.setVisibility(View.VISIBLE);
                }
                else{
                    ((LinearLayout)mMoreActionsLayout).removeView(mSpacePttLayout);

                }
            }
        }
    }

    /**
     * The voice-note button is shown only when the device is voice-note capable and no dispatch
     * call is active; otherwise it is hidden and disabled.
     */
    private void updateVoiceNoteButton(boolean isVNCapable) {
        if(!isVNCapable || PttUtils.isDispatchCallActive()) {
            mVoiceNoteButton.setEnabled(false);
            mVoiceNoteButton.setVisibility(View.GONE);
        }
        else {
            mVoiceNoteButton.setImageResource(R.drawable.button_voicenote);
            mVoiceNoteButton.setEnabled(true);
            mVoiceNoteButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean isSoftPttButtonPressed() {
        return mSoftPttButtonPressed;
    }

    /**
     * VoiceNote callback: forces the record release only when the helper's activity is a
     * PrivateCallActivity and a voice note is in progress.
     */
    @Override
    public void resetVoiceNoteComponents(){
        if ((VoicenoteUtils.mPCActivity instanceof PrivateCallActivity) && VoicenoteUtils.mVNInProcess){
            mVNUtils.forceVNRecordRelease();
        }
    }

    /**
     * Rebuilds the default bar: every alternate panel hidden, PTT visible and focused, and the
     * shared button set to cancel during a dispatch call or alert otherwise.
     */
    public void resetPttFragment(){
        mCrowdInactiveLayout.setVisibility(View.GONE);
        mVNActionLayout.setVisibility(View.GONE);
        mAlertActionLayout.setVisibility(View.GONE);
        mFDActionLayout.setVisibility(View.GONE);
        //Disable the members button
        mMembersButton.setEnabled(false);
        mMembersButton.setVisibility(View.GONE);
        mMoreActionsLayout.setVisibility(View.GONE);
        mPttButton.setVisibility(View.VISIBLE);
        mPttButton.requestFocus();
        // The more-actions button is hidden during a dispatch call, so the menu can only be opened
        // while idle.
        if(PttUtils.isDispatchCallActive()) {
            mMoreActionsButton.setVisibility(View.GONE);
            mAlertOrEndCallButton.setImageResource(R.drawable.button_cancel);
            mAlertOrEndCallButton.setContentDescription(getString(R.string.talkback_cancel_btn));
        }
        else{
            mMoreActionsButton.setVisibility(View.VISIBLE);
            mAlertOrEndCallButton.setImageResource(R.drawable.button_alert);
            mAlertOrEndCallButton.setContentDescription(getString(R.string.talkback_call_alert_btn));
        }
        mPrivateCallLayout.setVisibility(View.VISIBLE);
        mAlertOrEndCallButton.setEnabled(true);
        mAlertOrEndCallButton.setVisibility(View.VISIBLE);

        final CapabilityManager capManager = CapabilityManager.getInstance(getActivity());
        updateVoiceNoteButton(capManager.isSelfVoiceCapable());

        //Full duplex button is shown only in a dispatch call when self is full duplex capable
        if (!capManager.isSelfFullDuplexCapable()
                || !PttUtils.isDispatchCallActive()) {
            mFullDuplexInPttButton.setVisibility(View.GONE);
            setPttButtonText(R.string.ptt_push_to_talk_btn);

        } else {
            mFullDuplexInPttButton.setVisibility(View.VISIBLE);
            // The upgrade button's image status is set by whether PTT is still connecting, going
            // by the negated isPttConnecting flag.
            ImageUtils.setImageStatus(getActivity(), !PttUtils.isPttConnecting(), mFullDuplexInPttButton);
        }
        // Set last so code reading the phase during the reset still sees the previous one.
        mCurrentAction = PTTFragmentType.PTT;
    }

    public PTTFragmentType getCurrentAction() {
        return mCurrentAction;
    }

    /**
     * Capability callback: only the voice-note button is refreshed; the full-duplex layout updates
     * on the next reset or menu open.
     */
    @Override
    public void onSelfCapabilitiesChanged() {
        CapabilityManager capManager = CapabilityManager.getInstance(getActivity());
        final boolean isSelfVoiceCapable = capManager.isSelfVoiceCapable();
        updateVoiceNoteButton(isSelfVoiceCapable);
    }

    /**
     * Recolors the PTT button's ring to show audio quality, keeping the talking-style gradient;
     * nothing happens once the activity is gone or finishing.
     */
    public void updateUiAudioQuality(AudioQuality audioQuality) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            int color;
            // POOR and FAIR have their own colors; every other value, GOOD included, uses the good
            // color.
            switch (audioQuality) {
                case POOR:
                    color = R.color.audio_quality_poor;
                    break;
                case FAIR:
                    color = R.color.audio_quality_fair;
                    break;
                default:
                    color = R.color.audio_quality_good;
                    break;
            }
                final Resources resources = getResources();
                final int stroke = (int) resources.getDimension(R.dimen.ptt_button_stroke_width);
                final float density = resources.getDisplayMetrics().density;

                // Keeps the focused look by choosing the lighter top color when the button has
                // focus, since this sets one drawable instead of a state list.
                boolean focused = mPttButton.isFocused();
                DrawableGradient ptt_button_states = new DrawableGradient(
                                                  new int[] {
                                                      ContextCompat.getColor(activity, focused ? R.color.background_revo_light : R.color.ptt_button_color),
                                                      ContextCompat.getColor(activity, R.color.ptt_button_color_gradient),
                                                      ContextCompat.getColor(activity, R.color.WHITE)
                                                  }, R.string.ptt_status_talking)
                                                 .SetTransparency(0);
                // Replaces the talking stroke set in the constructor; the width is pixels divided
                // by density, so 6px at density 2.0 gives 3.
                ptt_button_states.setStroke((int)(stroke / density) , ContextCompat.getColor(activity, color));
                if (android.os.Build.VERSION.SDK_INT >= 16)
                    mPttButton.setBackground(ptt_button_states);
                else
                    mPttButton.setBackgroundDrawable(ptt_button_states);
        }
    }

    /**
     * Oval top-to-bottom gradient for the PTT button whose ring color follows a status string id;
     * it is an inner class because it reads the fragment's resources.
     */
    public class DrawableGradient extends GradientDrawable
    {
        DrawableGradient(int[] colors, int status) {
            super(Orientation.TOP_BOTTOM, colors);
            try {
                Resources resources = getResources();
                final float density = resources.getDisplayMetrics().density;

                // The string id picks the ring: idle color for push-to-talk and connecting,
                // talking and listening have their own, and any other id leaves the drawable with
                // no stroke.
                switch (status)
                {
                    case R.string.ptt_push_to_talk_btn:
                    case R.string.ptt_status_connecting:
                        setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        setStroke((int)(resources.getDimension(R.dimen.ptt_button_stroke_width) / density) , resources.getColor(R.color.ptt_button_stroke_idle));
                        break;
                    case R.string.ptt_status_talking:
                        setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        setStroke((int)(resources.getDimension(R.dimen.ptt_button_stroke_width) / density) , resources.getColor(R.color.ptt_button_stroke_talking));
                        break;
                    case R.string.ptt_status_listening:
                        setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        setStroke((int)(resources.getDimension(R.dimen.ptt_button_stroke_width) / density) , resources.getColor(R.color.ptt_button_stroke_listening));
                        break;
                }
                // The oval shape is set after the stroke, so an unmatched status still gives an
                // oval gradient.
                setShape(GradientDrawable.OVAL);
            }
            catch(Exception e) {
                OLog.e(TAG, "Fail to create drawable gradient", e);
            }
        }

        /**
         * Converts a percent transparency to alpha: 0 gives 255, fully opaque; 50 gives 255 -
         * 12750/100 = 128; 100 gives 0; returns this so it can be chained after construction.
         */
        public DrawableGradient SetTransparency(int transparency) {
            setAlpha(255-((255*transparency)/100));
            return this;
        }
    }
}
