package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import operator.NdmServices;
import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Statistics from the start: a user logs in against the stand-ins and turns the service off and
 * on in Settings; on Wi-Fi the next keep-alive sends the kept reports, with the account's owner
 * and servers, to the operator's statistics service, and the local file keeps none of them.
 */
@RunWith(HostTestRunner.class)
public class StatisticsReportTest {
    private static final String ME = "1001@" + OperatorServers.DOMAIN;

    @Test
    public void keepAliveOnWifiSendsTheKeptReports() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=1001,user=alice,password=ndm-a,buid=b1,phone=5550101");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        MainApp app = MainApp.getInstance();
        try {
            // The phone and the app's own settings, as StartProgram sets them.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setDeviceId("356938035643809");
            System.setProperty("javax.net.ssl.trustStore", NdmServices.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword",
                    NdmServices.TRUST_STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
            Robolectric.setupService(MainService.class);
            AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            AccountOverrides.encryption = AccountOverrides.Enc.NONE;
            AccountOverrides.Env.DEVELOPMENT.activationServer = servers.activationUrl();
            AccountOverrides.Env.DEVELOPMENT.configRegServer = servers.configRegUrl();
            AccountOverrides.saveToSharedPrefs(app);

            // Welcome, login, online.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            welcome.findViewById(R.id.welcome_accept).performClick();
            main = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(welcome).getNextStartedActivity()).setup().get();
            AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            ((IdentificationView) login.findViewById(R.id.username_idview)).setLogin("alice");
            ((EditText) login.findViewById(R.id.password_edit)).setText("ndm-a");
            ((EditText) login.findViewById(R.id.buid_edit)).setText("b1");
            ((EditText) login.findViewById(R.id.server_edit)).setText("127.0.0.1");
            login.findViewById(R.id.ok_button).performClick();
            waitFor(() -> servers.xmpp.isOnline(ME));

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
            waitFor(() -> lines(kept).size() == 2 && servers.xmpp.isOnline(ME));
            assertEquals(0, servers.http.metricsReports.size());

            // On Wi-Fi, the keep-alive alarm goes off once its interval has passed.
            shadowOf(NetworkUtils.getNetworkInfo(app, ConnectivityManager.TYPE_WIFI))
                    .setConnectionStatus(NetworkInfo.State.CONNECTED);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app
                    .getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (XmppRil.INTENT_XMPP_KEEP_ALIVE_ALARM.equals(
                        shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    shadowOf(Looper.getMainLooper()).idleFor(alarm.getTriggerAtMs()
                            - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
                    alarms.fireAlarm(alarm);
                }
            }
            waitFor(() -> servers.http.metricsReports.size() == 2 && lines(kept).isEmpty());
            for (String report : servers.http.metricsReports) {
                assertTrue(report, report.contains("<acct owner=\"127.0.0.1\" />"
                        + "<svr ndm=\"127.0.0.1\" omicron=\"127.0.0.1\" />"));
            }
            assertTrue(servers.http.metricsReports.get(0).contains("action=\"DEACTIVATE\""));
            assertTrue(servers.http.metricsReports.get(1).contains("action=\"ACTIVATE\""));
        } finally {
            app.detach();
            servers.stop();
        }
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
