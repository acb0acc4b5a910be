/*
 * Downloads a service configuration XML document over HTTPS and saves selected values to app
 * preferences. A caller builds the object with a URL and an optional certificate hostname. It then
 * calls parse() to fetch the document and read it into string fields, and store() to write those
 * fields into the NDM_CONFIG preferences; getCfgDwldStatus() returns the status value that was
 * read. parse() fills the fields through SAX callbacks whose routing depends on a type element
 * that comes before each value, so element order in the document matters. closeConnection()
 * releases the stream and connection left behind by parse().
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xml.sax.SAXException;

public class NdmClientGetSvcCfg {

    private static final String NdmCfgRoot = "ndmservices";
    private static final String TAG = "NdmClientGetSvcCfg-Omega";
    private HttpsURLConnection mUrlConnection = null;
    private URL mNdmCfgReqUrl;
    /**
     * Fields start as empty strings, and versionno as "0", so store() writes these defaults for
     * anything the document lacks. statusType, timerType and svcType hold the last type seen and
     * decide which field a following value goes to.
     */
    private String mHostname, statusType = "", cfgDwldStatus = "", versionno = "0",
            timerType = "";
    private String regRenewalBaseTimer = "", regRenewalSpreadTimer = "";
    private String regRetryBaseTimer = "", regRetrySpreadTimer = "";
    private String reconnBaseTimer = "", reconnSpreadTimer = "";
    private String svcType = "";
    private String asp1IpAddr = "", asp1Port = "", asp1IpColonPort = "";
    private String ttsVoiceIpAddr = "", ttsVoicePort = "", ttsVoiceIpColonPort = "";
    private String ttsVoiceFontIpAddr = "", ttsVoiceFontPort = "", ttsVoiceFontIpColonPort = "";
    private String pbIpAddr = "", pbPort = "", pbIpColonPort = "";
    private String asp2IpAddr = "", asp2Port = "", asp2IpColonPort = "";
    private String pwdIpAddr = "", pwdPort = "", pwdIpColonPort = "";
    private String egcIpAddr = "", egcPort = "", egcIpColonPort = "";
    private String dmIpAddr = "", dmPort = "", dmIpColonPort = "";
    private InputStream mXmlStream = null;
    /**
     * The two 20-second limits apply separately: one to establishing the connection, the other to
     * each blocking read of the response.
     */
    private final static int HTTPS_CONNECT_TIMEOUT_VALUE = 20000; // milliseconds
    private final static int HTTPS_READ_TIMEOUT_VALUE = 20000; // milliseconds
    private Context m_Context;

    /**
     * Only parses the URL here; nothing touches the network until parse(). An unparsable url
     * throws MalformedURLException. A null or empty hostname means the certificate is later
     * checked against the URL's own host.
     */
    public NdmClientGetSvcCfg(String url, String hostname, Context context)
            throws MalformedURLException {

        m_Context = context;
        mHostname = hostname;

        mNdmCfgReqUrl = new URL(url);

    }

    /**
     * Closes the stream kept by parse() and then disconnects. If closing the stream throws, the
     * error is logged and the method returns before disconnecting. Either step is skipped when
     * parse() never set its field.
     */
    public void closeConnection() {

        try {
            if (mXmlStream != null) {
                mXmlStream.close();
            }
        } catch (IOException ioe) {
            OLog.e(TAG, "Failed to close XML Stream:", ioe);
            return;
        }

        // Disconnect URL Connection if Input stream is closed
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }

    }

    /**
     * Registers SAX listeners for the expected element tree under the root "ndmservices", opens
     * the HTTPS connection and streams the response through a UTF-8 parser, filling fields as each
     * element ends. IOException and SAXException reach the caller. Any other Throwable from
     * connecting or parsing is only logged, and the fields keep whatever parsing had set by then.
     */
    public void parse() throws IOException, SAXException {

        RootElement root = new RootElement(NdmCfgRoot);
        Element NdmCfgStatus, NdmCfgVersion, NdmCfgDmtimer, NdmCfgService;
        NdmCfgStatus = root.getChild("status");
        NdmCfgVersion = root.getChild("version");
        NdmCfgDmtimer = root.getChild("dmtimer");
        NdmCfgService = root.getChild("service");
        NdmCfgStatus.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {

            }
        });
        NdmCfgVersion.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {

            }
        });
        NdmCfgDmtimer.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {

            }
        });
        NdmCfgService.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {

            }
        });
        // 'status' parsing
        NdmCfgStatus.getChild("statustype").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        statusType = body;
                    }
                });
        // Records the value only when the statustype seen before it is CFG_REQUEST_STATUS; a
        // statusvalue after any other type, or before any type, is ignored.
        NdmCfgStatus.getChild("statusvalue").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        if (statusType.equals("CFG_REQUEST_STATUS")) {
                            cfgDwldStatus = body;
                        }
                    }
                });
        // Version parsing
        NdmCfgVersion.getChild("versiontype").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                    }
                });
        NdmCfgVersion.getChild("versionno").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        versionno = body;
                    }
                });
        // dmTimer parsing
        NdmCfgDmtimer.getChild("timertype").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        timerType = body;
                    }
                });
        // The base timer goes to whichever of the three timers the latest timertype names; for
        // example, timertype REG_RETRY followed by basetimer 30 sets regRetryBaseTimer to "30". An
        // unrecognised type drops the value.
        NdmCfgDmtimer.getChild("basetimer").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        if (timerType.equals("REG_RENEWAL")) {
                            regRenewalBaseTimer = body;
                        } else if (timerType.equals("REG_RETRY")) {
                            regRetryBaseTimer = body;
                        } else if (timerType.equals("RECONNECTION")) {
                            reconnBaseTimer = body;
                        }
                    }
                });
        NdmCfgDmtimer.getChild("spreadtimer").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        if (timerType.equals("REG_RENEWAL")) {
                            regRenewalSpreadTimer = body;
                        } else if (timerType.equals("REG_RETRY")) {
                            regRetrySpreadTimer = body;
                        } else if (timerType.equals("RECONNECTION")) {
                            reconnSpreadTimer = body;
                        }
                    }
                });
        // Service parsing
        NdmCfgService.getChild("type").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        // svcType is not reset between service elements, so a service block
                        // without its own type reuses the previous block's type.
                        svcType = body;
                    }
                });
        // Routes the address by the current svcType to one of eight fields; a type outside those
        // eight leaves every field unchanged. The same mapping is repeated for port and
        // ipcolonport, so a new service type has to be added to all three chains and to store().
        NdmCfgService.getChild("ipaddr").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        if (svcType.equals("DISP_ASP1")) {
                            asp1IpAddr = body;
                        } else if (svcType.equals("TTS_VOICE")) {
                            ttsVoiceIpAddr = body;
                        } else if (svcType.equals("TS_VOICE_FONT")) {
                            ttsVoiceFontIpAddr = body;
                        } else if (svcType.equals("PHONEBOOK")) {
                            pbIpAddr = body;
                        } else if (svcType.equals("DISP_ASP2")) {
                            asp2IpAddr = body;
                        } else if (svcType.equals("PWD_CHANGE")) {
                            pwdIpAddr = body;
                        } else if (svcType.equals("EGC")) {
                            egcIpAddr = body;
                        } else if (svcType.equals("DM_PORT")) {
                            dmIpAddr = body;
                        }
                    }
                });
        NdmCfgService.getChild("port").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        if (svcType.equals("DISP_ASP1")) {
                            asp1Port = body;
                        } else if (svcType.equals("TTS_VOICE")) {
                            ttsVoicePort = body;
                        } else if (svcType.equals("TS_VOICE_FONT")) {
                            ttsVoiceFontPort = body;
                        } else if (svcType.equals("PHONEBOOK")) {
                            pbPort = body;
                        } else if (svcType.equals("DISP_ASP2")) {
                            asp2Port = body;
                        } else if (svcType.equals("PWD_CHANGE")) {
                            pwdPort = body;
                        } else if (svcType.equals("EGC")) {
                            egcPort = body;
                        } else if (svcType.equals("DM_PORT")) {
                            dmPort = body;
                        }
                    }
                });
        NdmCfgService.getChild("ipcolonport").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {

                        if (svcType.equals("DISP_ASP1")) {
                            asp1IpColonPort = body;
                        } else if (svcType.equals("TTS_VOICE")) {
                            ttsVoiceIpColonPort = body;
                        } else if (svcType.equals("TS_VOICE_FONT")) {
                            ttsVoiceFontIpColonPort = body;
                        } else if (svcType.equals("PHONEBOOK")) {
                            pbIpColonPort = body;
                        } else if (svcType.equals("DISP_ASP2")) {
                            asp2IpColonPort = body;
                        } else if (svcType.equals("PWD_CHANGE")) {
                            pwdIpColonPort = body;
                        } else if (svcType.equals("EGC")) {
                            egcIpColonPort = body;
                        } else if (svcType.equals("DM_PORT")) {
                            dmIpColonPort = body;
                        }

                    }
                });
        // The cast assumes an https URL; any other scheme fails here with an uncaught
        // ClassCastException. openConnection() only creates the connection object. The request
        // itself happens at getInputStream() below, after the timeouts, hostname verifier and
        // socket factory are set.
        mUrlConnection = (HttpsURLConnection)mNdmCfgReqUrl.openConnection();

        mUrlConnection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
        mUrlConnection.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);

        mUrlConnection.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String urlHostname, SSLSession sslSession) {
                // When a hostname was given, the server certificate is matched against it instead
                // of the URL's host, so the URL can use a different address form; the platform's
                // default verifier performs the actual match.
                String expectedHostname = (mHostname != null && mHostname.length() > 0)
                        ? mHostname : urlHostname;
                return HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(expectedHostname, sslSession);
            }
        });

        try {
            // If building the custom socket factory throws, the error is logged and the connection
            // keeps its default socket factory.
            NdmClientSSLFactory mNdmSockFactory = new NdmClientSSLFactory();
            mUrlConnection.setSSLSocketFactory(mNdmSockFactory);
        } catch (Throwable t) {
            OLog.e(TAG, "Throwable during SSL initialization", t);
        }

        try {
            mXmlStream = mUrlConnection.getInputStream();

            // Xml.parse drives the listeners registered above synchronously, so all fields are set
            // by the time it returns.
            Xml.parse(mXmlStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (IOException ioe) {
            throw ioe;
        } catch (SAXException saxe) {
            throw saxe;
        } catch (Throwable t) {
            OLog.e(TAG, "Throwable in Xml.parse", t);
        } finally {

            // Disconnect URL Connection
            if (mUrlConnection != null) {
                // The connection is disconnected whether parsing succeeded or failed; mXmlStream
                // still refers to the stream so that closeConnection() can close it.
                mUrlConnection.disconnect();
            }

        }
    }

    /**
     * Writes every field, including unset defaults, into the private NDM_CONFIG preferences,
     * replacing earlier values under the same keys. apply() updates the in-memory preferences at
     * once and writes to disk in the background. It belongs after parse(), since it reads the
     * fields parse() fills.
     */
    public void store() {

        SharedPreferences cfgValues = m_Context
                .getSharedPreferences("NDM_CONFIG",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cfgValues.edit();
        editor.putString("CfgStatus", cfgDwldStatus);
        editor.putString("CfgVersion", versionno);
        editor.putString("RenewalBT",
                regRenewalBaseTimer);
        editor
                .putString("RetryBT",
                        regRetryBaseTimer);
        editor.putString("ReconnBT",
                reconnBaseTimer);
        editor.putString("RenewalST",
                regRenewalSpreadTimer);
        editor.putString("RetryST",
                regRetrySpreadTimer);
        editor.putString("ReconnST",
                reconnSpreadTimer);
        editor.putString("asp1Ip", asp1IpAddr);
        editor.putString("asp1Port", asp1Port);
        editor.putString("asp1IpPort",
                asp1IpColonPort);
        editor.putString("ttsIp",
                ttsVoiceIpAddr);
        editor.putString("ttsPort", ttsVoicePort);
        editor.putString("ttsURI",
                ttsVoiceIpColonPort);
        editor.putString("ttsFontIp",
                ttsVoiceFontIpAddr);
        editor.putString("ttsFontPort",
                ttsVoiceFontPort);
        editor.putString("ttsFontURI",
                ttsVoiceFontIpColonPort);
        editor.putString("pbIp", pbIpAddr);
        editor.putString("pbPort", pbPort);
        editor.putString("pbURI", pbIpColonPort);
        editor.putString("asp2Ip", asp2IpAddr);
        editor.putString("asp2Port", asp2Port);
        editor.putString("asp2IpPort",
                asp2IpColonPort);
        editor.putString("pwdIp", pwdIpAddr);
        editor.putString("pwdPort", pwdPort);
        editor.putString("pwdURI", pwdIpColonPort);
        editor.putString("egcIp", egcIpAddr);
        editor.putString("egcPort", egcPort);
        // The EGC ip:port value is stored under the key egcAvail.
        editor.putString("egcAvail", egcIpColonPort);
        editor.putString("dmPort", dmPort);
        editor.putString("dmIpPort", dmIpColonPort);
        editor.apply();

    }

    /**
     * Returns the statusvalue paired with CFG_REQUEST_STATUS, or "" if none was parsed.
     */
    public String getCfgDwldStatus() {
        return cfgDwldStatus;
    }
}
