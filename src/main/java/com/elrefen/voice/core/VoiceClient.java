/*
 * Runs the app's XMPP session on Smack. Login and logout run one after the other on a worker
 * thread, and connection progress and errors go to ConnectionManager as enum ordinals. Each
 * received stanza goes to PacketManager as XML, in arrival order, on a single receiver thread.
 * Outgoing iqs and messages are written as raw XML, and iq requests with a token or call id are
 * tracked by stanza id until a reply or a 20-second timer settles them. Jingle session-initiate
 * and session-terminate are built here and parsed with regular expressions, and call states go to
 * CallManager. The current-connection field is the shared state: dropConnection clears it under
 * the lock and ends all calls, and only the caller that clears it reports the closure.
 */
package com.elrefen.voice.core;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.elrefen.voice.core.manager.BuddyManager;
import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Nonza;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * XMPP client of the app: the connection (TCP, TLS, SASL, resource binding) is Smack's; stanzas
 * are sent as the app writes them and every received stanza goes to PacketManager as XML. Also
 * carries the Jingle signalling of P2P calls; their media belongs to the native engine.
 */
public class VoiceClient {
    private static final String TAG = "VoiceClient";

    /** Longer than the app's own call (10 s) and keep-alive (15 s) timers, so those decide first. */
    private static final long IQ_REPLY_TIMEOUT_MS = 20000;
    /**
     * Marks an iq that nobody waits on; with no call id as well, its reply is not tracked.
     */
    private static final int NO_TOKEN = -1;
    private static final String JINGLE_NS = "urn:xmpp:jingle:1";
    /**
     * The only media offered or accepted: one audio content with no payload types or transport
     * element.
     */
    private static final String AUDIO_CONTENT = "<content creator='initiator' name='audio'>"
            + "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='audio'/></content>";
    /**
     * Finds the first action and sid attribute values in the jingle text; the attribute must be
     * preceded by whitespace, and the value may be in single or double quotes.
     */
    private static final Pattern ACTION = Pattern.compile("\\saction=['\"]([^'\"]*)['\"]");
    private static final Pattern SID = Pattern.compile("\\ssid=['\"]([^'\"]*)['\"]");

    /**
     * These managers are set before login; the callbacks use them without a null check.
     */
    private ConnectionManager mConnectionManager;
    private CallManager mCallManager;
    private BuddyManager mBuddyManager;

    /** Runs login and logout one after the other. */
    private ExecutorService mWorker;
    /** Hands the received stanzas on, in the order they came. */
    private ExecutorService mReceiver;
    /** Fires the reply timeouts. */
    private ScheduledExecutorService mTimer;

    /**
     * Set by doLogin and cleared only by dropConnection; callbacks compare against it to ignore
     * events from an older connection.
     */
    private volatile XMPPTCPConnection mConnection;
    private volatile boolean mIgnoreBadSslCertificates;

    /**
     * The first eight hex characters of a random UUID plus '-', so ids and call sids differ
     * between instances, e.g. 'a1b2c3d4-7' for the seventh generated id.
     */
    private final String mIdPrefix = UUID.randomUUID().toString().substring(0, 8) + "-";
    /**
     * Counter for generated stanza ids; the first id ends in 1.
     */
    private final AtomicLong mNextId = new AtomicLong();
    /** Requests waiting for their reply, by stanza id. */
    private final Map<String, PendingIq> mPendingIqs = new ConcurrentHashMap<String, PendingIq>();

    /**
     * Updated on every send except pings and on every received stanza; read back through the
     * getter.
     */
    private volatile long mNonKeepalivePacketActivityTime;
    private volatile long mPreviousSavedNonKeepalivePacketSentTime;
    /**
     * Time the last ping was sent.
     */
    private volatile long mLastKeepalivePacketSentTime;

    /** P2P call sessions by call id. */
    private final Map<Long, CallSession> mCalls = new ConcurrentHashMap<Long, CallSession>();
    /**
     * Shared by outgoing and incoming calls, so each call id is unique within this instance; the
     * first is 1.
     */
    private final AtomicLong mNextCallId = new AtomicLong();

    /**
     * One tracked request: a token request's reply goes to PacketManager, while a request with a
     * call id ends its call if it fails or times out.
     */
    private static class PendingIq {
        final int token;
        /** Set for the session-initiate of an outgoing call. */
        final Long callId;
        /**
         * Assigned before the iq is sent, so a reply always finds it set.
         */
        ScheduledFuture<?> timeout;

        PendingIq(int token, Long callId) {
            this.token = token;
            this.callId = callId;
        }
    }

    /**
     * sid is the Jingle session id and remoteJid the peer; an incoming terminate must match both.
     */
    private static class CallSession {
        final String sid;
        final String remoteJid;

        CallSession(String sid, String remoteJid) {
            this.sid = sid;
            this.remoteJid = remoteJid;
        }
    }

    /** Stanza XML written to the stream as it is. */
    private static class RawStanza implements Nonza {
        private final String mName;
        private final String mXml;

        RawStanza(String name, String xml) {
            mName = name;
            mXml = xml;
        }

        /**
         * Reported namespace only; the text sent is whatever toXML returns.
         */
        @Override
        public String getNamespace() {
            return "jabber:client";
        }

        @Override
        public String getElementName() {
            return mName;
        }

        @Override
        public CharSequence toXML(XmlEnvironment enclosingNamespace) {
            // Returns the stored text unchanged, ignoring the enclosing environment, so the
            // caller's XML goes on the wire as written.
            return mXml;
        }
    }

    /**
     * Passes every received stanza to handleStanza. IQ requests go only there: Smack would answer
     * those it has no handler for, and the app answers them itself.
     */
    private class ReceivingConnection extends XMPPTCPConnection {
        ReceivingConnection(XMPPTCPConnectionConfiguration config) {
            super(config);
        }

        @Override
        protected void invokeStanzaCollectorsAndNotifyRecvListeners(final Stanza stanza) {
            // The bind result is Smack's own part of the login.
            if (!(stanza instanceof Bind)) {
                // Queued on the single receiver thread, so stanzas reach handleStanza in the order
                // they arrived and off the connection's own reading thread.
                mReceiver.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Skips stanzas still queued from a connection that has since been dropped
                        // or replaced.
                        if (ReceivingConnection.this == mConnection) {
                            handleStanza(stanza);
                        }
                    }
                });
            }
            // Results, errors and non-iq stanzas still reach Smack so its own waits, such as the
            // login exchange, can finish; request iqs stop here.
            if (!(stanza instanceof IQ && ((IQ) stanza).isRequestIQ())) {
                super.invokeStanzaCollectorsAndNotifyRecvListeners(stanza);
            }
        }
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        mConnectionManager = connectionManager;
    }

    public void setCallManager(CallManager callManager) {
        mCallManager = callManager;
    }

    public void setBuddyManager(BuddyManager buddyManager) {
        mBuddyManager = buddyManager;
    }

    /**
     * Creates the three single-thread executors on daemon threads, so they do not keep the process
     * alive. This must run before login, logout or any tracked send, since those use the
     * executors.
     */
    public void init(Context context) {
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        };
        mWorker = Executors.newSingleThreadExecutor(daemons);
        mReceiver = Executors.newSingleThreadExecutor(daemons);
        mTimer = Executors.newSingleThreadScheduledExecutor(daemons);
    }

    /**
     * Connects and logs in; the outcome comes through ConnectionManager. The STUN, relay and TURN
     * hosts and the port allocator settings are for the media engine, and the device and network
     * details are not part of the XMPP login. useSsl: 0 none, 1 SSL, 2 TLS upgrade.
     */
    public void login(final String username, final String password, final String resource,
            String stunHost, String relayHost, String turnHost, String turnUsername,
            String turnPassword, final String xmppHost, final int xmppPort, final int useSsl,
            int portAllocatorFlags, boolean portAllocatorOption, String deviceId,
            String networkTechnology, String networkOperator, boolean roaming,
            String timezoneOffset, String clientInfo, String appVersion) {
        // Queued on the worker, so a login never overlaps a logout or another login.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                doLogin(username, password, resource, xmppHost, xmppPort, useSsl);
            }
        });
    }

    public void logout() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Read once, because a listener may clear the field between the check and the
                // disconnect.
                XMPPTCPConnection conn = mConnection;
                // Dropping before disconnecting means any connectionClosed callback for this
                // connection finds it no longer current and stays silent, so the closure is
                // reported as CLOSED rather than DOCUMENT_CLOSED. If the connection was already
                // dropped, nothing is reported.
                if (conn != null && dropConnection(conn)) {
                    conn.disconnect();
                    mConnectionManager.handleXmppStateChanged(XmppState.CLOSED.ordinal());
                }
            }
        });
    }

    /**
     * Runs on the worker. It closes any previous connection silently, reports START, builds the
     * Smack configuration, then reports OPENING after connect and OPEN after login. Any exception
     * is reported once through reportError.
     */
    private void doLogin(String username, String password, String resource, String xmppHost,
            int xmppPort, int useSsl) {
        // An old connection is closed without a state report, but dropConnection still ends its
        // calls.
        XMPPTCPConnection old = mConnection;
        if (old != null && dropConnection(old)) {
            old.disconnect();
        }
        mConnectionManager.handleXmppStateChanged(XmppState.START.ordinal());
        XMPPTCPConnection conn = null;
        try {
            int at = username.indexOf('@');
            String node = at < 0 ? username : username.substring(0, at);
            String domain = at < 0 ? xmppHost : username.substring(at + 1);
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(node, password)
                    .setXmppDomain(domain)
                    .setHostAddressByNameOrIp(xmppHost)
                    .setPort(xmppPort)
                    .setResource(resource)
                    .setSecurityMode(useSsl == 2 ? ConnectionConfiguration.SecurityMode.required
                            : ConnectionConfiguration.SecurityMode.disabled);
            // Read once, so the whole login uses one setting; if building the context throws, the
            // catch reports it like a connection failure.
            SSLContext trustAll = mIgnoreBadSslCertificates ? trustAllContext() : null;
            if (trustAll != null) {
                // With the flag set, the context accepts any certificate chain and the verifier
                // accepts any host name; this applies to the STARTTLS of mode 2 as well.
                builder.setCustomSSLContext(trustAll).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
            // Mode 1 is TLS from the first byte: the factory returns SSL sockets, which check the
            // host name unless the flag is set.
            if (useSsl == 1) {
                builder.setSocketFactory(trustAll != null ? trustAll.getSocketFactory()
                        : verifyingSocketFactory(SSLSocketFactory.getDefault()));
            }
            conn = new ReceivingConnection(builder.build());
            // Captured so the listener can tell whether its own connection is still the current
            // one.
            final XMPPTCPConnection thisConn = conn;
            conn.addConnectionListener(new ConnectionListener() {
                @Override
                public void connectionClosed() {
                    // Not closed by logout: the server ended the stream.
                    if (dropConnection(thisConn)) {
                        mConnectionManager.handleXmppSocketClose(0);
                        mConnectionManager.handleXmppError(XmppError.DOCUMENT_CLOSED.ordinal(), null);
                    }
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    // Only the current connection's failure is reported; a connection already
                    // dropped by logout or a newer login is ignored.
                    if (dropConnection(thisConn)) {
                        reportError(e);
                    }
                }
            });
            // Set before connect, so stanzas and listener callbacks during connect and login count
            // as coming from the current connection.
            mConnection = conn;
            conn.connect();
            mConnectionManager.handleXmppStateChanged(XmppState.OPENING.ordinal());
            conn.login();
            // A fresh login counts as activity, so activity timing starts from now.
            mNonKeepalivePacketActivityTime = System.currentTimeMillis();
            mConnectionManager.handleXmppStateChanged(XmppState.OPEN.ordinal());
        } catch (Exception e) {
            // conn is null only when building the configuration threw. Otherwise the error is
            // reported only if this connection is still current, so an error a listener already
            // reported is not reported twice.
            if (conn == null || dropConnection(conn)) {
                if (conn != null) {
                    conn.disconnect();
                }
                reportError(e);
            }
        }
    }

    /** True if conn was the current connection, which is then gone. */
    private synchronized boolean dropConnection(XMPPTCPConnection conn) {
        // Under the object lock only one caller can clear a given connection, so its closure is
        // handled once.
        if (conn != mConnection) {
            return false;
        }
        mConnection = null;
        // Every active call gets DE_INIT while the lock is held.
        endAllCalls();
        return true;
    }

    /**
     * Maps the exception to an XmppError: a SASL failure is UNAUTHORIZED, and a stream error is
     * STREAM with its condition as data. An SSLException anywhere in the cause chain is TLS, and
     * anything else is SOCKET with the message as data.
     */
    private void reportError(Exception e) {
        OLog.w(TAG, "XMPP connection failed: " + e);
        XmppError error = XmppError.SOCKET;
        String data = e.getMessage();
        if (e instanceof SASLErrorException) {
            error = XmppError.UNAUTHORIZED;
        } else if (e instanceof XMPPException.StreamErrorException) {
            error = XmppError.STREAM;
            // The condition's string form, e.g. 'conflict', is what XmppStreamError.fromString
            // maps.
            data = ((XMPPException.StreamErrorException) e).getStreamError().getCondition().toString();
        } else {
            // Walks the cause chain, since the SSLException may be wrapped in other exceptions.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SSLException) {
                    error = XmppError.TLS;
                }
            }
        }
        mConnectionManager.handleXmppError(error.ordinal(), data);
    }

    /**
     * Builds a TLS context whose trust manager performs no checks on client or server chains and
     * names no accepted issuers.
     */
    private static SSLContext trustAllContext() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return ctx;
    }

    /** SSL sockets of factory that check the server name against the certificate. */
    private static SocketFactory verifyingSocketFactory(final SocketFactory factory) {
        return new SocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                return identifyEndpoint(factory.createSocket());
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return identifyEndpoint(factory.createSocket(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                    throws IOException {
                return identifyEndpoint(factory.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return identifyEndpoint(factory.createSocket(host, port));
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                    int localPort) throws IOException {
                return identifyEndpoint(factory.createSocket(address, port, localAddress, localPort));
            }
        };
    }

    /**
     * With HTTPS endpoint identification, the TLS handshake checks the certificate against the
     * host name the socket was created for; non-SSL sockets pass through unchanged.
     */
    private static Socket identifyEndpoint(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        return socket;
    }

    /** Certificates that don't verify are accepted from the next login on. */
    public void ignoreBadSslCertificates(boolean ignore) {
        mIgnoreBadSslCertificates = ignore;
    }

    /** Address gathering for P2P media belongs to the native engine; nothing to do here. */
    public void fetch(boolean fetch) {
        OLog.d(TAG, "fetch " + fetch);
    }

    public long getNonKeepalivePacketActivityTime() {
        return mNonKeepalivePacketActivityTime;
    }

    public void setNonKeepalivePacketActivityTime(long time) {
        mNonKeepalivePacketActivityTime = time;
    }

    /** The non-keepalive activity time as it was when the last ping went out. */
    public long getPreviousSavedNonKeepalivePacketSentTime() {
        return mPreviousSavedNonKeepalivePacketSentTime;
    }

    public long getLastKeepalivePacketSentTime() {
        return mLastKeepalivePacketSentTime;
    }

    /**
     * Same as the five-argument form, with a generated id.
     */
    public void sendIq(int token, String type, String to, String childXml) {
        sendIq(token, type, to, childXml, null);
    }

    /**
     * Sends an iq; for a get or set with a token the reply, or an empty stanza after the timeout,
     * goes to PacketManager with that token.
     */
    public void sendIq(int token, String type, String to, String childXml, String id) {
        // Counts as activity even if the send is then dropped for lack of a connection.
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        sendIqInternal(token, null, type, to, childXml, id);
    }

    /** A keep-alive iq: like sendIq, but kept apart in the activity times. */
    public void sendPingIq(int token, String type, String to, String childXml) {
        // Saves the activity time as it stands at this ping before the ping time is updated; the
        // ping itself leaves the activity time alone, though its reply updates it in handleStanza.
        mPreviousSavedNonKeepalivePacketSentTime = mNonKeepalivePacketActivityTime;
        mLastKeepalivePacketSentTime = System.currentTimeMillis();
        sendIqInternal(token, null, type, to, childXml, null);
    }

    /**
     * Generates an id when none is given, registers tracked requests with a timeout, then writes
     * the iq.
     */
    private void sendIqInternal(int token, Long callId, String type, String to, String childXml,
            String id) {
        if (id == null || id.isEmpty()) {
            id = mIdPrefix + mNextId.incrementAndGet();
        }
        // Only get and set with a token or a call id are tracked, e.g. token 5 with 'set' is
        // tracked, while -1 with no call id, or any 'result', is not.
        if ((token != NO_TOKEN || callId != null) && ("get".equals(type) || "set".equals(type))) {
            final String pendingId = id;
            PendingIq pending = new PendingIq(token, callId);
            // Registered and timed before sending, so even a fast reply finds the entry.
            mPendingIqs.put(id, pending);
            pending.timeout = mTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // remove makes the timeout and the reply path exclusive: whichever removes the
                    // entry first handles it, and the other finds null.
                    PendingIq timedOut = mPendingIqs.remove(pendingId);
                    if (timedOut != null) {
                        // A null reply means timeout: a token request gets an empty packet, and a
                        // call gets CallError.TIME.
                        handleReply(timedOut, null);
                    }
                }
            }, IQ_REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        // type, id and to are attribute-escaped; childXml is inserted as given, so it must already
        // be well-formed.
        StringBuilder xml = new StringBuilder("<iq type='").append(esc(type))
                .append("' id='").append(esc(id)).append("'");
        // An iq with no to attribute is handled by the server for the account.
        if (to != null) {
            xml.append(" to='").append(esc(to)).append("'");
        }
        xml.append(">");
        if (childXml != null) {
            xml.append(childXml);
        }
        send("iq", xml.append("</iq>").toString());
    }

    /**
     * msgBody is inserted unescaped as the message's child XML.
     */
    public void sendRawMessage(String jid, String msgBody) {
        sendMessage(jid, null, msgBody);
    }

    /** msgBody may hold several elements one after the other. */
    public void sendRawMultiElementMessage(String jid, String msgBody) {
        sendMessage(jid, null, msgBody);
    }

    /** A chat message; state is the chat state ordinal, and with none set no state is sent. */
    public void sendChatMessage(String jid, int state, String msgBody) {
        // The body text is escaped, so any characters are allowed.
        sendMessage(jid, "chat", "<body>" + StringUtils.escapeForXmlText(msgBody) + "</body>");
    }

    /**
     * A null content sends an empty message; type is written unescaped and is only ever 'chat' or
     * null here.
     */
    private void sendMessage(String jid, String type, String content) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder("<message to='").append(esc(jid)).append("'");
        if (type != null) {
            xml.append(" type='").append(type).append("'");
        }
        xml.append(">").append(content == null ? "" : content).append("</message>");
        send("message", xml.toString());
    }

    /**
     * Without a connection the stanza is logged and dropped, and send errors are only logged, so
     * callers never see a failure; a tracked request then ends by its timeout.
     */
    private void send(String name, String xml) {
        XMPPTCPConnection conn = mConnection;
        if (conn == null) {
            OLog.w(TAG, "not connected, dropping " + name);
            return;
        }
        try {
            conn.sendNonza(new RawStanza(name, xml));
        } catch (Exception e) {
            OLog.w(TAG, "send failed: " + e);
        }
    }

    /**
     * Escapes for a single-quoted attribute, which matches the quotes every builder here uses.
     */
    private static String esc(String s) {
        return StringUtils.escapeForXmlAttributeApos(s).toString();
    }

    /** Every received stanza: replies are matched to their request, then all go to PacketManager. */
    private void handleStanza(Stanza stanza) {
        // Any received stanza counts as activity, ping replies included.
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        // Type 1 means data was read from the socket.
        mConnectionManager.handleLibjingleWakelock(1);
        int token = NO_TOKEN;
        if (stanza instanceof IQ) {
            IQ iq = (IQ) stanza;
            // Only result and error iqs can answer a tracked request; removing the entry means a
            // later timeout finds nothing.
            if (iq.getType() == IQ.Type.result || iq.getType() == IQ.Type.error) {
                PendingIq pending = iq.getStanzaId() == null ? null
                        : mPendingIqs.remove(iq.getStanzaId());
                if (pending != null) {
                    // false: if the timer task is already running it is not interrupted, and its
                    // remove returns null.
                    pending.timeout.cancel(false);
                    // Call requests are settled here; the stanza still goes to PacketManager below
                    // with no token.
                    if (pending.callId != null) {
                        handleReply(pending, iq);
                    } else {
                        // The token goes with the XML to PacketManager, tying the reply to its
                        // request.
                        token = pending.token;
                    }
                }
            } else if (iq instanceof UnparsedIQ && iq.getType() == IQ.Type.set
                    && "jingle".equals(iq.getChildElementName())
                    && JINGLE_NS.equals(iq.getChildElementNamespace())) {
                handleJingle(iq);
            }
        }
        // Jingle requests and call replies also go to PacketManager, with NO_TOKEN unless the
        // stanza answered a token request.
        PacketManager.getInstance().processReceivedPacket(toXml(stanza), token);
    }

    /** Smack escapes the content of an iq child it has no provider for, so that iq is rebuilt. */
    private static String toXml(Stanza stanza) {
        if (!(stanza instanceof UnparsedIQ)) {
            return stanza.toXML().toString();
        }
        UnparsedIQ iq = (UnparsedIQ) stanza;
        // Rebuilt from the parsed fields, with the content appended unescaped and any error
        // element after it, e.g. a set with id 'x' gives "<iq type='set' id='x'>...</iq>".
        StringBuilder xml = new StringBuilder("<iq type='").append(iq.getType()).append("'");
        if (iq.getStanzaId() != null) {
            xml.append(" id='").append(esc(iq.getStanzaId())).append("'");
        }
        if (iq.getTo() != null) {
            xml.append(" to='").append(esc(iq.getTo().toString())).append("'");
        }
        if (iq.getFrom() != null) {
            xml.append(" from='").append(esc(iq.getFrom().toString())).append("'");
        }
        xml.append(">").append(iq.getContent());
        if (iq.getError() != null) {
            xml.append(iq.getError().toXML());
        }
        return xml.append("</iq>").toString();
    }

    /** reply null: timed out. */
    private void handleReply(PendingIq pending, IQ reply) {
        // A token request only gets here on timeout, since handleStanza passes token replies on
        // directly; the empty string tells PacketManager that no reply came.
        if (pending.callId == null) {
            PacketManager.getInstance().processReceivedPacket("", pending.token);
        } else if (reply == null || reply.getType() == IQ.Type.error) {
            // The session request failed: the call is over.
            CallSession session = mCalls.remove(pending.callId);
            mCallManager.handleCallError((reply == null ? CallError.TIME : CallError.RESPONSE).ordinal(),
                    pending.callId);
            if (session != null) {
                callState(CallState.DE_INIT, session.remoteJid, pending.callId);
            }
        }
    }

    // P2P call signalling (Jingle, XEP-0166)

    public void call(String jid) {
        long callId = mNextCallId.incrementAndGet();
        // The sid is the id prefix, 's' and the call id, e.g. 'a1b2c3d4-s3' for call id 3.
        CallSession session = new CallSession(mIdPrefix + "s" + callId, jid);
        mCalls.put(callId, session);
        XMPPTCPConnection conn = mConnection;
        // The full bound JID, or empty when not logged in.
        String initiator = (conn != null && conn.getUser() != null) ? conn.getUser().toString() : "";
        sendJingle(callId, session, "session-initiate", " initiator='" + esc(initiator) + "'",
                AUDIO_CONTENT);
        // Reported after sending; when offline the send is dropped, and the call ends about 20 s
        // later with TIME and DE_INIT.
        callState(CallState.SENT_INITIATE, jid, callId);
    }

    /**
     * Sends an untracked session-accept without changing the call's state; an unknown or ended
     * call id does nothing.
     */
    public void acceptCall(long callId) {
        CallSession session = mCalls.get(callId);
        if (session != null) {
            sendJingle(null, session, "session-accept", "", AUDIO_CONTENT);
        }
    }

    /** busy: the reason sent is busy rather than decline. */
    public void declineCall(long callId, boolean busy) {
        terminate(callId, busy ? "busy" : "decline");
    }

    public void endCall(long callId) {
        terminate(callId, "success");
    }

    /**
     * Removing the session first makes a repeated end, or a peer terminate that crosses this one,
     * a no-op. SENT_TERMINATE and DE_INIT are reported without waiting for the peer's ack.
     */
    private void terminate(long callId, String reason) {
        CallSession session = mCalls.remove(callId);
        if (session != null) {
            // The reason becomes an empty element, e.g. "<reason><busy/></reason>".
            sendJingle(null, session, "session-terminate", "",
                    "<reason><" + reason + "/></reason>");
            callState(CallState.SENT_TERMINATE, session.remoteJid, callId);
            callState(CallState.DE_INIT, session.remoteJid, callId);
        }
    }

    /**
     * callId is non-null only for session-initiate, which makes that iq tracked; action, attrs and
     * content go in unescaped, so they must be this class's constants or already escaped.
     */
    private void sendJingle(Long callId, CallSession session, String action, String attrs,
            String content) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        sendIqInternal(NO_TOKEN, callId, "set", session.remoteJid, "<jingle xmlns='" + JINGLE_NS
                + "' action='" + action + "' sid='" + esc(session.sid) + "'" + attrs + ">"
                + content + "</jingle>", null);
    }

    /**
     * Handles session-initiate and session-terminate; any other action is only acknowledged here.
     */
    private void handleJingle(IQ iq) {
        // A missing sender becomes ''.
        String from = iq.getFrom() == null ? "" : iq.getFrom().toString();
        String jingle = ((UnparsedIQ) iq).getContent().toString();
        String action = find(ACTION, jingle);
        String sid = find(SID, jingle);
        // Acknowledged here, as the app does not answer Jingle requests itself.
        send("iq", "<iq type='result' id='" + esc(iq.getStanzaId()) + "' to='" + esc(from) + "'/>");
        // An incoming call takes its id from the same counter as outgoing calls; every initiate
        // creates a new session, even if its sid is already known.
        if ("session-initiate".equals(action)) {
            long callId = mNextCallId.incrementAndGet();
            mCalls.put(callId, new CallSession(sid, from));
            callState(CallState.RECEIVED_INITIATE, from, callId);
        } else if ("session-terminate".equals(action)) {
            // Matches both sid and sender, so a terminate from another JID cannot end the call;
            // the remove in the condition ends each session once even if a local terminate races
            // with this one.
            for (Map.Entry<Long, CallSession> e : mCalls.entrySet()) {
                CallSession session = e.getValue();
                if (session.sid.equals(sid) && session.remoteJid.equals(from)
                        && mCalls.remove(e.getKey()) != null) {
                    // The reason is found by a substring search of the whole jingle text: decline
                    // gives RECEIVED_REJECT, busy gives RECEIVED_BUSY, and any other reason or
                    // none gives RECEIVED_TERMINATE.
                    CallState state = jingle.contains("<decline") ? CallState.RECEIVED_REJECT
                            : jingle.contains("<busy") ? CallState.RECEIVED_BUSY
                            : CallState.RECEIVED_TERMINATE;
                    callState(state, from, e.getKey());
                    callState(CallState.DE_INIT, from, e.getKey());
                }
            }
        }
    }

    private static String find(Pattern pattern, String xml) {
        Matcher m = pattern.matcher(xml);
        // Returns '' when the attribute is absent, which matches none of the handled actions.
        return m.find() ? m.group(1) : "";
    }

    /**
     * Every call state reaches CallManager as an ordinal, with the peer JID and call id.
     */
    private void callState(CallState state, String jid, long callId) {
        mCallManager.handleCallStateChanged(state.ordinal(), jid, callId);
    }

    /** Sessions die with the connection. */
    private void endAllCalls() {
        // Removing while iterating a ConcurrentHashMap key set is allowed; a null from remove
        // skips a call that ended concurrently.
        for (Long callId : mCalls.keySet()) {
            CallSession session = mCalls.remove(callId);
            if (session != null) {
                callState(CallState.DE_INIT, session.remoteJid, callId);
            }
        }
    }
}
