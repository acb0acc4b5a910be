/*
 * Routes PTX broadcast intents by action string, and ignores all of them while MainApp reports the
 * feature disabled. Contact, link and location indications become notifications built by Utils.
 * Shared state such as attachment counters, the last PTT number and the current call info lives in
 * PTXApp. The remove action clears the attachment count and cancels the notification that Utils
 * posts. A contact or calendar detail request launches an activity parsed from an intent URI
 * carried in the broadcast.
 */
package com.motorola.ptt.ptx.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.ptx.PTXConstant;
import com.motorola.ptt.ptx.PTXIndData;
import com.motorola.ptt.ptx.PTXRspData;

import java.io.Serializable;
import java.util.Map;

public class PTXReceiver extends BroadcastReceiver{
    private static final String TAG = "PTXReceiver";
    private static final boolean LOCAL_LOGV = false;
    private static final boolean LOCAL_LOGD = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!MainApp.isPTXEnabled()) {
            return;
        }

        Intent newIntent = null;
        String action = intent.getAction();

        if ("com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACTDETAIL".equals(action)
                || "com.motorola.ptt.ptx.ACTION_PTX_VIEW_CALENDARDETAIL".equals(action)) {
            // The extra keyed by the action name itself holds an intent URI string. Any failure to
            // parse or launch it is caught and only printed.
            String dataUri = intent.getStringExtra(action);
            try {
                newIntent = Intent.getIntent(dataUri);
                // Component and selector are cleared, so the activity is resolved from the parsed
                // action and data, not from an explicit target carried in the string.
                newIntent.setComponent(null);
                newIntent.setSelector(null);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(newIntent);
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            PTXApp.createDownloadDirectoryInSdcard();
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_NOTIFICATION_REMOVE".equals(action)) {
            // Utils posts every attachment notification under the string resource id passed here,
            // so this one cancel removes them all.
            PTXApp.clearAttachmentCount();
            removeDispatchNotification(context, R.string.ptx_notify_attachments);
            return;
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_READY_IND".equals(action)) {
            PTXApp.getInstance().registerPTX();
            // The ready indication is sticky; removing it after registering keeps it from being
            // delivered again to receivers registered later.
            context.removeStickyBroadcast(intent);
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_RESPONSE".equals(action)) {
            PTXRspData rspData = new PTXRspData(intent);
            rspData.getFingerPrint();
            rspData.getResult();
            int reqType = rspData.getReqType();
            switch (reqType) {
            case PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA:
            case PTXConstant.PTX_REQUEST_SEND_CONTACT_DATA:
            case PTXConstant.PTX_REQUEST_SEND_CALENDAR_DATA:
            case PTXConstant.PTX_REQUEST_SEND_SMALL_DATA:
            case PTXConstant.PTX_REQUEST_SEND_LOCATION_DATA:
                break;
            default:
                break;
            }
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_CALENDAR_IND".equals(action)) {

        } else if ("com.motorola.ptt.ptx.ACTION_PTX_CONTACT_IND".equals(action)) {
            // 1000 marks a vCard type that gets no notification
            if (VContactUtil.GetVCardType(intent) != 1000) {
                PTXApp.addContactNotiCount();
                // The call info map is put on a copy of the broadcast under CALL_INFO, which
                // notifyContact reads back. It is cast to Serializable to fit the extra.
                Utils.notifyContact(new Intent(intent).putExtra("CALL_INFO",
                        (Serializable)PTXApp.getInstance().getPTTCallInfo() ), context);
            }
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_MYINFO_IND".equals(action)) {
            handleMyinfoIndication(context, intent);
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_SMALL_DATA_IND".equals(action)) {
            PTXApp.addLinkNotiCount();
            Utils.notifyLink(new Intent(intent), context);
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_LOCATION_IND".equals(action)) {
            // location notifications only when location sharing is enabled
            if (PTXApp.getPTLocationEnabled()) {
                Utils.notifyLocation(new Intent(intent), context);
            }
        }

        // Only the detail-view branch sets newIntent, so no other action launches anything here.
        if (newIntent != null) {
            // starting from a receiver requires a new task
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(newIntent);
        }
    }

    /**
     * Cancels the notification whose id equals the given resource id, and does nothing if the
     * notification service is unavailable.
     */
    private void removeDispatchNotification(Context context, int resumeType) {
        NotificationManager notMan = ((NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE)));
        if (notMan != null) {
            notMan.cancel(resumeType);
        }
    }
    /**
     * Parses the payload bytes into a VContacts for this action, attaches the current call info
     * and records it on the conversation event. A payload that does not parse yields null and is
     * dropped without notice.
     */
    private void handleMyinfoIndication(Context context, Intent intent) {
        byte[] vcontactData;
        PTXApp pttApp = PTXApp.getInstance();
        Map<String, Object> callerInfo = pttApp.getPTTCallInfo();
        PTXIndData mInd = new PTXIndData(intent);
        vcontactData = mInd.getIndData();
        VContacts vcontact = VContacts.getVcontactFromByteArray(context.getContentResolver(), vcontactData, intent.getAction());
        if (vcontact != null) {
            vcontact.setCallerInfo(callerInfo);
            ContactUtils.addAttachmentToConversationEvent(context, vcontact, 2001);
        }
    }
}
