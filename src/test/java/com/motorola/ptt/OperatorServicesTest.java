/*
 * Checks the app's own clients of the operator's HTTP services against OperatorServers, and each
 * test pairs an accepted request with a refused one. setUp puts three users in the directory
 * (carol blocked), starts the servers, points the DEVELOPMENT environment's activation,
 * configuration-registration and contact-discovery URLs at them, starts MainService and adds
 * alice's account. tearDown stops the servers and resets the overrides. activate,
 * registerConfiguration and configured share a default SharedPreferences flag that marks the first
 * configuration registration as done. sendLog and waitForLines poll the app's files, because
 * uploads and reports finish on other threads.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.vn.VoiceNotesGetResponse;
import com.motorola.ptt.vn.VoiceNotesPost;
import com.motorola.ptt.vn.VoiceNotesRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import operator.OperatorServers;

/**
 * The operator's HTTP services (stand-in of stubs/servers) through the app's own callers, each
 * with a request the service takes and one it refuses.
 */
@RunWith(HostTestRunner.class)
public class OperatorServicesTest {
    private OperatorServers mServers;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        // Each directory entry is a comma-separated list of key=value fields. alice has a phone
        // and an nii login used by the subscription tests, bob a phone and e-mail for contact
        // discovery, carol a blocked flag.
        mServers.directory.add("ufmi=1001,user=alice,password=ndm-a,server=dig.example,"
                + "phone=5550101,nii=alice@example.com:nii-pw");
        mServers.directory.add("ufmi=1002,user=bob,password=ndm-b,phone=+1 555 0102,"
                + "email=bob@example.com,xmppPassword=secret-1002");
        mServers.directory.add("ufmi=1003,user=carol,password=ndm-c,blocked=true");
        mServers.start(0, 0);
        mApp = RuntimeEnvironment.getApplication();
        // These are static overrides, so tearDown's resetToDefaults is needed to keep these URLs
        // from reaching later tests.
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.Env.DEVELOPMENT.activationServer = mServers.activationUrl();
        AccountOverrides.Env.DEVELOPMENT.configRegServer = mServers.configRegUrl();
        AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = mServers.contactDiscoveryUrl();
        Robolectric.setupService(MainService.class);
        AccountHelper.newAccount(mApp, "alice", "ndm-a");
    }

    @After
    public void tearDown() {
        mServers.stop();
        AccountOverrides.resetToDefaults(mApp);
    }

    /** Activates the NDM account of ufmi through OmegaAccountActivator; gives the error code. */
    private String activate(String ndmAccount, String ufmi) throws Exception {
        // The NDM account string has the form name;password;;server;. Clearing the XMPP account
        // means each call starts without one, which the blocked case relies on when it checks that
        // it stays empty.
        AccountHelper.setNdmAccount(mApp, ndmAccount);
        AccountHelper.setXmppAccount(mApp, "");
        MainApp.getInstance().getIpDispatch().setDispatchId(ufmi);
        // The failure callback may come from another thread, so a thread-safe queue carries the
        // code back.
        final BlockingQueue<String> failure = new LinkedBlockingQueue<String>();
        OmegaAccountActivator.OmegaAccountActivatorListener listener =
                new OmegaAccountActivator.OmegaAccountActivatorListener() {
                    @Override
                    public void onActivationFailure(String errorCode) {
                        failure.add(errorCode);
                    }
                };
        new OmegaAccountActivator(mApp).activate(listener);
        // After activation the app registers its configuration by itself.
        for (int i = 0; i < 200 && failure.isEmpty() && !configured(); i++) {
            Thread.sleep(50);
        }
        return failure.poll();
    }

    private boolean configured() {
        // The flag is stored as the string "true"; a missing key gives "" and so false.
        return "true".equals(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("preference_config_reg_initial_complete", ""));
    }

    private boolean registerConfiguration() throws Exception {
        // The latch is released by the callback whatever the result, and success is then read from
        // the preference flag rather than from the result object.
        final CountDownLatch done = new CountDownLatch(1);
        OmicronConfigRegistration.getInstance().configurationRegistrationStart(
                new OmicronConfigRegistration.ResultListener() {
                    @Override
                    public void onResult(OmicronConfigRegistrationResult result) {
                        done.countDown();
                    }
                });
        // Fails the test if no result arrives within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return configured();
    }

    @Test
    public void activationAndConfigurationRegistration() throws Exception {
        // Registration before activation: the service does not know the account.
        AccountHelper.setNdmAccount(mApp, "alice;ndm-a;;dig.example;");
        MainApp.getInstance().getIpDispatch().setDispatchId("1001");
        // Before activation the registration completes but must not set the flag.
        assertFalse(registerConfiguration());

        // A blocked SIM is refused with its error code.
        assertEquals("OMEGA_SIM_BLOCKED", activate("carol;ndm-c;;dig.example;", "1003"));
        assertTrue(AccountHelper.getXmppAccount(mApp).isEmpty());

        // Activation creates the XMPP account, which the XMPP stand-in then accepts.
        assertEquals(null, activate("alice;ndm-a;;dig.example;", "1001"));
        assertEquals("1001@" + OperatorServers.DOMAIN, XmppAccount.getUsername());
        // The password the app received must be the one the directory accepts for 1001's XMPP
        // login.
        assertTrue(mServers.directory.checkXmppLogin("1001", XmppAccount.getPassword()));
        assertEquals(mServers.xmpp.port(), XmppAccount.getServerPort());

        // The registration that follows gives the relays and the services' addresses.
        assertTrue(configured());
        // The relay and content addresses come from the configuration registration that activation
        // triggers.
        assertEquals(mServers.http.primaryRelay, PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("preference_primary_relay_server_address", ""));
        assertEquals(mServers.http.url("/content"), PreferenceManager
                .getDefaultSharedPreferences(mApp).getString("preference_content_server_address", ""));
    }

    @Test
    public void subscriptionAndSimplifiedLogin() throws Exception {
        SubscriptionLoginRetrieval subscription = new SubscriptionLoginRetrieval();
        // Subscription login takes "email;password" and returns the status, username and UFMI of
        // the directory entry whose nii matches; a wrong password gives ERROR.
        SubscriptionLoginRetrieval.SubscriptionLoginResult ok =
                subscription.getSubAccount(mApp, "alice@example.com;nii-pw");
        assertEquals("ACTIVE", ok.Status);
        assertEquals("alice", ok.Username);
        assertEquals("1001", ok.UFMI);
        assertEquals("ERROR", subscription.getSubAccount(mApp, "alice@example.com;wrong").Status);

        SimplifiedLoginRetrieval simplified = new SimplifiedLoginRetrieval();
        // The calls differ in their last argument. With 1, a code is sent by SMS (recorded in
        // sentSms), and an unknown number gets ERROR_09. With 2, the code is checked. With 3, a
        // new password is set.
        assertEquals("ERROR_09", simplified.registerOmicronUser(mApp, "5559999", "1", null, null, 1)
                .response_code);
        assertEquals("SUCCESS_00", simplified.registerOmicronUser(mApp, "5550101", "1", null, null, 1)
                .response_code);
        String code = mServers.http.sentSms.get("5550101");
        // The wrong code is chosen so it cannot equal the sent one: 000000, or 111111 when 000000
        // was sent.
        assertEquals("ERROR_04", simplified.registerOmicronUser(mApp, "5550101", null,
                code.equals("000000") ? "111111" : "000000", null, 2).response_code);
        assertEquals("SUCCESS_00", simplified.registerOmicronUser(mApp, "5550101", null, code, null, 2)
                .response_code);
        assertEquals("SUCCESS_00", simplified.registerOmicronUser(mApp, "5550101", null, code,
                "new-password", 3).response_code);
        // The phone's new login: "u" and the number, as AuthenticatorActivity forms it.
        assertEquals("1001", subscription.getSubAccount(mApp, "u5550101;new-password").UFMI);
    }

    @Test
    public void contactDiscoveryAndVoiceNotes() throws Exception {
        AccountHelper.setNdmAccount(mApp, "alice;ndm-a;;dig.example;");
        // Contact discovery and voice notes need the activated and registered account.
        assertEquals(null, activate("alice;ndm-a;;dig.example;", "1001"));
        assertTrue(configured());

        // Contact discovery: bob's number and e-mail are found; unknown ones are not.
        final BlockingQueue<List<ContactDiscoveredInfo>> found =
                new LinkedBlockingQueue<List<ContactDiscoveredInfo>>();
        ContactDiscoveryListener listener = new ContactDiscoveryListener() {
                    @Override
                    public void onContactDiscoveryResponse(List<ContactDiscoveredInfo> contacts,
                            ContactDiscoveryException exception) {
                        found.add(contacts);
                    }
                };
        ContactDiscoveryRequestManager manager = ContactDiscoveryRequestManager.getInstance();
        manager.addContactDiscoveryListener(listener);
        assertTrue(manager.requestContacts("us", Arrays.asList(
                new ContactDiscoveryInfo(ContactDiscoveryType.PTN, "(555) 0102"),
                new ContactDiscoveryInfo(ContactDiscoveryType.EMAIL, "bob@example.com"),
                new ContactDiscoveryInfo(ContactDiscoveryType.EMAIL, "nobody@example.com")),
                Collections.<String>emptyList(), false));
        // Waits up to 10 s; a null result means the listener never fired.
        List<ContactDiscoveredInfo> contacts = found.poll(10, TimeUnit.SECONDS);
        assertNotNull(contacts);
        assertEquals(2, contacts.size());
        assertEquals("1002", contacts.get(0).getUfmi());

        // Voice note: to bob it is taken, to an unknown user refused.
        File note = new File(mApp.getFilesDir(), "note.vnf");
        try (FileOutputStream out = new FileOutputStream(note)) {
            // 480 zero bytes, so the downloaded file's length can be compared exactly.
            out.write(new byte[480]);
        }
        final BlockingQueue<AsyncResult> posted = new LinkedBlockingQueue<AsyncResult>();
        // Results arrive as Messages whose obj is an AsyncResult. A HandlerThread gives the
        // handler its own looper, so the test thread can block on the queue without stopping
        // delivery.
        HandlerThread thread = new HandlerThread("vn");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add((AsyncResult) msg.obj);
            }
        };
        VoiceNotesPost post = new VoiceNotesPost(mApp);
        String me = "1001@" + OperatorServers.DOMAIN;
        post.postVnToServer(me, "1002@" + OperatorServers.DOMAIN, note.getPath(),
                handler.obtainMessage());
        VoiceNotesPost.VoiceNotesPostResponse sent =
                (VoiceNotesPost.VoiceNotesPostResponse) posted.poll(10, TimeUnit.SECONDS).result;
        // Code FF marks an accepted post, and the server's record of the note lists only bob as
        // target.
        assertEquals("FF", sent.code);
        assertEquals(mServers.ptt.note(sent.vnId).targets,
                Collections.singletonList("1002@" + OperatorServers.DOMAIN));
        post.postVnToServer(me, "4711@" + OperatorServers.DOMAIN, note.getPath(),
                handler.obtainMessage());
        // 4711 is not in the directory, so the post comes back with code 03.
        assertEquals("03", ((VoiceNotesPost.VoiceNotesPostResponse) posted.poll(10,
                TimeUnit.SECONDS).result).code);

        // Bob gets the note as its content page names it; for carol, no target of it, refused.
        VoiceNotesRetriever retriever = new VoiceNotesRetriever(mApp);
        // The content page names the note by origin, type "vn" and the id returned by the post.
        ContentPageIq page = new ContentPageIq();
        page.orig = me;
        page.ctype = "vn";
        page.cid = sent.vnId;
        retriever.getVnFromServer(page, "1002@" + OperatorServers.DOMAIN, handler.obtainMessage());
        VoiceNotesGetResponse got = (VoiceNotesGetResponse) posted.poll(10, TimeUnit.SECONDS).result;
        assertEquals("FF", got.code);
        assertEquals(480, new File(got.vnDownloadFileName).length());
        // carol exists but is not a target of the note, so retrieval is refused with 03.
        retriever.getVnFromServer(page, "1003@" + OperatorServers.DOMAIN, handler.obtainMessage());
        assertEquals("03", ((VoiceNotesGetResponse) posted.poll(10, TimeUnit.SECONDS).result).code);
        // Stops the handler's looper thread once all results have been taken.
        thread.quit();
    }

    @Test
    public void statisticsReport() throws Exception {
        // Configuration registration after activation names the metrics server.
        assertEquals(null, activate("alice;ndm-a;;dig.example;", "1001"));
        // The shadow network is marked as a connected Wi-Fi, which the push below depends on.
        shadowOf(NetworkUtils.getNetworkInfo(mApp, ConnectivityManager.TYPE_WIFI))
                .setConnectionStatus(NetworkInfo.State.CONNECTED);
        // Reports are kept in a file: one made while the dispatch id is unknown, then 1001's.
        File reports = new File(mApp.getDir("local_logs", 0), "local_logs.txt");
        StatisticsLogger stats = StatisticsLogger.getInstance();
        // Each update adds one line to the reports file. The first is written under the unknown id
        // 4711 and the second under 1001, and waitForLines waits for each.
        MainApp.getInstance().getIpDispatch().setDispatchId("4711");
        stats.update(StatisticsLogger.OP_ACTIVATION, null, null);
        waitForLines(reports, 1);
        MainApp.getInstance().getIpDispatch().setDispatchId("1001");
        stats.update(StatisticsLogger.OP_LOGOUT, null, null);
        waitForLines(reports, 2);

        // On Wi-Fi the keep-alive's check sends them; the refused one is kept for the next time.
        stats.checkToPushLogToServer();
        // After the push only 4711's line is left, one report (the logout) reached the metrics
        // service, and a local user id starting with L is stored.
        List<String> left = waitForLines(reports, 1);
        assertTrue(left.get(0).contains("<localuser id=\"4711\""));
        assertEquals(1, mServers.http.metricsReports.size());
        assertTrue(mServers.http.metricsReports.get(0).contains("logout_rec"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("preference_stat_logging_local_user_id", "").startsWith("L"));
    }

    /**
     * Rereads the whole file every 50 ms, up to 200 times, until it has exactly count lines; while
     * the file is missing the last result (at first empty) is kept. The final assert fails the
     * test on timeout.
     */
    private static List<String> waitForLines(File file, int count) throws Exception {
        List<String> lines = Collections.emptyList();
        for (int i = 0; i < 200 && lines.size() != count; i++) {
            Thread.sleep(50);
            lines = file.exists() ? Files.readAllLines(file.toPath()) : lines;
        }
        assertEquals(count, lines.size());
        return lines;
    }

    @Test
    public void logUpload() throws Exception {
        // Acknowledged for a subscriber, rejected for an unknown user id.
        // Configuration registration after activation names the log server.
        assertEquals(null, activate("alice;ndm-a;;dig.example;", "1001"));
        // The first upload uses 1001 and is acknowledged. Switching the dispatch id to 4711 makes
        // the service reject the next one, which the logger reports as no-retry, and only the
        // first is recorded.
        assertEquals(EndUserLogger.LOG_REPORT_SUCCESS, sendLog());
        MainApp.getInstance().getIpDispatch().setDispatchId("4711");
        assertEquals(EndUserLogger.LOG_REPORT_FAILS_NO_RETRY, sendLog());
        assertEquals(1, mServers.http.logUploads.size());
    }

    /** Sends the log; the status is what EndUserLogger hands to its activity. */
    private int sendLog() throws Exception {
        // Polls started activities every 50 ms, up to 200 times, for an intent carrying the status
        // extra.
        EndUserLogger.sendLog();
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            if (intent != null && intent.hasExtra(EndUserLogger.LOG_SENDING_STATUS)) {
                // The upload's thread ends by removing its zip, after it shows the status.
                for (int j = 0; j < 200
                        && mApp.getFilesDir().list((d, n) -> n.endsWith(".zip")).length > 0; j++) {
                    Thread.sleep(50);
                }
                // -1 would come back if the extra were present but held no int.
                return intent.getIntExtra(EndUserLogger.LOG_SENDING_STATUS, -1);
            }
            Thread.sleep(50);
        }
        // Reached only when no status intent appeared within about 10 s.
        throw new AssertionError("no log status");
    }
}
