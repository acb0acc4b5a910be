/*
 * Runs caller-name lookups on one shared background thread and hands the CallerInfo back on the
 * main thread. Both start methods post a job to the lazily created worker handler. The job builds
 * a CallerInfo holding the address, fills in name and person_id from the contacts provider or the
 * crowd store, and passes it to deliver, which posts the listener call to the main looper. Queries
 * run one at a time in posting order, and the token and cookie pass through untouched so a caller
 * can match results to requests.
 */
package com.motorola.ptt;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.ptx.app.ContactUtils;

/**
 * Looks up who is behind an address off the main thread: the contact holding a PTT or talk group
 * number, or the alias of a crowd. The listener is always called back on the main thread, also
 * when nothing is found (then name is null and person_id -1).
 */
public class CallerInfoAsyncQuery {
    private static final String TAG = "CallerInfoAsyncQuery";

    /**
     * Created on first use by getWorker and never quit, so all queries share one thread for the
     * life of the process.
     */
    private static Handler sWorker;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static class CallerInfo {
        public String name;

        public String phoneNumber;

        /**
         * Contact id, -1 when no contact holds the number.
         */
        public long person_id = -1;

        /**
         * The name comes from the peer's MyInfo, not from a contact.
         */
        public boolean isMyInfo = false;
    }

    public interface OnQueryCompleteListener {
        void onQueryComplete(int token, Object cookie, CallerInfo ci);
    }

    private CallerInfoAsyncQuery() {
    }

    public static void startQuery(final int token, Context context, final String number,
            final OnQueryCompleteListener listener, final Object cookie) {
        // Only the application context is captured by the job, so a queued query does not keep an
        // activity alive.
        final Context appContext = context.getApplicationContext();
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                deliver(token, cookie, listener, queryContact(appContext, number));
            }
        });
    }

    public static void startQueryForCrowdGroup(final int token, Context context,
            final String crowdAddress, final OnQueryCompleteListener listener, final Object cookie) {
        final Context appContext = context.getApplicationContext();
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                CallerInfo ci = new CallerInfo();
                ci.phoneNumber = crowdAddress;
                // Any failure of the crowd read is logged, and the caller still gets a CallerInfo
                // with only phoneNumber set.
                try {
                    Crowd crowd = new CrowdDAO().getCrowd(appContext, crowdAddress, false);
                    if (crowd != null) {
                        ci.name = crowd.getAlias();
                    }
                } catch (Exception e) {
                    OLog.e(TAG, "startQueryForCrowdGroup, crowd lookup failed", e);
                }
                deliver(token, cookie, listener, ci);
            }
        });
    }

    private static CallerInfo queryContact(Context context, String number) {
        CallerInfo ci = new CallerInfo();
        ci.phoneNumber = number;
        // Without a number or without contacts permission the lookup is skipped, and the caller
        // still receives the bare CallerInfo with name null and person_id -1.
        if (number == null || !PermissionManager.hasContactsPermissions(context)) {
            return ci;
        }
        Cursor c = null;
        try {
            c = ContactUtils.getPTTByNumber(context.getContentResolver(), number);
            // Only the first matching row is used when several contacts hold the number.
            if (c != null && c.moveToFirst()) {
                ci.name = c.getString(ContactUtils.PTT_NAME_COLUMN);
                ci.person_id = c.getLong(ContactUtils.PTT_CONTACT_ID_COLUMN);
            }
        } catch (Exception e) {
            OLog.e(TAG, "queryContact, contact lookup failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ci;
    }

    private static void deliver(final int token, final Object cookie,
            final OnQueryCompleteListener listener, final CallerInfo ci) {
        // Without a listener the result is dropped, although the lookup has already run on the
        // worker.
        if (listener == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryComplete(token, cookie, ci);
            }
        });
    }

    /**
     * Synchronized so that two first calls from different threads cannot each start a
     * HandlerThread.
     */
    private static synchronized Handler getWorker() {
        if (sWorker == null) {
            HandlerThread thread = new HandlerThread("CallerInfoQuery");
            thread.start();
            sWorker = new Handler(thread.getLooper());
        }
        return sWorker;
    }
}
