/*
 * Exchanges an NII account for its NDM account details on the account server. getSubAccount splits
 * the "login;password" string and decodes the password from Base64 when simplified login is on. It
 * then builds the request XML by hand, POSTs it in UTF-8 and copies the reply's elements into a
 * SubscriptionLoginResult. getServerUrl and parse are package-level helpers shared with
 * SimplifiedLoginRetrieval, so changing either affects both requests. Fields absent from the reply
 * stay null, and omicronProvisioned is false unless the reply says exactly "true".
 */
package com.motorola.ptt.subscription;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Asks the account server (the activation server) for the NDM account that belongs to an NII
 * account ("login;password"; in simplified login mode "u<phone>;<Base64 password>").
 *
 * Request:  <omega><subscription-msg><request><message-header><version/></message-header>
 *           <message-body><username/><password/><OmegaAppPackage/></message-body>...
 * Response: <omega><subscription-msg><response><message-body><status/><username/>
 *           <ndmpassword/><buid/><serveraddress/><ufmid/><omicronprovisioned/>...
 */
public class SubscriptionLoginRetrieval {

    private static final String TAG = "SubscriptionLoginRetrieval";

    public static class SubscriptionLoginResult {
        /** "ACTIVE" for a usable account, "ERROR" or null when the login is refused. */
        public String Status;
        public String Username;
        public String Password;
        public String BUID;
        public String Server;
        public String UFMI;
        public boolean omicronProvisioned;
    }

    public SubscriptionLoginResult getSubAccount(Context context, String niiAccount)
            throws IOException {
        // The account must contain ';': indexOf returns -1 otherwise, and substring then throws
        // StringIndexOutOfBoundsException. Only the first ';' splits, so "a;b;c" gives login "a"
        // and password "b;c".
        final int sep = niiAccount.indexOf(';');
        final String login = niiAccount.substring(0, sep);
        String password = niiAccount.substring(sep + 1);
        if (MainApp.isSimpleLoginModeOn()) {
            // Invalid Base64 makes Base64.decode throw IllegalArgumentException; the decoded bytes
            // become a String in the platform's default charset.
            password = new String(Base64.decode(password, Base64.DEFAULT));
        }

        StringBuilder str = new StringBuilder();
        str.append("<?xml version=\"1.0\"?>");
        str.append("<omega><subscription-msg><request>");
        str.append("<message-header><version>1.0</version></message-header>");
        str.append("<message-body>");
        str.append("<username>").append(TextUtils.htmlEncode(login)).append("</username>");
        str.append("<password>").append(TextUtils.htmlEncode(password)).append("</password>");
        str.append("<OmegaAppPackage>").append(context.getPackageName()).append("</OmegaAppPackage>");
        str.append("</message-body>");
        str.append("</request></subscription-msg></omega>");

        byte[] resp = HttpsUtils.httpConnection(context, getServerUrl(context),
                str.toString().getBytes("UTF-8"), HttpsUtils.HTTP_POST_METHOD, false, null, 0, true);

        SubscriptionLoginResult result = new SubscriptionLoginResult();
        // Every field is null unless the reply has an element of that name.
        Map<String, String> values = parse(resp);
        result.Status = values.get("status");
        result.Username = values.get("username");
        result.Password = values.get("ndmpassword");
        result.BUID = values.get("buid");
        result.Server = values.get("serveraddress");
        result.UFMI = values.get("ufmid");
        // Compared exactly, so "TRUE", a missing element or an empty reply all give false.
        result.omicronProvisioned = "true".equals(values.get("omicronprovisioned"));
        OLog.v(TAG, "getSubAccount, status = " + result.Status);
        return result;
    }

    /**
     * The account server: the bundled activation path, or that of the overridden environment.
     */
    static String getServerUrl(Context context) {
        // Only the DEFAULT environment reads the URL from resources; any other environment
        // supplies its own activationServer.
        return AccountOverrides.environment == AccountOverrides.Env.DEFAULT
                ? context.getString(R.string.activation_path)
                : AccountOverrides.environment.activationServer;
    }

    /**
     * Text of each element of the reply by element name; an empty or unreadable reply gives no
     * values.
     */
    static Map<String, String> parse(byte[] resp) {
        final Map<String, String> values = new HashMap<String, String>();
        // A null body gives an empty map, the same as an unreadable one, so callers only need to
        // check for missing keys.
        if (resp == null) {
            return values;
        }
        try {
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xr.setContentHandler(new DefaultHandler() {
                private final StringBuilder mText = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    // Cleared at each start tag so text a parent holds before its first child does
                    // not leak into that child's value.
                    mText.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // The parser may deliver one element's text in several chunks, so chunks are
                    // appended rather than assigned.
                    mText.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // A parser that is not namespace-aware may leave localName empty, and the
                    // qualified name is used then.
                    String name = TextUtils.isEmpty(localName) ? qName : localName;
                    // Keys are bare element names and a repeated name overwrites the earlier one.
                    // A parent's end tag stores only the text after its last child, so for
                    // <message-body><status>A</status></message-body> status maps to "A" and
                    // message-body to "".
                    values.put(name, mText.toString().trim());
                    mText.setLength(0);
                }
            });
            xr.parse(new InputSource(new ByteArrayInputStream(resp)));
        } catch (Exception e) {
            OLog.e(TAG, "parse, unable to parse reply", e);
            // Values stored before the error are dropped, so a half-read reply is treated like no
            // reply at all.
            values.clear();
        }
        return values;
    }
}
