/*
 * A home-screen widget that toggles the service by setting the NdmAccount enabled flag. A static
 * status of OFF, ON or WAIT chooses the layout. A tap sends SWITCHWIDGET_ACTION_CLICK back to this
 * provider, which enables from OFF, disables from ON and ignores taps in WAIT. Enabling sets WAIT,
 * schedules a 30-second timeout message and registers the handler for dispatch service-state
 * changes. Whichever message arrives first ends WAIT. Status-change broadcasts and onUpdate
 * re-read the status from Dispatch.
 */
package com.motorola.ptt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

/**
 * Switch widget provider class.
 * this class manage a switch widget to control the enable/disable of
 * ptt service.
 */
public class SwitchWidget extends AppWidgetProvider {

    public static final String TAG = "SwitchWidget";
    public static final String SWITCHWIDGET_ACTION_STATUSCHANGE
        = "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE";
    public static final String SWITCHWIDGET_ACTION_CLICK
        = "com.motorola.ptt.ACTION_SWITCHWIDGET_CLICK";
    public static final String SWITCHWIDGET_STATUS = "switch_widget_status";

    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;
    public static final int STATUS_WAIT = 2;
    /**
     * Static, so every instance of this provider in the process sees the same status.
     */
    private static int mStatus = STATUS_OFF;

    /**
     * Message codes for mHandler: the timeout is sent by setEnabled, and state changes are
     * delivered by Dispatch.
     */
    private static final int LOGIN_TIMEOUT = 100;
    private static final int SERVICE_STATE_CHANGED = 101;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            // Every message first unregisters from state changes, so only the first message after
            // setEnabled is handled as a sign-on result.
            Dispatch dispatch = MainApp.getInstance().getIpDispatch();
            if (dispatch != null) {
                dispatch.unregisterForDispatchServiceStateChanged(this);
            }
            // Only a WAIT status is recomputed here. After a timeout with dispatch still out of
            // service, it becomes OFF and the off layout is drawn.
            if (mStatus == STATUS_WAIT) {
                mStatus = getMainServiceStatus();
                updateWidget(MainApp.getInstance());
            }
            switch(msg.what) {
               // No state change arrived within 30 seconds: the user is told, and NDM is switched
               // off after the status was already recomputed.
               case LOGIN_TIMEOUT:
                   Toast.makeText(MainApp.getInstance(), R.string.switch_widget_timeout_info,
                           Toast.LENGTH_SHORT).show();
                   setDisabled(MainApp.getInstance());
                   break;
               case SERVICE_STATE_CHANGED:
                   // Cancels the pending timeout so that it cannot later disable a service that
                   // has already answered.
                   removeMessages(LOGIN_TIMEOUT);
                   AsyncResult ar = (AsyncResult)msg.obj;
                   if(ar != null){
                       // ar.result is cast to DispatchServiceState; any other type would throw
                       // here.
                       DispatchServiceState dss = (DispatchServiceState)ar.result;

                       // The expected technology is OMICRON when outgoing calls are forced, and
                       // NDM otherwise. A password-failure toast is shown only for NOT_AUTHORIZED
                       // out of service on that technology.
                       boolean shouldForceOutgoingOmicronCalls =
                           MainApp.getInstance().shouldForceOutgoingOmicronCalls();
                       int dispatchTechnology = dss.getDispatchTechnology();

                       // Sign-on rejected on the expected dispatch technology
                       if (((shouldForceOutgoingOmicronCalls &&
                               dispatchTechnology == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) ||
                               (!shouldForceOutgoingOmicronCalls &&
                               dispatchTechnology == DispatchManager.DISPATCH_TECHNOLOGY_NDM)) &&
                               dss.getState() == DispatchServiceState.STATE_OUT_OF_SERVICE &&
                               dss.getOutOfServiceReason() == DispatchServiceState.REASON_NOT_AUTHORIZED) {
                           Toast.makeText(MainApp.getInstance(),
                                   R.string.login_activity_loginfail_text_pwonly, Toast.LENGTH_SHORT).show();
                       }
                   }
                   break;

               }
        }
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        OLog.v(TAG, "onUpdate");
        // Overwrites any WAIT status with the current Dispatch state.
        mStatus = getMainServiceStatus();
        updateWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as update, to onUpdate
        // before the custom actions below are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(SWITCHWIDGET_ACTION_CLICK)) {
                OLog.v(TAG, "onReceive.Click");
                // In WAIT, taps fall to default and do nothing, so a second enable cannot start
                // while one is pending.
                switch(mStatus) {
                case STATUS_OFF:
                    setEnabled(context);
                    break;
                case STATUS_ON:
                    setDisabled(context);
                    break;
                default:
                    break;
                }
            }
            else if (action.equals(SWITCHWIDGET_ACTION_STATUSCHANGE)) {
                OLog.v(TAG, "onReceive.change");
                mStatus = getMainServiceStatus();
                updateWidget(context);
            }
        }
    }

    private void setEnabled(Context context) {
        // Needs a current NDM account and a last login attempt that is not marked as a wrong
        // credential.
        if ((NdmAccount.getCurrentNdmAccount() != null) &&
                !hasWrongCredential(context)) {
            NdmAccount.setNdmEnabled(true);
            mStatus = STATUS_WAIT;
            updateWidget(context);
            // 30,000 ms login timeout.
            mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 1000*30);
            Dispatch dispatch = MainApp.getInstance().getIpDispatch();
            if (dispatch != null) {
                // If dispatch is null, nothing is registered, and only the timeout can end WAIT.
                dispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
            }
        } else {
            // no usable account: open the main screen
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void setDisabled(Context context) {
        // Only clears the flag; mStatus and the layout are not changed here.
        NdmAccount.setNdmEnabled(false);
    }

    private boolean hasWrongCredential(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as 0.
        return (sp.getInt("preference_login_attempt_status", 0) == AuthenticatorActivity.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
    }

    /**
     * Returns ON only when Dispatch exists and reports STATE_IN_SERVICE; it never returns WAIT.
     */
    private int getMainServiceStatus() {
        int result;
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        if (dispatch != null) {
            DispatchServiceState dss = dispatch.getDispatchServiceState();
            result = (dss.getState() == DispatchServiceState.STATE_IN_SERVICE)?
                    STATUS_ON: STATUS_OFF;
        } else {
            result = STATUS_OFF;
        }
        return result;
    }

    private void updateWidget(Context context) {
        OLog.v(TAG, "updateWidget");
        int resIdLayout = R.layout.switch_widget_layout_off;
        // Any status outside the three known values gets the wait layout.
        switch(mStatus) {
        case STATUS_OFF:
            resIdLayout = R.layout.switch_widget_layout_off;
            break;
        case STATUS_ON:
            resIdLayout = R.layout.switch_widget_layout_on;
            break;
        case STATUS_WAIT:
            resIdLayout = R.layout.switch_widget_layout_wait;
            break;
        default:
            resIdLayout = R.layout.switch_widget_layout_wait;
            break;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), resIdLayout);
        //Setup the click intent and attach it
        Intent intentClick = new Intent(SWITCHWIDGET_ACTION_CLICK);
        intentClick.setClass(context, SwitchWidget.class);
        // Request code 0 and flags 0 give the same PendingIntent on every update, which routes
        // taps back to onReceive.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, 0);
        views.setOnClickPendingIntent(R.id.widgetly, pendingIntent);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Pushes the same views to every instance of this provider at once, independent of any
        // appWidgetIds passed to onUpdate.
        ComponentName thisWidget = new ComponentName(context, this.getClass());
        mgr.updateAppWidget(thisWidget, views);
    }
}
