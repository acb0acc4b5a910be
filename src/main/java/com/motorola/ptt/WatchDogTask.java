/*
 * Runs one daemon thread per process that checks both command-interface handlers every 30 seconds;
 * keep-alive alarms also trigger a check through checkWatchDog. A check reads each handler's stamp
 * against SystemClock.elapsedRealtime, and if either is hung it calls restartApp. That method arms
 * a wakeup alarm and only then kills the process, so the restart broadcast outlives the process.
 * sInstance is shared and guarded by the class lock. createInstance only builds the thread, so the
 * caller must start it.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Watches the handler threads of the two command interfaces. Each stamps the start time of the
 * message it is handling and clears it when done (getWatchDogTimestamp); a stamp older than
 * HANG_TIMEOUT_MS means that thread is stuck, and the app is restarted: MainReceiver gets
 * ACTION_RESTART_APP a few seconds later by alarm, which starts MainService in a new process, and
 * this process is killed.
 */
public class WatchDogTask extends Thread {
    private static final String TAG = "WatchDogTask";

    /**
     * A stamp must be more than this old to count as hung: a stamp of 100000 checked at 160001 is
     * 60001 ms old and hung, while one checked at 160000 is not.
     */
    private static final long HANG_TIMEOUT_MS = 60 * 1000;

    private static final long CHECK_PERIOD_MS = 30 * 1000;

    private static final long RESTART_DELAY_MS = 5 * 1000;

    private static WatchDogTask sInstance;

    private final Context mContext;

    private final XmppRil mXmppRil;

    private final NdmRil mNdmRil;

    private WatchDogTask(Context context, XmppRil xmppRil, NdmRil ndmRil) {
        super(TAG);
        // A daemon thread does not keep the process from ending on its own.
        setDaemon(true);
        mContext = context;
        mXmppRil = xmppRil;
        mNdmRil = ndmRil;
    }

    /**
     * The one watchdog of the process; later calls get the first one back.
     */
    public static synchronized WatchDogTask createInstance(Context context, XmppRil xmppRil,
            NdmRil ndmRil) {
        if (sInstance == null) {
            // The application context is stored, so the singleton keeps no reference to the
            // caller's activity or service. Later calls ignore their arguments.
            sInstance = new WatchDogTask(context.getApplicationContext(), xmppRil, ndmRil);
        }
        return sInstance;
    }

    /**
     * Checks at once. The keep-alive alarms call this, as the thread's sleep stands still while
     * the device sleeps.
     */
    public static void checkWatchDog() {
        WatchDogTask watchDog;
        // The instance is read under the lock but checked outside it, so a restart never runs
        // while the class lock is held.
        synchronized (WatchDogTask.class) {
            watchDog = sInstance;
        }
        if (watchDog != null) {
            watchDog.check();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The loop sleeps first, so the first check comes 30 s after start() unless
                // checkWatchDog runs sooner.
                Thread.sleep(CHECK_PERIOD_MS);
            } catch (InterruptedException e) {
                OLog.w(TAG, "run, interrupted");
                // An interrupt ends the thread for good; only checkWatchDog calls still check
                // after that.
                return;
            }
            check();
        }
    }

    private void check() {
        long now = SystemClock.elapsedRealtime();
        // Both handlers are evaluated before the test, so each hung one is logged even when the
        // first is already hung. The stamps must use the elapsedRealtime clock for the difference
        // to mean anything.
        boolean xmppHung = isHung("XmppRil", mXmppRil.getWatchDogTimestamp(), now);
        boolean ndmHung = isHung("NdmRil", mNdmRil.getWatchDogTimestamp(), now);
        if (xmppHung || ndmHung) {
            restartApp();
        }
    }

    private static boolean isHung(String name, long timestamp, long now) {
        // A zero stamp means the handler is idle, whatever the time.
        if (timestamp != 0 && now - timestamp > HANG_TIMEOUT_MS) {
            OLog.e(TAG, name + " handler has been busy for " + (now - timestamp) + " ms");
            return true;
        }
        return false;
    }

    private void restartApp() {
        OLog.e(TAG, "restartApp, restarting the application");
        Intent intent = new Intent("com.motorola.ptt.RESTART_APP");
        intent.setClass(mContext, MainReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means a repeated restart reuses and updates the
        // same pending broadcast.
        PendingIntent restart = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be armed before the kill. ELAPSED_REALTIME_WAKEUP fires 5 s later even if
        // the device is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RESTART_DELAY_MS, restart);
        Process.killProcess(Process.myPid());
    }
}
