/*
 * Stand-in for the operator's XMPP server (see OperatorServers), on 127.0.0.1 over plain TCP:
 * SASL PLAIN logins of the directory's accounts (a wrong password is refused with
 * not-authorized), resource binding (a second login on the same resource ends the first with a
 * conflict stream error), answers to the keep-alive ping, routing of IQs and messages between
 * logged-in users (XEP-0033 multicast messages to the server are fanned out), and stanzas to the
 * service addresses handed to their Service.
 *
 * Own code rather than an embeddable server package: the served one (Apache Vysper 0.7) relays
 * IQs between users only with a roster subscription, refuses IQs to bare JIDs, and sends
 * stanzas to addresses outside its own domain to server-to-server delivery; the PTT service
 * addresses are such addresses and the app keeps no roster.
 */
package operator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class XmppServer {
    private static final Logger LOG = Logger.getLogger("operator.xmpp");

    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_MULTICAST = "http://jabber.org/protocol/address";

    /** Handles the stanzas sent to one service address. */
    public interface Service {
        void handle(Session from, Xml stanza);
    }

    /** Told when a user has bound a resource. */
    public interface LoginListener {
        void loggedIn(Session session);
    }

    private final String mDomain;
    private final Directory mDirectory;
    private final Map<String, Service> mServices = new ConcurrentHashMap<String, Service>();
    /** Bound sessions by full jid. */
    private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
    private final List<LoginListener> mLoginListeners = new CopyOnWriteArrayList<LoginListener>();
    private final AtomicInteger mIds = new AtomicInteger();
    private ServerSocket mServer;

    public XmppServer(String domain, Directory directory) {
        mDomain = domain;
        mDirectory = directory;
    }

    public String domain() {
        return mDomain;
    }

    public void addService(String address, Service service) {
        mServices.put(address, service);
    }

    public void addLoginListener(LoginListener listener) {
        mLoginListeners.add(listener);
    }

    /** Listens on 127.0.0.1 (port 0: any free port). */
    public synchronized void start(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public synchronized void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : mSessions.values()) {
            s.close();
        }
    }

    private void accept() {
        while (!mServer.isClosed()) {
            try {
                final Session session = new Session(mServer.accept());
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        session.run();
                    }
                }, "xmpp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    public boolean isOnline(String jid) {
        return !sessionsOf(jid).isEmpty();
    }

    /** The bound sessions of a jid: the one of a full jid, all of a bare jid. */
    public List<Session> sessionsOf(String jid) {
        List<Session> found = new ArrayList<Session>();
        if (jid == null) {
            return found;
        }
        if (jid.indexOf('/') >= 0) {
            Session s = mSessions.get(jid);
            if (s != null) {
                found.add(s);
            }
        } else {
            for (Session s : mSessions.values()) {
                if (bare(s.mJid).equals(jid)) {
                    found.add(s);
                }
            }
        }
        return found;
    }

    public String nextId() {
        return "srv" + mIds.incrementAndGet();
    }

    static String bare(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    /** Delivers a stanza from the server or a service to the user its 'to' names. */
    public boolean deliver(Xml stanza) {
        String to = stanza.attr("to");
        List<Session> targets = sessionsOf(to);
        if (targets.isEmpty()) {
            return false;
        }
        // An iq to a bare jid goes to one resource, a message to each.
        if (stanza.name.equals("iq")) {
            targets = targets.subList(0, 1);
        }
        for (Session s : targets) {
            s.send(stanza.toXml());
        }
        return true;
    }

    /** An error reply to a request stanza, from its addressee back to its sender. */
    static Xml errorReply(Xml request, String type, String condition, Xml extra) {
        Xml reply = new Xml(request.name).attr("type", "error").attr("id", request.attr("id"))
                .attr("from", request.attr("to")).attr("to", request.attr("from"));
        for (Xml c : request.children) {
            if (!c.name.equals("error")) {
                reply.add(c);
            }
        }
        Xml error = new Xml("error").attr("type", type);
        error.add(new Xml(condition).attr("xmlns", NS_STANZAS));
        if (extra != null) {
            error.add(extra);
        }
        return reply.add(error);
    }

    static Xml result(Xml request, Xml payload) {
        Xml reply = new Xml("iq").attr("type", "result").attr("id", request.attr("id"))
                .attr("from", request.attr("to")).attr("to", request.attr("from"));
        return payload == null ? reply : reply.add(payload);
    }

    private void route(Session from, Xml stanza) {
        String to = stanza.attr("to");
        String type = stanza.attr("type");
        boolean request = stanza.name.equals("iq") && ("get".equals(type) || "set".equals(type));
        if (to == null || bare(to).equals(mDomain)) {
            handleOwn(from, stanza, request);
            return;
        }
        Service service = mServices.get(bare(to));
        if (service != null) {
            service.handle(from, stanza);
            return;
        }
        if (stanza.name.equals("presence")) {
            return;
        }
        if (!deliver(stanza) && (request || stanza.name.equals("message"))
                && !"error".equals(type)) {
            boolean known = domainOf(to).equals(mDomain) && mDirectory.byJid(to) != null;
            from.send(errorReply(stanza, "cancel",
                    known ? "service-unavailable" : "item-not-found", null).toXml());
        }
    }

    /** Stanzas to the server itself. */
    private void handleOwn(Session from, Xml stanza, boolean request) {
        Xml payload = stanza.first();
        if (request) {
            String ns = payload == null ? null : payload.attr("xmlns");
            if ("urn:xmpp:ping".equals(ns) || NS_SESSION.equals(ns)) {
                from.send(result(stanza, null).attr("from", mDomain).toXml());
            } else if ("jabber:iq:roster".equals(ns) && "get".equals(stanza.attr("type"))) {
                from.send(result(stanza, new Xml("query").attr("xmlns", "jabber:iq:roster"))
                        .attr("from", mDomain).toXml());
            } else {
                from.send(errorReply(stanza, "cancel", "service-unavailable", null)
                        .attr("from", mDomain).toXml());
            }
        } else if (stanza.name.equals("message")) {
            Xml addresses = null;
            for (Xml c : stanza.children) {
                if (NS_MULTICAST.equals(c.attr("xmlns"))) {
                    addresses = c;
                }
            }
            if (addresses != null) {
                stanza.children.remove(addresses);
                for (Xml address : addresses.children) {
                    stanza.attrs.put("to", address.attr("jid"));
                    deliver(stanza);
                }
            }
        }
    }

    /** One client connection. */
    public final class Session {
        private final Socket mSocket;
        private OutputStream mOut;
        private volatile String mJid;
        private String mUser;

        Session(Socket socket) {
            mSocket = socket;
        }

        /** Full jid once bound, else null. */
        public String jid() {
            return mJid;
        }

        public synchronized void send(String xml) {
            try {
                mOut.write(xml.getBytes(StandardCharsets.UTF_8));
                mOut.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }

        void run() {
            try {
                mOut = mSocket.getOutputStream();
                Xml.StreamReader in = new Xml.StreamReader(
                        new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                Xml el;
                while ((el = in.next()) != null) {
                    handle(el);
                }
                send("</stream:stream>");
            } catch (SocketException e) {
                // connection gone
            } catch (Exception e) {
                LOG.warning("session " + mJid + " failed: " + e);
            } finally {
                if (mJid != null) {
                    mSessions.remove(mJid, this);
                }
                close();
            }
        }

        private void handle(Xml el) {
            if (el.name.equals("stream:stream")) {
                send("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                        + " xmlns:stream='http://etherx.jabber.org/streams' id='" + nextId()
                        + "' from='" + mDomain + "' version='1.0' xml:lang='en'>"
                        + "<stream:features>" + (mUser == null
                                ? "<mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism>"
                                        + "</mechanisms>"
                                : "<bind xmlns='" + NS_BIND + "'/><session xmlns='" + NS_SESSION
                                        + "'><optional/></session>")
                        + "</stream:features>");
            } else if (el.name.equals("auth")) {
                auth(el);
            } else if (mJid == null) {
                if (mUser != null && el.name.equals("iq") && el.child("bind") != null) {
                    bind(el);
                } else {
                    send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
                            + "</stream:error></stream:stream>");
                    close();
                }
            } else {
                el.attrs.put("from", mJid);
                route(this, el);
            }
        }

        private void auth(Xml el) {
            String user = null;
            if ("PLAIN".equals(el.attr("mechanism"))) {
                String[] parts = new String(Base64.getDecoder().decode(el.text.toString().trim()),
                        StandardCharsets.UTF_8).split("\u0000", -1);
                if (parts.length == 3) {
                    String node = parts[1].indexOf('@') < 0 ? parts[1]
                            : parts[1].substring(0, parts[1].indexOf('@'));
                    if (mDirectory.checkXmppLogin(node, parts[2])) {
                        user = node;
                    }
                }
            }
            if (user == null) {
                LOG.info("login refused");
                send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
            } else {
                mUser = user;
                send("<success xmlns='" + NS_SASL + "'/>");
            }
        }

        private void bind(Xml iq) {
            Xml resourceEl = iq.child("bind").child("resource");
            String resource = resourceEl == null || resourceEl.text.length() == 0
                    ? "r" + mIds.incrementAndGet() : resourceEl.text.toString();
            String jid = mUser + "@" + mDomain + "/" + resource;
            Session old = mSessions.put(jid, this);
            if (old != null) {
                old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
                        + "</stream:error></stream:stream>");
                old.close();
            }
            mJid = jid;
            send("<iq type='result' id='" + Xml.esc(iq.attr("id")) + "'><bind xmlns='" + NS_BIND
                    + "'><jid>" + Xml.esc(jid) + "</jid></bind></iq>");
            LOG.info("logged in: " + jid);
            for (LoginListener l : mLoginListeners) {
                l.loggedIn(this);
            }
        }
    }
}
