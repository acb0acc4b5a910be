/*
 * Registers the stored NDM account with an activation server over HTTPS to obtain XMPP
 * credentials, doing all the work on a dedicated HandlerThread so network I/O and parsing stay off
 * the caller's thread. activate() resets the retry budget and queues MSG_ACTIVATE. doActivate then
 * checks for an NDM account, a dispatch ID and an already stored XMPP account, builds the XML
 * request, posts it, and hands the reply to the SAX TagHandler. A successful reply is stored as
 * the XMPP account and XmppAccount is reloaded. A failure is mapped by error code to disabling the
 * service, dialogs or a toast, then passed to a weakly held listener. cleanup() queues the
 * clearing of the stored XMPP account and related state on the same thread.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OmegaAccountActivator {

    private static final String TAG = OmegaAccountActivator.class.getSimpleName();

    private static final int MSG_ACTIVATE = 100;
    private static final int MSG_CLEANUP = 101;

    private Context mContext;
    private Handler mHandler;

    /**
     * Retry budget and next delay in ms; activate() sets them on the caller's thread and
     * doActivate reads and changes them on the handler thread.
     */
    private int mRetry = 0;
    private int mBackoff = 0;

    /**
     * Held weakly so a pending activation does not keep the listener alive; cleared once a request
     * completes without an IOException.
     */
    private WeakReference<OmegaAccountActivatorListener> mListener = null;

    public OmegaAccountActivator(Context context) {
        mContext = context;

        HandlerThread omegaThread = new HandlerThread("Omega Account Manager");
        omegaThread.start();
        Looper looper = omegaThread.getLooper();
        // Messages are handled one at a time on the looper of omegaThread, so doActivate and
        // doCleanup never run at the same time.
        mHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ACTIVATE:
                        doActivate();
                        break;
                    case MSG_CLEANUP:
                        doCleanup();
                        break;
                }
            }
        };
    }

    public void cleanup() {
        mHandler.sendEmptyMessage(MSG_CLEANUP);
    }

    public void activate() {
        // With 3 retries starting at 10000 ms, successive IOExceptions schedule new attempts after
        // 10 s, 20 s and 40 s; a fourth failure gives up.
        mRetry = 3;
        mBackoff = 10000;
        mHandler.sendEmptyMessage(MSG_ACTIVATE);
    }

    public void activate(OmegaAccountActivatorListener listener) {
        mListener = new WeakReference<OmegaAccountActivatorListener>(listener);
        activate();
    }

    //--------------------------------------------------------------------------
    //     Cleanup Methods
    //--------------------------------------------------------------------------
    private void doCleanup() {
        clearOmega();
        DispatchNumberUtils.resetParserPrivateIdFlag();
        OmicronConfigRegistration.clearConfigRegistration();
    }

    private void clearOmega() {
        AccountHelper.setXmppAccount(mContext, "");
        XmppAccount.initialize(mContext);
    }

    //--------------------------------------------------------------------------
    //     Actual DoActivate and other Activation Methods
    //--------------------------------------------------------------------------
    private void doActivate() {
        // Quits early, only logging, when there is no NDM account or no dispatch ID. The request
        // is sent only when no XMPP account is stored yet.
        NdmAccount ndm = NdmAccount.getCurrentNdmAccount();

        OLog.v(TAG, "doActivate, trying activation on the account manager");

        if (ndm == null) {

            OLog.e(TAG, "doActivate, no NDM account to activate");

        } else {

            String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();
            if (ufmid == null || (ufmid != null && ufmid.equals(""))) {

                OLog.e(TAG, "doActivate, no UFMI available to activate");

            } else {

                if (isAccountAvailable()) {

                    // An XMPP account is already stored, so no request is sent and only the config
                    // registration status is checked.
                    OLog.v(TAG, "doActivate, account is already available");

                    if (NotificationBoss.getInstance() != null) {
                        NotificationBoss.getInstance()
                                        .checkConfigRegistrationStatus();
                    }
                } else {
                    byte[] data = getRequestDataByNdmAccount(ndm);
                    // Uses the URL from the activation_path resource unless AccountOverrides
                    // selects a non-default environment, whose activationServer then wins.
                    final String activatorUrl = AccountOverrides.environment == AccountOverrides.Env.DEFAULT ?
                                                mContext.getResources().
                                                    getString(R.string.activation_path) :
                                                AccountOverrides.environment.activationServer;
                    byte[] resp;
                    try {
                        resp = HttpsUtils.httpConnection(mContext,
                                    activatorUrl,
                                    data,
                                    1,
                                    false,
                                    null,
                                    0,
                                    false);

                    } catch (IOException e) {

                        if (mRetry > 0) {
                            // If backoff is not set, reset to default
                            if (mBackoff == 0) {
                                mBackoff = 10000;
                            }

                            mHandler.sendEmptyMessageDelayed(MSG_ACTIVATE, mBackoff);
                            mBackoff *= 2;
                            mRetry--;

                            OLog.w(TAG, "doActivate, Error during Activation, retrying in "
                                    + mBackoff + " ms", e);
                            return;
                        } else {
                            OLog.e(TAG, "doActivate, Error during Activation, " +
                                    "aborting until next data connection");
                            return;
                        }
                    }
                    // After a parsed reply, any activation still queued from earlier retries is
                    // dropped.
                    if (resp != null) {
                        parseResult(resp);
                        mHandler.removeMessages(MSG_ACTIVATE);
                    }
                    // Reached even when resp is null, so the listener is released then too.
                    mListener = null;
                }
            }
        }
    }

    private boolean isAccountAvailable() {
        // An XMPP account counts as present when its stored string is non-empty; clearOmega stores
        // "" to reset it.
        String xmpp_info = AccountHelper.getXmppAccount(mContext);
        return !TextUtils.isEmpty(xmpp_info);
    }

    // Escapes a value for use as XML element text
    private static String escapeXml(String value) {
        // A null value becomes the text "null", matching how a null field appears in the SHA-1
        // input. TextUtils.htmlEncode escapes <, >, &, ' and " so user values cannot break the
        // element structure.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    private byte[] getRequestDataByNdmAccount(NdmAccount account) {
        byte[] ret = {};
        if (account == null) {
            // A null account yields an empty body.
            ret = "".getBytes();
        } else {

            String version = "1.0"; // Request VER
            String username = account.getUser();
            String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();
            String serveraddress = account.getServer();
            String buid = account.getBuid();
            String ndmpassword = account.getPassword();
            String cfgversion = PreferenceManager.getDefaultSharedPreferences(mContext)
                                                 .getString("CfgVersion", "1");
            String sha1 = "";

            // sha1=SHA1(username+ufmid+serveraddress+buid+ndmpassword+cfgversion+"omega")

            String input = username + ufmid + serveraddress + buid +
                           ndmpassword + cfgversion +
                           "omega";
            try {
                MessageDigest sha1Digester = MessageDigest.getInstance("SHA-1");
                sha1Digester.update(input.getBytes());
                byte[] shaDigest = sha1Digester.digest();
                // Base64.DEFAULT ends its output with a line break, so the sha-1 element text
                // carries a trailing newline.
                sha1 = Base64.encodeToString(shaDigest, Base64.DEFAULT);
            } catch (Exception e) {
            }

            String sim_mccmnc = "";
            String network_mccmnc = "";

            // Only get these if the SIM is in the READY state
            if (TelephonyUtils.getSimState(mContext) == TelephonyManager.SIM_STATE_READY) {
                sim_mccmnc = TelephonyUtils.getSimOperator(mContext);
                network_mccmnc = TelephonyUtils.getNetworkOperator(mContext);
            }

            String mSubIDs = "";
            // Below API 22 mSubIDs stays empty and the SIMMccMncList element is left out below as
            // well.
            if (Build.VERSION.SDK_INT >= 22) {
               mSubIDs = MainApp.getInstance().ipDispatch.getSIMSubscriptionInfo();
               OLog.v(TAG, "SimS: " + mSubIDs);
            }

            String active_network_type = MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription();

            String omega_app_package = mContext.getPackageName();
            String omega_app_version = "";
            try {
                omega_app_version = mContext.getPackageManager().getPackageInfo(omega_app_package, 0)
                                            .versionName;
            } catch (PackageManager.NameNotFoundException e) { }

            StringBuilder str = new StringBuilder();

            str.append("<?xml version=\"1.0\"?>");
            str.append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                       " xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">");
            str.append("<registration-msg>");
            str.append("<request>");
            str.append("<message-header>");

            str.append("<version>" + version + "</version>");
            str.append("<sha-1>" + sha1 + "</sha-1>");

            str.append("</message-header>");
            str.append("<message-body>");

            str.append("<username>" + escapeXml(username) + "</username>");
            str.append("<ufmid>" + escapeXml(ufmid) + "</ufmid>");
            str.append("<serveraddress>" + escapeXml(serveraddress) + "</serveraddress>");
            str.append("<buid>" + escapeXml(buid) + "</buid>");
            str.append("<ndmpassword>" + escapeXml(ndmpassword) + "</ndmpassword>");
            // Only the five account fields go through escapeXml; every other value is appended as
            // is.
            str.append("<cfgversion>" + cfgversion + "</cfgversion>");

            str.append("<SimMccMnc>" + sim_mccmnc + "</SimMccMnc>");
            str.append("<NetworkMccMnc>" + network_mccmnc + "</NetworkMccMnc>");
            str.append("<ActiveNetworkType>" + active_network_type + "</ActiveNetworkType>");
            str.append("<OmegaAppVersion>" + omega_app_version + "</OmegaAppVersion>");
            str.append("<OmegaAppPackage>" + omega_app_package + "</OmegaAppPackage>");

            if (Build.VERSION.SDK_INT >= 22) {
                str.append("<SIMMccMncList>" + mSubIDs + "</SIMMccMncList>");
            }

            str.append("</message-body>");
            str.append("</request>");
            str.append("</registration-msg>");
            str.append("</omega>");

            // The password is masked in the log
            OLog.v(TAG, "getRequestDataByNdmAccount = " + str.toString().replace(
                    "<ndmpassword>" + escapeXml(ndmpassword) + "</ndmpassword>",
                    "<ndmpassword>***</ndmpassword>"));

            ret = str.toString().getBytes();
        }
        return ret;
    }

    private void parseResult(byte[] resp) {
        // Any Throwable while parsing is logged and the method returns without storing an account,
        // setting an error or calling the listener.
        TagHandler tagHandler = new TagHandler();
        try {
            // get a factory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The tag handler reads localName, which only a namespace-aware parser sets.
            spf.setNamespaceAware(true);
            // get a new instance of parser
            SAXParser sp = spf.newSAXParser();
            // get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // set the content handler
            xr.setContentHandler(tagHandler);
            ByteArrayInputStream in = new ByteArrayInputStream(resp);
            xr.parse(new InputSource(in));
            in.close();
        } catch (Throwable t) {
            OLog.e(TAG, "parseResult, unable to parse", t);
            return;
        }

        // success is true only if the reply contained a "sucess" element and no later "failure"
        // element.
        if (tagHandler.success) {
            OLog.d(TAG, "registration success");
            OLog.d(TAG, "jid : " + tagHandler.jid);
            OLog.d(TAG, "xmpp server : " + tagHandler.XMPPserveraddress);
            OLog.d(TAG, "xmpp port : " + tagHandler.XMPPserverport);
            OLog.d(TAG, "newAccount : " + tagHandler.newAccount);

            // Same jid;password;server;port layout that XmppAccount.initialize reads back from
            // AccountHelper; a missing element is written as "null".
            String xmpp_info = tagHandler.jid + ";" +
                    tagHandler.xmpppassword + ";" +
                    tagHandler.XMPPserveraddress + ";" +
                    tagHandler.XMPPserverport;

            AccountHelper.setXmppAccount(mContext, xmpp_info);

            // A NewAccount value of exactly "true" is passed to onXmppConnect as true; any other
            // text is passed as false.
            if (tagHandler.newAccount.equals("true")) {
                MainService.getInstance().onXmppConnect(true);
            } else {
                MainService.getInstance().onXmppConnect(false);
            }

            /*
             * Reload the XMPP account
             */
            XmppAccount.initialize(mContext);

            // Clears any earlier activation error once activation succeeds.
            MainApp.setOmegaActivationError("");

            if (NotificationBoss.getInstance() != null) {
                NotificationBoss.getInstance().initConfigRegistration(false);
            }
        } else {
            OLog.d(TAG, "registration fail");
            OLog.e(TAG, "errorcode= " + tagHandler.errorcode);
            OLog.e(TAG, "errordetail= " + tagHandler.errordetail);

           if (tagHandler.errorcode.equals("OMEGA_SIM_BLOCKED")) {
                // A blocked SIM disables the service; this cannot throw, because setNdmEnabled
                // checks permissions only when enabling. The dialog shows only for a provisioned
                // client.
                MainApp.setOmegaActivationError(tagHandler.errorcode);
                // Cancel config Registration
                NotificationBoss.getInstance().cancelConfigRegistration();
                //disable service
                NdmAccount.setNdmEnabled(false);
                //show alert
                if (MainApp.getInstance().isClientOmicronProvisioned()) {
                    MainApp.showSimBlockedDialog();
                }
            } else if (tagHandler.errorcode.equals("OMEGA_DIG_NOT_SUPPORTED")) {
                // The account is removed in both branches. A provisioned client gets a dialog and
                // keeps the service enabled; otherwise the service is disabled.
                MainApp.setOmegaActivationError(tagHandler.errorcode);

                // Cancel config Registration
                NotificationBoss.getInstance().cancelConfigRegistration();

                //show alert if client is provisioned, otherwise disable service
                if (MainApp.getInstance().isClientOmicronProvisioned()) {
                    MainApp.showDigBlockedDialog();
                } else {
                    NdmAccount.setNdmEnabled(false);
                }
                AccountHelper.removeAccount(mContext);

                if (MainApp.isMigrationConsidered()) {
                    // update migration step
                    MainApp.setMigrationStatus(6);
                }

            } else {
                // Every other error code only shows the server's errordetail text.
                Toast.makeText(mContext, tagHandler.errordetail, Toast.LENGTH_LONG).show();
            }

            OmegaAccountActivatorListener listener = null;
            // The listener hears about failures only; a success or a parse error is not reported
            // to it.
            if (mListener != null) {
                listener = mListener.get();
            }
            if (listener != null) {
                listener.onActivationFailure(tagHandler.errorcode);
            }
        }
    }

    public interface OmegaAccountActivatorListener {
        void onActivationFailure(String errorCode);
    }

    /**
     * Collects the text of the known response elements by local name. success ends up true if the
     * last status element seen was "sucess", and false if it was "failure" or if neither appeared.
     */
    public static class TagHandler extends DefaultHandler {

        String XMPPserveraddress;

        String XMPPserverport;

        String errorcode;

        String errordetail;

        String jid;

        String xmpppassword;

        String newAccount;

        String currentElement;

        boolean success = false;

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            currentElement = localName;
            // Status is taken from the element name alone; the element's text is ignored.
            if (currentElement.equals("sucess")) {
                success = true;
            } else if (currentElement.equals("failure")) {
                success = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // characters may arrive in several chunks; the chunks are joined for each element.
            // currentElement is cleared at each closing tag, so text between elements is ignored.
            if (!TextUtils.isEmpty(currentElement)) {
                // Text inside an element that is not listed here is dropped.
                String value = new String(ch, start, length);
                if (currentElement.equals("jid")) {
                    this.jid = join(this.jid, value);
                } else if (currentElement.equals("xmpppassword")) {
                    this.xmpppassword = join(this.xmpppassword, value);
                } else if (currentElement.equals("XMPPserveraddress")) {
                    this.XMPPserveraddress = join(this.XMPPserveraddress, value);
                } else if (currentElement.equals("XMPPserverport")) {
                    this.XMPPserverport = join(this.XMPPserverport, value);
                } else if (currentElement.equals("errorcode")) {
                    this.errorcode = join(this.errorcode, value);
                } else if (currentElement.equals("errordetail")) {
                    this.errordetail = join(this.errordetail, value);
                } else if (currentElement.equals("NewAccount")) {
                    this.newAccount = join(this.newAccount, value);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Cleared even for nested elements, so text after an inner closing tag but still
            // inside the outer element is not collected.
            currentElement = null;
        }

        private static String join(String prev, String value) {
            // The first chunk replaces null; later chunks are appended, so a value split across
            // calls is rebuilt whole.
            return prev == null ? value : prev + value;
        }
    }
}
