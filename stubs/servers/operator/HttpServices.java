/*
 * Stand-in for the operator's HTTP(S) services (see OperatorServers), served as plain HTTP on
 * 127.0.0.1 (the app's HttpsUtils takes http URLs as they are), each written from the app's
 * request builder and response parser:
 *   /activation  account server: registration-msg (OmegaAccountActivator: creates the XMPP
 *                account the XMPP stand-in then accepts), subscription-msg
 *                (SubscriptionLoginRetrieval) and simplified-login-msg (SimplifiedLoginRetrieval;
 *                the challenge code "sent by SMS" is kept in sentSms);
 *   /config      configuration registration (OmicronConfigRegistration): relay and STUN
 *                addresses, capabilities, the other services' addresses, campaign message;
 *   /contacts/contact/load   contact discovery (ContactDiscoveryRequestManager), SYNC or ASYNC;
 *   /crowds/crowd/...        crowd management (CrowdManager): query-all, create, update,
 *                            delete, remove-me (members are told by crowd indications);
 *   /content/vnsnd, /content/vnrcv   voice notes post and get (VoiceNotesPost, -Retriever);
 *   /logs        end-user log upload (EndUserLogger, multipart xml + myFile);
 *   /metrics     statistics report (StatisticsLogger).
 * Signatures are checked with the keys the app's code holds.
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HttpServices {
    private static final Logger LOG = Logger.getLogger("operator.http");

    // Keys the app's code signs with (ContactDiscoveryRequestManager, VoiceNotesPost,
    // VoiceNotesRetriever).
    private static final String CONTACT_CLIENT_TAG_KEY = "CLIENT_TAG_KEY_PLACEHOLDER";
    private static final String VN_POST_KEY = "CLIENT_TAG_SECRET_KEY_PLACEHOLDER";
    private static final String VN_GET_KEY = "SHARED_SHA1_KEY_PLACEHOLDER";
    private static final String LOG_RECEIPT = "Trouble Log Server Acknowledge!";

    /** A log upload as received. */
    public static final class LogUpload {
        public final String stanza;
        public final byte[] file;

        LogUpload(String stanza, byte[] file) {
            this.stanza = stanza;
            this.file = file;
        }
    }

    private final Directory mDirectory;
    private final XmppServer mXmpp;
    private final PttService mPtt;
    private HttpServer mServer;

    /** Challenge codes sent by "SMS", by phone number digits. */
    public final Map<String, String> sentSms = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> mVerified = new ConcurrentHashMap<String, Boolean>();
    public final List<LogUpload> logUploads = new ArrayList<LogUpload>();
    public final List<String> metricsReports = new ArrayList<String>();
    private final Map<String, String> mStatsIds = new ConcurrentHashMap<String, String>();

    /** Relay and STUN addresses given out by configuration registration. */
    public volatile String primaryRelay = "127.0.0.1:3478";
    public volatile String secondaryRelay = "127.0.0.1:3479";
    public volatile String stunServer = "127.0.0.1:3478";
    /** App versions below this get a FORCE_UPGRADE campaign message; null: none. */
    public volatile String minimumAppVersion;
    /** When set, the log service refuses every upload (its reject answer). */
    public volatile boolean refuseLogs;

    public HttpServices(Directory directory, XmppServer xmpp, PttService ptt) {
        mDirectory = directory;
        mXmpp = xmpp;
        mPtt = ptt;
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
                50);
        route("/activation", this::activation);
        route("/config", this::config);
        route("/contacts/contact/load", this::contacts);
        route("/crowds/crowd/", this::crowds);
        route("/content/vnsnd", this::postNote);
        route("/content/vnrcv", this::getNote);
        route("/logs", this::logs);
        route("/metrics", this::metrics);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** Base URL of the services, e.g. for AccountOverrides. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    private interface Handler {
        /** Gives the response body; throws Refused for an HTTP error status. */
        String handle(HttpExchange ex, byte[] body) throws Exception;
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void route(String path, final Handler handler) {
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                int status = 200;
                String response;
                try {
                    byte[] body = readAll(ex.getRequestBody());
                    if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("content-encoding"))) {
                        body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
                    }
                    response = handler.handle(ex, body);
                } catch (Refused r) {
                    status = r.status;
                    response = r.getMessage();
                } catch (Exception e) {
                    LOG.warning(ex.getRequestURI() + " failed: " + e);
                    status = 400;
                    response = "bad request";
                }
                LOG.info(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
                byte[] out = response.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + Xml.esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String text(Xml xml, String name) {
        String t = xml.find(name);
        return t == null ? "" : t.trim();
    }

    static String hmacSha1(String value, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] bytes = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, bytes));
    }

    private static String b64(String s) {
        return utf8(Base64.getMimeDecoder().decode(s));
    }

    // --- account server

    private String activation(HttpExchange ex, byte[] body) throws Exception {
        Xml omega = Xml.parse(utf8(body));
        String kind = omega.first().localName();
        if (kind.equals("registration-msg")) {
            return "<?xml version=\"1.0\"?><omega><registration-msg><response>" + register(omega)
                    + "</response></registration-msg></omega>";
        } else if (kind.equals("subscription-msg")) {
            return "<?xml version=\"1.0\"?><omega><subscription-msg><response><message-body>"
                    + subscription(omega) + "</message-body></response></subscription-msg></omega>";
        } else if (kind.equals("simplified-login-msg")) {
            return "<?xml version=\"1.0\"?><omega><simplified-login-msg><response><message-body>"
                    + el("response-code", simplifiedLogin(omega))
                    + "</message-body></response></simplified-login-msg></omega>";
        }
        throw new Refused(400, "unknown message " + kind);
    }

    /** The response elements of a registration (element names as the app's TagHandler reads). */
    private String register(Xml omega) throws Exception {
        String username = text(omega, "username");
        String ufmid = text(omega, "ufmid");
        String server = text(omega, "serveraddress");
        String buid = text(omega, "buid");
        String password = text(omega, "ndmpassword");
        String cfgversion = text(omega, "cfgversion");
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((username + ufmid + server + buid
                + password + cfgversion + "omega").getBytes(StandardCharsets.UTF_8));
        Directory.Subscriber s = mDirectory.byUfmi(ufmid);
        String error = null;
        if (!Base64.getEncoder().encodeToString(sha1).equals(text(omega, "sha-1"))) {
            error = "OMEGA_BAD_REQUEST";
        } else if (s == null || !username.equals(s.ndmUser) || !password.equals(s.ndmPassword)) {
            error = "OMEGA_ACCOUNT_NOT_FOUND";
        } else if (s.simBlocked) {
            error = "OMEGA_SIM_BLOCKED";
        }
        if (error != null) {
            LOG.info("activation of " + ufmid + " refused: " + error);
            return "<failure/>" + el("errorcode", error) + el("errordetail",
                    "Activation refused (" + error + ")");
        }
        boolean newAccount = s.xmppPassword == null;
        if (newAccount) {
            s.xmppPassword = mDirectory.newSecret(12);
        }
        return "<sucess/>" + el("jid", s.ufmi + "@" + mXmpp.domain())
                + el("xmpppassword", s.xmppPassword) + el("XMPPserveraddress", "127.0.0.1")
                + el("XMPPserverport", mXmpp.port()) + el("NewAccount", newAccount);
    }

    private String subscription(Xml omega) {
        Directory.Subscriber s = mDirectory.byNii(text(omega, "username"));
        if (s == null || !text(omega, "password").equals(s.niiPassword)) {
            return el("status", "ERROR");
        }
        return el("status", "ACTIVE") + el("username", s.ndmUser) + el("ndmpassword", s.ndmPassword)
                + el("buid", s.buid) + el("serveraddress", s.digServer) + el("ufmid", s.ufmi)
                + el("omicronprovisioned", (s.capabilities & 0x0004) != 0);
    }

    private String simplifiedLogin(Xml omega) {
        String phone = text(omega, "phonenumber").replaceAll("[^0-9]", "");
        String step = text(omega, "step");
        if (phone.isEmpty()) {
            return "ERROR_08";
        }
        Directory.Subscriber s = mDirectory.byPhone(phone);
        if (s == null) {
            return "ERROR_09";
        }
        String code = sentSms.get(phone);
        if (step.equals("1")) {
            sentSms.put(phone, mDirectory.newSecret(6));
            mVerified.remove(phone);
            LOG.info("SMS to " + phone + ": code " + sentSms.get(phone));
            return "SUCCESS_00";
        } else if (code == null) {
            return "ERROR_13";
        } else if (!code.equals(text(omega, "challengecode"))) {
            return "ERROR_04";
        } else if (step.equals("2")) {
            mVerified.put(phone, true);
            return "SUCCESS_00";
        } else if (step.equals("3") && mVerified.containsKey(phone)) {
            String password = text(omega, "password");
            if (password.length() < 8 || password.length() > 20) {
                return "ERROR_07";
            }
            s.niiLogin = "u" + phone;
            s.niiPassword = password;
            sentSms.remove(phone);
            mVerified.remove(phone);
            return "SUCCESS_00";
        }
        return "ERROR_04";
    }

    // --- configuration registration

    private String config(HttpExchange ex, byte[] body) {
        Xml omega = Xml.parse(utf8(body));
        String jid = text(omega, "JID");
        Directory.Subscriber s = jid.isEmpty() ? mDirectory.byUfmi(text(omega, "UFMI"))
                : mDirectory.byJid(jid);
        StringBuilder r = new StringBuilder(
                "<?xml version=\"1.0\"?><omega><omicron-configuration-update><response>");
        if (s == null || s.xmppPassword == null) {
            LOG.info("configuration registration of '" + jid + "' refused");
            r.append("<failure/>").append(el("reason", "not-activated"));
        } else {
            String version = text(omega, "AppVersion");
            boolean upgrade = minimumAppVersion != null
                    && compareVersions(version, minimumAppVersion) < 0;
            r.append(el("Id", upgrade ? "upgrade-" + minimumAppVersion : "none"));
            r.append(el("Action", upgrade ? "FORCE_UPGRADE" : "NOACTION"));
            if (upgrade) {
                Base64.Encoder enc = Base64.getEncoder();
                r.append(el("Type", "APP"));
                r.append(el("Title", enc.encodeToString("Upgrade needed".getBytes(StandardCharsets.UTF_8))));
                r.append(el("InstructionMsg", enc.encodeToString(("Version " + minimumAppVersion
                        + " or later is needed.").getBytes(StandardCharsets.UTF_8))));
                r.append(el("UpgradeLink", enc.encodeToString(url("/upgrade").getBytes(StandardCharsets.UTF_8))));
            }
            r.append(el("PrimaryOmicronRelayServerAddress", primaryRelay));
            r.append(el("SecondaryOmicronRelayServerAddress", secondaryRelay));
            r.append(el("StunServerAddress", stunServer));
            r.append(el("MetricsServerAddress", url("/metrics")));
            r.append(el("SetMetricsReportLevel", "STANDARD"));
            r.append(el("LogFileServerAddress", url("/logs")));
            r.append(el("LogFileUploadEnabled", "TRUE"));
            r.append(el("OmicronServerAllowed", (s.capabilities & 0x0004) != 0));
            r.append(el("Capabilities", s.capabilities));
            r.append(el("ContentServer", url("/content")));
            r.append(el("ContactProviderServerAddress", url("/contacts")));
            r.append(el("ContactProviderResponseMode", "sync"));
            r.append(el("MaxCrowdCallSize", 20));
            r.append(el("CrowdManagementServer", url("/crowds")));
        }
        return r.append("</response></omicron-configuration-update></omega>").toString();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0;
            int q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        String digits = s.replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // --- contact discovery

    private Directory.Subscriber caller(String jid) throws Refused {
        Directory.Subscriber s = mDirectory.byJid(jid);
        if (s == null || s.xmppPassword == null) {
            throw new Refused(403, "unknown subscriber");
        }
        return s;
    }

    private String contacts(HttpExchange ex, byte[] body) throws Exception {
        JSONObject req = new JSONObject(utf8(body));
        String from = req.getString("from");
        if (!hmacSha1(hmacSha1(from, from), CONTACT_CLIENT_TAG_KEY).equals(req.optString("clientTag"))) {
            throw new Refused(403, "bad client tag");
        }
        Directory.Subscriber me = caller(from);
        JSONArray asked = req.getJSONArray("contacts");
        JSONArray found = new JSONArray();
        List<String> ptnUfmis = new ArrayList<String>();
        List<String> ptns = new ArrayList<String>();
        List<String> emailUfmis = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject c = asked.getJSONObject(i);
            int type = c.getInt("contactType");
            String key = c.getString("contactInfo");
            // ContactDiscoveryType: 1 email, else a phone number (PTN)
            Directory.Subscriber s = type == 1 ? mDirectory.byEmail(key) : mDirectory.byPhone(key);
            if (s != null && s != me) {
                found.put(new JSONObject().put("TYPE", type).put("UFMI", s.ufmi).put("KEY", key));
                (type == 1 ? emailUfmis : ptnUfmis).add(s.ufmi);
                (type == 1 ? emails : ptns).add(key);
            }
        }
        if (!"ASYNC".equals(req.optString("responseMode"))) {
            return new JSONObject().put("contacts", found).toString();
        }
        // ASYNC: the answer comes as a contact-provider message over XMPP.
        Xml result = new Xml("contact-provider").attr("xmlns", "contactprovider")
                .attr("orig", from).attr("ufmisForPtns", String.join(";", ptnUfmis))
                .attr("ptns", String.join(";", ptns)).attr("ufmisForEmails", String.join(";", emailUfmis))
                .attr("emails", String.join(";", emails)).attr("page", 1).attr("count", found.length());
        mXmpp.deliver(new Xml("message").attr("from", mXmpp.domain()).attr("to", XmppServer.bare(from))
                .add(result));
        return new JSONObject().put("msg", "request accepted").toString();
    }

    // --- crowd management

    private String crowds(HttpExchange ex, byte[] body) throws Exception {
        String command = ex.getRequestURI().getPath().substring("/crowds/crowd/".length());
        JSONObject req = new JSONObject(utf8(body));
        Directory.Subscriber me = caller(req.getString("from"));
        if (command.equals("query-all")) {
            JSONArray list = new JSONArray();
            for (PttService.Crowd c : mPtt.crowdsOf(me.ufmi)) {
                JSONArray members = new JSONArray();
                for (String m : c.members) {
                    members.put(m + "@" + mXmpp.domain());
                }
                list.put(new JSONObject().put("crowd-id", c.id).put("alias", c.alias)
                        .put("owner", c.owner + "@" + mXmpp.domain()).put("version", c.version)
                        .put("members", members));
            }
            return new JSONObject().put("crowds", list).toString();
        } else if (command.equals("create")) {
            PttService.Crowd created = mPtt.createCrowd(me.ufmi, req.optString("alias"),
                    ufmis(req.optJSONArray("members")));
            return new JSONObject().put("crowd-id", created.id).toString();
        }
        PttService.Crowd crowd = mPtt.crowd(req.optString("crowd-id"));
        if (crowd == null || !crowd.members.contains(me.ufmi)) {
            throw new Refused(404, "crowd not found");
        }
        if (command.equals("delete")) {
            if (!crowd.owner.equals(me.ufmi)) {
                throw new Refused(403, "only the owner deletes a crowd");
            }
            mPtt.deleteCrowd(crowd.id);
        } else if (command.equals("update")) {
            if (!crowd.owner.equals(me.ufmi)) {
                throw new Refused(403, "only the owner changes a crowd");
            }
            mPtt.updateCrowd(crowd.id, req.isNull("alias") ? null : req.optString("alias"),
                    ufmis(req.optJSONArray("add")), ufmis(req.optJSONArray("remove")));
        } else if (command.equals("remove-me")) {
            List<String> me1 = new ArrayList<String>();
            me1.add(me.ufmi);
            mPtt.updateCrowd(crowd.id, null, new ArrayList<String>(), me1);
        } else {
            throw new Refused(404, "unknown command");
        }
        return new JSONObject().put("result", "OK").toString();
    }

    /** Member addresses as ufmis ("1002@domain" or "1002"). */
    private static List<String> ufmis(JSONArray addresses) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String a = addresses.getString(i);
            list.add(a.indexOf('@') < 0 ? a : a.substring(0, a.indexOf('@')));
        }
        return list;
    }

    // --- voice notes

    private String vnResponse(String code, String message, String extraKey, String extra)
            throws JSONException {
        JSONObject o = new JSONObject().put("rsp", new JSONObject().put("code", code)
                .put("message", message));
        if (extraKey != null) {
            o.put(extraKey, extra);
        }
        return o.toString();
    }

    private String postNote(HttpExchange ex, byte[] body) throws Exception {
        JSONObject req = new JSONObject(utf8(body));
        String source = b64(req.getString("sourceJID"));
        String targets = b64(req.getString("targetJIDs"));
        String ctype = b64(req.getString("ctype"));
        String data = req.getString("vnData");
        if (data.length() < 64) {
            return vnResponse("00", "bad request data", null, null);
        }
        String tag = b64(req.getString("clientTag"));
        if (!hmacSha1(hmacSha1(source + targets + data, data.substring(0, 64)), VN_POST_KEY)
                .equals(tag)) {
            return vnResponse("00", "bad client tag", null, null);
        }
        Directory.Subscriber s = mDirectory.byJid(source);
        if (s == null || s.xmppPassword == null) {
            return vnResponse("02", "bad source jid", null, null);
        }
        List<String> list = PttService.csv(targets);
        for (String t : list) {
            Directory.Subscriber ts = mDirectory.byJid(t);
            if (ts == null || ts.xmppPassword == null) {
                return vnResponse("03", "bad target jid " + t, null, null);
            }
        }
        PttService.Note note = mPtt.postNote(source, list, ctype, data);
        return vnResponse("FF", "ok", "vnID", note.id);
    }

    private String getNote(HttpExchange ex, byte[] body) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        JSONObject req = new JSONObject(URLDecoder.decode(query.substring(query.indexOf('=') + 1),
                "UTF-8"));
        String source = b64(req.getString("sourceJID"));
        String target = b64(req.getString("targetJID"));
        String id = req.getString("vnID");
        if (!hmacSha1(hmacSha1(source + target + id, id), VN_GET_KEY)
                .equals(b64(req.getString("clientTag")))) {
            return vnResponse("00", "bad client tag", null, null);
        }
        PttService.Note note = mPtt.note(id);
        if (note == null || !note.origJid.equals(XmppServer.bare(source))) {
            return vnResponse("01", "voice note expired", null, null);
        }
        if (!note.targets.contains(XmppServer.bare(target))) {
            return vnResponse("03", "not a target of this voice note", null, null);
        }
        return vnResponse("FF", "ok", "vnData", note.data);
    }

    // --- end-user logs and statistics

    private String logs(HttpExchange ex, byte[] body) throws Exception {
        if (refuseLogs) {
            return "Trouble Log Server Reject: uploads refused";
        }
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            throw new Refused(400, "not multipart");
        }
        // The boundary parameter ends at the next ';' (httpmime adds a charset after it).
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "")
                .trim();
        String stanza = null;
        byte[] file = null;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4,
                    part.length() - 2));
            if (headers.contains("name=\"xml\"")) {
                stanza = new String(content.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"myFile\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (stanza == null) {
            return "Trouble Log Server Reject: no stanza";
        }
        Xml log = Xml.parse(stanza);
        if (!log.name.equals("trouble-log-standard") || mDirectory.byUfmi(text(log, "user-id")) == null) {
            return "Trouble Log Server Reject: unknown user";
        }
        synchronized (logUploads) {
            logUploads.add(new LogUpload(stanza, file));
        }
        return LOG_RECEIPT;
    }

    private String metrics(HttpExchange ex, byte[] body) {
        String report = utf8(body);
        Xml xml = Xml.parse(report);
        Xml general = xml.child("general");
        Xml local = general == null ? null : general.child("localuser");
        // A report names its sender's ufmi in general/localuser; one of no subscriber is refused.
        Directory.Subscriber s = local == null ? null : mDirectory.byUfmi(local.attr("id"));
        if (!xml.name.startsWith("stats-log-") || s == null) {
            return "<stats-log-response><result value=\"ERROR\"/></stats-log-response>";
        }
        synchronized (metricsReports) {
            metricsReports.add(report);
        }
        // Each subscriber is given one anonymous id, which the app puts in its call records.
        String id = mStatsIds.get(s.ufmi);
        if (id == null) {
            id = "L" + mDirectory.newSecret(8);
            mStatsIds.put(s.ufmi, id);
        }
        return "<stats-log-response><result value=\"OK\"/><l-usr id=\"" + Xml.esc(id)
                + "\"/></stats-log-response>";
    }
}
