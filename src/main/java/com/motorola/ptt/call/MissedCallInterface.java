/*
 * Receives missed-call notifications from the dispatch layer. For each one it records a pending
 * missed item, may play a missed-call tone, and stores a missed incoming event in conversation
 * history. The constructor registers this handler for what-code 7 and onDestroy unregisters it.
 * handleMessage routes that code to onMissedCall, which maps the event's numeric call type to a
 * history type and subtype. Talkgroup misses are dropped entirely while
 * GroupCallInterface.mBlockTGNotifications is set, and the same flag also silences the tone for
 * every other type.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

/**
 * Handles missed call notifications: records them, plays the missed call tone
 * and stores them in the conversation history.
 */
public class MissedCallInterface extends GenericCallInterface {

    private static final String TAG = "MissedCallInterface";
    /**
     * Exposed through getMissedEventRecord. The items it adds land in MissedEventRecord's static
     * list, so every record instance sees the same entries.
     */
    private MissedEventRecord mMissedEventRecord;

    public MissedCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
        // Registered with what-code 7, the value handleMessage switches on. Changing one without
        // the other leaves missed calls unhandled.
        mIpDispatch.registerForMissedCallNotification(this, 7, null);
        mMissedEventRecord = new MissedEventRecord();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIpDispatch.unregisterForMissedCallNotification(this);
    }

    /**
     * Empty override, so disconnect notifications cause no action in this class.
     */
    @Override
    protected void onDispatchDisconnect(AsyncResult r) {
    }

    @Override
    public void handleMessage(Message msg) {
        // Base handling runs first for every message, then code 7 is handled here.
        super.handleMessage(msg);
        switch (msg.what) {
            case 7:
                onMissedCall((AsyncResult) msg.obj);
                break;
            default:
                break;
        }
    }

    public MissedEventRecord getMissedEventRecord() {
        return mMissedEventRecord;
    }

    private void onMissedCall(AsyncResult r) {
        DispatchCallMissedEvent missedEvent = (DispatchCallMissedEvent) r.result;
        // A null result only logs an error, so nothing is recorded, sounded or stored.
        if (missedEvent != null) {
            OLog.v(TAG, "onMissedCall, missedEvent = " + missedEvent.toString());
            int missedCallType = missedEvent.getCallType();
            // These defaults apply to any call type not matched below. Such an event is still
            // logged to history as a private Call and may sound the tone, but no missed item is
            // recorded.
            ConversationEvent.EventType eventType = ConversationEvent.EventType.Call;
            ConversationEvent.EventCallSubtype type = ConversationEvent.EventCallSubtype.Private;
            String alias = missedEvent.getAddress();
            // Skips everything for a talkgroup miss (type 3) while talkgroup notifications are
            // blocked. Every other type always proceeds.
            if (missedCallType != 3 || !GroupCallInterface.mBlockTGNotifications) {
                switch (missedCallType) {
                    case 1:
                        type = ConversationEvent.EventCallSubtype.Private;
                        mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_DC_INDEX, alias);
                        break;
                    case 3:
                        type = ConversationEvent.EventCallSubtype.Talkgroup;
                        // The '#' prefix is applied before both the missed item and the history
                        // entry use the alias, so address "100" is stored as "#100". Clearing such
                        // items by address needs the prefixed form.
                        alias = "#" + alias;
                        mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_GC_INDEX, alias);
                        break;
                    case 4:
                        eventType = ConversationEvent.EventType.Alert;
                        type = ConversationEvent.EventCallSubtype.Private;
                        mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_ALERT_INDEX, alias);
                        break;
                    case 5:
                        type = ConversationEvent.EventCallSubtype.FullDuplex;
                        mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_FD_INDEX, alias);
                        break;
                    case 6:
                        type = ConversationEvent.EventCallSubtype.Crowd;
                        String crowdId = missedEvent.getCrowdId();
                        // Crowd misses keep the caller address and the crowd id together in one
                        // item.
                        mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_CC_INDEX, alias, crowdId);
                        break;
                    default:
                        break;
                }

                MDTAudioSystem mdtSystem = mBinder.getMDTAudioSystem();
                // The block flag is checked again here, so a private miss with the flag set is
                // still recorded and logged but plays no tone.
                if (mdtSystem != null && !GroupCallInterface.mBlockTGNotifications) {
                    if (NDMAudioManager.getDispatchMode() != 2) {
                        Dispatch dispatch =
                                        MainApp.getInstance().getIpDispatch();
                        // A full-duplex miss (type 5) sounds the tone only when dispatch is not
                        // IDLE. Every other type sounds it unconditionally at this point.
                        if (missedCallType != 5 ||
                                   ((missedCallType == 5) &&
                                   (dispatch.getDispatchState() != Dispatch.DispatchState.IDLE))) {
                            mdtSystem.startTone(24);

                            // In dispatch mode 6 a second tone is scheduled 2000 ms later on a
                            // Handler bound to the looper of the thread running handleMessage. The
                            // mode is rechecked when it fires, so the follow-up is skipped if the
                            // mode changed in between.
                            if (NDMAudioManager.getDispatchMode() == 6) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (NDMAudioManager.getDispatchMode() == 6) {
                                            mBinder.getMDTAudioSystem().startTone(
                                                    25);
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    }
                } // End of if (NDM audio system != null)

                ConversationEvent event = new ConversationEvent();
                event.setDirection(ConversationEvent.EventDirection.Incoming);
                event.setMissed(true);
                event.setType(eventType);
                event.setSubtype(type.ordinal());

                // Crowd history is filed under the crowd id, with the caller kept as originator.
                // For example, caller "200" in crowd "C1" is logged under "C1" with originator
                // "200".
                if ( missedCallType == 6 ) {
                    event.setOriginatorAddress(alias);
                    alias = missedEvent.getCrowdId();
                }
                ConversationEventDAO historySDAO = new ConversationEventDAO();
                historySDAO.addEvent(mContext, alias, event);
                ConversationDAO dao = new ConversationDAO();
                // Marks the conversation keyed by the same alias as having new events.
                dao.setHasNewEvents(mContext, alias, true);
            }
        } else {
            OLog.e(TAG, "onMissedCall, missedEvent was null");
        }
    }
}
