package com.elrefen.voice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VoiceClient against a minimal XMPP peer on 127.0.0.1 (no encryption, SASL PLAIN, bind).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceClientTest {
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
    private final BlockingQueue<Packet> mPackets = new LinkedBlockingQueue<Packet>();
    private final PacketListener mListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            mPackets.add(packet);
        }
    };
    private Peer mPeer;

    @After
    public void tearDown() throws Exception {
        PacketManager.getInstance().removePacketListener(mListener);
        mPeer.close();
    }

    private VoiceClient start(boolean acceptLogin) throws Exception {
        mPeer = new Peer(acceptLogin);
        VoiceClient client = new VoiceClient();
        client.setConnectionManager(new ConnectionManager() {
            public void handleXmppError(int error, String data) {
                mEvents.add("error " + XmppError.fromInteger(error));
            }

            public void handleXmppSocketClose(int state) {
                mEvents.add("socket-close " + state);
            }

            public void handleXmppStateChanged(int state) {
                mEvents.add("state " + XmppState.fromInteger(state));
            }

            public void handleLibjingleWakelock(int wakelockType) {
            }

            public void handleP2pCandidatesReady(boolean ready, String jid, long callId) {
            }
        });
        client.setCallManager(new CallManager() {
            public void handleMissedPrivateCall(String callerId) {
            }

            public void handleCallStateChanged(int state, String callTo, long callId) {
                mEvents.add("call " + CallState.fromInteger(state) + " " + callTo);
            }

            public void handleCallError(int reason, long callId) {
                mEvents.add("call-error " + CallError.fromInteger(reason));
            }

            public void handleCallTrackerId(long trackerId, String callId) {
            }

            public void handleAudioPlayout() {
            }
        });
        client.init(RuntimeEnvironment.getApplication());
        PacketManager.getInstance().addPacketListener(mListener, null);
        client.login("1001@ptt-service.example", "secret", "omicron-1", "", null, null, null, null,
                "127.0.0.1", mPeer.port(), 0, 0, false, "id", "3", "00101", false, "+0000", "0",
                "1.0");
        return client;
    }

    private String nextEvent() throws InterruptedException {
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
    public void loginIqReplyMessageCallAndServerClose() throws Exception {
        VoiceClient client = start(true);
        assertEquals("state START", nextEvent());
        assertEquals("state OPENING", nextEvent());
        assertEquals("state OPEN", nextEvent());
        mPackets.clear();

        // An IQ request: its reply reaches PacketManager with the request's token.
        client.sendIq(7, "get", "ptt-service.example", "<ping xmlns='urn:xmpp:ping'/>");
        Packet reply = nextPacket();
        assertTrue(reply instanceof IQ);
        assertEquals(7, reply.getPacketToken());
        assertEquals(IQ.Type.RESULT, ((IQ) reply).getType());
        assertFalse(reply.timedOut);

        // A message from the server reaches PacketManager.
        mPeer.send("<message from='2002@ptt-service.example/omicron-1' to='1001@ptt-service.example/omicron-1'>"
                + "<z xmlns='omic1' z='x'/></message>");
        Packet msg = nextPacket();
        assertTrue(msg instanceof Message);
        assertNotNull(((Message) msg).getExtension("omic1"));
        assertEquals(-1, msg.getPacketToken());

        // A page (an iq request) reaches PacketManager whole.
        ProviderManager.getInstance().addIQProvider("pc-page", "omic1", new OneToOnePageIq.Provider());
        mPeer.send("<iq type='set' id='p1' from='call.ptt-service.example'><pc-page xmlns='omic1'"
                + " sid='s9' rid='r1' relay='10.0.0.1' orig='2002@ptt-service.example' fd='false'/></iq>");
        Packet page = nextPacket();
        assertTrue(page instanceof OneToOnePageIq);
        assertEquals("s9", ((OneToOnePageIq) page).sid);
        assertEquals("2002@ptt-service.example", ((OneToOnePageIq) page).originator);
        assertEquals("p1", page.getPacketID());

        // An outgoing P2P call the peer declines.
        client.call("2002@ptt-service.example/omicron-1");
        assertEquals("call SENT_INITIATE 2002@ptt-service.example/omicron-1", nextEvent());
        String sid = mPeer.lastJingleSid();
        mPeer.send("<iq type='set' id='j1' from='2002@ptt-service.example/omicron-1'>"
                + "<jingle xmlns='urn:xmpp:jingle:1' action='session-terminate' sid='" + sid + "'>"
                + "<reason><decline/></reason></jingle></iq>");
        assertEquals("call RECEIVED_REJECT 2002@ptt-service.example/omicron-1", nextEvent());
        assertEquals("call DE_INIT 2002@ptt-service.example/omicron-1", nextEvent());

        // The server ends the stream.
        mPeer.send("</stream:stream>");
        assertEquals("socket-close 0", nextEvent());
        assertEquals("error DOCUMENT_CLOSED", nextEvent());
    }

    @Test
    public void refusedLoginIsReported() throws Exception {
        start(false);
        assertEquals("state START", nextEvent());
        assertEquals("state OPENING", nextEvent());
        assertEquals("error UNAUTHORIZED", nextEvent());
    }

    /** One-connection XMPP server: SASL PLAIN, resource binding, answers get IQs. */
    private static class Peer extends Thread {
        private static final Pattern ID = Pattern.compile("\\sid=['\"]([^'\"]*)['\"]");
        private static final Pattern SID = Pattern.compile("<jingle[^>]*\\ssid=['\"]([^'\"]*)['\"]");
        private final ServerSocket mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        private final boolean mAcceptLogin;
        private final StringBuilder mIn = new StringBuilder();
        private volatile OutputStream mOut;
        private volatile String mJingleSid;
        private boolean mAuthenticated;

        Peer(boolean acceptLogin) throws Exception {
            mAcceptLogin = acceptLogin;
            setDaemon(true);
            start();
        }

        int port() {
            return mServer.getLocalPort();
        }

        String lastJingleSid() throws InterruptedException {
            for (int i = 0; i < 100 && mJingleSid == null; i++) {
                Thread.sleep(50);
            }
            return mJingleSid;
        }

        synchronized void send(String xml) throws Exception {
            mOut.write(xml.getBytes(StandardCharsets.UTF_8));
            mOut.flush();
        }

        void close() throws Exception {
            mServer.close();
        }

        @Override
        public void run() {
            try (Socket s = mServer.accept()) {
                mOut = s.getOutputStream();
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    mIn.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    String element;
                    while ((element = nextElement()) != null) {
                        handle(element);
                    }
                }
            } catch (Exception e) {
                // connection closed
            }
        }

        /** Takes the next complete top-level element (or stream header) off the input. */
        private String nextElement() {
            String in = mIn.toString().trim();
            int end;
            if (in.startsWith("<?xml")) {
                end = in.indexOf("?>") + 2;
            } else if (in.startsWith("<stream:stream") || in.startsWith("</stream:stream>")) {
                end = in.indexOf('>') + 1;
            } else if (in.startsWith("<")) {
                Matcher m = Pattern.compile("<([\\w:]+)").matcher(in);
                int gt = in.indexOf('>');
                if (!m.find() || gt < 0) {
                    return null;
                }
                String close = "</" + m.group(1) + ">";
                end = in.charAt(gt - 1) == '/' ? gt + 1
                        : in.indexOf(close) < 0 ? 0 : in.indexOf(close) + close.length();
            } else {
                return null;
            }
            if (end <= 0) {
                return null;
            }
            mIn.setLength(0);
            mIn.append(in.substring(end));
            return in.substring(0, end);
        }

        private void handle(String el) throws Exception {
            Matcher id = ID.matcher(el);
            String iqId = id.find() ? id.group(1) : "";
            if (el.startsWith("</stream:stream>")) {
                send("</stream:stream>");
            } else if (el.startsWith("<stream:stream")) {
                send("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                        + " xmlns:stream='http://etherx.jabber.org/streams' id='s1'"
                        + " from='ptt-service.example' version='1.0' xml:lang='en'><stream:features>"
                        + (mAuthenticated ? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        : "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                        + "<mechanism>PLAIN</mechanism></mechanisms>")
                        + "</stream:features>");
            } else if (el.startsWith("<auth")) {
                mAuthenticated = mAcceptLogin;
                send(mAcceptLogin ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
                        : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            } else if (el.startsWith("<iq") && el.contains("xmpp-bind")) {
                send("<iq type='result' id='" + iqId + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                        + "<jid>1001@ptt-service.example/omicron-1</jid></bind></iq>");
            } else if (el.startsWith("<iq") && el.contains("urn:xmpp:jingle:1")) {
                Matcher sid = SID.matcher(el);
                mJingleSid = sid.find() ? sid.group(1) : null;
                send("<iq type='result' id='" + iqId + "' from='2002@ptt-service.example/omicron-1'/>");
            } else if (el.startsWith("<iq") && el.contains("type='get'")) {
                send("<iq type='result' id='" + iqId + "' from='ptt-service.example'/>");
            }
        }
    }
}
