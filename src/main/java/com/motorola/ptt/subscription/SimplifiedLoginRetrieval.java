/*
 * Builds the simplified-login request XML by hand, POSTs it in UTF-8 to the account server URL
 * that SubscriptionLoginRetrieval uses, and parses the reply with that class's parser. Only the
 * response-code element is kept, and the caller reads it to choose the next step. A reply without
 * a response code, including an empty or unparsable reply, is turned into an IOException.
 */
package com.motorola.ptt.subscription;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Registration of a simplified-login (phone number) user on the account server, in three steps:
 * 1 ask for a challenge code by SMS (phone, language), 2 send the challenge code, 3 set the
 * password. Null arguments are left out of the request.
 *
 * Request:  <omega><simplified-login-msg><request><message-header><version/></message-header>
 *           <message-body><step/><phonenumber/><language/><challengecode/><password/>...
 * Response: <omega><simplified-login-msg><response><message-body><response-code/>...
 */
public class SimplifiedLoginRetrieval {

    private static final String TAG = "SimplifiedLoginRetrieval";

    public static class SimplifiedLoginResult {
        /** SUCCESS_nn or ERROR_nn, as AuthenticatorActivity.processResponseCode reads it. */
        public String response_code;
    }

    public SimplifiedLoginResult registerOmicronUser(Context context, String phoneNumber,
            String languageCode, String challengeCode, String password, int step)
            throws IOException {
        StringBuilder str = new StringBuilder();
        str.append("<?xml version=\"1.0\"?>");
        str.append("<omega><simplified-login-msg><request>");
        str.append("<message-header><version>1.0</version></message-header>");
        str.append("<message-body>");
        // The step is always sent; the other elements depend on which arguments are non-null. For
        // example, step 1 with a phone and a language and nulls for the rest sends only step,
        // phonenumber and language.
        str.append("<step>").append(step).append("</step>");
        appendElement(str, "phonenumber", phoneNumber);
        appendElement(str, "language", languageCode);
        appendElement(str, "challengecode", challengeCode);
        appendElement(str, "password", password);
        str.append("</message-body>");
        str.append("</request></simplified-login-msg></omega>");

        byte[] resp = HttpsUtils.httpConnection(context,
                SubscriptionLoginRetrieval.getServerUrl(context), str.toString().getBytes("UTF-8"),
                HttpsUtils.HTTP_POST_METHOD, false, null, 0, true);

        // parse keys values by element name only, and the last element with a given name wins.
        Map<String, String> values = SubscriptionLoginRetrieval.parse(resp);
        SimplifiedLoginResult result = new SimplifiedLoginResult();
        result.response_code = values.get("response-code");
        OLog.v(TAG, "registerOmicronUser, step " + step + ", response code = "
                + result.response_code);
        // A missing code and a failed parse look the same here, since parse returns an empty map
        // for both.
        if (result.response_code == null) {
            throw new IOException("no response code in the reply");
        }
        return result;
    }

    private static void appendElement(StringBuilder str, String name, String value) {
        // htmlEncode escapes &, <, >, and quotes, so a value such as a password containing '<'
        // cannot break the XML structure.
        if (value != null) {
            str.append('<').append(name).append('>').append(TextUtils.htmlEncode(value))
                    .append("</").append(name).append('>');
        }
    }
}
