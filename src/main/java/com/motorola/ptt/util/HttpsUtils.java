/*
 * Sends one HTTP or HTTPS request and returns the whole response body as a byte array, and also
 * computes an HMAC-SHA1 hex digest. The first httpConnection overload turns a boolean into the XML
 * content type and passes everything else to the second. The second opens the connection, sets
 * headers and timeouts, and installs a TLS socket factory when the URL is HTTPS. It then writes
 * the payload if one is given and reads the body into a buffer that grows as needed. Failures
 * inside the request reach the caller as an IOException.
 */
package com.motorola.ptt.util;

import android.content.Context;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpsUtils {

    public static final int HTTP_POST_METHOD = 1;
    public static final int HTTP_GET_METHOD = 2;

    /**
     * Both timeouts are in milliseconds, so each is 20 seconds; a connect or read that runs longer
     * throws, and the caller sees that as an IOException.
     */
    private static final int HTTPS_CONNECT_TIMEOUT_VALUE = 20000;
    private static final int HTTPS_READ_TIMEOUT_VALUE = 20000;

    public static final String XML_CONTENT_TYPE = "application/xml";
    public static final String JSON_CONTENT_TYPE = "application/json";

    public static final String HMAC_SHA1_SECRET_KEY = "YOUR_HMAC_SHA1_SECRET_KEY";

    private static final String TAG = "HttpsUtility";

    /**
     * appxmlflag alone decides the header: true sends application/xml and false sends no
     * content-type. On this path compressedPayload is always false.
     */
    public static byte[] httpConnection(Context context, String urlstring, byte[] pdu,
    		int method, boolean isProxySet, String proxyHost, int proxyPort, boolean appxmlflag)
    		throws IOException {
    	String content_type = null;
    	if (appxmlflag == true) {
    		content_type = XML_CONTENT_TYPE;
    	}
    	return httpConnection(context, urlstring, pdu, false,
    			method, isProxySet, proxyHost, proxyPort, content_type);
    }

    /**
     * Returns the body trimmed to its exact length, or null when the response had no bytes. A
     * non-200 status, a malformed URL or any I/O error is wrapped in IOException. The gzip
     * content-encoding header only labels the request, and pdu is written exactly as given.
     */
    public static byte[] httpConnection(Context context, String urlstring, byte[] pdu,
            boolean compressedPayload, int method, boolean isProxySet, String proxyHost,
            int proxyPort, String content_type) throws IOException {
        HttpURLConnection urlConnection = null;
        byte[] body = null;
        int bytesRead = 0;

        InputStream is = null;

        // This check sits outside the try, so a null URL throws IllegalArgumentException unwrapped
        // and before any connection is opened.
        if (urlstring == null) {
            throw new IllegalArgumentException("URL must not be null.");
        }
        OLog.d(TAG, "HttpsUtility is called with : " + urlstring);
        try {

            URL url = null;

            url = new URL(urlstring);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.addRequestProperty("User-Agent", "Omega");
            if (content_type != null) {
            	urlConnection.setRequestProperty("content-type",content_type);
            }
            if (compressedPayload) {
                urlConnection.setRequestProperty("content-encoding", "gzip");
            }

            urlConnection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
            urlConnection.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);

            // Only HTTPS connections get the TLS socket factory; plain HTTP connections skip this
            // block.
            if (urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection sslCon = (HttpsURLConnection) urlConnection;

                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                } catch (NoSuchAlgorithmException e) {
                    OLog.e(TAG, "Unable to load SSL context using: TLS", e);
                }

                if (null != sslContext) {
                    try {
                        // Null key and trust managers make init use the platform defaults, so
                        // server certificates are still checked against the default trust store.
                        sslContext.init(null, null, new SecureRandom());
                    } catch (Throwable t) {
                        OLog.e(TAG, "Exception: ", t);
                    }

                    SSLSocketFactory sockFact = sslContext.getSocketFactory();
                    sslCon.setSSLSocketFactory(sockFact);
                }
            }

            // doOutput must be set before getOutputStream. Setting it also makes HttpURLConnection
            // send POST instead of its default GET, so only requests with a pdu carry a body.
            if (pdu != null) {
                urlConnection.setDoOutput(true);

                OutputStream out = urlConnection.getOutputStream();
                out.write(pdu);
                out.flush();

            }
            // getResponseCode sends the request if it has not gone yet and blocks for the status
            // line. Only exactly 200 passes, so 201 or 204 also throw.
            int responseCode = urlConnection.getResponseCode();
            OLog.v(TAG, "httpConnection, response code = " + responseCode + " message = "
                    + urlConnection.getResponseMessage());
            if (responseCode != 200) {
                throw new IOException("bad response code " + responseCode);
            }
            // actual is the buffer capacity and bytesRead the filled length. Whenever the buffer
            // is full it grows by 1024 bytes and the filled part is copied across. Example: a
            // 2500-byte body passes through capacities 1024, 2048 and 3072 and ends with bytesRead
            // 2500.
            int actual = 0;
            is = urlConnection.getInputStream();

            while (true) {
                if (bytesRead == actual) {
                    actual += 1024;

                    byte[] newbody = new byte[actual];
                    if (bytesRead != 0) {
                        System.arraycopy(body, 0, newbody, 0, bytesRead);
                    }
                    body = newbody;
                }

                try {
                    int count = is.read(body, bytesRead, actual - bytesRead);
                    // read returns -1 at end of stream, and a 0 return also ends the loop.
                    if (count <= 0)
                        break;
                    bytesRead += count;
                } catch (Exception e) {
                    OLog.e(TAG, "httpConnection, read exception for " + bytesRead + " bytes");
                    throw e;
                }
            }

        } catch (Exception e) {
            // Exceptions thrown inside the try, including the bad-response IOException, are
            // wrapped once more, so callers find the first error as the cause.
            throw new IOException(e);
        } finally {
            // Cleanup runs on success and on failure. A failed close is only logged, so it cannot
            // replace the result or the exception already thrown.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    OLog.e(TAG, "Unable to close http connection", ex);
                }
            }
        }
        // Example: 2500 bytes read into a 3072-byte buffer return a 2500-byte copy. An empty body
        // returns null, not an empty array.
        return (body != null && bytesRead > 0) ? Arrays.copyOf(body, bytesRead) : null;
    }

    /**
     * Key and message are turned into bytes with the platform default charset. The 20-byte MAC is
     * read as a positive BigInteger and printed as 40 lowercase hex digits; %040x restores leading
     * zeros that BigInteger would drop. Any failure, including a null argument, becomes a
     * SignatureException that carries only the message.
     */
    public static String hmacSha1(String value, String key)
            throws SignatureException {
        String type = "HmacSHA1";
        try {
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
            Mac mac = Mac.getInstance(type);
            mac.init(secret);
            byte[] bytes = mac.doFinal(value.getBytes());
            return String.format("%040x", new BigInteger(1, bytes));
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : "
                    + e.getMessage());
        }
    }
}
