/*
 * Runs a real XMPP exchange on loopback between the app's XmppRil and OperatorServers: account
 * 1001 calls handset 1002, which is paged, accepts, trades the floor and is hung up on; a second
 * test logs in with a wrong XMPP password. setUp resets the config-registration singleton, starts
 * the servers, points the development overrides at them, starts MainService, drops packet
 * listeners left by earlier tests and registers a handler thread that turns network, call-state
 * and call-end notifications into strings. Tests wait on those strings with expect() and on
 * OmicronStates with waitForState(), both time-limited.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.os.AsyncResult;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operator.OperatorServers;
import operator.PttService;

/**
 * One-to-one call through the app's XmppRil against the operator stand-in (stubs/servers): the
 * app's user calls a second handset, which is paged and answers; the floor goes back and forth
 * and the call ends. A wrong password is refused as the app reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class OmicronCallTest {
    private static final String DOMAIN = OperatorServers.DOMAIN;

    private OperatorServers mServers;
    private Handset mPeer;
    private XmppRil mRil;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Strings such as "service true 0", "state 1031" or "ended 128", added on mThread and consumed
     * in order by expect().
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // A process-wide singleton keeps the application of the test that made it.
        Field instance = OmicronConfigRegistration.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With the field null, the next getInstance() builds the registration on this test's
        // application.
        instance.set(null, null);
        mServers = new OperatorServers();
        // Comma-separated key=value entries: 1001 has the full account the app uses, while 1002
        // only needs its XMPP password, since Handset logs in with nothing else.
        mServers.directory.add("ufmi=1001,user=alice,password=ndm-a,server=dig.example,"
                + "xmppPassword=secret-1001");
        mServers.directory.add("ufmi=1002,xmppPassword=secret-1002");
        // A short heartbeat so several beats fall within the 800 ms pause of the call test.
        mServers.ptt.setHeartbeatMs(300);
        // The XMPP port is read back later from mServers.xmpp.port() rather than fixed here.
        mServers.start(0, 0);

        Application app = RuntimeEnvironment.getApplication();
        // Granted before the device id is set so the app may read it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        // The app's hidden settings: the development environment's servers, no encryption.
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        // Set before the account is created and the service started, so configuration registration
        // goes to these servers.
        AccountOverrides.Env.DEVELOPMENT.configRegServer = mServers.configRegUrl();
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountHelper.newAccount(app, "alice", "ndm-a");
        // MainApp binds the service when the app starts.
        Robolectric.setupService(MainService.class);
        // Taken after the service start, from the phone that MainApp holds.
        mRil = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);

        // Must run after mRil is set, since it keeps only listeners whose owner is mRil.
        dropStaleListeners();
        // The call state is process-wide, so it is reset to idle rather than left from an earlier
        // test.
        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE,
                OmicronStates.EVENT_NONE);

        mThread = new HandlerThread("events");
        mThread.start();
        // Each message carries an AsyncResult; the what values 0, 1 and 2 are the ones passed to
        // the register calls below.
        Handler handler = mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object result = ((AsyncResult) msg.obj).result;
                // Network state is recognised by the result's type, whatever its what value.
                if (result instanceof IpDispatchNetworkStateInfo) {
                    IpDispatchNetworkStateInfo info = (IpDispatchNetworkStateInfo) result;
                    mEvents.add("service " + info.inService + " " + info.outOfServiceReason);
                } else if (msg.what == 2) {
                    // Only the low byte of the second int is kept: a value of 0x180 is logged as
                    // "ended 128".
                    mEvents.add("ended " + (((int[]) result)[1] & 0xff));
                } else {
                    // Any other message is a call-state change, logged with the state number from
                    // the first int.
                    mEvents.add("state " + ((int[]) result)[0]);
                }
            }
        };
        mRil.registerForNetworkStateChanged(handler, 0, null);
        mRil.registerForDispatchCallStateChanged(handler, 1, null);
        mRil.registerForCallEnded(handler, 2, null);
    }

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            // The peer is only set in the call test, so it may be null here.
            mPeer.conn.disconnect();
        }
        mRil.unregisterForNetworkStateChanged(mHandler);
        // The RIL detaches before its event thread stops and the servers close; overrides are
        // reset last so later tests start from defaults.
        mRil.detach(null, false);
        mThread.quit();
        mServers.stop();
        AccountOverrides.resetToDefaults(RuntimeEnvironment.getApplication());
    }

    /**
     * PacketManager is process-wide: the XmppRil of an earlier test's application would still
     * take the packets of this one.
     */
    private void dropStaleListeners() throws Exception {
        // recvListeners is private; reflection gives the map itself, so removing a key takes the
        // listener out of the manager.
        Field field = PacketManager.class.getDeclaredField("recvListeners");
        field.setAccessible(true);
        Map<?, ?> listeners = (Map<?, ?>) field.get(PacketManager.getInstance());
        // The synthetic outer-instance field of the inner listener class tells which XmppRil owns
        // each listener.
        Field outer = XmppRil.OmicronPacketListener.class.getDeclaredField("this$0");
        outer.setAccessible(true);
        boolean own = false;
        // Up to 100 passes 20 ms apart, about two seconds, because mRil's listener may not be
        // registered yet; the loop ends once it is seen, and the assert fails if it never is.
        for (int i = 0; i < 100 && !own; i++) {
            for (Object l : listeners.keySet()) {
                if (l instanceof XmppRil.OmicronPacketListener) {
                    if (outer.get(l) == mRil) {
                        own = true;
                    } else {
                        // Listeners owned by other XmppRil instances are dropped so they cannot
                        // act on this test's packets.
                        listeners.remove(l);
                    }
                }
            }
            Thread.sleep(20);
        }
        assertTrue(own);
    }

    /** Stores the XMPP account as activation does. */
    private void storeXmppAccount(String password) {
        Application app = RuntimeEnvironment.getApplication();
        // Stored as jid;password;host;port, with the jid in the servers' domain and the running
        // XMPP server's loopback port.
        AccountHelper.setXmppAccount(app, "1001@" + DOMAIN + ";" + password + ";127.0.0.1;"
                + mServers.xmpp.port());
        // Reloads XmppAccount from the account just stored.
        XmppAccount.initialize(app);
    }

    private void expect(String event) throws InterruptedException {
        String e;
        do {
            // Non-matching events are discarded, so the call passes once the wanted event shows up
            // after any others; ten seconds with no event fails.
            e = mEvents.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + event, e);
        } while (!e.equals(event));
    }

    private static void waitForState(int state) throws InterruptedException {
        // Polls every 50 ms, at most 200 times (about ten seconds), because the state changes on
        // other threads.
        for (int i = 0; i < 200 && OmicronStates.getOmicronCurrentState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, OmicronStates.getOmicronCurrentState());
    }

    @Test
    public void oneToOneCallWithFloorAndEnd() throws Exception {
        // An activated account; configuration registration gives the relays and capabilities.
        Application app = RuntimeEnvironment.getApplication();
        // The user, password and server match the 1001 directory entry.
        AccountHelper.setNdmAccount(app, "alice;ndm-a;;dig.example;");
        MainApp.getInstance().getIpDispatch().setDispatchId("1001");
        storeXmppAccount("secret-1001");
        final CountDownLatch registered = new CountDownLatch(1);
        // Registration completes asynchronously; the latch only shows that a result came back
        // within ten seconds, whatever it was, and the asserts below check what was stored.
        OmicronConfigRegistration.getInstance().configurationRegistrationStart(
                new OmicronConfigRegistration.ResultListener() {
                    @Override
                    public void onResult(OmicronConfigRegistrationResult result) {
                        registered.countDown();
                    }
                });
        assertTrue(registered.await(10, TimeUnit.SECONDS));
        // A non-empty primary relay shows the registration result was saved to preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("preference_primary_relay_server_address", "").isEmpty());
        assertTrue(CapabilityManager.getInstance(app).isSelfOmicronCapable());
        // Attached only after registration; "service true 0" confirms the app is in service.
        mRil.attach(0, false, false, 0);
        expect("service true 0");
        // The peer logs in only after the app is in service.
        mPeer = new Handset(mServers.xmpp.port(), "1002", "secret-1002");

        // The app's user calls 1002, who is paged and accepts: the caller holds the floor.
        mRil.dialPrivate("1002", null, false);
        // The page reaches the peer as an IQ; its handler records it, sets the peer's sid and
        // accepts.
        String page = mPeer.next("pc-page");
        assertTrue(page, page.contains("orig='1001@" + DOMAIN + "'"));
        // The sid taken from the page ties the peer's later floor messages to this call.
        String sid = mPeer.sid;
        expect("state 1031");
        waitForState(OmicronStates.PC_OMICRON_TALKING_STATE);
        // After accepting, the peer is told it is listening while the caller holds the floor.
        assertTrue(mPeer.next("floor").contains("state='listening'"));

        // Heartbeats during the call are answered by both sides.
        Thread.sleep(800);

        // The caller lets go, the floor opens for both.
        mRil.releaseFloor(null);
        assertTrue(mPeer.next("floor").contains("state='open'"));
        // With the floor open, the app's state returns to in-call idle.
        waitForState(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE);

        // The other side talks and lets go.
        mPeer.sendToService("req-floor", sid);
        // The peer's request is granted and its own floor message shows it talking.
        assertTrue(mPeer.next("floor").contains("state='talking'"));
        expect("state 1033");
        waitForState(OmicronStates.PC_OMICRON_LISTENING_STATE);
        mPeer.sendToService("rel-floor", sid);
        expect("state 1034");
        waitForState(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE);

        // The caller hangs up; the other side gets the end of the call.
        mRil.hangupDispatch(null);
        String end = mPeer.next("end");
        // The code the peer receives is the same number that shows up in the app's "ended" event
        // below.
        assertTrue(end, end.contains("code='128'"));
        expect("ended 128");
        waitForState(OmicronStates.PC_OMICRON_IDLE_STATE);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // No registration or NDM account is stored for this test; only the XMPP login is tried.
        storeXmppAccount("not-the-password");
        mRil.attach(0, false, false, 0);
        // Authentication failure: out of service with reason 1, and no retry.
        expect("service false 1");
        // After the refusal the RIL is not connected.
        assertFalse(mRil.isConnected());
    }

    /** The second user's handset, a plain XMPP client answering as the app would. */
    /** A second subscriber's handset: a plain XMPP client that accepts pages. */
    public static final class Handset {
        /**
         * Captures the sid value quoted with either quote kind, e.g. sid='call6' gives call6.
         */
        private static final Pattern SID = Pattern.compile("sid=['\"]([^'\"]*)['\"]");
        public final XMPPTCPConnection conn;
        public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        /**
         * volatile because IQ handlers set it on Smack's thread while the test thread reads it.
         */
        public volatile String sid;

        public Handset(int port, String user, String password) throws Exception {
            conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(user, password).setXmppDomain(DOMAIN)
                    .setHostAddressByNameOrIp("127.0.0.1").setPort(port).setResource("omicron-1")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
            // Only Message stanzas are queued here; IQ requests are queued by the answer()
            // handlers.
            conn.addAsyncStanzaListener(stanza -> received.add(stanza.toXML().toString()),
                    stanza -> stanza instanceof org.jivesoftware.smack.packet.Message);
            // Pages are answered with accept='true'; crowd-create and ping get a result carrying
            // only the sid.
            answer("pc-page", IQ.Type.set, "accept", "true");
            answer("cc-page2", IQ.Type.set, "accept", "true");
            answer("crowd-create", IQ.Type.set, null, null);
            answer("ping", IQ.Type.get, null, null);
            // All handlers are registered before login, so a request arriving right after login is
            // answered.
            conn.connect().login();
        }

        /** Answers requests with that child element with a result carrying its sid. */
        private void answer(final String element, IQ.Type type, final String attr,
                final String value) {
            conn.registerIQRequestHandler(new AbstractIqRequestHandler(element,
                    "omic1", type,
                    IQRequestHandler.Mode.sync) {
                @Override
                public IQ handleIQRequest(IQ request) {
                    // &apos; is turned back into an apostrophe so the sid pattern and the tests'
                    // contains() checks with single quotes match.
                    String xml = request.toXML().toString().replace("&apos;", "'");
                    Matcher m = SID.matcher(xml);
                    // A request without a sid is answered with an empty one.
                    String requestSid = m.find() ? m.group(1) : "";
                    // Pings are answered but neither recorded nor allowed to change sid.
                    if (!element.equals("ping")) {
                        sid = requestSid;
                        received.add(xml);
                    }
                    Reply reply = new Reply(element, requestSid, attr, value);
                    reply.setType(IQ.Type.result);
                    // Same stanza id and sent back to the requester, so the app can match this
                    // result to its request.
                    reply.setStanzaId(request.getStanzaId());
                    reply.setTo(request.getFrom());
                    return reply;
                }
            });
        }

        /** Next received stanza containing that element name. */
        public String next(String element) throws InterruptedException {
            String s;
            do {
                s = received.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + element, s);
            } while (!s.contains("<" + element + " "));
            return s;
        }

        public void sendToService(String element, String callSid) throws Exception {
            // A message to the call service with an empty element in the omic1 namespace carrying
            // the call's sid, e.g. a req-floor element with sid set.
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                    JidCreate.from(PttService.CALL_SERVICE));
            m.addExtension(StandardExtensionElement.builder(element, "omic1")
                    .addAttribute("sid", callSid).build());
            conn.sendStanza(m);
        }
    }

    /**
     * Result IQ whose child element has the request's name in omic1, with no content, the sid and
     * at most one extra attribute.
     */
    private static final class Reply extends IQ {
        private final String mSid;
        private final String mAttr;
        private final String mValue;

        Reply(String element, String sid, String attr, String value) {
            super(element, "omic1");
            mSid = sid;
            mAttr = attr;
            mValue = value;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
                IQChildElementXmlStringBuilder xml) {
            xml.attribute("sid", mSid);
            // A null attr leaves sid as the only attribute.
            if (mAttr != null) {
                xml.attribute(mAttr, mValue);
            }
            xml.setEmptyElement();
            return xml;
        }
    }
}
