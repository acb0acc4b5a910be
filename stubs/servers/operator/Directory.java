/*
 * Part of the stand-in for the operator's servers (see OperatorServers): the subscriber records
 * the operator keeps, shared by the XMPP login, the PTT service and the HTTP services, and the NDM
 * talk groups with their members.
 */
package operator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Directory {

    /** Omega, voice notes, Omicron, full duplex, location, crowd call, Opus notes, quality. */
    public static final int DEFAULT_CAPABILITIES = 0x073F;

    public static final class Subscriber {
        public final String ufmi;
        /** NDM (DIG) account: user, password, BUID and server address. */
        public volatile String ndmUser;
        public volatile String ndmPassword;
        public volatile String buid = "";
        public volatile String digServer = "";
        /** Set by activation, or given; null: no XMPP account yet. */
        public volatile String xmppPassword;
        public volatile String phone;
        public volatile String email;
        /** Subscription (NII) login and password. */
        public volatile String niiLogin;
        public volatile String niiPassword;
        public volatile int capabilities = DEFAULT_CAPABILITIES;
        public volatile boolean simBlocked;

        public Subscriber(String ufmi) {
            this.ufmi = ufmi;
        }
    }

    private final Map<String, Subscriber> mByUfmi = new ConcurrentHashMap<String, Subscriber>();
    private final Map<Integer, Set<String>> mTalkgroups =
            new ConcurrentHashMap<Integer, Set<String>>();
    private final SecureRandom mRandom = new SecureRandom();

    public Subscriber add(Subscriber s) {
        mByUfmi.put(s.ufmi, s);
        return s;
    }

    /**
     * A subscriber from "ufmi=101*55*2207,user=u,password=p,buid=b,server=s,xmppPassword=x,phone=n,
     * email=e,nii=login:password,caps=1855,blocked=true"; only ufmi is needed.
     */
    public Subscriber add(String spec) {
        Subscriber s = null;
        for (String kv : spec.split(",")) {
            int eq = kv.indexOf('=');
            String k = kv.substring(0, eq).trim();
            String v = kv.substring(eq + 1).trim();
            if (k.equals("ufmi")) {
                s = new Subscriber(v);
            } else if (s == null) {
                throw new IllegalArgumentException("ufmi must come first: " + spec);
            } else if (k.equals("user")) {
                s.ndmUser = v;
            } else if (k.equals("password")) {
                s.ndmPassword = v;
            } else if (k.equals("buid")) {
                s.buid = v;
            } else if (k.equals("server")) {
                s.digServer = v;
            } else if (k.equals("xmppPassword")) {
                s.xmppPassword = v;
            } else if (k.equals("phone")) {
                s.phone = v;
            } else if (k.equals("email")) {
                s.email = v;
            } else if (k.equals("nii")) {
                s.niiLogin = v.substring(0, v.indexOf(':'));
                s.niiPassword = v.substring(v.indexOf(':') + 1);
            } else if (k.equals("caps")) {
                s.capabilities = Integer.parseInt(v);
            } else if (k.equals("blocked")) {
                s.simBlocked = Boolean.parseBoolean(v);
            } else {
                throw new IllegalArgumentException("unknown key " + k);
            }
        }
        return add(s);
    }

    /** A talk group the operator holds, from "12:101*55*1001;101*55*1002" (members optional). */
    public void addTalkgroup(String spec) {
        String[] p = spec.split(":", 2);
        Set<String> members = ConcurrentHashMap.newKeySet();
        if (p.length > 1 && !p[1].isEmpty()) {
            members.addAll(Arrays.asList(p[1].split(";")));
        }
        mTalkgroups.put(Integer.parseInt(p[0].trim()), members);
    }

    /** The members of a talk group; null when the operator does not hold it. */
    public Set<String> talkgroup(int id) {
        return mTalkgroups.get(id);
    }

    public Subscriber byUfmi(String ufmi) {
        return ufmi == null ? null : mByUfmi.get(ufmi);
    }

    /** The subscriber of a jid's node ("101*55*2207@domain/res" gives 101*55*2207), or of a plain ufmi. */
    public Subscriber byJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return byUfmi(at < 0 ? jid : jid.substring(0, at));
    }

    public Subscriber byNii(String login) {
        for (Subscriber s : mByUfmi.values()) {
            if (login.equals(s.niiLogin)) {
                return s;
            }
        }
        return null;
    }

    public Subscriber byPhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        for (Subscriber s : mByUfmi.values()) {
            if (s.phone != null && !digits.isEmpty()
                    && s.phone.replaceAll("[^0-9]", "").endsWith(digits)) {
                return s;
            }
        }
        return null;
    }

    public Subscriber byEmail(String email) {
        for (Subscriber s : mByUfmi.values()) {
            if (email.equalsIgnoreCase(s.email)) {
                return s;
            }
        }
        return null;
    }

    public List<Subscriber> all() {
        return new ArrayList<Subscriber>(mByUfmi.values());
    }

    /** True if the node and password are those of an XMPP account. */
    public boolean checkXmppLogin(String node, String password) {
        Subscriber s = byUfmi(node);
        return s != null && s.xmppPassword != null && s.xmppPassword.equals(password);
    }

    public String newSecret(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(mRandom.nextInt(10));
        }
        return sb.toString();
    }
}
