/*
 * Posts, updates and cancels the app's status-bar notifications. These cover the service online or
 * offline state (which also puts the main service in the foreground), the ongoing in-call notice,
 * the outgoing call alert, one combined notice for missed calls, call alerts, voice notes and
 * crowd events, and software-upgrade notices driven by a periodic configuration registration.
 * Requests arrive as direct calls or as local broadcasts handled by the inner receiver. Caller
 * names start from a cached MyInfo entry and are later replaced through a Cookie when an
 * asynchronous caller lookup or a MyInfo change reports a name. Missed-type events build up in a
 * synchronized list and are posted from a worker thread, while registration timing lives in
 * default shared preferences and an AlarmManager alarm broadcast to MainReceiver.
 */
package com.motorola.ptt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.call.MissedEventRecord;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.campaign.CampaignMessagesDAO;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.notification.MissedEvent;
import com.motorola.ptt.notification.MissedEventStatusNotification;
import com.motorola.ptt.notification.MissedMultipleEvents;
import com.motorola.ptt.notification.MissedSingleEvent;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.SerializationUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Receives asynchronous caller-lookup results and MyInfo changes; either can rewrite the content
 * text of a notification that has already been posted.
 */
public class NotificationBoss implements
        CallerInfoAsyncQuery.OnQueryCompleteListener, MyInfoManager.OnMyInfoChangeListener {

    protected static final String TAG = "NotificationBoss";

    /**
     * Notification ids passed to NotificationManager. PTT_INCALL_NOTIFICATION is also the message
     * code handled by mUpdateViewHandler.
     */
    public static final int PTT_INCALL_NOTIFICATION = 2;
    private static final int SERVICE_OFFLINE_NOTIFICATION = 0;

    public static final int SERVICE_ONLINE_NOTIFICATION = 1;

    /**
     * Every missed-type event is posted under this one id, so calls, alerts, voice notes and crowd
     * events share a single status-bar entry.
     */
    private static final int PTT_INCALL_ALERT_NOTIFICATION = 3;

    private static final int PTT_SEND_CALL_ALERT_NOTIFICATION = 4;

    private static final int PTT_MISSED_CALL_NOTIFICATION = 5;

    public static final int DELETED_CROWD = 9;
    public static final int JOINED_CROWD = 8;

    /**
     * Values accepted by showJoiningTalkgroupMessage; any other value shows nothing.
     */
    public static final int JOINING_FAILED = 0;
    public static final int JOINING_SUCCESSFUL = 1;

    // Type of notification for ServiceStatus
    public static final int SERVICE_STAT_OFFLINE = 0;

    public static final int SERVICE_STAT_ONLINE = 1;

    public static final int SERVICE_STAT_CLEAR = 2;

    /**
     * Values for the first argument of notifyIncallAlertStatus.
     */
    public static final int PTT_INCALL_ALERT_STAT_QUEUE = 3;

    public static final int PTT_INCALL_ALERT_STAT_DISMISS = 4;

    public static final int PTT_INCALL_ALERT_STAT_CLEAR = 5;

    /**
     * Values for the first argument of notifySendCallAlertStatus; any other value makes it return
     * without doing anything.
     */
    public static final int PTT_SEND_CALL_ALERT_STAT_SHOW = 6;

    public static final int PTT_SEND_CALL_ALERT_STAT_CLEAR = 7;

    /**
     * Modes handed to updatePttLedStatus, which passes them straight to the device call without
     * checking them.
     */
    public static final int FLAG_PTT_LED_OFF = 0;

    public static final int FLAG_PTT_LED_ALWAYS_ON = 1;

    public static final int FLAG_PTT_LED_FAST_BLINK = 2;

    public static final int FLAG_PTT_LED_SLOW_BLINK = 3;

    /**
     * Set by the constructor and returned by getInstance. It is null until an instance has been
     * built, and each later construction replaces it.
     */
    private static NotificationBoss self;

    private Context mContext;

    private NotificationManager mNotificationMgr;

    /**
     * Carries a posted notification through the caller lookup so that onQueryComplete and
     * mUpdateViewHandler can repost it. In this class obj1 always holds the PendingIntent content
     * intent, obj2 the title CharSequence and obj3 the Integer notification id; the casts in those
     * readers depend on this order.
     */
    private static class Cookie {
        NotificationCompat.Builder builder;
        Object obj1;
        Object obj2;
        Object obj3;

        Cookie(Object o1, Object o2, Object o3, NotificationCompat.Builder notiBuilder) {
            obj1 = o1;
            obj2 = o2;
            obj3 = o3;
            builder = notiBuilder;
        }
    }

    /**
     * Cookie of the in-call notification now shown. It is cleared when the call ends and replaced
     * by each notifyIncallStatus call that carries an intent.
     */
    private Cookie mCallStatusCookie = null;

    /**
     * Address, or crowd alias, whose MyInfo changes this object is registered for. Only one
     * registration is kept at a time, and it is swapped when the call address changes.
     */
    private String mPrivateCallAddress = null;
    /**
     * Latest caller info, shared by the in-call and send-alert paths and by both lookup callbacks.
     * It is reset to null before each new cache load so that a previous caller's name is not
     * reused.
     */
    private CallerInfoAsyncQuery.CallerInfo mCurrentCi = null;
    /**
     * True once setMainServiceToFg has been called with the service notification. While it is set,
     * later status changes only re-post the same id.
     */
    private boolean isMainServiceRunFg = false;

    /**
     * Events shown in the combined missed notice. Its size decides whether the single-event or the
     * multiple-event layout is used.
     */
    private List<MissedEvent> mMissedEvents = null;

    /**
     * Guarded by synchronizing on the list itself in register, unregister and notifyServiceStatus.
     */
    private ArrayList<ServiceStatusListener> mListeners;

    /**
     * Bound to the "NotificationHandler" worker thread; notifyEvent posts the missed-event
     * notification through it instead of on the calling thread.
     */
    private Handler mNotificationHandler;

    BroadcastReceiver mReceiver = new InnerBroadcastReceiver();

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process
     * arrive. The action strings below must stay identical to the ones added to the filter in the
     * constructor.
     */
    class InnerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Logs only the text after the last dot, e.g. "ACTION_CALL_ALERT_QUEUE" for the queue
            // action.
            OLog.v(TAG, "onReceive: " + action.substring(action.lastIndexOf(".") + 1));

            final String INTENT_ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG = "com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG";
            final String INTENT_ACTION_CALL_ALERT_QUEUE = "com.motorola.ptt.ACTION_CALL_ALERT_QUEUE";
            final String INTENT_ACTION_CALL_ALERT_DISMISS = "com.motorola.ptt.ACTION_CALL_ALERT_DISMISS";
            final String INTENT_ACTION_ALERT_MISSED_CALL_EVENT = "com.motorola.ptt.ACTION_MISSED_CALL_EVENT";
            final String INTENT_ACTION_ALERT_VOICE_NOTE = "com.motorola.ptt.ACTION_ALERT_VOICE_NOTE";
            final String INTENT_ACTION_FAILED_VOICE_NOTE = "com.motorola.ptt.ACTION_FAILED_VOICE_NOTE";
            final String INTENT_ACTION_JOINED_CROWD = "com.motorola.ptt.ACTION_JOINED_CROWD";
            final String INTENT_ACTION_DELETED_CROWD = "com.motorola.ptt.ACTION_DELETED_CROWD";
            final String ACTION_OMEGA_APP_READY = "motorola.intent.OMEGA_APP_READY";

            // Clearing for the call log empties all call-alert events, which also empties
            // mMissedEvents, and cancels id 5. It then removes the recorder's items for the given
            // address and rebuilds the missed notice from whatever item is left.
            if (INTENT_ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG.equals(action)) {
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_CLEAR, null);
                // PTT_MISSED_CALL_NOTIFICATION
                if (mNotificationMgr != null) {
                    mNotificationMgr.cancel(PTT_MISSED_CALL_NOTIFICATION);
                }
                MainApp mainApp = MainApp.getInstance();
                MainService.MainServiceBinder mainServiceBinder = mainApp.getMainServiceBinder();
                if (mainServiceBinder != null) {
                    MissedEventRecord missedEventRecord = mainServiceBinder.getMissedRecorder();
                    if (missedEventRecord != null) {
                        String address = intent.getStringExtra("address");
                        missedEventRecord.clearMissedItems(address);
                        // Returns without posting when the recorder has no missed item left after
                        // the clear.
                        addMissedCallNotification(missedEventRecord);
                    }
                }
            } else if (INTENT_ACTION_CALL_ALERT_QUEUE.equals(action)) {
                String address = intent.getStringExtra("address");
                // Queues a call alert from the given address; it is added to the combined missed
                // notice.
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_QUEUE, address);
            } else if (INTENT_ACTION_CALL_ALERT_DISMISS.equals(action)) {
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_DISMISS, null);
            } else if (INTENT_ACTION_ALERT_VOICE_NOTE.equals(action)) {
                String address = intent.getStringExtra("address");
                // The action string is passed on so that addVoiceNoteNotification can pick the
                // received or failed event type.
                addVoiceNoteNotification(address, INTENT_ACTION_ALERT_VOICE_NOTE);
            } else if (INTENT_ACTION_FAILED_VOICE_NOTE.equals(action)) {
                String address = intent.getStringExtra("address");
                addVoiceNoteNotification(address, INTENT_ACTION_FAILED_VOICE_NOTE);
            } else if (INTENT_ACTION_ALERT_MISSED_CALL_EVENT.equals(action)) {
                MainApp mainApp = MainApp.getInstance();
                MainService.MainServiceBinder mainServiceBinder = mainApp.getMainServiceBinder();
                if (mainServiceBinder != null) {
                    // PTT_MISSED_CALL_NOTIFICATION
                    MissedEventRecord missedEventRecord = mainServiceBinder.getMissedRecorder();
                    addMissedCallNotification(missedEventRecord);
                }
            } else if (ACTION_OMEGA_APP_READY.equals(action)) {
                OLog.v(TAG, "onReceive, ACTION_OMEGA_APP_READY");
                // Starts registration now instead of waiting for the alarm;
                // onConfigurationRegistrationStart still checks whether a registration is due.
                initConfigRegistration(false);
            } else if (INTENT_ACTION_JOINED_CROWD.equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_JOINED_CROWD");
                String userCallId = intent.getStringExtra("address");
                String crowdId = intent.getStringExtra("crowdAddress");
                // The "address" extra is the user who joined and "crowdAddress" is the crowd,
                // which is later resolved to its alias.
                notifyJoinedCrowd(userCallId, crowdId);
            } else if (INTENT_ACTION_DELETED_CROWD.equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_DELETED_CROWD");
                String crowdId = intent.getStringExtra("crowdAddress");
                notifyDeletedCrowd(crowdId);
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs this object. onMyInfoChange sends messages here, and the in-call notice is
     * rewritten with the MyInfo name only while the message's address is still the current call
     * address.
     */
    private Handler mUpdateViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PTT_INCALL_NOTIFICATION: {
                    String ptt = (String) msg.obj;
                    if (mCurrentCi == null || TextUtils.isEmpty(mCurrentCi.name)
                            || ptt != mPrivateCallAddress) {
                        return;
                    }
                    Dispatch ipDispatch = MainApp.getInstance().ipDispatch;
                    // Gives up when there is no dispatch object, or when dispatch is idle and no
                    // in-call cookie exists; the && is evaluated before the ||.
                    if (ipDispatch == null
                            || ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE
                            && mCallStatusCookie == null) {
                        return;
                    }

                    // Reposts with the stored intent, title and id, changing only the content
                    // text.
                    Cookie c = mCallStatusCookie;
                    c.builder.setContentTitle((CharSequence) c.obj2);
                    c.builder.setContentText(mCurrentCi.name);
                    c.builder.setContentIntent((PendingIntent) c.obj1);
                    if (mNotificationMgr != null) {
                        mNotificationMgr.notify((Integer) c.obj3, c.builder.build());
                    }
                    break;
                }
            }
        }
    };

    /**
     * Package-private, so instances are created inside this package. It wires the local receiver,
     * the missed-event list, the listener list and the worker thread.
     */
    NotificationBoss(Context context) {
        self = this;

        mContext = context;
        mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.motorola.ptt.ACTION_CALL_ALERT_QUEUE");
        filter.addAction("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
        filter.addAction("com.motorola.ptt.ACTION_MISSED_CALL_EVENT");
        filter.addAction("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
        filter.addAction("com.motorola.ptt.ACTION_ALERT_VOICE_NOTE");
        filter.addAction("com.motorola.ptt.ACTION_FAILED_VOICE_NOTE");
        filter.addAction("com.motorola.ptt.ACTION_JOINED_CROWD");
        filter.addAction("com.motorola.ptt.ACTION_DELETED_CROWD");
        filter.addAction("motorola.intent.OMEGA_APP_READY");
        // Registration is local only; broadcasts sent to the system with these actions do not
        // reach mReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);
        // The wrapper makes single calls such as add, get and remove atomic. Loops over the list
        // still need synchronized (mMissedEvents), as in the dismiss branch.
        mMissedEvents = Collections.synchronizedList(new ArrayList<MissedEvent>());
        mListeners = new ArrayList<ServiceStatusListener>();

        // In order to send notifications off the main thread,
        // we use a worker thread that is also a looper.
        HandlerThread thread = new HandlerThread("NotificationHandler");
        thread.start();
        // The handler uses the worker thread's looper, so runnables posted by notifyEvent run
        // there one at a time, in the order they were posted.
        mNotificationHandler = new Handler(thread.getLooper());
    }

    /**
     * Unregisters only the broadcast receiver; notifications already posted stay where they are.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    /**
     * Same as notify(type, null): the notice gets no tap action.
     */
    public void notify(NotificationType type) {
        notify(type, null);
    }

    /**
     * Builds one of the four NotificationType notices and uses the enum value (200 to 203) as its
     * id, so it never clashes with this class's ids 0 to 5. Nothing is shown while the app is
     * disabled or when the type is unknown.
     */
    public void notify(NotificationType type, @Nullable Intent intent) {
        if (!MainApp.isAppEnabled(mContext)) {
            return;
        }

        CharSequence title;
        CharSequence desc;
        int icon;
        int id;
        boolean isOngoing = true;
        switch (type) {
            case CONFIG_REG_SW_UPGRADE_INFO:
                title = mContext.getString(R.string.notif_sw_update_info_title);
                desc = mContext.getString(R.string.notif_sw_update_info_desc);
                icon = R.drawable.stat_sys_information;
                id = NotificationType.CONFIG_REG_SW_UPGRADE_INFO.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_WARN:
                title = mContext.getString(R.string.notif_sw_update_warn_title);
                desc = mContext.getString(R.string.notif_sw_update_warn_desc);
                icon = R.drawable.stat_sys_download_app;
                id = NotificationType.CONFIG_REG_SW_UPGRADE_WARN.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE:
                title = mContext.getString(R.string.notif_sw_update_warn_title);
                desc = mContext.getString(R.string.notif_sw_update_warn_desc);
                icon = R.drawable.stat_sys_download_app;
                id = NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE.getValue();
                break;
            case REVALIDATE_CREDS:
                title = mContext.getString(R.string.invalidated_account);
                desc = mContext.getText(R.string.invalidated_account_subtext);
                icon = R.drawable.stat_sys_warning;
                id = NotificationType.REVALIDATE_CREDS.getValue();
                //Allow user to clear revalidation notification
                isOngoing = false;
                break;
            default:
                OLog.e(TAG, "notify, unknown notification type = " + type);
                return;
        }

        PendingIntent pendingIntent = null;
        // When an intent is given, it becomes the tap action. A "campaign_message" extra with a
        // non-empty title replaces the default title.
        if (intent != null) {
            CampaignMessage campaignMessage = (CampaignMessage) intent
                    .getSerializableExtra("campaign_message");
            if (campaignMessage != null) {
                String notificationTitle = campaignMessage.getTitle();
                if (!TextUtils.isEmpty(notificationTitle)) {
                    title = notificationTitle;
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls for the same target
            // reuse one PendingIntent, with its extras replaced by the newest intent's.
            final int requestCode = 0;
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent, flags);
        }

        NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(mContext);
        notificationbuilder.setContentTitle(title);
        notificationbuilder.setContentText(desc)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent);
        // Only REVALIDATE_CREDS is left dismissible; the upgrade notices stay ongoing.
        notificationbuilder.setOngoing(isOngoing);
        notificationbuilder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));

        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notificationbuilder.build());
    }

    /**
     * Maps each type to the same id that notify uses, so a cancel removes exactly the notice
     * notify posted. Unknown types are logged and ignored.
     */
    public void cancel(NotificationType type) {
        int id = -1;
        switch (type) {
            case CONFIG_REG_SW_UPGRADE_INFO:
                id = NotificationType.CONFIG_REG_SW_UPGRADE_INFO.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_WARN:
                id = NotificationType.CONFIG_REG_SW_UPGRADE_WARN.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE:
                id = NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE.getValue();
                break;
            case REVALIDATE_CREDS:
                id = NotificationType.REVALIDATE_CREDS.getValue();
                break;
            default:
                OLog.e(TAG, "cancel, unknown notification type = " + type);
                return;
        }

        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Listeners hear every value, including CLEAR and unknown ones, before the notification
     * changes, and their callbacks run while the list lock is held. Only OFFLINE and ONLINE go on
     * to build the ongoing service notification.
     */
    public void notifyServiceStatus(int what) {
        // Online and offline share this id, so one status-bar entry switches between the two
        // states instead of two entries piling up.
        final int SINGLE_SERVICE_NOTIFICATION_ID = 1;

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();

        synchronized (mListeners) {
            for (ServiceStatusListener l : mListeners) {
                l.onServiceStatusChanged(what);
            }
        }

        CharSequence title;
        int icon;

        switch (what) {
            case SERVICE_STAT_OFFLINE:
                OLog.d(TAG, "SERVICE_STAT_OFFLINE");
                icon = R.drawable.stat_sys_mlink_offline;
                title = mContext.getText(R.string.service_offline);
                // Going offline also ends the in-call notice and the outgoing call alert.
                notifyIncallStatus(null);
                notifySendCallAlertStatus(PTT_SEND_CALL_ALERT_STAT_CLEAR, null);
                break;
            case SERVICE_STAT_ONLINE: {
                OLog.d(TAG, "SERVICE_STAT_ONLINE");
                icon = R.drawable.stat_sys_mlink_online;
                title = mContext.getText(R.string.service_online);
                break;
            }
            // CLEAR has no break: after ending the in-call notice it runs the default branch as
            // well.
            case SERVICE_STAT_CLEAR: {
                OLog.d(TAG, "SERVICE_STAT_CLEAR");
                notifyIncallStatus(null);
            }
            default: {
                // Takes the main service out of the foreground and clears isMainServiceRunFg, so
                // the next online or offline status calls setMainServiceToFg again. Nothing
                // changes if the service binder is missing.
                MainApp mainApp = MainApp.getInstance();
                MainService.MainServiceBinder mainServiceBinder = mainApp.getMainServiceBinder();
                if (mainServiceBinder != null) {
                    mainServiceBinder.setMainServiceToBg(1);
                    isMainServiceRunFg = false;
                    if (mNotificationMgr != null) {
                        mNotificationMgr.cancel(SERVICE_OFFLINE_NOTIFICATION);
                    }
                }
            }
                return;
        }

        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pt = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        // On API 17 and later the timestamp is hidden; older versions set the time to 0 instead.
        if (Build.VERSION.SDK_INT >= 17) {
            builder.setShowWhen(false);
        } else {
            builder.setWhen(0);
        }
        builder.setOngoing(true);
        builder.setContentIntent(pt);
        // make the notification shown at the lock-screen
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));
        // description
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Content text priority: the wifi-only notice whenever NDM is on with that preference set;
        // the limited-background-data tip only when NDM is on, background data is limited and the
        // status is OFFLINE; otherwise the general tips.
        if (NdmAccount.getNdmEnabled() && prefs.getBoolean("preferences_wifi_only", false)) {
            // NDM is on and Wifi only option is selected, show the NDM on Wifi only in the notif bar
            builder.setContentText(mContext.getText(R.string.preferences_wifi_only_title));
        } else if (NdmAccount.getNdmEnabled() && ipDispatch.getBackgroundDataState()
                && SERVICE_STAT_OFFLINE == what) {
            // NDM is on, background data is limited and the service is offline;
            // show the corresponding information to user.
            builder.setContentText(mContext.getText(R.string.service_tips_bgdata_limited));
        } else {
            builder.setContentText(mContext.getText(R.string.service_tips));
        }

        // When the service is already in the foreground, notifying the same id updates the notice
        // in place. Otherwise the notice goes to setMainServiceToFg, and if the binder is missing
        // the flag stays false, so nothing is shown until a later call succeeds.
        if (isMainServiceRunFg) {
            if (mNotificationMgr != null) {
                mNotificationMgr.notify(SINGLE_SERVICE_NOTIFICATION_ID, builder.build());
            }
        } else {
            MainApp mainApp = MainApp.getInstance();
            MainService.MainServiceBinder mainServiceBinder = mainApp.getMainServiceBinder();
            if (mainServiceBinder != null) {
                mainServiceBinder.setMainServiceToFg(SINGLE_SERVICE_NOTIFICATION_ID,
                        builder.build());
                isMainServiceRunFg = true;
            }
        }
    }

    /**
     * A null intent ends the in-call notice: it drops the cookie, unregisters the MyInfo listener
     * and cancels id 2. An intent describes the call through the "is_crowd", "isgroup",
     * "isfullduplex", "isOpusVocoderUsed" and "address" extras.
     */
    public void notifyIncallStatus(Intent intent) {
        int icon;
        CharSequence title;

        if (intent == null) {
            mCallStatusCookie = null;
            if (!TextUtils.isEmpty(mPrivateCallAddress)) {
                MyInfoManager.getInstance().unregisterListenerForMyInfo(mPrivateCallAddress, this);
                mPrivateCallAddress = null;
            }
            mNotificationMgr.cancel(PTT_INCALL_NOTIFICATION);
        } else {
            Boolean isCrowd = intent.getBooleanExtra("is_crowd", false);
            Boolean isgroup = intent.getBooleanExtra("isgroup", false);
            Boolean isFullDuplex = intent.getBooleanExtra("isfullduplex", false);
            Boolean isOpusVocoderUsed = intent.getBooleanExtra("isOpusVocoderUsed", false);
            String number = intent.getStringExtra("address");
            if (isCrowd) {
                // For crowd calls the address is replaced by the crowd alias, which is then used
                // for the MyInfo registration, the shown text and the caller lookup.
                number = getCrowdAlias(number);
            }

            // Registers for the new address when none is held, and swaps the registration when the
            // address changed. For the same address it keeps the existing one, so a repeat call
            // never registers twice.
            if (TextUtils.isEmpty(mPrivateCallAddress)) {
                MyInfoManager.getInstance().registerListenerForMyInfo(number, this);
            } else if (!mPrivateCallAddress.equals(number)) {
                MyInfoManager.getInstance().unregisterListenerForMyInfo(mPrivateCallAddress, this);
                MyInfoManager.getInstance().registerListenerForMyInfo(number, this);
            }
            mPrivateCallAddress = number;

            // Group wins over full duplex, and full duplex wins over the connection check. For
            // example, a half-duplex crowd call on an OMICRON connection gets the group-call title
            // with the OMICRON icon, while a non-crowd call there without the Opus flag gets the
            // plain PTT title.
            if (isgroup) {
                title = mContext.getText(R.string.current_group_call);
                icon = R.drawable.stat_sys_notify_mlink_group;
            } else if (isFullDuplex) {
                title = mContext.getText(R.string.current_full_duplex_call);
                if (isOpusVocoderUsed) {
                    icon = R.drawable.ptt_omicron_notification_icon;
                } else {
                    icon = R.drawable.stat_sys_notify_mlink;
                }
            } else {
                Dispatch ipdispatch = MainApp.getInstance().ipDispatch;
                DispatchConnection connection = null;
                if (ipdispatch != null) {
                    connection = ipdispatch.getForegroundDispatchCall().getConnection();
                }

                if ((connection == null)
                        || (connection.getTechnology() != Dispatch.Technology.OMICRON)) {
                    title = mContext.getText(R.string.current_ptt_call);
                    icon = R.drawable.stat_sys_notify_mlink;

                } else {
                    if (isCrowd) {
                        title = mContext.getText(R.string.current_omicron_group_call);
                        icon = R.drawable.ptt_omicron_notification_icon;
                    } else if (isOpusVocoderUsed) {
                        title = mContext.getText(R.string.current_omicron_ptt_call);
                        icon = R.drawable.ptt_omicron_notification_icon;
                    } else {
                        title = mContext.getText(R.string.current_ptt_call);
                        icon = R.drawable.stat_sys_notify_mlink;
                    }
                }
            }

            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);

            notiBuilder.setSmallIcon(icon);
            notiBuilder.setWhen(System.currentTimeMillis());
            notiBuilder.setOngoing(true);
            // Green light, on for 1000 ms and off for 2000 ms.
            notiBuilder.setLights(Color.GREEN, 1000, 2000);
            notiBuilder.setContentTitle(title);
            notiBuilder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));

            // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this target and makes a
            // new one, so tapping opens this call's intent with its current extras.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notiBuilder.setContentIntent(pi);

            // Crowd calls skip the MyInfo cache, so the alias stays as the text. For other calls a
            // cached name, if any, is shown right away.
            mCurrentCi = null;
            if (!isCrowd) {
                loadMyInfoCache(mContext, number);
            }
            notiBuilder.setContentText(mCurrentCi != null && !TextUtils.isEmpty(mCurrentCi.name) ? mCurrentCi.name
                    : number);

            if (mNotificationMgr != null) {
                mNotificationMgr.notify(PTT_INCALL_NOTIFICATION, notiBuilder.build());
            }

            // Kept as the current cookie so that both onQueryComplete and the MyInfo handler can
            // later repost this notice with a better name.
            Cookie c = new Cookie(pi, title, PTT_INCALL_NOTIFICATION,
                    notiBuilder);
            mCallStatusCookie = c;
            ContactUtils.startGetCallerInfo(mContext, number, this, c);
        }
    }

    /**
     * Reads the crowd record through CrowdDAO and returns its alias; the returned crowd is used
     * directly, without a null check.
     */
    private String getCrowdAlias(String crowdNumber) {
        CrowdDAO crowdDAO = new CrowdDAO();
        Crowd crowd = crowdDAO.getCrowd(mContext, crowdNumber, false);
        return crowd.getAlias();
    }

    /**
     * SHOW posts an ongoing alert under id 4, titled with the cached MyInfo name or else the raw
     * address, and opens MainActivity with the given type; CLEAR cancels id 4.
     */
    public void notifySendCallAlertStatus(int what, String address) {
        int icon;
        CharSequence title = mContext.getText(R.string.current_call_alert);

        switch (what) {
            case PTT_SEND_CALL_ALERT_STAT_SHOW: {
                mCurrentCi = null;
                loadMyInfoCache(mContext, address);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                builder.setSmallIcon(R.drawable.stat_sys_notify_mlink_alert);
                // Unlike the in-call path, a cached entry whose name is empty still becomes the
                // title here.
                builder.setContentTitle(mCurrentCi != null ? mCurrentCi.name : address);
                builder.setContentText(title);
                builder.setWhen(System.currentTimeMillis());
                builder.setOngoing(true);
                builder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));

                // The variable named icon holds the notification id 4, not a drawable.
                icon = PTT_SEND_CALL_ALERT_NOTIFICATION;
                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);
                intent.setType("vnd.android.cursor.dir/iden_calls");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pi);

                if (mNotificationMgr != null) {
                    mNotificationMgr.notify(icon, builder.build());
                }

                // This cookie is not kept in mCallStatusCookie; only the lookup result can later
                // rename this alert.
                Cookie c = new Cookie(pi, title, icon, builder);
                ContactUtils.startGetCallerInfo(mContext, address, this, c);
            }
                break;

            case PTT_SEND_CALL_ALERT_STAT_CLEAR:
                mNotificationMgr.cancel(PTT_SEND_CALL_ALERT_NOTIFICATION);
                break;

            default:
                return;
        }
    }

    /**
     * QUEUE adds a call-alert event, DISMISS removes one, and CLEAR removes the whole combined
     * notice and all its events. Other values do nothing.
     */
    public void notifyIncallAlertStatus(int what, String address) {
        switch (what) {
            case PTT_INCALL_ALERT_STAT_QUEUE:
                addInCallAlertNotification(address);
                break;

            case PTT_INCALL_ALERT_STAT_DISMISS: {
                // The scan leaves index at the last event of type 0, or at 0 when none exists. For
                // example, types [2, 0, 3, 0] give index 3, and [2, 3] give index 0, which removes
                // the voice-note event.
                if (mMissedEvents.size() > 0) {
                    int index = 0;
                    // The lock is held because size and get are called across the loop, and
                    // another thread could change the list between calls.
                    synchronized (mMissedEvents) {
                        for (int i = 0; i < mMissedEvents.size(); i++) {
                            if (mMissedEvents.get(i).getEventType() == 0) {
                                index = i;
                            }
                        }
                    }
                    mMissedEvents.remove(index);

                    // When events remain, the notice is rebuilt through
                    // addInCallAlertNotification(null); its new null-address event joins the list
                    // only if it passes validate().
                    if (mMissedEvents.size() <= 0) {
                        mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
                    } else {
                        addInCallAlertNotification(null);
                    }
                }
            }
                break;

            case PTT_INCALL_ALERT_STAT_CLEAR: {
                mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
                mMissedEvents.clear();
            }
                break;
        }
    }

    /**
     * Cancels the combined notice and posts it again with a crowd event of type 7 for the user who
     * joined.
     */
    public void notifyJoinedCrowd(String userCallId, String crowdId) {
        mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
        String crowdAlias = getCrowdAlias(crowdId);
        addCrowdNotification(7, userCallId, crowdAlias, crowdId);
    }

    /**
     * Same as notifyJoinedCrowd, but with event type 8 and no user address.
     */
    public void notifyDeletedCrowd(String crowdId) {
        mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
        String crowdAlias = getCrowdAlias(crowdId);
        addCrowdNotification(8, null, crowdAlias, crowdId);
    }

    /**
     * The event is added only if validate() passes, but notifyEvent still runs, so the notice is
     * refreshed from whatever the list already holds.
     */
    private void addCrowdNotification(int type, String userCallId, String crowdAlias,
            String crowdId) {
        MissedEvent missedEvent = new MissedEvent(mContext, userCallId, type, crowdAlias, crowdId);
        if (missedEvent.validate()) {
            mMissedEvents.add(missedEvent);
        }

        notifyEvent(PTT_INCALL_ALERT_NOTIFICATION, missedEvent, true);
    }

    private void notifyEvent(final int id, @NonNull final MissedEvent missedEvent,
            final boolean startCallerInfo) {
        if (missedEvent == null) {
            OLog.w(TAG, "Invalid missed event passed as param.");
            return;
        }

        // Returns null when mMissedEvents is empty, for example when the only new event failed
        // validation; nothing is posted then.
        final MissedEventStatusNotification missedNotification =
                createMissedEventNotification(missedEvent);
        if (missedNotification == null) {
            OLog.w(TAG, "No missed events to notify.");
            return;
        }

        // The caller lookup is keyed on getContactName and keeps the contact number as the cookie
        // title. Every caller passes PTT_INCALL_ALERT_NOTIFICATION, and onQueryComplete stops at
        // that id, so the lookup here only updates mCurrentCi.
        mNotificationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNotificationMgr == null) {
                    OLog.w(TAG, "Unable to notify missed event. NotificationManager is null");
                    return;
                }

                NotificationCompat.Builder builder = missedNotification.getNotificationBuilder();
                mNotificationMgr.notify(id, builder.build());

                if (startCallerInfo) {
                    String address = missedEvent.getContactName();
                    if (address != null) {
                        Cookie cookie = new Cookie(missedNotification.getContentIntent(),
                                missedEvent.getContactNumber(), id, builder);
                        ContactUtils.startGetCallerInfo(mContext, address, NotificationBoss.this,
                                cookie);
                    }
                }
            }
        });
    }

    /**
     * Event type 0 marks a call alert; it is the type the dismiss branch searches for.
     */
    private void addInCallAlertNotification(String address) {
        MissedEvent missedEvent = new MissedEvent(mContext, address, 0);
        if (missedEvent.validate()) {
            mMissedEvents.add(missedEvent);
        }

        notifyEvent(PTT_INCALL_ALERT_NOTIFICATION, missedEvent, true);
    }

    /**
     * Address stored under "preference_adress_in_private_call", or an empty string when unset.
     * Missed-call and voice-note events from this address are not added.
     */
    private String getSavedCallerNumber() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "preference_adress_in_private_call", "");
    }

    /**
     * Reads the recorder's current missed item while holding the recorder's lock, turns it into a
     * MissedEvent and posts the combined notice without a caller lookup. Returns early when there
     * is no item or the item's address matches the saved private-call address, ignoring case.
     */
    private void addMissedCallNotification(MissedEventRecord missedEventRecord) {
        MissedEvent missedEvent;
        Integer eventType = null;
        String contactNumber;
        String savedCallerNumber;

        synchronized (missedEventRecord) {
            MissedEventRecord.MissedItems mi = missedEventRecord.getMissedItem();
            if (mi == null) {
                return;
            }
            contactNumber = mi.getAddress();
            int missedtype = mi.getType();
            savedCallerNumber = getSavedCallerNumber();
            if (savedCallerNumber != null && savedCallerNumber.equalsIgnoreCase(mi.getAddress())) {
                return;
            }
            // map the recorded missed item type to the missed event type
            switch (missedtype) {
                case 0:
                    eventType = 5;
                    break;
                case 1:
                    eventType = 1;
                    break;
                case 2:
                    eventType = 4;
                    break;
                case 3:
                    eventType = 6;
                    break;
                case 4:
                    eventType = 9;
                    break;
            }

            if (missedtype == 4) {
                String crowdAlias = getCrowdAlias(mi.getCrowdId());
                missedEvent = new MissedEvent(mContext, contactNumber, eventType, crowdAlias,
                        mi.getCrowdId());
            } else {
                missedEvent = new MissedEvent(mContext, contactNumber, eventType);
            }

            if (missedEvent.validate()) {
                mMissedEvents.add(missedEvent);
            }
        }

        notifyEvent(PTT_INCALL_ALERT_NOTIFICATION, missedEvent, false);
    }

    /**
     * Stops a voice note first when its state is 1 or 3. Skips events from the saved private-call
     * address; the alert action becomes event type 2 and any other action type 3.
     */
    private void addVoiceNoteNotification(String address, String action) {
        int voicenote_state = VoiceNote.getVoiceNoteState();
        if ((voicenote_state == 1)
                || (voicenote_state == 3)) {
            VoiceNote.getVoiceNoteInstance().stop();
        }
        MissedEvent missedEvent;
        String savedCallerNumber = getSavedCallerNumber();
        if (savedCallerNumber != null && savedCallerNumber.equalsIgnoreCase(address)) {
            return;
        }
        if (action.equals("com.motorola.ptt.ACTION_ALERT_VOICE_NOTE")) {
            missedEvent = new MissedEvent(mContext, address, 2);
        } else {
            missedEvent = new MissedEvent(mContext, address, 3);
        }

        if (missedEvent.validate()) {
            mMissedEvents.add(missedEvent);
        }

        notifyEvent(PTT_INCALL_ALERT_NOTIFICATION, missedEvent, true);
    }

    /**
     * Picks the layout from the list size after the new event was or was not added. Exactly one
     * event gives MissedSingleEvent, built from the list's only entry rather than newEvent; two or
     * more give MissedMultipleEvents; an empty list gives null.
     */
    private MissedEventStatusNotification createMissedEventNotification(MissedEvent newEvent) {
        MissedEventStatusNotification missedNotification = null;

        if (mMissedEvents.size() == 1) {
            missedNotification = new MissedSingleEvent(mContext, mMissedEvents.get(0));
        } else if (mMissedEvents.size() > 1) {
            missedNotification = new MissedMultipleEvents(mContext, newEvent, mMissedEvents);
        }

        return missedNotification;
    }

    // for motorola omicron
    public void checkConfigRegistrationStatus() {
        // Runs registration right away when doOmicronConfigRegistrationToday says one is due;
        // otherwise leaves any scheduled alarm alone. The check runs twice, once for the log line
        // and once for the decision.
        OLog.d(TAG, "checkConfigRegistrationStatus, can do ConfigReg: "
                + doOmicronConfigRegistrationToday());

        if (doOmicronConfigRegistrationToday()) {
            initConfigRegistration(false);
        }
    }

    @SuppressLint("NewApi")
    public void initConfigRegistration(boolean startAlarm) {
        // Always cancels the pending alarm first. A PendingIntent with the same action and
        // MainReceiver target matches the one scheduled before, so at most one alarm is ever
        // pending.
        Intent intent = new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // With startAlarm the next run is scheduled at elapsed realtime plus getConfigRegInterval;
        // without it, registration starts now.
        if (startAlarm) {
            OLog.d(TAG, "initConfigRegistration, started alarm: " + getConfigRegInterval());

            final int alarmType = AlarmManager.ELAPSED_REALTIME;
            // From API 19, AlarmManager.set may be delayed in batches, so setExact is used there
            // to keep the time.
            if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(alarmType,
                        SystemClock.elapsedRealtime() + getConfigRegInterval(), pi);
            } else {
                am.set(alarmType,
                        SystemClock.elapsedRealtime() + getConfigRegInterval(), pi);
            }
        } else {
            OLog.d(TAG, "initConfigRegistration, calling directly");

            onConfigurationRegistrationStart();
        }
    }

    /**
     * Returns at once when the activation error string is non-empty. When no registration is due
     * it only schedules the alarm; otherwise it removes the three upgrade notices and starts
     * registration with a callback that handles the result.
     */
    public void onConfigurationRegistrationStart() {
        // Skip this activity if Omicron is not activated
        String omegaActError = MainApp.getOmegaActivationError();
        if (!omegaActError.equals("")) {
            return;
        }

        OLog.d(TAG, "onConfigurationRegistrationStart, can do ConfigReg: "
                + doOmicronConfigRegistrationToday());

        // Not due yet: initConfigRegistration(true) re-arms the alarm, which reaches MainReceiver
        // later.
        if (!doOmicronConfigRegistrationToday()) {
            initConfigRegistration(true);
        } else {

            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);

            OmicronConfigRegistration configRegistration = OmicronConfigRegistration.getInstance();
            OmicronConfigRegistration.ResultListener callBackResultListener =
                    new OmicronConfigRegistration.ResultListener() {

                        @Override
                        public void onResult(OmicronConfigRegistrationResult result) {
                            OLog.d(TAG, "retry interval is " + result.getRetryInterval());
                            // The retry interval is multiplied by 60 * 1000 to get milliseconds;
                            // for example, a value of 1440 is stored as "86400000".
                            setConfigRegInterval(Long.toString(60L * 1000L * result.getRetryInterval()));

                            // then, set alarm to do the next registration
                            initConfigRegistration(true);

                            SharedPreferences preference = PreferenceManager
                                    .getDefaultSharedPreferences(mContext);
                            // The presence of this key marks that a FORCE_UPGRADE message was
                            // stored earlier.
                            boolean isActivatedByForceUpgrade =
                                    preference.contains("preference_config_reg_force_instruction");

                            CampaignMessage campaignMessage = result.getCampaignMessage();
                            CampaignMessagesDAO campaignMessagesDAO = new CampaignMessagesDAO();
                            boolean displayedCampaignMessage = campaignMessagesDAO.hasCampaign(
                                    mContext, campaignMessage.getMessageId());

                            String action = campaignMessage.getAction();

                            // A message already recorded by CampaignMessagesDAO is dropped, unless
                            // a force upgrade is stored or the new action is FORCE_UPGRADE, so
                            // force upgrades are always processed again.
                            if (displayedCampaignMessage
                                    && !isActivatedByForceUpgrade
                                    && !(action.equals("FORCE_UPGRADE"))) {
                                OLog.d(TAG, "Discarding repeated campaign message. ID: "
                                        + campaignMessage.getMessageId());
                                return;
                            }

                            NotificationBoss notificationBoss = NotificationBoss.this;

                            SharedPreferences.Editor editor = preference.edit();

                            // NOACTION, INFO and WARN each remove the stored force-upgrade key and
                            // turn NDM back on when a force upgrade was stored; they differ only
                            // in which upgrade notice they show.
                            if (action.equals("NOACTION")) {
                                if (isActivatedByForceUpgrade) {
                                    // Remove Key for the force upgrade intent.
                                    editor.remove("preference_config_reg_force_instruction");
                                    editor.apply();
                                    if (!NdmAccount.getNdmEnabled()) {
                                        NdmAccount.setNdmEnabled(true);
                                    }
                                }
                                // in case of not any upgrade instruction
                                notificationBoss
                                        .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                                notificationBoss
                                        .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                                notificationBoss
                                        .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                            } else if (action.equals("INFO")
                                    || action.equals("WARN")
                                    || action.equals("FORCE_UPGRADE")) {
                                // Tapping the upgrade notice opens UpgradeActivity with the
                                // campaign message; notify also takes the notice title from this
                                // extra.
                                Intent intent = new Intent(mContext, UpgradeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("campaign_message", campaignMessage);

                                if (action.equals("INFO")) {
                                    if (isActivatedByForceUpgrade) {
                                        // Remove Key for the force upgrade intent.
                                        editor.remove("preference_config_reg_force_instruction");
                                        editor.apply();
                                        if (!NdmAccount.getNdmEnabled()) {
                                            NdmAccount.setNdmEnabled(true);
                                        }
                                    }
                                    // in case of INFO upgrade instruction
                                    notificationBoss
                                            .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                                    notificationBoss
                                            .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                                    notificationBoss.notify(
                                            NotificationType.CONFIG_REG_SW_UPGRADE_INFO, intent);
                                } else if (action.equals("WARN")) {
                                    if (isActivatedByForceUpgrade) {
                                        // Remove Key for the force upgrade intent.
                                        editor.remove("preference_config_reg_force_instruction");
                                        editor.apply();
                                        if (!NdmAccount.getNdmEnabled()) {
                                            NdmAccount.setNdmEnabled(true);
                                        }
                                    }
                                    // in case of WARN upgrade instruction
                                    notificationBoss
                                            .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                                    notificationBoss
                                            .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                                    notificationBoss.notify(
                                            NotificationType.CONFIG_REG_SW_UPGRADE_WARN, intent);
                                } else if (action.equals("FORCE_UPGRADE")) {
                                    // in case of FORCE_UPGRADE upgrade instruction
                                    // keep the extra info for re-showing this Upgrade Activity in
                                    // case of
                                    // user remove this notification
                                    try {
                                        // The serialized message is saved so that the
                                        // force-upgrade state is still known after the notice is
                                        // cleared. A failed write is only logged, and the notice
                                        // is still shown.
                                        String serializedCampaignMessageString = SerializationUtils
                                                .toString(campaignMessage);
                                        editor.putString("preference_config_reg_force_instruction",
                                                serializedCampaignMessageString);
                                        editor.apply();
                                    } catch (IOException ioException) {
                                        OLog.e(TAG,
                                                "Unable to store force upgrade message information",
                                                ioException);
                                    }

                                    // Leaves only the force-upgrade notice, turns NDM off and
                                    // opens the settings screen as a new task.
                                    notificationBoss
                                            .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                                    notificationBoss
                                            .cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                                    notificationBoss
                                            .notify(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE, intent);

                                    // Disable NDM.
                                    NdmAccount.setNdmEnabled(false);

                                    // Open the settings screen
                                    Intent settingsActivityIntent = new Intent(mContext,
                                            SettingsActivity.class).setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(settingsActivityIntent);
                                }
                            }
                        }
                    };
            configRegistration.configurationRegistrationStart(callBackResultListener);
        }
    }

    /**
     * Due when NDM is on with a current account and the initial-complete flag is unset. Otherwise
     * it is due when no date is stored or the present time is after the stored one. For example, a
     * stored time one hour ahead gives false, and one a second in the past gives true.
     */
    boolean doOmicronConfigRegistrationToday() {
        String date = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "preference_last_config_reg_check_date", "");
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "preference_config_reg_initial_complete", "");

        // The non-short-circuit & evaluates both NDM calls every time.
        boolean isFirstTimeRegistration =
                NdmAccount.getNdmEnabled() & NdmAccount.getCurrentNdmAccount() != null;

        OLog.i(TAG, "doOmicronConfigRegistrationToday - NdmEnabled: " + isFirstTimeRegistration);

        if ((isFirstTimeRegistration && result.equals(""))) {
            return true;
        }

        if (!date.isEmpty()) {
            Date todayDate = new Date(System.currentTimeMillis());
            // The stored value is the next due time in milliseconds, written by
            // setConfigRegInterval as the present time plus the interval.
            Date expiryDate = new Date(Long.parseLong(date));

            if (todayDate.after(expiryDate)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Cancels the pending registration alarm without starting a registration; the PendingIntent
     * matches the one initConfigRegistration schedules.
     */
    public void cancelConfigRegistration() {
        OLog.d(TAG, "cancelConfigRegistration procedure");

        Intent intent = new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Stores the interval string in milliseconds as the check frequency, and the present time plus
     * that interval as the next due date.
     */
    public void setConfigRegInterval(String interval) {
        OLog.d(TAG, "setConfigRegInterval setting to: " + interval);

        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "preference_config_reg_initial_complete", "");

        Long currentTimeInMillis = System.currentTimeMillis();
        Long futureTimeInMillis = currentTimeInMillis + Long.parseLong(interval);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putString("preference_config_reg_check_frequency", interval);

        boolean isFirstTimeRegistration =
                NdmAccount.getNdmEnabled() & NdmAccount.getCurrentNdmAccount() != null;

        // While NDM is on with an account and the initial-complete flag is not "true", no due date
        // is written, so doOmicronConfigRegistrationToday keeps answering from the first-time
        // rule.
        if (!isFirstTimeRegistration || result.equals("true")) {
            editor.putString("preference_last_config_reg_check_date",
                    Long.toString(futureTimeInMillis));
        }

        editor.apply();
    }

    /**
     * Defaults to 86400000 ms (24 hours) when no frequency has been stored.
     */
    public long getConfigRegInterval() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences((mContext));
        String key = "preference_config_reg_check_frequency";
        String defaultValue = String.valueOf(86400000L);
        String value = preference.getString(key, defaultValue);
        return Long.parseLong(value);
    }

    /**
     * Any non-empty name is kept in mCurrentCi, even without a cookie. The notice is then reposted
     * with the name as content text, keeping the cookie's title, intent and id.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        if (null == ci || TextUtils.isEmpty(ci.name)) {
            return;
        }

        mCurrentCi = ci;
        if (cookie == null) {
            return;
        }

        Cookie c = (Cookie) cookie;
        // Cookies for the combined missed notice stop here, so that notice keeps the text its
        // layout class built.
        if ((Integer) (c.obj3) == PTT_INCALL_ALERT_NOTIFICATION) {
            return;
        }

        Dispatch ipDispatch = MainApp.getInstance().ipDispatch;
        // No repost once dispatch is idle or missing, so a finished call's notice is not brought
        // back.
        if (ipDispatch == null || ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
            return;
        }

        c.builder.setContentTitle((CharSequence) c.obj2);
        c.builder.setContentText(ci.name);
        c.builder.setContentIntent((PendingIntent) c.obj1);

        if (mNotificationMgr != null) {
            mNotificationMgr.notify((Integer) c.obj3, c.builder.build());
        }
    }

    /**
     * Applies a MyInfo name only for the current call address, and only when no name is held yet
     * or the held name itself came from MyInfo. A contact name from the lookup always wins.
     */
    @Override
    public void onMyInfoChange(String ptt, MyInfo me) {
        OLog.v(TAG, "onMyInfoChange, ptt = " + ptt + " MyInfo = " + me);

        if (me == null) {
            return;
        }

        if (ptt != mPrivateCallAddress
                || (mCurrentCi != null && !TextUtils.isEmpty(mCurrentCi.name) && !mCurrentCi.isMyInfo)) {
            return;
        }

        if (!TextUtils.isEmpty(me.getName())) {
            mCurrentCi = new CallerInfoAsyncQuery.CallerInfo();
            mCurrentCi.name = me.getName();
            mCurrentCi.isMyInfo = true;
        } else {
            return;
        }

        // The repost goes through mUpdateViewHandler, with the address as the message object for
        // its address check.
        Message.obtain(mUpdateViewHandler, NotificationBoss.PTT_INCALL_NOTIFICATION, 0, 0, ptt)
                .sendToTarget();
    }

    /**
     * Returns the caller info last set by a lookup, a MyInfo change, a cache load or
     * setCurrentCallerInfo; it may be null.
     */
    public CallerInfoAsyncQuery.CallerInfo getCurrentCallerInfo() {
        return mCurrentCi;
    }

    public void setCurrentCallerInfo(CallerInfoAsyncQuery.CallerInfo callerInfo) {
        mCurrentCi = callerInfo;
    }

    /**
     * Returns the last constructed instance, or null when none has been built yet.
     */
    public static NotificationBoss getInstance() {
        return self;
    }

    /**
     * Shows a short toast in the middle of the screen for joining success or failure.
     */
    public void showJoiningTalkgroupMessage(int visibility) {
        switch (visibility) {
            case JOINING_SUCCESSFUL: {
                Toast preToast = Toast.makeText(mContext,
                        mContext.getString(R.string.msg_successfully_joined), Toast.LENGTH_SHORT);
                preToast.setGravity(Gravity.CENTER, 0, 0);
                preToast.show();
                break;
            }
            case JOINING_FAILED: {
                Toast preToast = Toast.makeText(mContext,
                        mContext.getString(R.string.msg_unable_to_join), Toast.LENGTH_SHORT);
                preToast.setGravity(Gravity.CENTER, 0, 0);
                preToast.show();
                break;
            }
        }
    }

    /**
     * Looks up updatePttLightMode(int) on NotificationManager by reflection and calls it with the
     * mode. Any exception, such as the method not existing on the device, is logged at info level
     * and ignored.
     */
    public void updatePttLedStatus(int mode) {
        try {
            Class<?> clazz = Class.forName(NotificationManager.class.getName());
            Method updatePttLightMode = clazz.getMethod("updatePttLightMode", new Class[] {
                int.class
            });

            NotificationManager noteMan = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            updatePttLightMode.invoke(noteMan, mode);

            OLog.v(TAG, "updatePttLedStatus, mode = " + mode);
        } catch (Exception e) {
            OLog.i(TAG, "updatePttLedStatus, PTT led backlight not available on this device");
        }
    }

    /**
     * Told of every status passed to notifyServiceStatus, before the notification changes.
     */
    public interface ServiceStatusListener {
        void onServiceStatusChanged(int status);
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice.
     */
    public void registerListener(ServiceStatusListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(ServiceStatusListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Sets mCurrentCi from the newest cached MyInfo for the address and marks it as MyInfo, so a
     * later contact-name lookup may replace it. When no cache exists, mCurrentCi is left as the
     * caller set it.
     */
    private void loadMyInfoCache(Context context, String ptt) {
        MyInfo myInfoCache = MyInfoManager.getInstance().getNewestMyInfo(context, ptt);
        if (myInfoCache != null) {
            mCurrentCi = new CallerInfoAsyncQuery.CallerInfo();
            mCurrentCi.name = myInfoCache.getName();
            mCurrentCi.isMyInfo = true;
        }
    }

    /**
     * Each value doubles as the notification id used by notify and cancel.
     */
    public enum NotificationType {
        CONFIG_REG_SW_UPGRADE_INFO(200), CONFIG_REG_SW_UPGRADE_WARN(201), CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE(
                202), REVALIDATE_CREDS(203);

        private int value;

        NotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
