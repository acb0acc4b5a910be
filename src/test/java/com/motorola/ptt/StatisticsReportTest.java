package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Statistics from the start: a user logs in against the stand-ins and turns the service off and
 * on in Settings; on Wi-Fi the next keep-alive sends the kept reports, with the account's owner
 * and servers, to the operator's statistics service, and the local file keeps none of them.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class StatisticsReportTest {
    private static final String ME = StartProgram.UFMI + "@" + OperatorServers.DOMAIN;

    @Test
    public void keepAliveOnWifiSendsTheKeptReports() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        try {
            StartProgram.phone(servers);
            // The XMPP server under another name than the account's server, as the user sets it
            // in the hidden XMPP connection settings.
            AccountOverrides.xmppHost = "localhost";
            AccountOverrides.saveToSharedPrefs(MainApp.getInstance());
            StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            MainApp app = MainApp.getInstance();
            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0)
                    .versionName;

            // The service off and on again in Settings: each is kept as a report.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class)
                    .setup().get();
            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                    .findFragmentById(R.id.content_frame);
            CheckBoxPreference service = (CheckBoxPreference) fragment
                    .findPreference("service_enabled");
            service.performClick(fragment.getPreferenceScreen());
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            service.performClick(fragment.getPreferenceScreen());
            File kept = new File(app.getDir("local_logs", 0), "local_logs.txt");
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app
                    .getSystemService(Context.ALARM_SERVICE));
            // The app sets the keep-alive alarm once it has taken the new session as logged in.
            waitFor(() -> lines(kept).size() == 2 && servers.xmpp.isOnline(ME)
                    && keepAliveAlarm(alarms) != null);
            assertEquals(0, servers.http.metricsReports.size());

            // On Wi-Fi, the keep-alive alarm goes off once its interval has passed.
            shadowOf(NetworkUtils.getNetworkInfo(app, ConnectivityManager.TYPE_WIFI))
                    .setConnectionStatus(NetworkInfo.State.CONNECTED);
            ShadowAlarmManager.ScheduledAlarm alarm = keepAliveAlarm(alarms);
            shadowOf(Looper.getMainLooper()).idleFor(alarm.getTriggerAtMs()
                    - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
            alarms.fireAlarm(alarm);
            waitFor(() -> servers.http.metricsReports.size() == 2 && lines(kept).isEmpty());
            for (String report : servers.http.metricsReports) {
                assertTrue(report, report.contains("<app app-ver=\"" + version + "\" />"
                        + "<acct owner=\"127.0.0.1\" />"
                        + "<svr ndm=\"127.0.0.1\" omicron=\"localhost\" />"));
            }
            assertTrue(servers.http.metricsReports.get(0).contains("action=\"DEACTIVATE\""));
            assertTrue(servers.http.metricsReports.get(1).contains("action=\"ACTIVATE\""));
        } finally {
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    private static ShadowAlarmManager.ScheduledAlarm keepAliveAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (XmppRil.INTENT_XMPP_KEEP_ALIVE_ALARM.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
