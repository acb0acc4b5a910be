/*
 * Part of the stand-in for the operator's servers (see OperatorServers): the NDM dispatch server
 * behind the dispatch application server of NdmServices. It carries talk group affiliation, group
 * calls, private calls, call alerts and the iExchange data of talk bursts between registered
 * subscribers.
 *
 * A subscriber is registered either through an engine (stand-in engine:
 * libvoiceclient.ShadowNdmClient) or as a Handset that a run acts for (as PttService lets a run
 * act for other XMPP subscribers). An engine registers with NdmServices (GET /register), which
 * answers the port of this server and a session; the engine then keeps a TCP link here, opened
 * with "LINK <ufmi> <session>". Lines on the link:
 *   engine -> server: AFFIL <tg> | PC <ufmi> | CA <ufmi> | GC | PAGE-RSP | CA-RSP <caller> |
 *                     FLOOR-REQ | FLOOR-REL | END | DATA <frame>
 *   server -> engine: AFFIL-ACCEPT <tg> | AFFIL-REFUSE <tg> | PAGE-PC <caller> |
 *                     PAGE-GC <tg> <caller> | PAGE-CA <caller> | CA-ACK <target> | GRANT |
 *                     LOCKED <talker> | OPEN | END <cause> | DATA <frame>
 * An affiliation to a talk group the Directory holds is accepted, to any other refused. A group
 * call pages the registered subscribers affiliated with the caller's group (or listed as its
 * members and affiliated with none) and grants the caller the floor. A private call pages the
 * target, and the floor goes to the caller once the page is answered. The floor is granted while
 * nobody talks; a release opens the channel for all. END from anyone ends the call for all.
 * DATA (an iExchange data frame, Base64) from the talker goes to the call's other parties; a
 * Handset keeps the frames it receives, and sends its own with act while it has the floor.
 * Refusals carry the codes of the app's DispatchCallFailCauseNetworkTerm. Lines reach an engine
 * 100 ms after they are sent (the network's latency), in order.
 */
package operator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public final class NdmDispatch {
    private static final Logger LOG = Logger.getLogger("operator.ndm.dispatch");

    static final int NORMAL_END_OF_CALL = 128;
    static final int GROUP_NON_EXISTENT = 145;
    static final int CALL_TARGET_NON_EXISTENT = 160;
    static final int CALL_TARGET_BUSY_IN_DISPATCH_CALL = 162;
    static final int CALL_TARGET_NOT_REACHABLE = 165;

    /** Time from the dispatch server to a handset's engine over the network. */
    private static final long AIR_LATENCY_MS = 100;

    /** A registered subscriber. */
    private abstract static class Party {
        final String ufmi;
        int talkgroup;
        Call call;

        Party(String ufmi) {
            this.ufmi = ufmi;
        }

        abstract void send(String line);
    }

    private static final class Call {
        final boolean group;
        final List<Party> parties = new ArrayList<Party>();
        /** The paged target of a private call until it answers. */
        Party paged;
        Party talker;

        Call(boolean group) {
            this.group = group;
        }
    }

    /** A subscriber the run acts for: it answers pages, and keeps what it receives. */
    public final class Handset extends Party {
        private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();

        Handset(String ufmi) {
            super(ufmi);
        }

        @Override
        void send(final String line) {
            mReceived.add(line);
            if (line.startsWith("PAGE-PC") || line.startsWith("PAGE-CA")) {
                final String answer = line.startsWith("PAGE-PC") ? "PAGE-RSP"
                        : "CA-RSP " + line.split(" ")[1];
                mWorker.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(Handset.this, answer);
                    }
                });
            }
        }

        /** Does what a handset's engine sends: "PC <ufmi>", "CA <ufmi>", "GC", "FLOOR-REQ", "DATA"... */
        public void act(String line) {
            handle(this, line);
        }

        /** The next received line starting with prefix (others skipped); null after 10 s. */
        public String next(String prefix) throws InterruptedException {
            String line;
            do {
                line = mReceived.poll(10, TimeUnit.SECONDS);
            } while (line != null && !line.startsWith(prefix));
            return line;
        }
    }

    /** An engine's link; what is sent reaches the engine after the air's latency, in order. */
    private final class Link extends Party {
        private final Socket mSocket;

        Link(String ufmi, Socket socket) {
            super(ufmi);
            mSocket = socket;
        }

        @Override
        void send(final String line) {
            mAir.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream out = mSocket.getOutputStream();
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException e) {
                        LOG.info("link of " + ufmi + ": " + e);
                    }
                }
            }, AIR_LATENCY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private final Directory mDirectory;
    private final Map<String, Party> mParties = new ConcurrentHashMap<String, Party>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
    private final ExecutorService mWorker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ndm-dispatch");
        t.setDaemon(true);
        return t;
    });
    /** Delivers to the engines, one after another (a single thread keeps the order). */
    private final ScheduledExecutorService mAir = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ndm-air");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket mServer;

    public NdmDispatch(Directory directory) {
        mDirectory = directory;
    }

    public void start() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket server = mServer;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        mWorker.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
    }

    public void stop() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Party p : mParties.values()) {
            if (p instanceof Link) {
                try {
                    ((Link) p).mSocket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        mParties.clear();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** A new session for a subscriber NdmServices has registered; its engine links with it. */
    String admit(String ufmi) {
        String session = mDirectory.newSecret(12);
        mSessions.put(ufmi, session);
        return session;
    }

    /** Registers a subscriber the run acts for (its handset), or gives the one registered. */
    public synchronized Handset handset(String ufmi) {
        Party p = mParties.get(ufmi);
        if (!(p instanceof Handset)) {
            p = new Handset(ufmi);
            mParties.put(ufmi, p);
        }
        return (Handset) p;
    }

    /** The talk group an engine or handset is affiliated with; 0: none or not registered. */
    public synchronized int affiliation(String ufmi) {
        Party p = mParties.get(ufmi);
        return p == null ? 0 : p.talkgroup;
    }

    private void serve(Socket s) {
        Link link = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                    StandardCharsets.UTF_8));
            String[] hello = String.valueOf(in.readLine()).split(" ");
            if (hello.length != 3 || !hello[0].equals("LINK")
                    || !hello[2].equals(mSessions.get(hello[1]))) {
                LOG.info("link refused: " + hello[0]);
                s.close();
                return;
            }
            link = new Link(hello[1], s);
            synchronized (this) {
                Party old = mParties.put(link.ufmi, link);
                if (old != null && old.call != null) {
                    end(old.call, old, NORMAL_END_OF_CALL);
                }
            }
            LOG.info("link of " + link.ufmi);
            String line;
            while ((line = in.readLine()) != null) {
                handle(link, line);
            }
        } catch (IOException e) {
            // link lost
        }
        if (link != null) {
            synchronized (this) {
                if (link.call != null) {
                    end(link.call, link, NORMAL_END_OF_CALL);
                }
                mParties.remove(link.ufmi, link);
            }
        }
    }

    private synchronized void handle(Party from, String line) {
        LOG.info(from.ufmi + ": " + line);
        String[] p = line.split(" ");
        Call call = from.call;
        switch (p[0]) {
            case "AFFIL": {
                int tg = Integer.parseInt(p[1]);
                boolean held = mDirectory.talkgroup(tg) != null;
                from.talkgroup = held ? tg : 0;
                from.send((held ? "AFFIL-ACCEPT " : "AFFIL-REFUSE ") + tg);
                break;
            }
            case "PC":
            case "CA": {
                Party target = mParties.get(p[1]);
                int refusal = mDirectory.byUfmi(p[1]) == null ? CALL_TARGET_NON_EXISTENT
                        : target == null ? CALL_TARGET_NOT_REACHABLE
                        : target.call != null || call != null ? CALL_TARGET_BUSY_IN_DISPATCH_CALL
                        : 0;
                if (refusal != 0) {
                    from.send("END " + refusal);
                } else if (p[0].equals("CA")) {
                    target.send("PAGE-CA " + from.ufmi);
                } else {
                    call = new Call(false);
                    join(call, from);
                    join(call, target);
                    call.paged = target;
                    target.send("PAGE-PC " + from.ufmi);
                }
                break;
            }
            case "CA-RSP": {
                Party caller = mParties.get(p[1]);
                if (caller != null) {
                    caller.send("CA-ACK " + from.ufmi);
                }
                break;
            }
            case "GC": {
                Set<String> members = mDirectory.talkgroup(from.talkgroup);
                if (members == null || call != null) {
                    from.send("END " + GROUP_NON_EXISTENT);
                    break;
                }
                call = new Call(true);
                join(call, from);
                for (Party m : mParties.values()) {
                    if (m != from && m.call == null && (m.talkgroup == from.talkgroup
                            || m.talkgroup == 0 && members.contains(m.ufmi))) {
                        join(call, m);
                        m.send("PAGE-GC " + from.talkgroup + " " + from.ufmi);
                    }
                }
                grant(call, from);
                break;
            }
            case "PAGE-RSP":
                if (call != null && call.paged == from) {
                    call.paged = null;
                    grant(call, call.parties.get(0));
                }
                break;
            case "FLOOR-REQ":
                if (call != null && call.paged == null && call.talker == null) {
                    grant(call, from);
                }
                break;
            case "FLOOR-REL":
                if (call != null && call.talker == from) {
                    call.talker = null;
                    for (Party q : call.parties) {
                        q.send("OPEN");
                    }
                }
                break;
            case "END":
                if (call != null) {
                    end(call, from, NORMAL_END_OF_CALL);
                }
                break;
            case "DATA":
                if (call != null && call.talker == from) {
                    for (Party q : call.parties) {
                        if (q != from) {
                            q.send(line);
                        }
                    }
                }
                break;
            default:
                LOG.info("unknown from " + from.ufmi + ": " + line);
                break;
        }
    }

    private static void join(Call call, Party p) {
        call.parties.add(p);
        p.call = call;
    }

    private static void grant(Call call, Party talker) {
        call.talker = talker;
        for (Party q : call.parties) {
            q.send(q == talker ? "GRANT" : "LOCKED " + talker.ufmi);
        }
    }

    private static void end(Call call, Party by, int cause) {
        for (Party q : call.parties) {
            q.call = null;
            if (q != by) {
                q.send("END " + cause);
            }
        }
    }
}
