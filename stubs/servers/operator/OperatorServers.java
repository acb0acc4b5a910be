/*
 * Stand-in for the operator's servers the app talks to, which can't be had here, all on
 * 127.0.0.1: the XMPP server (XmppServer), the PTT call and content services on it (PttService)
 * and the HTTP services (HttpServices: activation, configuration registration, contact
 * discovery, crowd management, voice notes, log upload, statistics), and the NDM services an NDM
 * login registers with (NdmServices, started on its own: its configuration service needs port
 * 443; with its dispatch server NdmDispatch). They share one subscriber Directory, which also holds
 * the NDM talk groups. Runs inside a test JVM (start / stop) or as a program:
 *
 *   java -cp CLASSPATH operator.OperatorServers [--xmpp-port N] [--http-port N] [--ndm-port 443]
 *        [--subscriber ufmi=101*55*2207,user=u,password=p,...]... [--crowd owner:alias:m1;m2]...
 *        [--talkgroup id:member;member]...
 *
 * The app is pointed at it through AccountOverrides (environment DEVELOPMENT with
 * activationServer / configRegServer / contactDiscoveryServer = the printed URLs); the XMPP
 * address comes back from activation, and the other services' addresses from configuration
 * registration. An NDM login names 127.0.0.1 as its server (the login's server field).
 */
package operator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OperatorServers {
    public static final String DOMAIN = "ptt-service.example";

    public final Directory directory = new Directory();
    public final XmppServer xmpp = new XmppServer(DOMAIN, directory);
    public final PttService ptt = new PttService(xmpp, directory);
    public final HttpServices http = new HttpServices(directory, xmpp, ptt);
    public final NdmServices ndm = new NdmServices(directory);

    /** Starts all on 127.0.0.1; port 0 picks a free port. */
    public OperatorServers start(int xmppPort, int httpPort) throws IOException {
        xmpp.start(xmppPort);
        http.start(httpPort);
        return this;
    }

    public void stop() {
        ndm.stop();
        http.stop();
        ptt.stop();
        xmpp.stop();
    }

    public String activationUrl() {
        return http.url("/activation");
    }

    public String configRegUrl() {
        return http.url("/config");
    }

    public String contactDiscoveryUrl() {
        return http.url("/contacts");
    }

    public static void main(String[] args) throws Exception {
        int xmppPort = 5280;
        int httpPort = 8280;
        int ndmPort = -1;
        List<String> subscribers = new ArrayList<String>();
        List<String> crowds = new ArrayList<String>();
        OperatorServers servers = new OperatorServers();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--xmpp-port")) {
                xmppPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--http-port")) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--ndm-port")) {
                ndmPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--subscriber")) {
                subscribers.add(args[++i]);
            } else if (args[i].equals("--crowd")) {
                crowds.add(args[++i]);
            } else if (args[i].equals("--talkgroup")) {
                servers.directory.addTalkgroup(args[++i]);
            } else {
                System.err.println("usage: OperatorServers [--xmpp-port N] [--http-port N]"
                        + " [--ndm-port 443]"
                        + " [--subscriber ufmi=..,user=..,password=..,phone=..]..."
                        + " [--crowd owner:alias:member;member]..."
                        + " [--talkgroup id:member;member]...");
                System.exit(2);
            }
        }
        for (String s : subscribers) {
            servers.directory.add(s);
        }
        servers.start(xmppPort, httpPort);
        if (ndmPort >= 0) {
            servers.ndm.start(ndmPort, 0);
        }
        for (String c : crowds) {
            String[] p = c.split(":", 3);
            servers.ptt.createCrowd(p[0], p[1], Arrays.asList(p[2].split(";")));
        }
        System.out.println("XMPP " + DOMAIN + " on 127.0.0.1:" + servers.xmpp.port()
                + " (no encryption, SASL PLAIN)");
        System.out.println("activation:             " + servers.activationUrl());
        System.out.println("configuration:          " + servers.configRegUrl());
        System.out.println("contact discovery:      " + servers.contactDiscoveryUrl());
        if (ndmPort >= 0) {
            System.out.println("NDM configuration:      https://127.0.0.1:" + servers.ndm.configPort()
                    + " (trust store " + NdmServices.trustStore() + ", password "
                    + NdmServices.TRUST_STORE_PASSWORD + ")");
        }
        System.out.println("Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
