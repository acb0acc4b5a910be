/*
 * Part of the stand-in for the operator's servers (see OperatorServers): the NDM ("DIG") side an
 * NDM login registers with, checking user, password and BUID against the Directory.
 *   - Configuration service (PTX-AS) over HTTPS: GET /cfgsrvc/CfgSrvc?usrname=&pwd=&buid=&cfgver=
 *     (NdmPtxAsClient, NdmClientGetSvcCfg). Answers an ndmservices document with status
 *     SRVC_CFG_SUCCESS, the configuration version, registration timers and the dispatch
 *     application server DISP_ASP1 (below), or SRVC_CFG_UNAUTHENTICATED_USER. The app takes the
 *     login's server field as the host and always uses the https port, so the service listens on
 *     443 for the app. Its certificate (made once per JVM, for 127.0.0.1 and localhost) is in
 *     trustStore(), which the host running the app must trust (javax.net.ssl.trustStore).
 *   - Dispatch application server (DISP_ASP1), which the native engine registers with (stand-in
 *     engine: libvoiceclient.ShadowNdmClient), plain HTTP: GET /register?user=&pwd=&buid= answers
 *     "ACCEPT <ufmi> <configuration version> <dispatch port> <session>" (the engine then links
 *     to the dispatch server, NdmDispatch) or "REJECT <cause>" (1: not authorized).
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NdmServices {
    private static final Logger LOG = Logger.getLogger("operator.ndm");

    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final char[] KEY_PASSWORD = "operator".toCharArray();

    private static KeyStore sKeyStore;
    private static File sTrustStore;

    private final Directory mDirectory;
    private HttpsServer mConfigServer;
    private HttpServer mAspServer;

    /** The dispatch server: talk groups, calls and alerts; handsets a run acts for. */
    public final NdmDispatch dispatch;

    /** Version of the service configuration handed out (NdmRil downloads again when it changes). */
    public volatile String configVersion = "1";

    public NdmServices(Directory directory) {
        mDirectory = directory;
        dispatch = new NdmDispatch(directory);
    }

    /** Starts both on 127.0.0.1: the configuration service (443 for the app), the ASP (0: free). */
    public void start(int configPort, int aspPort) throws IOException {
        dispatch.start();
        mAspServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                aspPort), 50);
        mAspServer.createContext("/register", new Responder() {
            @Override
            String answer(Map<String, String> q) {
                return register(q);
            }
        });
        mAspServer.start();
        try {
            SSLContext tls = tlsContext();
            mConfigServer = HttpsServer.create(new InetSocketAddress(
                    InetAddress.getByName("127.0.0.1"), configPort), 50);
            mConfigServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException | GeneralSecurityException e) {
            mAspServer.stop(0);
            throw new IOException("configuration service: " + e, e);
        }
        mConfigServer.createContext("/cfgsrvc/CfgSrvc", new Responder() {
            @Override
            String answer(Map<String, String> q) {
                return configuration(q);
            }
        });
        mConfigServer.createContext("/chgpwd/chgpwd", new NdmPasswordService(mDirectory));
        mConfigServer.start();
    }

    public void stop() {
        dispatch.stop();
        if (mConfigServer != null) {
            mConfigServer.stop(0);
            mConfigServer = null;
        }
        if (mAspServer != null) {
            mAspServer.stop(0);
            mAspServer = null;
        }
    }

    public int configPort() {
        return mConfigServer.getAddress().getPort();
    }

    public int aspPort() {
        return mAspServer.getAddress().getPort();
    }

    /** PKCS12 store (password TRUST_STORE_PASSWORD) holding the configuration service's certificate. */
    public static synchronized File trustStore() throws IOException {
        if (sTrustStore == null) {
            try {
                KeyStore ts = KeyStore.getInstance("PKCS12");
                ts.load(null, null);
                ts.setCertificateEntry("operator", keyStore().getCertificate("operator"));
                File f = File.createTempFile("operator-trust", ".p12");
                f.deleteOnExit();
                try (OutputStream out = new FileOutputStream(f)) {
                    ts.store(out, TRUST_STORE_PASSWORD.toCharArray());
                }
                sTrustStore = f;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return sTrustStore;
    }

    private Directory.Subscriber account(Map<String, String> q, String user, String password) {
        for (Directory.Subscriber s : mDirectory.all()) {
            if (s.ndmUser != null && s.ndmUser.equals(q.get(user))
                    && s.ndmPassword != null && s.ndmPassword.equals(q.get(password))
                    && s.buid.equals(q.get("buid"))) {
                return s;
            }
        }
        return null;
    }

    private String configuration(Map<String, String> q) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ndmservices>");
        if (account(q, "usrname", "pwd") == null) {
            LOG.info("configuration for " + q.get("usrname") + " refused");
            return sb.append(status("SRVC_CFG_UNAUTHENTICATED_USER")).append("</ndmservices>")
                    .toString();
        }
        sb.append(status("SRVC_CFG_SUCCESS"));
        sb.append("<version><versiontype>SERVICE_CONFIG</versiontype><versionno>")
                .append(Xml.esc(configVersion)).append("</versionno></version>");
        sb.append(timer("REG_RENEWAL", 3600, 300)).append(timer("REG_RETRY", 30, 10))
                .append(timer("RECONNECTION", 30, 10));
        String ip = "127.0.0.1";
        int port = aspPort();
        sb.append("<service><type>DISP_ASP1</type><ipaddr>").append(ip).append("</ipaddr><port>")
                .append(port).append("</port><ipcolonport>").append(ip).append(':').append(port)
                .append("</ipcolonport></service>");
        return sb.append("</ndmservices>").toString();
    }

    private static String status(String value) {
        return "<status><statustype>CFG_REQUEST_STATUS</statustype><statusvalue>" + value
                + "</statusvalue></status>";
    }

    private static String timer(String type, int base, int spread) {
        return "<dmtimer><timertype>" + type + "</timertype><basetimer>" + base
                + "</basetimer><spreadtimer>" + spread + "</spreadtimer></dmtimer>";
    }

    private String register(Map<String, String> q) {
        Directory.Subscriber s = account(q, "user", "pwd");
        if (s == null) {
            LOG.info("registration of " + q.get("user") + " rejected");
            return "REJECT 1";
        }
        return "ACCEPT " + s.ufmi + " " + configVersion + " " + dispatch.port() + " "
                + dispatch.admit(s.ufmi);
    }

    /** Answers a GET with text from the decoded query parameters. */
    private abstract static class Responder implements HttpHandler {
        abstract String answer(Map<String, String> query);

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> q = new HashMap<String, String>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            byte[] out = answer(q).getBytes(StandardCharsets.UTF_8);
            LOG.info("GET " + ex.getRequestURI().getPath() + " -> 200");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private static SSLContext tlsContext() throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), KEY_PASSWORD);
        // Where Conscrypt is the first provider (Robolectric's TLS), the JDK's own TLS server
        // does not start, so Conscrypt serves.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt)
                : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** The service's RSA key and self-signed certificate for 127.0.0.1 and localhost. */
    private static synchronized KeyStore keyStore() throws GeneralSecurityException, IOException {
        if (sKeyStore == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name name = new X500Name("CN=localhost");
            AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(now));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(new Date(now - 86400000L)));
            tbs.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(
                    kp.getPublic().getEncoded()));
            tbs.setSignature(sha256Rsa);
            ExtensionsGenerator ext = new ExtensionsGenerator();
            ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                    new GeneralName[] {new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                            new GeneralName(GeneralName.dNSName, "localhost")}));
            tbs.setExtensions(ext.generate());
            TBSCertificate tbsCert = tbs.generateTBSCertificate();
            Signature sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            sig.initSign(kp.getPrivate());
            sig.update(tbsCert.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector cert = new ASN1EncodableVector();
            cert.add(tbsCert);
            cert.add(sha256Rsa);
            cert.add(new DERBitString(sig.sign()));
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(
                            new DERSequence(cert).getEncoded(ASN1Encoding.DER)));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("operator", kp.getPrivate(), KEY_PASSWORD, new Certificate[] {x509});
            sKeyStore = ks;
        }
        return sKeyStore;
    }
}
