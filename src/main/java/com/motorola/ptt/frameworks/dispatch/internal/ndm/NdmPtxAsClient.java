/*
 * Fetches the PTX-AS service configuration as a Runnable and reports the outcome to NdmRil's
 * handler. run reads the account from NdmSettings and resolves every address of the configured
 * server. It then asks one address at a time for the config through NdmClientGetSvcCfg, which
 * parses and stores it; an IOException or SAXException allows one more try on the next address.
 * The final status becomes handler message 10, 11 or 12. ptxCloseConnection can be called while
 * run is in progress to stop further attempts, close the open connection and silence the report.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Random;

import org.xml.sax.SAXException;

/**
 * PTX-AS Client Configuration Retrieval.
 * This Runnable class will query Configuration and IP address from
 * PTX-AS Configuration Service.
 */
class NdmPtxAsClient implements Runnable {
    private static final String LOG_TAG = "NdmRil-Omega";

    /**
     * Maximum number of retries.
     */
    private static final int MAX_RETRIES = 2;

    /**
    * https protocol text
    */
    private static final String PROTOCOL_HTTPS = "https://";

    /**
    * PTX-AS url values
    */
    private String mCfgVersion;

    private String mDomain;

    /**
     * Downloader for the current attempt, replaced on each loop pass and kept so that
     * ptxCloseConnection can close it.
     */
    private NdmClientGetSvcCfg mNdmCfg;

    /**
     * Every address the host resolved to; choosePtxServer indexes into this array.
     */
    private InetAddress[] mPtxAddresses;

    /**
    * ndm variables
    */
    private String mUsrname;

    private String mPasswd;

    private String mBuid;

    /**
     * Starts as SRVC_CFG_NONE and changes only when an attempt gets past store, so a run where
     * every attempt throws ends in the fallback branch.
     */
    private String mCfgStatus;

    private Context m_Context;

    private NdmRil m_NdmRil;

    /**
     * Set per attempt by the catch blocks; true only after an IOException or SAXException.
     */
    private boolean m_ptxRetry;

    private String m_ptxSelected;

    /**
     * Set by ptxCloseConnection and checked in the loop condition, so it prevents further attempts
     * but does not stop the one already running.
     */
    private boolean mPtxCancelRetry;

    /**
     * When true, a run that ends with status SRVC_CFG_NONE also calls ptxClearCfgFile before
     * reporting.
     */
    private boolean mCfgClear;

    private static final Random m_Random = new Random();

    /**
     * Static, so the rotation carries across instances: a later run starts at the address after
     * the last one used, not at a fresh random pick.
     */
    private static int m_LastChoice = -1;

    /**
     * Cleared by ptxCloseConnection(false); while false, run sends no handler message on any path.
     */
    private boolean mNotifyRil;

    /**
      * constructor
      */
    public NdmPtxAsClient(Context context, NdmRil ndmRil, boolean cfgClear) {
        m_Context = context;
        m_NdmRil = ndmRil;
        m_ptxRetry = false;
        mCfgStatus = "SRVC_CFG_NONE";
        mPtxCancelRetry = false;
        mNotifyRil = true;
        mCfgClear = cfgClear;
    }

    /**
     * Picks the address for the next attempt: a random index on first use, then the following
     * index with wrap-around. With three addresses and a last choice of 2, the next is (2 + 1) % 3
     * = 0.
     */
    private void choosePtxServer() {
        // start at a random server, then rotate through the resolved addresses
        if (m_LastChoice == -1) {
            m_LastChoice = m_Random.nextInt(mPtxAddresses.length);
        } else {
            m_LastChoice = (m_LastChoice + 1) % mPtxAddresses.length;
        }

        m_ptxSelected = mPtxAddresses[m_LastChoice].getHostAddress();
        // IPv6 literals are wrapped in brackets so they form a valid URL host, e.g. ::1 becomes
        // [::1].
        if (mPtxAddresses[m_LastChoice] instanceof Inet6Address) {
            m_ptxSelected = "[" + m_ptxSelected + "]";
        }
    }

    /**
     * Stops a run in progress: the flag ends the retry loop after the current pass, and
     * closeConnection aborts that pass if a downloader exists.
     */
    public void ptxCloseConnection(boolean notifyRil) {
        OLog.v(LOG_TAG, "ptxCloseConnection, notify=" + notifyRil);

        mPtxCancelRetry = true;
        mNotifyRil = notifyRil;

        if (mNdmCfg != null) {
            mNdmCfg.closeConnection();
        }
    }

    private void ptxClearCfgFile() {
    }

    /**
     * Percent-encodes a query value as UTF-8; null is returned as null.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return (value == null) ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * run
     */
    @Override
    public void run() {

         // The account must be configured before any lookup; otherwise run only reports message
         // 12.
         boolean isAccountConfigured = com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.getInstance(m_Context)
                                 .getBoolean(com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.WIFI_PTT_ACCOUNT_CONFIGURED);
         if (isAccountConfigured) {

        	mDomain = com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.getInstance(m_Context)
                    .getString(com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.WIFI_PTT_SERVER_ADDRESS);
            // With no server name there is nothing to resolve, so run reports message 11 and stops
            // before any network call.
            if ((mDomain == null) || mDomain.length() == 0) {
                OLog.w(LOG_TAG, "PTX Download Config failed, empty domain name");
                if (mNotifyRil) {
                    ptxClearCfgFile();
                    m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                            .obtainMessage(11));
                }
                return;
            }

            mUsrname = com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.getInstance(m_Context).getString(com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.WIFI_PTT_USERID);
            mPasswd = com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.getInstance(m_Context).getString(com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.WIFI_PTT_PASSWORD);
            mBuid = com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.getInstance(m_Context).getString(com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings.WIFI_PTT_BUID);

             SharedPreferences prefs = m_Context.getSharedPreferences("NDM_CONFIG",
                     Context.MODE_PRIVATE);
             // The stored config version defaults to 0 when none is saved and is sent as the
             // cfgver parameter.
             mCfgVersion = prefs.getString("CfgVersion", "0");

            // get the ip address of server
            try {
                if (mDomain != null) {
                    if (mDomain.startsWith(PROTOCOL_HTTPS)) {
                        mDomain = mDomain.substring(PROTOCOL_HTTPS.length());
                    }
                }

                // Yields one or more addresses or throws; on failure run reports message 11 and
                // ends without trying any server.
                mPtxAddresses = InetAddress.getAllByName(mDomain);
            } catch (UnknownHostException e) {
                OLog.e(LOG_TAG, "UnknownHostException", e);
                if (mNotifyRil) {
                    ptxClearCfgFile();
                    m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                            .obtainMessage(11));
                }
                return;
            }

            // retrieve config and ip address
            int nRetries = 0;
            // Makes at most MAX_RETRIES attempts. After a first IOException, nRetries becomes 1,
            // which is below 2, so the loop runs again; a second failure makes it 2 and the loop
            // ends. Each pass calls choosePtxServer, so a retry goes to another address when more
            // than one was resolved.
            do {
                // Reset on each pass so that an attempt that completes ends the loop.
                m_ptxRetry = false;

                try {
                    choosePtxServer(); // get the ip address of server

                    String mURL = PROTOCOL_HTTPS + m_ptxSelected + "/cfgsrvc/CfgSrvc?usrname="
                            + encodeParam(mUsrname) + "&pwd=" + encodeParam(mPasswd) + "&buid="
                            + encodeParam(mBuid) + "&cfgver=" + mCfgVersion;
                    // Copy used only for the log line, with the password masked.
                    String mMockURL = PROTOCOL_HTTPS + m_ptxSelected + "/cfgsrvc/CfgSrvc?usrname="
                            + mUsrname + "&pwd=XXXXXX&buid=" + mBuid + "&cfgver=" + mCfgVersion;

                    OLog.d(LOG_TAG, "PTX Download Config: " + mMockURL);

                    // Receives the address-based URL together with the bare domain.
                    mNdmCfg = new NdmClientGetSvcCfg(mURL, mDomain, m_Context);
                    mNdmCfg.parse();
                    mNdmCfg.store();
                    mCfgStatus = mNdmCfg.getCfgDwldStatus();

                } catch (MalformedURLException e) {
                    // Caught ahead of IOException, its superclass, and ends the loop without a
                    // retry.
                    OLog.e(LOG_TAG, "MalformedURLException", e);
                    m_ptxRetry = false;
                } catch (IOException e) {
                    OLog.e(LOG_TAG, "IOException", e);
                    m_ptxRetry = true;
                } catch (SAXException e) {
                    OLog.e(LOG_TAG, "SAXException", e);
                    m_ptxRetry = true;
                }

            } while (m_ptxRetry && !mPtxCancelRetry && ++nRetries < MAX_RETRIES);

            // Maps the status to a message: SUCCESS gives 10. Unauthenticated, unauthorized and
            // FAILURE give 12. The database error and any other status, including NONE left after
            // failed attempts, give 11.
            if (mNotifyRil) {
                if (mCfgStatus.equals("SRVC_CFG_SUCCESS")) {
                    OLog.d(LOG_TAG, "PTX Download Config Success");
                    m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                            .obtainMessage(10));
                } else {
                    OLog.w(LOG_TAG, "PTX Download Config Failed, error:" + mCfgStatus);
                    if (mCfgStatus.equals("SRVC_CFG_UNAUTHENTICATED_USER")
                            || mCfgStatus.equals("SRVC_CFG_UNAUTHORIZED_USER")) {
                        m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                                .obtainMessage(12));
                    } else if (mCfgStatus.equals("SRVC_CFG_FAILURE_DB_ERROR")) {
                        m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                                .obtainMessage(11));
                    } else if (mCfgStatus.equals("SRVC_CFG_FAILURE")) {
                        m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                                .obtainMessage(12));
                    } else {
                        if(mCfgClear && mCfgStatus.equals("SRVC_CFG_NONE")) {
                            ptxClearCfgFile();
                        }
                        m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                                .obtainMessage(11));
                    }
                }
            }

        } else {
            OLog.w(LOG_TAG, "PTX Download Config failed, NDM Account not configured");
            if (mNotifyRil)
                m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                                        .obtainMessage(12));
        }
    }
}
