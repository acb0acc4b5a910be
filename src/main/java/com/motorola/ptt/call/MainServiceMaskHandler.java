/*
 * Handler that lifts the temporary phone-app mask on incoming group calls and mirrors in-call
 * alert dialog broadcasts into service masks. The constructor first clears any mask held under
 * SOURCE_CALL_ALERT_QUEUED and then registers the receiver. A popup broadcast masks all services
 * under that source, and a dismiss broadcast unmasks only that source. destroy unregisters the
 * receiver.
 */
package com.motorola.ptt.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.logger.OLog;

public class MainServiceMaskHandler extends Handler {
    private static final String TAG = "MainServiceMaskHandler";
    private static final boolean DBG = false;
    
    private Context mContext;
    
    /**
     * GroupCallInterface posts this code, delayed by INCOMING_GROUP_CALL_MASK_DURATION, after a
     * group call ends with a LOCAL disconnect cause.
     */
    public static final int EVENT_UNMASK_INCOMING_GROUP_CALL = 5;
    /**
     * Duration in milliseconds (6000 ms).
     */
    public static final int INCOMING_GROUP_CALL_MASK_DURATION = 6000;
    
    private BroadcastReceiver mMainServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The dispatch instance is fetched anew for each broadcast.
            Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
            
            if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP".equals(action)) {                
                ipDispatch.maskServices(ServiceMask.ALL_SERVICES, true, 
                        ServiceMask.SOURCE_CALL_ALERT_QUEUED);
            } else if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS".equals(action)) {
                //  Only un-mask the alert
                ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, 
                        ServiceMask.SOURCE_CALL_ALERT_QUEUED);
            } 
        }
    };
    
    public MainServiceMaskHandler(Context context) {
        mContext = context;
        
        MainApp.getInstance().getIpDispatch().maskServices(ServiceMask.ALL_SERVICES, false, 
                ServiceMask.SOURCE_CALL_ALERT_QUEUED);
        
        registerDispatchServiceReceiver();
    }
    
    private void registerDispatchServiceReceiver() {
        IntentFilter intentFilter = new IntentFilter("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS");
        intentFilter.addAction("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP");
        
        mContext.registerReceiver(mMainServiceReceiver, intentFilter);
    }

    /**
     * Nulling the receiver after a successful unregister makes a second destroy a no-op; a failure
     * is only logged.
     */
    private void unRegisterDispatchServiceReceiver() {
        if (mMainServiceReceiver != null) {
            try {
                mContext.unregisterReceiver(mMainServiceReceiver);
                mMainServiceReceiver = null;
            } catch (Exception e) {
                OLog.e(TAG, e.toString());
            }
        } 
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);  
        switch (msg.what) {
        case EVENT_UNMASK_INCOMING_GROUP_CALL:            
            // Lifts only the SOURCE_PHONE_APP mask, leaving masks from other sources in place.
            MainApp.getInstance().getIpDispatch().maskServices(ServiceMask.INCOMING_GROUP_CALL, 
                    false, ServiceMask.SOURCE_PHONE_APP);
            break;
        }  
        
    }

    public void destroy() {
        unRegisterDispatchServiceReceiver();
    }
}
