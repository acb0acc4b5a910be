/*
 * Runs VoiceClient against OperatorServers started in process, logging in one directory user over
 * XMPP. State and error callbacks arrive as strings in mEvents, and packets delivered through
 * PacketManager arrive in mPackets. setUp starts the servers, wires the two managers, calls init,
 * registers the parsers and then the listener; tearDown removes the listener, logs out and stops
 * the servers. The test thread drains both queues with a ten second wait, so an event that never
 * comes fails the test instead of hanging it.
 */
package com.elrefen.voice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import operator.OperatorServers;
import operator.PttService;

/**
 * VoiceClient against the operator's XMPP server and PTT service (stand-in of stubs/servers).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceClientTest {
    /**
     * Bare JID of the directory entry added in setUp. It is used as the login name and as the user
     * the capability request asks about.
     */
    private static final String ME = "1001@" + OperatorServers.DOMAIN;

    /**
     * Callbacks become strings such as "state OPEN" or "error UNAUTHORIZED", so tests compare them
     * with equals in arrival order.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
    /**
     * A thread-safe queue, so the listener can add from any thread while the test polls.
     */
    private final BlockingQueue<Packet> mPackets = new LinkedBlockingQueue<Packet>();
    private final PacketListener mListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            mPackets.add(packet);
        }
    };
    private OperatorServers mServers;
    private VoiceClient mClient;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        // The UFMI 1001 with its XMPP password. A login with that password succeeds;
        // refusedLoginIsReported uses a different one.
        mServers.directory.add("ufmi=1001,xmppPassword=secret-1001");
        // The XMPP port is read back through xmpp.port() in login, so it does not need to be fixed
        // here.
        mServers.start(0, 0);
        mClient = new VoiceClient();
        mClient.setConnectionManager(new ConnectionManager() {
            public void handleXmppError(int error, String data) {
                // Error codes arrive as ints and are mapped through XmppError.fromInteger, so
                // events read by name.
                mEvents.add("error " + XmppError.fromInteger(error));
            }

            public void handleXmppSocketClose(int state) {
                mEvents.add("socket-close " + state);
            }

            public void handleXmppStateChanged(int state) {
                mEvents.add("state " + XmppState.fromInteger(state));
            }

            // Wakelock, candidate and call callbacks are left empty, because these tests only
            // check connection state, errors and packets.
            public void handleLibjingleWakelock(int wakelockType) {
            }

            public void handleP2pCandidatesReady(boolean ready, String jid, long callId) {
            }
        });
        mClient.setCallManager(new CallManager() {
            public void handleMissedPrivateCall(String callerId) {
            }

            public void handleCallStateChanged(int state, String callTo, long callId) {
            }

            public void handleCallError(int reason, long callId) {
            }

            public void handleCallTrackerId(long trackerId, String callId) {
            }

            public void handleAudioPlayout() {
            }
        });
        mClient.init(RuntimeEnvironment.getApplication());
        // XmppRil registers these parsers when it starts.
        ProviderManager.getInstance().addIQProvider("content-cap", Omicron.CONTENT_NAMESPACE,
                new CapabilityIqResult.Provider());
        ProviderManager.getInstance().addExtensionProvider("end", Omicron.NAMESPACE,
                new CallEnd.Provider());
        // PacketManager is reached through getInstance and outlives a test, which is why tearDown
        // removes this listener again.
        PacketManager.getInstance().addPacketListener(mListener, null);
    }

    @After
    public void tearDown() {
        PacketManager.getInstance().removePacketListener(mListener);
        // Logging out before stopping the servers ends the session while the server side still
        // exists.
        mClient.logout();
        mServers.stop();
    }

    private void login(String password) {
        mClient.login(ME, password, "omicron-1", "", null, null, null, null, "127.0.0.1",
                mServers.xmpp.port(), 0, 0, false, "id", "3", "00101", false, "+0000", "0", "1.0");
    }

    private String nextEvent() throws InterruptedException {
        // Waits at most ten seconds. A null means nothing came, and the assertion then fails with
        // "no event".
        String e = mEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event", e);
        return e;
    }

    private Packet nextPacket() throws InterruptedException {
        Packet p = mPackets.poll(10, TimeUnit.SECONDS);
        assertNotNull("no packet", p);
        return p;
    }

    @Test
    public void loginIqReplyAndMessage() throws Exception {
        login("secret-1001");
        assertEquals("state START", nextEvent());
        assertEquals("state OPENING", nextEvent());
        assertEquals("state OPEN", nextEvent());
        // Drops packets that arrived during login, so the next packet read is the answer to the
        // request below.
        mPackets.clear();

        // A capability request to the content service, as XmppRil sends it: the answer reaches
        // PacketManager with the request's token.
        ContentCapReqIq request = new ContentCapReqIq();
        request.setForUser(ME);
        // 7 is the token the reply must carry back.
        mClient.sendIq(7, "get", PttService.CONTENT_SERVICE, request.getChildElementXML());
        Packet reply = nextPacket();
        // The reply carries token 7, which ties it to the sendIq call above.
        assertEquals(7, reply.getPacketToken());
        assertEquals(IQ.Type.RESULT, ((IQ) reply).getType());
        assertEquals(ME, ((CapabilityIqResult) reply).getFor());
        // The capability comes as text and must parse to a positive integer.
        assertTrue(Integer.parseInt(((CapabilityIqResult) reply).getCap()) > 0);

        // A floor request for a call that does not exist: the call service answers with an end
        // message, which reaches PacketManager without a token.
        mClient.sendRawMessage(PttService.CALL_SERVICE,
                "<req-floor xmlns='" + Omicron.NAMESPACE + "' sid='none'/>");
        Packet message = nextPacket();
        // -1 marks a packet that answers no request made through the client.
        assertEquals(-1, message.getPacketToken());
        CallEnd end = (CallEnd) ((Message) message).getExtension(Omicron.NAMESPACE);
        assertEquals("none", end.getSid());
        assertEquals("invalid-session-id", end.getReason());
    }

    @Test
    public void refusedLoginIsReported() throws Exception {
        login("wrong");
        assertEquals("state START", nextEvent());
        assertEquals("state OPENING", nextEvent());
        // With the refused password, an error follows OPENING in place of OPEN.
        assertEquals("error UNAUTHORIZED", nextEvent());
    }
}
