/*
 * Drives the watchdog by hand: it builds both command interfaces over the test application,
 * registers them with a fresh watchdog, then blocks the NDM interface's handler thread on a latch
 * while the shadow clock moves forward and checkWatchDog is called directly. At 30 seconds of busy
 * time nothing may happen. At 61 seconds the process must be killed and an elapsed-realtime wakeup
 * alarm must carry the restart action to MainReceiver, which then starts MainService. The
 * singleton is cleared by reflection before and after, so each run gets its own watchdog.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The watchdog MainApp starts over the two command interfaces restarts the app once one of their
 * handler threads has been stuck on a single message for over a minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchDogTaskTest {

    /**
     * Writes the private static sInstance field by reflection; passing null lets createInstance
     * build a new watchdog instead of reusing one left by an earlier test.
     */
    private static void setWatchDog(WatchDogTask watchDog) throws Exception {
        Field field = WatchDogTask.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, watchDog);
    }

    /**
     * Clears the singleton and Robolectric's record of killed processes, so a later test's
     * wasKilled check does not see this test's kill.
     */
    @After
    public void tearDown() throws Exception {
        setWatchDog(null);
        ShadowProcess.reset();
    }

    @Test
    public void stuckNdmHandlerRestartsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NdmRil ndmRil = new NdmRil(app);
        XmppRil xmppRil = new XmppRil(app);
        setWatchDog(null);
        WatchDogTask.createInstance(app, xmppRil, ndmRil);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE));

        // Idle handlers: nothing to do.
        WatchDogTask.checkWatchDog();
        // With both handlers idle, the check must leave the process alone.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The NDM handler thread gets stuck inside one message.
        Field handlerField = NdmRil.class.getDeclaredField("mHandler");
        handlerField.setAccessible(true);
        // entered proves the handler thread is inside the message before the clock moves. release
        // lets the message finish, and its 10-second cap keeps the thread from staying blocked if
        // the release is never reached.
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ((Handler) handlerField.get(ndmRil)).post(new Runnable() {
            @Override
            public void run() {
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Advancing the clock before the runnable has started would not test a stuck message, so
        // the test waits for it here.
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        try {
            // Busy for 30 s is still a long message, not a hang.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            WatchDogTask.checkWatchDog();
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            // At 30 seconds the restart alarm must not be set either.
            assertNull(alarms.getNextScheduledAlarm());

            // Past a minute the app is restarted: an alarm brings MainReceiver the restart
            // request, and this process is killed.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            // 30 + 31 = 61 seconds inside one message, just past the one-minute limit, so this
            // check must kill the process.
            WatchDogTask.checkWatchDog();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
            // The alarm's PendingIntent is read back through its shadow to get the intent it will
            // deliver.
            Intent restart = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("com.motorola.ptt.RESTART_APP", restart.getAction());
            assertEquals(MainReceiver.class.getName(), restart.getComponent().getClassName());

            // MainReceiver, in the new process, starts the service again.
            new MainReceiver().onReceive(app, restart);
            // Robolectric records startService calls instead of running them; the next recorded
            // one must be MainService, with the restart action passed through.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(MainService.class.getName(), service.getComponent().getClassName());
            assertEquals("com.motorola.ptt.RESTART_APP", service.getAction());
        } finally {
            // Unblocks the handler thread even when an assertion above fails, so it does not
            // linger into later tests.
            release.countDown();
        }
    }
}
