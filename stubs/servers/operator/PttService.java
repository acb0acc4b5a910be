/*
 * Stand-in for the operator's PTT call service and content service (see OperatorServers): the
 * XMPP component addresses XmppRil sends to (Omicron.XMPP_COMPONENT for calls,
 * Omicron.CONTENT_SERVER_COMPONENT for content), in namespaces omic1 and ocontent1.
 *
 * One-to-one calls (pc -> pc-page to the target), crowd calls (cc -> cc-page2 to the members
 * online, cc-status-group2 to the participants) and call alerts (ca -> ca-page, the target's
 * answer carried back in the ca result); the floor (req-floor, rel-floor -> floor talking /
 * listening / open / fd), upgrade to full duplex (upgrade-fd -> modify-page), the in-call
 * heartbeat (ping), abort and end; crowd create / update / delete indications to the members;
 * content-cap answers from the directory's capabilities, and voice note delivery (content-page
 * to the targets, content-status to the sender) for notes posted to the content HTTP service.
 * Refusals carry the codes of the app's DispatchCallFailCauseNetworkTerm.
 */
package operator;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class PttService implements XmppServer.Service, XmppServer.LoginListener {
    private static final Logger LOG = Logger.getLogger("operator.ptt");

    public static final String CALL_SERVICE = Omicron.XMPP_COMPONENT;
    public static final String CONTENT_SERVICE = Omicron.CONTENT_SERVER_COMPONENT;
    static final String NS = Omicron.NAMESPACE;
    static final String NS_CONTENT = Omicron.CONTENT_NAMESPACE;

    // End and refusal codes (DispatchCallFailCauseNetworkTerm)
    static final int NORMAL_END_OF_CALL = 128;
    static final int CALL_TARGET_NON_EXISTENT = 160;
    static final int CALL_TARGET_NOT_REACHABLE = 165;
    static final int CALL_TARGET_NOT_RESPONDING = 192;
    static final int TARGET_BUSY_IN_ANOTHER_CALL = 227;
    static final int CALL_TARGETS_NOT_RESPONDING = 228;
    static final int TARGET_NOT_OMICRON_ALLOWED = 230;
    static final int BAD_CALL_STATE = 232;
    static final int CALL_MODIFY_PAGE_TIMER_EXPIRED = 233;
    static final int PING_TIMER_EXPIRED = 234;
    static final int CALL_TARGET_REJECTED = 235;
    static final int CROWD_NOT_FOUND = 238;
    static final int BAD_CROWD_VERSION = 239;

    /** Omicron capability bit (Capabilities.CapabilitiesMask.Omicron). */
    private static final int CAP_OMICRON = 0x0004;

    private interface Reply {
        /** iq: the result or error; null when none came in time. */
        void done(Xml iq);
    }

    private static final class Pending {
        final String to;
        final Reply reply;
        ScheduledFuture<?> timeout;

        Pending(String to, Reply reply) {
            this.to = to;
            this.reply = reply;
        }
    }

    /** One participant of a call. */
    private static final class Leg {
        final String jid;
        final String rid;
        boolean joined;
        String status = "pending";
        String code;
        String reason;

        Leg(String jid, String rid) {
            this.jid = jid;
            this.rid = rid;
        }
    }

    private final class Call {
        final String sid;
        final boolean crowd;
        final Leg originator;
        final Map<String, Leg> legs = new LinkedHashMap<String, Leg>();
        boolean fullDuplex;
        String talker;
        int pagesOut;
        ScheduledFuture<?> heartbeat;

        Call(String sid, boolean crowd, Leg originator) {
            this.sid = sid;
            this.crowd = crowd;
            this.originator = originator;
            legs.put(originator.jid, originator);
        }

        List<Leg> joined() {
            List<Leg> list = new ArrayList<Leg>();
            for (Leg l : legs.values()) {
                if (l.joined) {
                    list.add(l);
                }
            }
            return list;
        }
    }

    /** A crowd as the operator keeps it; members are ufmis. */
    public static final class Crowd {
        public final String id;
        public String alias;
        public String owner;
        public int version = 1;
        public final List<String> members = new ArrayList<String>();

        Crowd(String id) {
            this.id = id;
        }
    }

    /** A posted voice note. */
    public static final class Note {
        public final String id;
        public final String origJid;
        public final List<String> targets;
        public final String ctype;
        public final String data;

        Note(String id, String origJid, List<String> targets, String ctype, String data) {
            this.id = id;
            this.origJid = origJid;
            this.targets = targets;
            this.ctype = ctype;
            this.data = data;
        }
    }

    private final XmppServer mXmpp;
    private final Directory mDirectory;
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(
            r -> {
                Thread t = new Thread(r, "ptt-service-timer");
                t.setDaemon(true);
                return t;
            });
    private final AtomicLong mNumbers = new AtomicLong(1000);
    private final Map<String, Pending> mPending = new ConcurrentHashMap<String, Pending>();
    private final Map<String, Call> mCalls = new LinkedHashMap<String, Call>();
    private final Map<String, Crowd> mCrowds = new LinkedHashMap<String, Crowd>();
    private final Map<String, Note> mNotes = new ConcurrentHashMap<String, Note>();
    /** Content pages waiting for their target to log in, by bare jid. */
    private final Map<String, List<Note>> mUndelivered = new LinkedHashMap<String, List<Note>>();

    private volatile long mPageTimeoutMs = 8000;
    private volatile long mFullDuplexPageTimeoutMs = 25000;
    private volatile long mHeartbeatMs = 15000;

    public PttService(XmppServer xmpp, Directory directory) {
        mXmpp = xmpp;
        mDirectory = directory;
        xmpp.addService(CALL_SERVICE, this);
        xmpp.addService(CONTENT_SERVICE, this);
        xmpp.addLoginListener(this);
    }

    /** Interval of the in-call heartbeat; 0 turns it off. */
    public void setHeartbeatMs(long ms) {
        mHeartbeatMs = ms;
    }

    public void stop() {
        mTimer.shutdownNow();
    }

    private String next() {
        return Long.toString(mNumbers.incrementAndGet());
    }

    private String bareJid(String ufmi) {
        return ufmi + "@" + mXmpp.domain();
    }

    private static String node(String jid) {
        String b = XmppServer.bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(0, at);
    }

    /** The session jid to page for a user, or null when offline. */
    private String online(String jid) {
        List<XmppServer.Session> s = mXmpp.sessionsOf(XmppServer.bare(jid));
        return s.isEmpty() ? null : s.get(0).jid();
    }

    // --- sending

    private void message(String from, String to, Xml payload) {
        mXmpp.deliver(new Xml("message").attr("from", from).attr("to", to).add(payload));
    }

    private void request(String from, String to, String type, Xml payload, long timeoutMs,
            Reply reply) {
        final String id = mXmpp.nextId();
        final Pending p = new Pending(to, reply);
        mPending.put(id, p);
        p.timeout = mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                if (mPending.remove(id) != null) {
                    synchronized (PttService.this) {
                        p.reply.done(null);
                    }
                }
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        if (!mXmpp.deliver(new Xml("iq").attr("type", type).attr("id", id).attr("from", from)
                .attr("to", to).add(payload))) {
            mPending.remove(id);
            p.timeout.cancel(false);
            reply.done(null);
        }
    }

    private void floor(Call call, Leg leg, String state) {
        Xml floor = new Xml("floor").attr("xmlns", NS).attr("sid", call.sid).attr("state", state)
                .attr("call-channel", "1");
        if ("listening".equals(state)) {
            floor.attr("talker", node(call.talker));
        }
        message(CALL_SERVICE, leg.jid, floor);
    }

    private void end(String to, String sid, int code, String reason) {
        message(CALL_SERVICE, to, new Xml("end").attr("xmlns", NS).attr("sid", sid)
                .attr("code", code).attr("reason", reason));
    }

    private static Xml omicronError(Xml request, String sid, int code, String reason) {
        return XmppServer.errorReply(request, "cancel", "undefined-condition",
                new Xml("omicron-error").attr("xmlns", NS).attr("sid", sid).attr("code", code)
                        .attr("reason", reason));
    }

    // --- incoming

    @Override
    public synchronized void handle(XmppServer.Session from, Xml stanza) {
        String type = stanza.attr("type");
        Xml payload = stanza.first();
        if (stanza.name.equals("iq") && ("result".equals(type) || "error".equals(type))) {
            Pending p = mPending.remove(String.valueOf(stanza.attr("id")));
            if (p != null && XmppServer.bare(p.to).equals(XmppServer.bare(from.jid()))) {
                p.timeout.cancel(false);
                p.reply.done(stanza);
            }
        } else if (stanza.name.equals("iq") && payload != null) {
            String name = payload.localName();
            if ("set".equals(type) && name.equals("pc")) {
                startOneToOne(from, stanza, payload);
            } else if ("set".equals(type) && name.equals("cc")) {
                startCrowdCall(from, stanza, payload);
            } else if ("set".equals(type) && name.equals("ca")) {
                startCallAlert(from, stanza, payload);
            } else if ("get".equals(type) && name.equals("content-cap")) {
                Directory.Subscriber s = mDirectory.byJid(payload.attr("for"));
                from.send(XmppServer.result(stanza, new Xml("content-cap")
                        .attr("xmlns", NS_CONTENT).attr("for", payload.attr("for"))
                        .attr("cap", s == null || s.xmppPassword == null ? 0 : s.capabilities))
                        .toXml());
            } else {
                from.send(XmppServer.errorReply(stanza, "cancel", "feature-not-implemented", null)
                        .toXml());
            }
        } else if (stanza.name.equals("message")) {
            for (Xml c : stanza.children) {
                if (NS.equals(c.attr("xmlns"))) {
                    inCall(from.jid(), c);
                }
            }
        }
    }

    private Call activeCallOf(String bare) {
        for (Call c : mCalls.values()) {
            for (Leg l : c.legs.values()) {
                if (XmppServer.bare(l.jid).equals(bare) && !"dropped".equals(l.status)) {
                    return c;
                }
            }
        }
        return null;
    }

    private void startOneToOne(XmppServer.Session from, Xml iq, Xml pc) {
        String target = XmppServer.bare(pc.attr("target"));
        Directory.Subscriber t = mDirectory.byJid(target);
        String targetJid = online(target);
        boolean fd = "true".equals(pc.attr("fd"));
        int code = 0;
        String reason = null;
        if (t == null || !XmppServer.domainOf(target).equals(mXmpp.domain())) {
            code = CALL_TARGET_NON_EXISTENT;
            reason = "target-not-reachable";
        } else if ((t.capabilities & CAP_OMICRON) == 0) {
            code = TARGET_NOT_OMICRON_ALLOWED;
            reason = "target-not-omicron-allowed";
        } else if (targetJid == null) {
            code = CALL_TARGET_NOT_REACHABLE;
            reason = "target-not-reachable";
        } else if (activeCallOf(target) != null
                || activeCallOf(XmppServer.bare(from.jid())) != null) {
            code = TARGET_BUSY_IN_ANOTHER_CALL;
            reason = "target-busy-in-another-call";
        }
        if (code != 0) {
            LOG.info("pc from " + from.jid() + " to " + target + " refused: " + reason);
            from.send(omicronError(iq, null, code, reason).toXml());
            return;
        }
        final Call call = new Call("call" + next(), false, new Leg(from.jid(), next()));
        call.originator.joined = true;
        call.originator.status = "joined";
        call.fullDuplex = fd;
        mCalls.put(call.sid, call);
        from.send(XmppServer.result(iq, new Xml("pc").attr("xmlns", NS).attr("sid", call.sid)
                .attr("rid", call.originator.rid).attr("fd", fd).attr("p2p-allowed", false))
                .toXml());
        final Leg leg = new Leg(targetJid, next());
        call.legs.put(leg.jid, leg);
        call.pagesOut = 1;
        Xml page = new Xml("pc-page").attr("xmlns", NS).attr("sid", call.sid).attr("rid", leg.rid)
                .attr("relay", pc.attr("relay")).attr("orig", XmppServer.bare(from.jid()))
                .attr("fd", fd).attr("p2p-allowed", false);
        request(CALL_SERVICE, leg.jid, "set", page, fd ? mFullDuplexPageTimeoutMs : mPageTimeoutMs,
                new Reply() {
                    @Override
                    public void done(Xml answer) {
                        pageAnswered(call, leg, answer);
                    }
                });
    }

    private void startCrowdCall(XmppServer.Session from, Xml iq, Xml cc) {
        Crowd crowd = mCrowds.get(String.valueOf(cc.attr("crowd-id")));
        String me = node(from.jid());
        if (crowd == null || !crowd.members.contains(me)) {
            from.send(omicronError(iq, null, CROWD_NOT_FOUND, "crowd-not-found").toXml());
            return;
        }
        if (!String.valueOf(crowd.version).equals(cc.attr("ver"))) {
            from.send(omicronError(iq, null, BAD_CROWD_VERSION, "bad-crowd-version").toXml());
            return;
        }
        if (activeCallOf(XmppServer.bare(from.jid())) != null) {
            from.send(omicronError(iq, null, TARGET_BUSY_IN_ANOTHER_CALL,
                    "target-busy-in-another-call").toXml());
            return;
        }
        final Call call = new Call("call" + next(), true, new Leg(from.jid(), next()));
        call.originator.joined = true;
        call.originator.status = "joined";
        mCalls.put(call.sid, call);
        from.send(XmppServer.result(iq, new Xml("cc").attr("xmlns", NS).attr("sid", call.sid)
                .attr("rid", call.originator.rid)).toXml());
        for (String member : crowd.members) {
            if (member.equals(me)) {
                continue;
            }
            String jid = online(bareJid(member));
            final Leg leg = new Leg(jid != null ? jid : bareJid(member), next());
            Call busy = jid == null ? null : activeCallOf(XmppServer.bare(jid));
            call.legs.put(leg.jid, leg);
            if (jid == null || busy != null) {
                drop(leg, "7", "user-not-available");
                continue;
            }
            call.pagesOut++;
            Xml page = new Xml("cc-page2").attr("xmlns", NS).attr("sid", call.sid)
                    .attr("rid", leg.rid).attr("relay", cc.attr("relay"))
                    .attr("orig", XmppServer.bare(from.jid())).attr("crowd-id", crowd.id)
                    .attr("ver", crowd.version);
            request(CALL_SERVICE, leg.jid, "set", page, mPageTimeoutMs, new Reply() {
                @Override
                public void done(Xml answer) {
                    pageAnswered(call, leg, answer);
                }
            });
        }
        if (call.pagesOut == 0) {
            finish(call, CALL_TARGETS_NOT_RESPONDING, "targets-not-responding");
        } else {
            participantStatus(call);
        }
    }

    private static void drop(Leg leg, String code, String reason) {
        leg.joined = false;
        leg.status = "dropped";
        leg.code = code;
        leg.reason = reason;
    }

    private void pageAnswered(Call call, Leg leg, Xml answer) {
        if (mCalls.get(call.sid) != call) {
            return;
        }
        call.pagesOut--;
        Xml result = answer == null || !"result".equals(answer.attr("type")) ? null
                : answer.first();
        boolean accepted = result != null && "true".equals(result.attr("accept"));
        if (!accepted) {
            if (call.crowd) {
                drop(leg, result == null ? "7" : "0",
                        result == null ? "user-not-available" : "page-reject");
                participantStatus(call);
                if (call.pagesOut == 0 && call.joined().size() < 2) {
                    finish(call, CALL_TARGETS_NOT_RESPONDING, "targets-not-responding");
                }
            } else {
                int code = CALL_TARGET_NOT_RESPONDING;
                String reason = "page-expired";
                if (result != null) {
                    code = parse(result.attr("code"), CALL_TARGET_REJECTED);
                    reason = result.attr("reason") == null || result.attr("reason").isEmpty()
                            ? "call-target-rejected" : result.attr("reason");
                }
                LOG.info("page of " + leg.jid + " not accepted: " + reason);
                mCalls.remove(call.sid);
                end(call.originator.jid, call.sid, code, reason);
            }
            return;
        }
        leg.joined = true;
        leg.status = "joined";
        if (call.fullDuplex) {
            floor(call, call.originator, "fd");
            floor(call, leg, "fd");
        } else if (call.talker == null && call.joined().size() == 2) {
            // The originator pressed to talk when calling: the floor is theirs once someone
            // listens.
            call.talker = call.originator.jid;
            floor(call, call.originator, "talking");
            floor(call, leg, "listening");
        } else {
            floor(call, leg, call.talker == null ? "open" : "listening");
        }
        if (call.crowd) {
            participantStatus(call);
        }
        startHeartbeat(call);
    }

    private void participantStatus(Call call) {
        Xml group = new Xml("cc-status-group2").attr("xmlns", NS).attr("sid", call.sid);
        for (Leg l : call.legs.values()) {
            if (l != call.originator) {
                group.add(new Xml("cc-status").attr("from", node(l.jid)).attr("status", l.status)
                        .attr("code", l.code).attr("reason", l.reason));
            }
        }
        for (Leg l : call.joined()) {
            message(CALL_SERVICE, l.jid, group);
        }
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Floor, end and upgrade messages of a participant. */
    private void inCall(String fromJid, Xml el) {
        String name = el.localName();
        Call call = mCalls.get(String.valueOf(el.attr("sid")));
        Leg leg = call == null ? null : call.legs.get(fromJid);
        if (leg == null || (!leg.joined && !name.equals("abort"))) {
            if (!name.equals("abort")) {
                end(fromJid, el.attr("sid"), BAD_CALL_STATE, "invalid-session-id");
            }
            return;
        }
        if (name.equals("req-floor") && !call.fullDuplex) {
            if (call.talker == null) {
                call.talker = fromJid;
                for (Leg l : call.joined()) {
                    floor(call, l, l == leg ? "talking" : "listening");
                }
            } else if (!call.talker.equals(fromJid)) {
                floor(call, leg, "listening");
            }
        } else if (name.equals("rel-floor") && fromJid.equals(call.talker)) {
            call.talker = null;
            for (Leg l : call.joined()) {
                floor(call, l, "open");
            }
        } else if (name.equals("abort")) {
            leave(call, leg);
        } else if (name.equals("upgrade-fd") && !call.crowd && !call.fullDuplex) {
            upgrade(call, leg);
        }
    }

    private void leave(Call call, Leg leg) {
        if (!call.crowd || leg == call.originator) {
            mCalls.remove(call.sid);
            stopHeartbeat(call);
            for (Leg l : call.legs.values()) {
                if (l != leg && !"dropped".equals(l.status)) {
                    end(l.jid, call.sid, NORMAL_END_OF_CALL, "normal-end-of-call");
                }
            }
            return;
        }
        drop(leg, "2", "aborted");
        if (leg.jid.equals(call.talker)) {
            call.talker = null;
            for (Leg l : call.joined()) {
                floor(call, l, "open");
            }
        }
        participantStatus(call);
        if (call.joined().size() < 2 && call.pagesOut == 0) {
            finish(call, NORMAL_END_OF_CALL, "normal-end-of-call");
        }
    }

    /** Ends the call for everyone still in it. */
    private void finish(Call call, int code, String reason) {
        if (mCalls.remove(call.sid) == null && mCalls.containsValue(call)) {
            return;
        }
        stopHeartbeat(call);
        for (Leg l : call.legs.values()) {
            if (l.joined) {
                end(l.jid, call.sid, code, reason);
            }
        }
    }

    private void upgrade(final Call call, final Leg asking) {
        final Leg other = other(call, asking);
        request(CALL_SERVICE, other.jid, "set", new Xml("modify-page").attr("xmlns", NS)
                .attr("sid", call.sid).attr("fd", true), mFullDuplexPageTimeoutMs, new Reply() {
                    @Override
                    public void done(Xml answer) {
                        if (mCalls.get(call.sid) != call) {
                            return;
                        }
                        Xml result = answer == null || !"result".equals(answer.attr("type"))
                                ? null : answer.first();
                        if (result != null && "true".equals(result.attr("accept"))) {
                            call.fullDuplex = true;
                            call.talker = null;
                            floor(call, asking, "fd");
                            floor(call, other, "fd");
                        } else if (result != null) {
                            mCalls.remove(call.sid);
                            stopHeartbeat(call);
                            end(asking.jid, call.sid, parse(result.attr("code"),
                                    CALL_TARGET_REJECTED), String.valueOf(result.attr("reason")));
                        } else {
                            finish(call, CALL_MODIFY_PAGE_TIMER_EXPIRED,
                                    "call-mod-page-timer-expired");
                        }
                    }
                });
    }

    private static Leg other(Call call, Leg leg) {
        for (Leg l : call.legs.values()) {
            if (l != leg) {
                return l;
            }
        }
        return null;
    }

    private void startHeartbeat(final Call call) {
        if (mHeartbeatMs <= 0 || call.heartbeat != null) {
            return;
        }
        call.heartbeat = mTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (PttService.this) {
                    heartbeat(call);
                }
            }
        }, mHeartbeatMs, mHeartbeatMs, TimeUnit.MILLISECONDS);
    }

    private static void stopHeartbeat(Call call) {
        if (call.heartbeat != null) {
            call.heartbeat.cancel(false);
        }
    }

    private void heartbeat(final Call call) {
        if (mCalls.get(call.sid) != call) {
            stopHeartbeat(call);
            return;
        }
        for (final Leg l : call.joined()) {
            request(CALL_SERVICE, l.jid, "get", new Xml("ping").attr("xmlns", NS)
                    .attr("sid", call.sid), Math.min(mHeartbeatMs, 5000), new Reply() {
                        @Override
                        public void done(Xml answer) {
                            if (mCalls.get(call.sid) == call
                                    && (answer == null || "error".equals(answer.attr("type")))) {
                                LOG.info("heartbeat of " + l.jid + " lost in " + call.sid);
                                l.joined = false;
                                if (call.crowd && l != call.originator) {
                                    leave(call, l);
                                } else {
                                    finish(call, PING_TIMER_EXPIRED, "ping-timer-expired");
                                }
                            }
                        }
                    });
        }
    }

    private void startCallAlert(XmppServer.Session from, final Xml iq, Xml ca) {
        final String target = XmppServer.bare(ca.attr("target"));
        final String sid = "ca" + next();
        final XmppServer.Session origin = from;
        Directory.Subscriber t = mDirectory.byJid(target);
        String targetJid = online(target);
        if (t == null || targetJid == null) {
            alertResult(origin, iq, sid, t == null ? CALL_TARGET_NON_EXISTENT
                    : CALL_TARGET_NOT_REACHABLE, "target-not-reachable");
            return;
        }
        request(CALL_SERVICE, targetJid, "set", new Xml("ca-page").attr("xmlns", NS)
                .attr("orig", XmppServer.bare(from.jid())).attr("sid", sid), mPageTimeoutMs,
                new Reply() {
                    @Override
                    public void done(Xml answer) {
                        Xml result = answer == null || !"result".equals(answer.attr("type"))
                                ? null : answer.first();
                        if (result == null) {
                            alertResult(origin, iq, sid, CALL_TARGET_NOT_RESPONDING,
                                    "page-expired");
                        } else if ("true".equals(result.attr("accept"))) {
                            alertResult(origin, iq, sid, 0, "");
                        } else {
                            String reason = String.valueOf(result.attr("reason"));
                            alertResult(origin, iq, sid, reason.equals("target-not-omicron-allowed")
                                    ? TARGET_NOT_OMICRON_ALLOWED : CALL_TARGET_REJECTED, reason);
                        }
                    }
                });
    }

    private static void alertResult(XmppServer.Session to, Xml iq, String sid, int code,
            String reason) {
        to.send(XmppServer.result(iq, new Xml("ca").attr("xmlns", NS).attr("sid", sid)
                .attr("code", code).attr("reason", reason)).toXml());
    }

    // --- crowds (created and changed by the operator, left or deleted through CrowdManagement)

    public synchronized Crowd createCrowd(String ownerUfmi, String alias, List<String> members) {
        Crowd crowd = new Crowd("crowd" + next());
        crowd.alias = alias;
        crowd.owner = ownerUfmi;
        crowd.members.add(ownerUfmi);
        for (String m : members) {
            if (!crowd.members.contains(m)) {
                crowd.members.add(m);
            }
        }
        mCrowds.put(crowd.id, crowd);
        Xml create = new Xml("crowd-create").attr("xmlns", NS).attr("crowd-id", crowd.id)
                .attr("alias", alias).attr("members", jids(crowd.members))
                .attr("owner", bareJid(ownerUfmi)).attr("version", crowd.version);
        indicate(crowd.members, create);
        return crowd;
    }

    /** alias null keeps it; add / remove may be empty. */
    public synchronized Crowd updateCrowd(String crowdId, String alias, List<String> add,
            List<String> remove) {
        Crowd crowd = mCrowds.get(crowdId);
        if (crowd == null) {
            return null;
        }
        List<String> told = new ArrayList<String>(crowd.members);
        if (alias != null) {
            crowd.alias = alias;
        }
        for (String m : add) {
            if (!crowd.members.contains(m)) {
                crowd.members.add(m);
                told.add(m);
            }
        }
        crowd.members.removeAll(remove);
        crowd.version++;
        Xml update = new Xml("crowd-update").attr("xmlns", NS).attr("crowd-id", crowd.id)
                .attr("alias", crowd.alias).attr("add", jids(add)).attr("remove", jids(remove))
                .attr("version", crowd.version);
        indicate(told, update);
        return crowd;
    }

    public synchronized boolean deleteCrowd(String crowdId) {
        Crowd crowd = mCrowds.remove(crowdId);
        if (crowd != null) {
            indicate(crowd.members, new Xml("crowd-delete").attr("xmlns", NS)
                    .attr("crowd-id", crowd.id));
        }
        return crowd != null;
    }

    public synchronized Crowd crowd(String crowdId) {
        return mCrowds.get(crowdId);
    }

    public synchronized List<Crowd> crowdsOf(String ufmi) {
        List<Crowd> list = new ArrayList<Crowd>();
        for (Crowd c : mCrowds.values()) {
            if (c.members.contains(ufmi)) {
                list.add(c);
            }
        }
        return list;
    }

    private String jids(List<String> ufmis) {
        StringBuilder sb = new StringBuilder();
        for (String u : ufmis) {
            sb.append(sb.length() == 0 ? "" : ",").append(bareJid(u));
        }
        return sb.toString();
    }

    /** Sends the indication to each member online; the others read their crowds on attach. */
    private void indicate(List<String> members, Xml indication) {
        for (String m : members) {
            String jid = online(bareJid(m));
            if (jid != null) {
                request(CALL_SERVICE, jid, "set", indication, mPageTimeoutMs, new Reply() {
                    @Override
                    public void done(Xml answer) {
                        // the member's acknowledgement; nothing more to do
                    }
                });
            }
        }
    }

    // --- voice notes (posted and fetched through the content HTTP service)

    public synchronized Note postNote(String origJid, List<String> targets, String ctype,
            String data) {
        Note note = new Note("vn" + next(), XmppServer.bare(origJid), targets, ctype, data);
        mNotes.put(note.id, note);
        for (String target : targets) {
            if (online(target) != null) {
                contentPage(note, target);
            } else {
                List<Note> list = mUndelivered.get(XmppServer.bare(target));
                if (list == null) {
                    list = new ArrayList<Note>();
                    mUndelivered.put(XmppServer.bare(target), list);
                }
                list.add(note);
            }
        }
        return note;
    }

    public Note note(String id) {
        return id == null ? null : mNotes.get(id);
    }

    private void contentPage(final Note note, final String target) {
        request(CONTENT_SERVICE, online(target), "set", new Xml("content-page")
                .attr("xmlns", NS_CONTENT).attr("orig", note.origJid).attr("ctype", note.ctype)
                .attr("cid", note.id), 60000, new Reply() {
                    @Override
                    public void done(Xml answer) {
                        boolean delivered = answer != null && "result".equals(answer.attr("type"));
                        String to = online(note.origJid);
                        if (to != null) {
                            request(CONTENT_SERVICE, to, "set", new Xml("content-status")
                                    .attr("xmlns", NS_CONTENT)
                                    .attr("status", delivered ? "dlvr" : "fail")
                                    .attr("ctype", note.ctype).attr("cid", note.id)
                                    .attr("for", XmppServer.bare(target)), mPageTimeoutMs,
                                    new Reply() {
                                        @Override
                                        public void done(Xml ack) {
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public synchronized void loggedIn(XmppServer.Session session) {
        List<Note> notes = mUndelivered.remove(XmppServer.bare(session.jid()));
        if (notes != null) {
            for (Note n : notes) {
                contentPage(n, session.jid());
            }
        }
    }

    static List<String> csv(String s) {
        List<String> list = new ArrayList<String>();
        if (s != null) {
            for (String item : Arrays.asList(s.split(","))) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }
}
