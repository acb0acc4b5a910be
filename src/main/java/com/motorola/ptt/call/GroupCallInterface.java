/*
 * Queues talkgroup affiliation requests, visible joins and silent joins, and sends them to the
 * dispatch layer one at a time. It also reacts to dial requests, disconnects, incoming calls and
 * service state changes. joinGroup and silentJoinGroup append an AffiliateCommand and post message
 * 101. The 101 handler marks the queue head as sent and calls affilicateGroup or
 * silentAfflicateGroup. Each of those either requests affiliation or drops the head and reposts
 * 101. When the affiliation-changed event (message 6) arrives, it writes left/joined conversation
 * events, hands the result to the handler matching the head's type, removes the head and reposts
 * 101. dialCall dials at once when already on the group; otherwise it queues a join with
 * mPlaceGroupCall set, and the affiliation handler dials after the join.
 */
package com.motorola.ptt.call;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.motorola.ptt.CallAlertReceiver;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;

import java.util.LinkedList;

public class GroupCallInterface extends GenericCallInterface {
    private static final String TAG = "GroupCallInterface";
    
    /**
     * Message code that clears mBlockTGNotifications. It is posted with a delay after a group call
     * ends with a LOCAL disconnect cause.
     */
    private static final int BLOCK_TALK_GROUP_NOTIFICATIONS = 0xDEAD;    
    /**
     * Delay in milliseconds for that message: 6000 ms, so notifications stay blocked for 6 s.
     */
    private static final int BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION = 6000;
    
    private long mCallStartTime;    
    /**
     * Set when a join had to hang up the current group call first; onDispatchDisconnect then
     * queues a join to mJoinTGNumber and clears this flag.
     */
    private boolean mWaitForTalkGroupDisconnect = false;
    /**
     * Group id held for that deferred join until the group call disconnects.
     */
    private int mJoinTGNumber = 0;
    /**
     * True while a dial to a group the device is not on waits for the join to finish. Each
     * affiliation handler clears it, and dials the group when the result is a nonzero group.
     */
    private boolean mPlaceGroupCall = false;
    private boolean mJoinedByUser = false;
    /**
     * Shown by joiningGroupStarted, and dismissed and nulled by joinGroupFinished once the visible
     * affiliation result arrives.
     */
    private AlertDialog mJoinTGProgressDialog = null;
    
    /**
     * FIFO of affiliation commands. The head is either waiting for its result or the next to send,
     * so at most one affiliation is outstanding. A head is removed when its result arrives or when
     * it is skipped without a request.
     */
    private LinkedList<AffiliateCommand> mCmdList = new LinkedList<AffiliateCommand>();  

    /**
     * Group from the latest service state or affiliation result; 0 means no group.
     */
    private int mTalkGroupId;
    /**
     * Last nonzero mTalkGroupId, so a "left" event can still name the group after mTalkGroupId
     * drops to 0. It is zeroed once that event is written.
     */
    private int mLastValidTalkGroupId;
    
    /**
     * Static and public. It is true for 6 s after a group call ends with a LOCAL disconnect cause.
     */
    public static boolean mBlockTGNotifications = false;
    
    /**
     * One queued request: its join type, its group id and whether it has been sent.
     */
    private class AffiliateCommand{
        public static final int JOIN_GROUP = 0;
        public static final int SILENT_JION_GROUP = 1;
        
        private int mCmdType;

        // group id
        private int mAddress;
        /**
         * Stays false until the 101 handler sends the command. This stops a repeated 101 from
         * re-sending a head that waits for its result, and onServiceStateChanged keeps the head
         * only when this is true.
         */
        private boolean mIsAffiliating;
        
        AffiliateCommand(int cmdtype, int address){
            mCmdType = cmdtype;
            mAddress = address;
        }
        
        public int getCmdtype() {
            return mCmdType;
        }
        
        public int getGroupId() {
            return mAddress;
        }
        
        public void setAffilicateStatus(boolean IsAffiliating) {
            mIsAffiliating = IsAffiliating;
        }
        
        public boolean getAffilicateStatus() {
            return mIsAffiliating;
        }
        
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("JoinCmd: " + mCmdType + ", ");
            sb.append("Address:" + mAddress + ", ");
            sb.append("affiliate status:" + mIsAffiliating);
            return sb.toString();
        }
    }
    
    /*
     * constructor
     */
    public GroupCallInterface(Context context, Dispatch ipDispatch, 
            MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
        
        // Affiliation changes arrive as message 6, with an AsyncResult whose result is a
        // DispatchAffilInfo; onDestroy unregisters.
        mIpDispatch.registerForAffiliationChanged(this, 
                6, null);
    }
    
    /*
     * override handleMessage
     */
    public void handleMessage(Message msg) {
        // The base class handles its own messages first; this switch only adds cases.
        super.handleMessage(msg);    
        
        OLog.v(TAG, "handleMessage, msg.what = " + msg.what);
        
        switch(msg.what) {
        case 6:
            AsyncResult arG = (AsyncResult)msg.obj;
            DispatchAffilInfo affilInfo = (DispatchAffilInfo) arG.result;
            
            if (affilInfo == null) {
                OLog.e(TAG, "onAffiliationChanged: NULL AsyncResult");
                return;
            }       
            
            if (DBG) OLog.d(TAG, "handleMessage, original affiliation = " 
                    + mTalkGroupId);
            if (DBG) OLog.d(TAG, "handleMessage, new      affiliation = " 
                    + affilInfo.talkgroupId);                      
            
            // Falls back to the last valid group when the current id was reset to 0. Example: on
            // #12 the service reports 0, so mLastValidTalkGroupId stays 12; joining #7 then gives
            // lastTalkGroupid 12, and a "left" event is written for #12.
            int lastTalkGroupid = mTalkGroupId != 0 ? mTalkGroupId : mLastValidTalkGroupId;
            AffiliateCommand topCmd = mCmdList.peekFirst();
            // Events are written only when the group really changed and the change came from a
            // queued command with a nonzero target.
            if(lastTalkGroupid != Integer.valueOf(affilInfo.talkgroupId)){
                if(topCmd != null && topCmd.getGroupId() != 0){
                    // group id equals to 0 when reset after leaving talk group or login start, 
                    // but we do not want to show talk group left message any more.
                    if(lastTalkGroupid != 0){
                        ConversationEvent event = new ConversationEvent();
                        event.setType(ConversationEvent.EventType.Control);
                        event.setSubtype(ConversationEvent.EventControlSubtype.TalkgroupLeft.getValue());
                    
                        // The address uses the "#"+id form, the same form dialCall receives.
                        String address = "#" 
                            + String.valueOf(lastTalkGroupid);
                        ConversationEventDAO dao = new ConversationEventDAO();
                        dao.addEvent(mContext, address, event);
                    
                        ConversationDAO cdao = new ConversationDAO();
                        cdao.setHasNewEvents(mContext, address, true);
                        // Once cleared, a later change from group 0 can't write a second "left"
                        // event for the same group.
                        mLastValidTalkGroupId = 0;
                    }
                    
                    // talkgroupId is a String, and "0" means no group, so no "joined" event is
                    // written for it.
                    if(!affilInfo.talkgroupId.equals("0")){
                        ConversationEvent event = new ConversationEvent();
                        event.setType(ConversationEvent.EventType.Control);
                        event.setSubtype(ConversationEvent.EventControlSubtype.TalkgroupJoined.getValue());
                        
                        String address = "#" + affilInfo.talkgroupId;
                        ConversationEventDAO dao = new ConversationEventDAO();
                        dao.addEvent(mContext, address, event);
                    } 
                } 
            }                         
            
            // The result always belongs to the queue head, and the head's type picks the handler.
            // With an empty queue, only the conversation events above can happen.
            if (topCmd != null) { 
                if(topCmd.getCmdtype() == AffiliateCommand.JOIN_GROUP) {
                    onAffiliationChanged((AsyncResult)msg.obj);
                }else{
                    onSilentAffiliationChanged((AsyncResult)msg.obj);
                }

                mCmdList.removeFirst();
                // Removing pending 101 messages before posting keeps at most one queued.
                removeMessages(101);
                sendMessage(obtainMessage(101));
            }
            break;
        
        /*
         * if restart in join group pattern, it need to join back tg0
         */
        case 100:
            // Message 100 is posted 6 s after a visible affiliation result. With the silent
            // setting on, it queues a silent join to group 0.
            if (getTalkgroupSilentSetting()) {
                silentJoinGroup(0);
            }
            break;
            
        case 101:
        // check whether there any join group command need to execute        
            if (mCmdList.size() > 0) {
                // Only the head is considered. If it was already sent, nothing happens and the
                // queue waits for message 6.
                AffiliateCommand cmd = mCmdList.peekFirst();

                if ((cmd != null)
                        && (cmd.getAffilicateStatus() == false)) {
                    cmd.setAffilicateStatus(true);
                    if(cmd.getCmdtype() == AffiliateCommand.JOIN_GROUP) {
                        affilicateGroup(cmd.getGroupId());
                    }else {
                        silentAfflicateGroup(cmd.getGroupId());
                    }
                }
            
                for(int i = 0; i < mCmdList.size(); i++) {
                    if(DBG) {
                        OLog.d(TAG,"handleMessage, affiliating = " 
                                + mCmdList.get(i).toString());  
                    }
                }
            }
            break;
        case BLOCK_TALK_GROUP_NOTIFICATIONS:
            // Ends the notification block started in onDispatchDisconnect.
            mBlockTGNotifications = false;
            break;
        }
    }
    
    /**
     * Returns true only when the call was dialed here. For another group it queues a join and
     * returns false, and the affiliation handler dials later. Example: on #5, dialing "#9" queues
     * a join to 9; when the result reports "9", mBinder.dialGroup("#9") is called.
     */
    public boolean dialCall(String address) throws DispatchCallStateException {
        boolean ret = super.dialCall(address);
                
        if (ret) {
            
            try {
                // The first character is dropped, so "#12" gives 12. A non-numeric remainder
                // throws NumberFormatException, which shows error 1 and returns false.
                int dialGroupId = Integer.parseInt(address.substring(1));
                if (dialGroupId == mTalkGroupId) {
                    // Marks the call as a group call; processIncomingCall sets the same value for
                    // group calls, and affilicateGroup checks it.
                    mCurrentCallType = 2;
                
                    //  If and only if Ndm is on group call
                    mIpDispatch.dialGroup(-1, -1);
                    ret = true;
                } else {
                    //for silent setting should not send out join group msg 
                    mPlaceGroupCall = true;
                    // A silent join is used only when the silent setting is on and the target is
                    // the account's talkgroup. A non-numeric account id also lands in the catch
                    // below.
                    if (getTalkgroupSilentSetting() 
                            && dialGroupId == Integer.parseInt(PttUtils.getNdmAccountTgId())) {
                        silentJoinGroup(dialGroupId);
                    } else {
                        joinGroup(dialGroupId);                   
                    }
                    ret = false;
                }
            } catch (NumberFormatException e) {    
                OLog.e(TAG, "Unable to dial to call: address [" + address + "]");
                PttErrorMsg.showErrorMsgFromApp(mContext, 
                        1);
                ret = false;
            }
            // The outgoing call event is recorded only when the call was dialed directly here.
            if (ret) {              
                ConversationEvent event = new ConversationEvent();
                event.setType(ConversationEvent.EventType.Call);
                event.setSubtype(ConversationEvent.EventCallSubtype.Talkgroup.ordinal());
                event.setDirection(ConversationEvent.EventDirection.Outgoing);

                ConversationEventDAO dao = new ConversationEventDAO();
                dao.addEvent(mContext, address, event);
            }
        }
        
        return ret;
    }
    
    public void onDestroy() {
        super.onDestroy();
        mIpDispatch.unregisterForAffiliationChanged(this);
        
        // A 101 message still pending after this finds the queue empty and does nothing.
        mCmdList.clear();
    }
 
    
    /**
     * Visible joins accept 1..255 only, so joinGroup(0) shows error 1, while silentJoinGroup(0) is
     * queued.
     */
    public void joinGroup(int groupId) {
        if(groupId > 0 && groupId <=255){
            mCmdList.add(new AffiliateCommand(
                    AffiliateCommand.JOIN_GROUP, groupId));
        
            // Posting 101 starts the queue if it is idle; if the head is still waiting for its
            // result, the 101 handler sends nothing.
            removeMessages(101);
            Message msg = obtainMessage(101);
            sendMessage(msg);
        }else{
            PttErrorMsg.showErrorMsgFromApp(mContext, 
                    1);
        }
    }
    
    public void silentJoinGroup(int groupId){
        // Unlike joinGroup, group 0 is accepted, and out-of-range ids are dropped without an error
        // message.
        if(groupId >=0 && groupId <=255){
            mCmdList.add(new AffiliateCommand(
                AffiliateCommand.SILENT_JION_GROUP, groupId));
        
            removeMessages(101);
            Message msg = obtainMessage(101);
            sendMessage(msg);
        }
    }
    
    /**
     * Called from the 101 handler with this command at the queue head. It needs IDLE dispatch and
     * NDM in service. When no affiliation is requested, no message 6 will arrive, so the head is
     * dropped here and 101 reposted to keep the queue moving.
     */
    private void silentAfflicateGroup(int groupId){
        if ((getDispatchState() == Dispatch.DispatchState.IDLE) 
                && (mIpDispatch.getDispatchServiceState(Dispatch.Technology.NDM)
                        .getState() == DispatchServiceState.STATE_IN_SERVICE)) {

            // The selection is recorded even when the device is already on that group.
            mIpDispatch.setLastSelectTalkgroupID(groupId);
            if(mTalkGroupId != groupId){

                //  Only mask the incoming calls
                mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                // Incoming group calls stay masked until onSilentAffiliationChanged unmasks them.
                mIpDispatch.affiliateGroup(String.valueOf(groupId)); 
            } else {
                mCmdList.removeFirst();
                removeMessages(101);
                sendMessage(obtainMessage(101));
            }
        } else {
            mCmdList.removeFirst();
            removeMessages(101);
            sendMessage(obtainMessage(101));
        }
    }
    
    /**
     * Called from the 101 handler with this command at the queue head. When NDM is out of service,
     * it shows error 5 and skips the command.
     */
    private void affilicateGroup(int groupId) {
        OLog.v(TAG, "affiliateGroup, group = " + groupId);
        
        if (mIpDispatch.getDispatchServiceState(Dispatch.Technology.NDM)
                .getState() != DispatchServiceState.STATE_IN_SERVICE) {
            OLog.w(TAG, "affiliateGroup, service restricted so bailing");
            PttErrorMsg.showErrorMsgFromApp(mContext,  
                    5);
            mCmdList.removeFirst();
            removeMessages(101);
            sendMessage(obtainMessage(101));
        } else {        
            if (getDispatchState() != Dispatch.DispatchState.IDLE) {
                // During a group call, it hangs up and defers the join: onDispatchDisconnect
                // re-queues mJoinTGNumber as a new command. During any other call, the join is
                // refused with message 0. In both cases the head is removed at the end.
                if (mCurrentCallType == 2) {
                    mBinder.hangup();
                    mJoinTGNumber = groupId;
    
                    mWaitForTalkGroupDisconnect = true;
                } else {
                    NotificationBoss.getInstance()
                        .showJoiningTalkgroupMessage(0);
                    removeMessages(101);
                    sendMessage(obtainMessage(101));
                }
                
                mCmdList.removeFirst();
            } else {
                // When idle, the choice is stored both in dispatch and in the account before
                // affiliating.
                mIpDispatch.setLastSelectTalkgroupID(groupId);
                NdmAccount.setTalkgroupId(String.valueOf(groupId));
                if(mTalkGroupId != groupId){
                    // The head stays queued until message 6 delivers the result. Meanwhile the
                    // dialog blocks keys and incoming group calls are masked until
                    // onAffiliationChanged.
                    joiningGroupStarted();      
                    
                    //  Only mask the incoming calls
                    mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                    
                    mIpDispatch.affiliateGroup(String.valueOf(groupId));
                    mJoinedByUser = true;
                } else {
                    // When already on the group and no dial is pending, it only shows message 1
                    // and skips the command.
                    if(!mPlaceGroupCall){
                        NotificationBoss.getInstance().showJoiningTalkgroupMessage(
                                   1);
                        mCmdList.removeFirst();
                        removeMessages(101);
                        sendMessage(obtainMessage(101));
                    }
                }
            }
        }
    }
    
    public void joiningGroupStarted() {
        
        // Any earlier dialog reference is replaced without being dismissed.
        mJoinTGProgressDialog = createJoinTalkgroupProgressDialog();
        if (mJoinTGProgressDialog != null) {
            mJoinTGProgressDialog.show();
        }
        
    }

    public void joinGroupFinished() {
        // The dialog is dismissed only while it is showing; otherwise the reference is kept.
        if (mJoinTGProgressDialog != null 
                && mJoinTGProgressDialog.isShowing()) {
            mJoinTGProgressDialog.dismiss();
            mJoinTGProgressDialog = null;
        }
    }
    
    /**
     * The dialog is built on mContext and given an explicit window type before being shown.
     */
    public ProgressDialog createJoinTalkgroupProgressDialog() {

        ProgressDialog progress = new ProgressDialog(mContext);
        progress.getWindow().setType(2005);
        String msg = mContext.getResources().getString(R.string.join_group_dlg_msg);
        progress.setMessage(msg);
        progress.setIndeterminate(true);
        // swallow all keys while joining
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {                        
            public boolean onKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                // Returning true consumes every key, including back, so the user can't cancel the
                // dialog; only joinGroupFinished closes it.
                return true;
            }            
        });
        
        return progress;
    }
    
    protected void onDispatchDisconnect(AsyncResult r) {
        DispatchConnection c = (DispatchConnection)r.result;
        DispatchConnection.DisconnectCause cause = 
            DispatchConnection.DisconnectCause.NORMAL_COMPLETE;
        
        DispatchConnection.DisconnectCause disconnectCause = c.getDisconnectCause();
        
        // Only group call connections are handled here; other connection types skip the base
        // handler in this override.
        if (c instanceof GroupCallConnection) {    
            super.onDispatchDisconnect(r);
            // Runs the join deferred by affilicateGroup now that the group call is gone.
            if (mWaitForTalkGroupDisconnect) {                
                joinGroup(mJoinTGNumber);
                mWaitForTalkGroupDisconnect = false;
            }
            
            // After a LOCAL disconnect, incoming group calls are masked for
            // INCOMING_GROUP_CALL_MASK_DURATION and notifications blocked for 6000 ms. Removing
            // the pending unmask first makes a second local hangup restart the window instead of
            // unmasking early.
            if (disconnectCause == DispatchConnection.DisconnectCause.LOCAL) { 
                //  Only mask the incoming calls
                mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                // unmask the incoming calls once the duration elapses
                mMainServiceMaskHandler.removeMessages(
                        MainServiceMaskHandler.EVENT_UNMASK_INCOMING_GROUP_CALL);
                Message unmaskMsg = 
                    mMainServiceMaskHandler.obtainMessage(MainServiceMaskHandler.EVENT_UNMASK_INCOMING_GROUP_CALL);
                mMainServiceMaskHandler.sendMessageDelayed(unmaskMsg, MainServiceMaskHandler.INCOMING_GROUP_CALL_MASK_DURATION);
               
                mBlockTGNotifications = true;
                Message msg = obtainMessage();
                msg.what = BLOCK_TALK_GROUP_NOTIFICATIONS;
                sendMessageDelayed(msg, BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION);
            }
        }
    }
    
    protected void onServiceStateChanged(AsyncResult ar) {
        if (ar == null) {
            OLog.e(TAG, "onServiceStateChanged, AsynResult was null");
            return;
        }
        // Pending commands are dropped on every service state change, because any queued
        // affiliation would apply to the old state. A head already sent stays, so its result
        // still finds it.
        AffiliateCommand inFlightCmd = mCmdList.peekFirst();
        // Rebuilding the queue also drops an unsent head, so 101 finds only the sent command, if
        // any.
        mCmdList.clear();
        if (inFlightCmd != null && inFlightCmd.getAffilicateStatus()) {
            mCmdList.add(inFlightCmd);
        }
        DispatchServiceState dss = (DispatchServiceState) ar.result;       
        // On NDM in service, the silent setting is pushed to dispatch. Then it queues a silent
        // join to group 0 when the setting is on, or to the account's talkgroup when it is off.
        if (dss.getState() == DispatchServiceState.STATE_IN_SERVICE &&
                dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_NDM) {
            boolean silent = PreferenceManager.getDefaultSharedPreferences(
                    mContext).getBoolean("preferences_talkgroup", false);
            mIpDispatch.setTalkgroupSilentSetting(silent);
            
            if (silent) {
                silentJoinGroup(0);
            } else {
                silentJoinGroup(Integer.parseInt(PttUtils.getNdmAccountTgId()));
            }
        }
        
        // This is set after queuing, but before the posted 101 runs, so silentAfflicateGroup
        // compares against the new id. Example: the state reports 7 and the account group is 7, so
        // the command is skipped without affiliating.
        mTalkGroupId = dss.getTalkgroupId();

        // Remember the last valid talkgroup the user was on
        if (mTalkGroupId != 0) {
            mLastValidTalkGroupId = mTalkGroupId;
        }
    }

    protected void processIncomingCall(DispatchConnection c) {
        super.processIncomingCall(c);
                
        // The call screen is shown only for a live group connection, with the address "#" plus
        // NdmSettings value 5.
        if (c.isAlive()) {
            if (c instanceof GroupCallConnection) {
                mCurrentCallType = 2;
                //  Show incoming group info screen              
                String number = "#" 
                    + NdmSettings.getInstance(mContext).getInt(5);

                showCallScreen(number);
            }
        }
        
        // This broadcast is sent for every incoming call, whether or not it is live or a group
        // call.
        Intent i = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_LATER");    
        i.setClass(mContext, CallAlertReceiver.class);
        mContext.sendBroadcast(i);        
    }

    /**
     * Handles the result of a visible join: it unmasks incoming group calls, closes the dialog,
     * and either dials the pending group or shows a joining message.
     */
    private void onAffiliationChanged(AsyncResult r) {
        // unmask the incoming calls
        mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
        
        DispatchAffilInfo affilInfo = (DispatchAffilInfo) r.result;
        if (affilInfo == null) {
            OLog.e(TAG, "onAffiliationChanged, AsynResult was null");
            return;
        }
        String groupID = affilInfo.talkgroupId;
        joinGroupFinished();
        
        // Result "0": the account group is set to "0", message 0 is shown and any pending dial is
        // cancelled.
        if ("0".equals(groupID)) {            
            // Place back user Groupid
            NdmAccount.setTalkgroupId(String.valueOf(groupID));
            NotificationBoss.getInstance()
                .showJoiningTalkgroupMessage(0);
            
            if (mPlaceGroupCall) {
                //placing call failed
                mPlaceGroupCall = false;
            }
        } else {
            // A nonzero result becomes the current group. It either triggers the dial queued by
            // dialCall or shows message 1.
            mTalkGroupId = Integer.parseInt(groupID);
            
            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
                
                if ("0".equals(groupID)) 
                    groupID = String.valueOf(mJoinTGNumber);
                
                try {
                    // A failed dial is only logged; mPlaceGroupCall is already cleared, so there
                    // is no retry.
                    mBinder.dialGroup("#" + groupID);
                } catch (DispatchCallStateException e) {
                    
                    OLog.e(TAG, "Unable to dial to group: address [" + 
                                "#" + groupID + "]");
                }
            } else {
                NotificationBoss.getInstance().showJoiningTalkgroupMessage(
                        1);
            }
        }       
        
        // Restarts the 6000 ms timer for message 100, so only the latest visible join schedules
        // the silent rejoin to 0.
        removeMessages(100);
        Message msg = obtainMessage(100);
        sendMessageDelayed(msg, 
                6000L);
    }
    
    /*
     * after silent join group, it not need to show any Notification,
     * but it need to handler place group call state machine.
     */
    private void onSilentAffiliationChanged(AsyncResult r) {             
        // Same as onAffiliationChanged, but with no notification, no dialog, no account write and
        // no message 100.
        mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
        
        DispatchAffilInfo affilInfo = (DispatchAffilInfo) r.result;
        if (affilInfo == null) {
            OLog.e(TAG, "onAffiliationChanged, AsyncResult was null");
            return;
        }
        String groupID = affilInfo.talkgroupId;
        
        if ("0".equals(groupID)) {            
            if (mPlaceGroupCall) {
                //placing call failed
                mPlaceGroupCall = false;
            }
        } else {
            mTalkGroupId = Integer.parseInt(groupID);
            
            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
                
                if ("0".equals(groupID)) 
                    groupID = String.valueOf(mJoinTGNumber);
                
                try {
                    mBinder.dialGroup("#" + groupID);
                } catch (DispatchCallStateException e) {
                    
                    OLog.e(TAG, "Unable to dial to group: address [" + 
                                "#" + groupID + "]");
                }
            }
        }       
    }
    
    private void showCallScreen(String address) {
        Intent screen_intent = new Intent(mContext, PrivateCallActivity.class);
        // NEW_TASK is needed because mContext is not an Activity context.
        screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_NO_USER_ACTION |
            Intent.FLAG_ACTIVITY_NO_ANIMATION);

        screen_intent.putExtra("address", address);
    
        mContext.startActivity(screen_intent);
    }
    
    /**
     * Reads the same key, with the same false default, that onServiceStateChanged uses.
     */
    private boolean getTalkgroupSilentSetting() {
        SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
        
        return sharedPreferences.getBoolean(
                            "preferences_talkgroup", false);       
    }
    
    public int getCurrentTgId(){
        // Returns 0 when no group is known.
        return mTalkGroupId;
    }  

}
