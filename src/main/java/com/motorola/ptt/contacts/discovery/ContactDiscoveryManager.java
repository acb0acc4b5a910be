/*
 * Keeps the phone's contacts in step with a contact-discovery service and tracks which contacts
 * are marked as newly discovered. Three triggers lead into runContactDiscovery: a repeating alarm,
 * a throttled contacts-change observer, and dispatch service-state changes. runContactDiscovery
 * works on a background thread, drops stale new-contact records, collects phone, UFMI and optional
 * e-mail addresses, and sends them only if they differ from the last list sent. The default
 * SharedPreferences hold the shared state: last sync time, interval, and burst begin time, count
 * and limit. Incoming private calls, call alerts and voice notes remove the new-contact mark of
 * the matching contact.
 */
package com.motorola.ptt.contacts.discovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;
import com.motorola.ptt.vn.VoiceNotesGetResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Process-wide singleton. All registrations happen in the private constructor, so they are made
 * once for as long as sInstance holds the object.
 */
public class ContactDiscoveryManager {
    private static ContactDiscoveryManager sInstance = null;

    /**
     * Declared before mContactDiscoveryObserver because that field's initializer passes mHandler
     * to ContentObserver; in the reverse order it would receive null. A Handler built without a
     * Looper binds to the thread that constructs the manager, so dispatch messages and observer
     * callbacks run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context context = MainApp.getInstance();
            switch (msg.what) {
            case SERVICE_STATE_CHANGED:
                // Clearing the last-sent list makes an unchanged contact list be sent again, but
                // only when shouldRunDiscovery says the interval has passed.
                if (shouldRunDiscovery(context)) {
                    mLastSentContactInfoList.clear();
                    runContactDiscovery();
                }
                break;

            case DISPATCH_NEW_INCOMING:
                AsyncResult asyncResult= (AsyncResult) msg.obj;

                // Guards the cast below; a message without an AsyncResult is logged and ignored.
                if (asyncResult == null) {
                    OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                    break;
                }

                if (PermissionManager.hasContactsPermissions(context)) {
                    DispatchConnection conn = (DispatchConnection) asyncResult.result;

                    // Only private calls and call alerts clear the mark; other connection types
                    // are ignored.
                    if ((conn instanceof PrivateCallConnection) || (conn instanceof CallAlertConnection)) {
                        deleteNewContact(context, conn.getAddress());
                    }
                }
                break;

            case VN_AVAILABLE:
                asyncResult= (AsyncResult) msg.obj;

                if (asyncResult == null) {
                    OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                    break;
                }

                if (PermissionManager.hasContactsPermissions(context)) {
                    VoiceNotesGetResponse vnGetRsp = (VoiceNotesGetResponse) asyncResult.result;
                    // For voice notes, the originator's UFMI identifies the contact whose
                    // new-contact mark is removed.
                    deleteNewContact(context, vnGetRsp.origUFMI);
                }
                break;
            }
        }

        // Each call starts its own thread, so the contact lookup and the delete never run on the
        // handler's thread.
        private void deleteNewContact(final Context context, final String ufmi) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long contactId = ContactUtils.getContactIdFromUfmi(context, ufmi);

                    // only act when a contact matches the UFMI
                    if (contactId > -1) {
                        // Contact ids below zero are skipped above, so only a matched contact
                        // loses its new-contact record.
                        new NewContactDAO().deleteNewContact(context, contactId);
                    }
                }
            }).start();
        }
    };

    /**
     * Registered with the request manager to handle discovery responses; its isProcessing state
     * also blocks shouldRunDiscovery while a response is being handled.
     */
    private ContactDiscoveryResponseListener mDiscoveryResponseListener;

    /**
     * Throttles discovery caused by contact edits. Each change waits 15 seconds, and once
     * burstCount reaches burstLimit within burstInterval of burstBeginTime, the run is pushed to
     * the end of that interval. Example with defaults: five successful sends starting at time T,
     * then a change at T+2h, gives burstCount 5 >= 5 and 2h < 12h, so the run is posted 10h later.
     */
    private final ContentObserver mContactDiscoveryObserver = new ContentObserver(mHandler) {
        private final long OBSERVER_DELAY_MS = 15000;
        final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (MainApp.getInstance().isAttached()) {
                    runContactDiscovery();
                }
            }
        };

        @Override
        public void onChange(boolean selfChange) {
            // Changes this process reports about its own writes do not trigger discovery.
            if (selfChange) {
                return;
            }

            // Cancelling the pending run first merges a flurry of notifications into a single run,
            // timed from the last one.
            mHandler.removeCallbacks(mRunnable);

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApp.getInstance());
            long burstBeginTime = prefs.getLong("preference_contact_discovery_burst_begin_time", 0);
            long burstInterval = prefs.getLong("preference_contact_discovery_burst_interval",
                    DEFAULT_CONTACT_DISCOVERY_BURST_INTERVAL);
            long burstCount = prefs.getLong("preference_contact_discovery_burst_count", 0);
            long burstLimit = prefs.getLong("preference_contact_discovery_burst_limit",
                    DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT);

            if (burstCount >= burstLimit) {
                long currentBurstInterval = System.currentTimeMillis() - burstBeginTime;
                if (currentBurstInterval < burstInterval) {
                    long delayAmount = burstInterval - currentBurstInterval;

                    OLog.d(TAG, "Burst limit reached. Ignoring contact list change. Burst interval = "
                            + burstInterval + ". Burst limit is " + burstLimit + ". Scheduling a check in "
                            + delayAmount);

                    // The count keeps climbing while throttled. It returns to zero only when a
                    // change arrives after the burst interval has elapsed.
                    prefs.edit().putLong("preference_contact_discovery_burst_count", ++burstCount).apply();

                    mHandler.postDelayed(mRunnable, delayAmount);
                } else {
                    // Reset burst count
                    OLog.d(TAG, "Burst penalty period finished. Reseting burst count. Burst interval = "
                            + burstInterval + ". Burst limit is " + burstLimit);
                    // Interval elapsed: the count is reset here, and the next successful send in
                    // runContactDiscovery starts a fresh burst window with a new begin time.
                    prefs.edit().putLong("preference_contact_discovery_burst_count", 0).apply();
                    mHandler.postDelayed(mRunnable, OBSERVER_DELAY_MS);
                }
            } else {
                mHandler.postDelayed(mRunnable, OBSERVER_DELAY_MS);
            }
        }
    };

    /** The default time interval between Contact Discovery requests (in milliseconds). */
    public static final long DEFAULT_CONTACT_DISCOVERY_INTERVAL = 7 * 24 * 3600 * 1000;
    /**
     * Default burst window of 12 hours (43,200,000 ms), used when the preference is absent.
     */
    public static final long DEFAULT_CONTACT_DISCOVERY_BURST_INTERVAL = 12 * 3600 * 1000;
    /**
     * Default number of successful sends allowed within one burst window before contact changes
     * are deferred.
     */
    public static final long DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT = 5;

    /* The Last Contact list */
    private final LastSentContacts mLastSentContactInfoList;

    /**
     * Shared by the receiver's filter and the alarm's PendingIntent; the two must match for the
     * alarm to reach the receiver.
     */
    private static final String DISCOVERY_ALARM_ACTION = "CONTACT_DISCOVERY_ALARM";

    /**
     * Message codes the Dispatch registrations in the constructor attach, and that handleMessage
     * switches on.
     */
    private static final int SERVICE_STATE_CHANGED = 0;
    private static final int DISPATCH_NEW_INCOMING = 1;
    private static final int VN_AVAILABLE = 2;

    private static final String TAG = ContactDiscoveryManager.class.getSimpleName();

    /**
     * Lazily creates the instance on first call. The constructor reads MainApp and its IP
     * dispatch, so these must exist before this is first called.
     */
    public static ContactDiscoveryManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactDiscoveryManager();
        }
        return sInstance;
    }

    private ContactDiscoveryManager() {
        Context context = MainApp.getInstance().getApplicationContext();
        mDiscoveryResponseListener = new ContactDiscoveryResponseListener(context);
        ContactDiscoveryRequestManager.getInstance().addContactDiscoveryListener(
                mDiscoveryResponseListener);

        // Passing false means only notifications for the contacts URI itself or its ancestors
        // reach the observer, not those for descendant URIs.
        context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, false,
                mContactDiscoveryObserver);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The alarm path uses the same rule as a service-state change: resend the full
                // list, but only once the interval has passed.
                if (shouldRunDiscovery(context)) {
                    mLastSentContactInfoList.clear();
                    runContactDiscovery();
                }
            }
        }, new IntentFilter(DISCOVERY_ALARM_ACTION));

        // Arms the repeating alarm at startup from the stored last sync time; runContactDiscovery
        // re-arms it after each successful send.
        scheduleDiscoveryAlarm(context);

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.registerForIncomingDispatchConnection(mHandler, DISPATCH_NEW_INCOMING, null);
        ipDispatch.registerForVoiceNotesAvailableNotification(mHandler, VN_AVAILABLE, null);
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);

        // Assigned last, after the registrations above; until then a callback that reaches it
        // would find the field unset.
        mLastSentContactInfoList = LastSentContacts.getInstance();
    }

    /**
     * Computes the first alarm time from the last sync and sets a repeating alarm. The same action
     * and request code give the same PendingIntent each time, so re-calling replaces the earlier
     * alarm instead of adding one. Example: 7-day interval, last sync 2 days ago, first fire in 5
     * days, then about every 7 days.
     */
    private void scheduleDiscoveryAlarm(Context context) {
        Intent intent = new Intent(DISCOVERY_ALARM_ACTION);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long interval = pref.getLong("preference_contact_discovery_interval",
                DEFAULT_CONTACT_DISCOVERY_INTERVAL);

        long lastSync = pref.getLong("preference_contact_discovery_last_sync", 0);

        long now = System.currentTimeMillis();
        long diffTime = now - lastSync;

        Calendar calendar = Calendar.getInstance();
        // With no recorded sync (lastSync 0), diffTime is huge, so the else branch fires the alarm
        // right away.
        if (diffTime < interval) {
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.MILLISECOND, (int) (interval - diffTime));
        } else {
            calendar.setTimeInMillis(now);
        }

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC does not wake the device, and inexact repeating lets the system shift deliveries.
        alarm.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), interval, pIntent);
    }

    /**
     * True only when no response is being processed, the app is attached, and at least interval ms
     * have passed since the last sync; a lastSync of 0 counts as overdue.
     */
    public boolean shouldRunDiscovery(Context context) {
        boolean shouldRun = false;

        if (mDiscoveryResponseListener.isProcessing()
                || !MainApp.getInstance().isAttached()) {
            return shouldRun;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        final long now = System.currentTimeMillis();
        final long lastSync = pref.getLong("preference_contact_discovery_last_sync", 0);
        final long interval = pref.getLong("preference_contact_discovery_interval",
                DEFAULT_CONTACT_DISCOVERY_INTERVAL);
        shouldRun = (now - lastSync) >= interval;

        return shouldRun;
    }

    /**
     * Removes new-contact records for contacts that no longer have a data row whose DATA1 matches
     * the LIKE pattern (characters, '*', characters, '*', characters). Ids found by the query are
     * kept; the rest are deleted through the DAO.
     */
    private void cleanRemovedDiscoveredContacts(Context context) {
        NewContactDAO dao = new NewContactDAO();
        List<Long> discoveredContacts = dao.getAllNewContacts(context);

        // Skipping the query when the list is empty also avoids building an empty "IN ()" clause.
        if (!discoveredContacts.isEmpty()) {
            Cursor contactsCursor = context.getContentResolver().query(Data.CONTENT_URI,
                    new String[] { Data.CONTACT_ID },
                    Data.CONTACT_ID + " IN (" + TextUtils.join(",", discoveredContacts) + ")" +
                            " AND " + Data.DATA1 + " LIKE '_%*_%*_%'",
                    null, null);

            if (contactsCursor != null) {
                try {
                    while (contactsCursor.moveToNext()) {
                        // getLong returns a primitive long, which cannot narrow to remove(int), so
                        // it is boxed and removes that id by value.
                        discoveredContacts.remove(contactsCursor.getLong(0));
                    }
                } finally {
                    contactsCursor.close();
                }

                // If the query returned null, nothing is deleted, because the surviving ids cannot
                // be told apart from stale ones.
                if (!discoveredContacts.isEmpty()) {
                    dao.deleteNewContact(context, discoveredContacts);
                }
            }
        }
    }

    /**
     * Entry point for every trigger. Permission is checked on the caller's thread; gathering and
     * sending run on a new thread each call.
     */
    public void runContactDiscovery() {
        final Context context = MainApp.getInstance();

        if (!PermissionManager.hasContactsPermissions(context)) {
            OLog.v(TAG, "Contact permission has not been granted to request contacts discovery.");
            return;
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // No recorded sync means a first run, which always uses synchronous mode whatever the
        // async preference says.
        final boolean forceSyncMode = pref.getLong("preference_contact_discovery_last_sync", 0) == 0;
        final boolean runAsynchronously =  !forceSyncMode && pref.getBoolean(
                "preference_contact_discovery_use_async_mode", true);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OLog.v(TAG, "Starting ContactDiscovery.");

                cleanRemovedDiscoveredContacts(context);

                DiscoveryInformation discoveryInformation = getContactDiscoveryInformation(context);

                // The comparison is element by element and in order. Because the query asks for no
                // sort order, a change in row order alone also counts as a change.
                if (discoveryInformation.contactDiscoveryInfoList.isEmpty()
                        || discoveryInformation.contactDiscoveryInfoList.equals(
                        mLastSentContactInfoList.getList())) {
                    // Nothing to send or contact list doesn't have any update.
                    OLog.v(TAG, "No changes from the previous request, doing nothing.");
                    return;
                }

                // The SIM country code is passed with the request together with both lists.
                String myCountryIso = TelephonyUtils.getSimCountryIso(context);

                try {
                    OLog.v(TAG, "Starting request.");
                    ContactDiscoveryRequestManager request = ContactDiscoveryRequestManager.getInstance();

                    boolean status = request.requestContacts(myCountryIso, discoveryInformation.contactDiscoveryInfoList,
                            discoveryInformation.ufmiList, runAsynchronously);

                    // Only an accepted request updates the sync time, the burst counters, the
                    // alarm and the last-sent list; a false status leaves everything as it was, so
                    // the next trigger sends again.
                    if (status) {
                        // Record the sync time and update the burst tracking.
                        long burstCount = pref.getLong("preference_contact_discovery_burst_count", 0);
                        Editor prefEditor = pref.edit();
                        long executionTime = System.currentTimeMillis();

                        prefEditor.putLong("preference_contact_discovery_last_sync", executionTime);
                        // The first send of a burst sets the window start that the observer
                        // measures burstInterval from.
                        if (burstCount == 0) {
                            prefEditor.putLong("preference_contact_discovery_burst_begin_time", executionTime);
                        }
                        prefEditor.putLong("preference_contact_discovery_burst_count", ++burstCount);
                        prefEditor.apply();

                        // Re-arms the alarm using the sync time just written, so the next
                        // scheduled run is a full interval from now.
                        scheduleDiscoveryAlarm(context);

                        // Save the last contact list sent to the discovery server.
                        mLastSentContactInfoList.setLastSentContactInfoList(
                                discoveryInformation.contactDiscoveryInfoList);
                    }
                } catch (ContactDiscoveryException e) {
                    // Failures only log; no preference or last-sent state changes, so a later
                    // trigger retries.
                    OLog.e(TAG, "Fail to discover contacts.", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Reads visible-group data rows for phones, and for e-mails when enabled. UFMIs go into
     * ufmiList; valid e-mails and global phone numbers go into contactDiscoveryInfoList.
     */
    private DiscoveryInformation getContactDiscoveryInformation(Context context) {
        DiscoveryInformation discoveryInformation = new DiscoveryInformation();

        String[] contactsProjection;
        String contactsQuery;
        String []contactsQueryArgs;

        // Check if we should add emails or not as well
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sendEmails = pref.getBoolean("preference_contact_discovery_email_enabled", false);

        if (!sendEmails) {
            // Cursor column indices follow these projections: 0 MIME type, 1 phone number, 2
            // e-mail (email mode only).
            contactsProjection = new String[] {
                    Data.MIMETYPE,
                    Phone.NUMBER
            };
            contactsQuery = Data.IN_VISIBLE_GROUP + " <> 0 AND " + Data.MIMETYPE + " = ?";

            contactsQueryArgs = new String[] {
                    Phone.CONTENT_ITEM_TYPE
            };
        } else {
            contactsProjection = new String[] {
                    Data.MIMETYPE,
                    Phone.NUMBER,
                    Email.DATA,
            };

            contactsQuery = Data.IN_VISIBLE_GROUP + " <> 0 AND (" + Data.MIMETYPE + " = ?"
                    + " OR " + Data.MIMETYPE + " = ?)";

            contactsQueryArgs = new String[] {
                    Phone.CONTENT_ITEM_TYPE,
                    Email.CONTENT_ITEM_TYPE
            };
        }

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                contactsProjection, contactsQuery, contactsQueryArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(0);

                    if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                        // Column 2 is read only for e-mail rows, which the query returns only when
                        // sendEmails added the e-mail MIME type and column.
                        String email = cursor.getString(2);
                        if (ContactUtils.isValidEmail(email)) {
                            discoveryInformation.contactDiscoveryInfoList.add(new ContactDiscoveryInfo(
                                ContactDiscoveryType.EMAIL,  email));
                        }
                    } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                        String address = cursor.getString(1);
                        if (DispatchNumberUtils.isValidUFMI(address, true)) {
                            discoveryInformation.ufmiList.add(address);
                        } else if (!PttUtils.isValidTargetAddress(address)) {
                            String phoneNumberNormalized = PhoneNumberUtils.normalizeNumber(address);
                            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumberNormalized)) {
                                // The original, unnormalized text is sent; normalization is used
                                // only for the validity test.
                                discoveryInformation.contactDiscoveryInfoList.add(new ContactDiscoveryInfo(
                                    ContactDiscoveryType.PTN, address));
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return discoveryInformation;
    }

    /**
     * Holds the two lists that are sent as separate arguments to requestContacts; duplicates are
     * kept as they appear in the cursor.
     */
    private static class DiscoveryInformation {
        private List<ContactDiscoveryInfo> contactDiscoveryInfoList;
        private List<String> ufmiList;

        public DiscoveryInformation() {
            contactDiscoveryInfoList = new ArrayList<ContactDiscoveryInfo>();
            ufmiList = new ArrayList<String>();
        }
    }
}
