/*
 * Fetches the Omicron configuration from a configuration-registration server and stores it for the
 * rest of the app. A caller uses getInstance and configurationRegistrationStart, which posts a
 * message to a dedicated handler thread. The handler runs startConfigRequest, which builds an XML
 * description of the device and account with getMyXmlRequestData, posts it over HTTPS and passes
 * the reply to parseResult. parseResult reads the reply with a SAX tag handler, writes server
 * addresses, timers and flags into default shared preferences, and returns a result whose campaign
 * message may force account re-activation. Failed requests are retried on the same thread with
 * doubling delays, and the listener hears the outcome once per run. The context, handler, retry
 * budget and a missing-information flag live in static fields shared by all instances.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.InCallEwParamsData;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class OmicronConfigRegistration {

    /**
     * Campaign action value that makes startConfigRequest clean up and then re-run the PTX account
     * activation.
     */
    public final static String CONFIG_REG_FORCE_ACTIVATION = "FORCE_ACTIVATION";
    public final static String CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE = "FORCE_UPGRADE";
    public final static String CONFIG_REG_SW_UPGRADE_WARNING = "WARN";
    public final static String CONFIG_REG_SW_UPGRADE_INFO = "INFO";
    public final static String CONFIG_REG_SW_UPGRADE_NOACTION = "NOACTION";

    /**
     * Message code for one registration attempt; both the first attempt and each delayed retry use
     * it, so they all run through the same handler path.
     */
    private final static int MSG_START_CONFIG_REG = 1;
    static final String TAG = "ConfigRegistration";

    private static OmicronConfigRegistration sInstance = null;

    /**
     * Static and reassigned by every constructor call, so the most recently created instance's
     * handler thread serves all callers, including retries queued by earlier instances.
     */
    private static Handler mHandler;
    private static Context mContext;
    /**
     * Number of retries left after a failed request. configurationRegistrationStart sets it to 3,
     * and startConfigRequest counts it down to 0.
     */
    private static int mRegRetry = 0;
    /**
     * Delay in milliseconds before the next retry. It is doubled after each retry is scheduled,
     * giving 10000, 20000 and 40000 for the three retries.
     */
    private static int mRegBackoff = 0;
    /**
     * Set by getMyXmlRequestData when the request went out without a username, dispatch id or dig
     * server address. parseResult reads it later in the same attempt to decide whether
     * registration counts as initially complete.
     */
    private static boolean mConfigReqMissingInformation = false;

    /**
     * Callback invoked on the registration handler thread with the result of one run. That result
     * is either the parsed reply or an empty default result once all retries fail.
     */
    public static interface ResultListener {
        public void onResult(OmicronConfigRegistrationResult result);
    }


    /**
     * Lazily creates the shared instance. The method is synchronized, so concurrent first calls
     * still create only one instance and only one handler thread.
     */
    public static synchronized OmicronConfigRegistration getInstance() {
        if (sInstance == null) {
            sInstance = new OmicronConfigRegistration();
        }
        return sInstance;
    }

    /**
     * Each construction starts a new HandlerThread and overwrites the static context and handler.
     * Because the constructor is public, calling it directly changes which thread later static
     * calls post to.
     */
    public OmicronConfigRegistration() {
        mContext = MainApp.getInstance();
        HandlerThread thread = new HandlerThread("OmicronConfigurationRegistration");
        thread.start();
        // All registration work, retries included, runs on this thread's looper, so attempts never
        // overlap and never block the calling thread.
        mHandler = new OmicronConfigRegistrationHandler(thread.getLooper());
    }

    /**
     * Static so it holds no reference to an outer instance; it reaches shared state only through
     * the class's static fields.
     */
    private static class OmicronConfigRegistrationHandler extends Handler {
        public OmicronConfigRegistrationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                // Runs one attempt, which may block on the network. A failed attempt queues its
                // own retry before returning.
                case MSG_START_CONFIG_REG:
                    startConfigRequest((ResultListener) msg.obj);
                    // Re-validate PTX authentication when forced to Omicron but not yet provisioned.
                    if ((MainApp.isSimpleLoginModeOn() || MainApp.isSubscriptionModeOn()) 
                            && CapabilityManager.getInstance(mContext).isSelfForceOmicron()) {
                        if (!MainApp.getInstance().isClientOmicronProvisioned()) {
                            OLog.v(TAG, "validate PTX with ConfigReg");
                            MainApp.getInstance().ipDispatch.validatePtxAuthentication();
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Resets the retry budget before posting the first attempt. If a delayed retry is still
     * queued, calling this again resets the shared counters, and both queued messages still run.
     */
    public void configurationRegistrationStart(ResultListener resultListener) {
        mRegRetry = 3;
        mRegBackoff = 10000;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_CONFIG_REG, resultListener));
    }

    /**
     * Blanking the initial-complete flag makes the next successful, complete registration count as
     * the first again, which lets parseResult call attach(false) once more. apply writes
     * asynchronously.
     */
    public static void clearConfigRegistration() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit();
        editor.putString("preference_config_reg_initial_complete", "");
        editor.putString("preference_last_config_reg_check_date", "");
        editor.apply();
    }

    /**
     * Runs one attempt on the handler thread. On a reply it parses it and applies any forced
     * activation. On no reply it either schedules a retry or, with the budget spent, reports an
     * empty default result. The listener is called exactly once, at the end of the last attempt.
     */
    public static void startConfigRequest(ResultListener resultListener) {
        byte[] result_bytes = null;

        // Building the request also refreshes mConfigReqMissingInformation, which parseResult
        // below depends on, so it must run before the reply is parsed.
        byte[] data = getMyXmlRequestData(mContext);

        String configRegistrationServerPath;

        // The default environment takes the server path from app resources; any other environment
        // uses that environment's own configRegServer.
        if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
            configRegistrationServerPath = mContext.getResources().getString(R.string.config_reg_server_path);
        } else {
            configRegistrationServerPath = AccountOverrides.environment.configRegServer;
        }

        // Default result kept when the request fails, so the listener still gets a non-null object
        // after the final failure.
        OmicronConfigRegistrationResult mUpdateResult = new OmicronConfigRegistrationResult();
        try {
            // An IOException is only logged and leaves result_bytes null, which sends the attempt
            // down the retry path below.
            result_bytes = HttpsUtils.httpConnection(mContext, configRegistrationServerPath, data,
                    1, false, null, 0, false);
        } catch (IOException e) {
            OLog.e(TAG, "OmicronConfigRegistration failed, httpConnection exception:", e);
        }

        if (result_bytes != null) {
            // A reply that fails to parse still counts as a reply here: parseResult then returns a
            // default result, and no retry is scheduled.
            mUpdateResult = parseResult(result_bytes);
            CampaignMessage campaignMessage = mUpdateResult.getCampaignMessage();
            if (campaignMessage.getAction().equals(CONFIG_REG_FORCE_ACTIVATION)) {
                OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                // Cleanup runs before activate so that activation starts from reset credentials;
                // with no activator present the forced action is skipped silently.
                if (mgr != null) {
                    // reset PTX credentials
                    mgr.cleanup();
                    // activate PTX credentials
                    mgr.activate();
                }
            }
        }
        else {
            // Trace from configurationRegistrationStart: the failures with mRegRetry at 3, 2 and 1
            // queue retries after 10000, 20000 and 40000 ms, leaving mRegRetry at 0. A fourth
            // failure reports the default result. That makes four attempts in all.
            if (mRegRetry > 0) {
                // Covers a direct call of this public method without
                // configurationRegistrationStart, where the static backoff is still 0. In that
                // case mRegRetry is also 0, so a failure reports at once.
                if (mRegBackoff == 0) {
                    mRegBackoff = 10000;
                }
                OLog.e(TAG, "OmicronConfigRegistration failed .. retrying after " + mRegBackoff);
                // The listener travels with the delayed message so that the eventual retry can
                // still report to it. The listener is not called on this attempt.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_START_CONFIG_REG, resultListener), mRegBackoff);
                mRegBackoff *= 2;
                mRegRetry--;
                OLog.w(TAG, "Error during Configuration Registration, retrying in "
                        + mRegBackoff + " ms");
            } else {
                OLog.e(TAG,
                        "Error during Configuration Registration.. aborting until next data connection");
                // Final failure: the listener receives the empty default result, since no parsed
                // reply exists.
                if(resultListener != null)
                	resultListener.onResult(mUpdateResult);
            }            
        }

        // Success path: called once with the parsed result. On failure the branch above already
        // handled the listener.
        if (result_bytes != null && resultListener != null) {
            resultListener.onResult(mUpdateResult);
        }
    }

    /**
     * Builds the request body from build properties, package info, telephony state and account
     * data. Fields that cannot be read are sent as empty elements rather than left out, except the
     * SIM list, which needs API 22.
     */
    private static byte[] getMyXmlRequestData(Context context) {
        String fingerprint = Build.FINGERPRINT;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String android_release_version = Build.VERSION.RELEASE;
        Integer sdk_int = Build.VERSION.SDK_INT;

        String omega_app_package = context.getPackageName();
        // Stays empty when the package lookup fails, and the request then carries an empty
        // AppVersion.
        String omega_app_version = "";

        try {
            omega_app_version = context.getPackageManager().getPackageInfo(omega_app_package, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String current_carrier = TelephonyUtils.getNetworkOperatorName(context);
        int current_access_technology = TelephonyUtils.getNetworkType(context);
        String sim_mccmnc = "";
        String network_mccmnc = "";

        // MCC/MNC values are read only when the SIM is ready. Otherwise both elements go out
        // empty.
        if (TelephonyUtils.getSimState(context) == TelephonyManager.SIM_STATE_READY) {
            sim_mccmnc = TelephonyUtils.getSimOperator(context);
            network_mccmnc = TelephonyUtils.getNetworkOperator(context);
            OLog.v(TAG, "sim_mccmnc: " + sim_mccmnc + " network_mccmnc: " + network_mccmnc);
        }

        //get SIM Subscription Id if OS supports multiple SIM
        String mSubIDs ="";
        // API 22 added multi-SIM subscription info, so the SIMMccMncList element below is sent
        // only on those versions.
        if(Build.VERSION.SDK_INT >= 22) {
            mSubIDs = MainApp.getInstance().ipDispatch.getSIMSubscriptionInfo();
            OLog.v(TAG,"SimS: " + mSubIDs);
        }
        String os_version = "android";
        String device_type = "Mobile";
        String vocoder = "";
        String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();
        String username = "";
        // The username is read only when an XMPP account exists. Otherwise it stays empty, which
        // marks the request as missing information below.
        if (AccountHelper.getXmppAccount(context) != null) {
            username = XmppAccount.getUsername();
        }
        String dig_server_address = "";
        if (NdmAccount.getCurrentNdmAccount() != null) {
            dig_server_address = NdmAccount.getCurrentNdmAccount().getServer();
        }

        // Reset on each request, so a single complete request clears a flag left by an earlier
        // incomplete one. An empty username, dispatch id or dig server address sets it.
        mConfigReqMissingInformation = false;
        if (username.equals("") || ufmid.equals("") || dig_server_address.equals("")) {
            mConfigReqMissingInformation = true;
        }

        // Metrics reporting level is hard-coded as disabled.
        String current_metrics_report_level = "DISABLED";

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\"?>");
        xml.append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">");
        xml.append("<omicron-configuration-update>");
        xml.append("<request>");
        xml.append("<JID>").append(username).append("</JID>");
        // Manufacturer, model, fingerprint and carrier name are wrapped in CDATA so that markup
        // characters in these device-supplied strings do not break the XML. The other values are
        // appended as they are.
        xml.append("<Manufacturer><![CDATA[").append(manufacturer).append("]]>").append("</Manufacturer>");
        xml.append("<Model><![CDATA[").append(model).append("]]>").append("</Model>");
        xml.append("<FingerPrint><![CDATA[").append(fingerprint).append("]]>").append("</FingerPrint>");
        xml.append("<AppVersion>").append(omega_app_version).append("</AppVersion>");
        xml.append("<AppPackage>").append(omega_app_package).append("</AppPackage>");
        xml.append("<OSType>").append(os_version).append("</OSType>");
        xml.append("<OSVersion>").append(android_release_version).append("</OSVersion>");
        xml.append("<OSSDKVersion>").append(sdk_int).append("</OSSDKVersion>");
        xml.append("<SimMccMnc>").append(sim_mccmnc).append("</SimMccMnc>");
        xml.append("<NetworkMccMnc>").append(network_mccmnc).append("</NetworkMccMnc>");
        xml.append("<NetworkCarrierName><![CDATA[").append(current_carrier).append("]]>").append("</NetworkCarrierName>");
        xml.append("<ActiveNetworkType>").append(current_access_technology).append("</ActiveNetworkType>");
        xml.append("<DeviceType>").append(device_type).append("</DeviceType>");
        xml.append("<Vocoder>").append(vocoder).append("</Vocoder>");
        xml.append("<CurrentMetricsReportLevel>").append(current_metrics_report_level).append("</CurrentMetricsReportLevel>");
        xml.append("<UFMI>").append(ufmid).append("</UFMI>");
        xml.append("<DigServerAddress>").append(dig_server_address).append("</DigServerAddress>");
        if(Build.VERSION.SDK_INT >= 22) {
            xml.append("<SIMMccMncList>").append(mSubIDs).append("</SIMMccMncList>");
        }
        xml.append("</request>");
        xml.append("</omicron-configuration-update>");
        xml.append("</omega>");

        OLog.v(TAG, "getMyXmlRequestData = " + xml.toString());

        // Encoded with the platform default charset, which on Android is UTF-8.
        return (xml.toString().getBytes());
    }

    /**
     * Parses the reply with the tag handler, logs every field, then persists the values to shared
     * preferences. It returns a result holding the retry interval and the campaign message. If
     * parsing fails, it returns a result with defaults and writes nothing.
     */
    private static OmicronConfigRegistrationResult parseResult(byte[] result_bytes) {
        OmicronConfigRegistrationResult updateResult = new OmicronConfigRegistrationResult();
        // The tag handler collects each field and a success flag during parsing, and everything
        // after the parse reads from it.
        OmicronConfigRegistrationTagHandler tagHandler = new OmicronConfigRegistrationTagHandler(mContext);

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The tag handler reads localName, which only a namespace-aware parser sets.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the server response.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                OLog.w(TAG, "parseResult, unable to disable external entities");
            }
            xr.setContentHandler(tagHandler);
            ByteArrayInputStream in = new ByteArrayInputStream(result_bytes);
            xr.parse(new InputSource(in));
            in.close();
        } catch (Throwable t) {
            OLog.e(TAG, "parseResult, unable to parse", t);
            tagHandler.mSuccess = false;
        }

        if (tagHandler.mSuccess) {
            OLog.v(TAG, "messageId:" + tagHandler.mMessageId);
            OLog.v(TAG, "action:" + tagHandler.mAction);
            OLog.v(TAG, "instructionMsg:" + tagHandler.mInstructionMsg);
            OLog.v(TAG, "retryInterval:" + tagHandler.mRetryInterval);
            OLog.v(TAG, "upgradeLink:" + tagHandler.mUpgradeLink);
            OLog.v(TAG, "title:" + tagHandler.mTitle);
            OLog.v(TAG, "type:" + tagHandler.mType);
            OLog.v(TAG, "primaryOmicronRelayServerAddress:" + tagHandler.mPrimaryOmicronRelayServerAddress);
            OLog.v(TAG, "secondaryOmicronRelayServerAddress:" + tagHandler.mSecondaryOmicronRelayServerAddress);
            OLog.v(TAG, "stunServerAddress:" + tagHandler.mStunServerAddress);
            OLog.v(TAG, "earlyWakeupServerAddress:" + tagHandler.mEarlyWakeupServerAddress);
            OLog.v(TAG, "networkIdleTimer:" + tagHandler.mNetworkIdleTimer);
            OLog.v(TAG, "networkIdleTimer:" + tagHandler.mNetworkIdleTimer);
            OLog.v(TAG, "metricsServerAddress:" + tagHandler.mMetricsServerAddress);
            OLog.v(TAG, "setMetricsReportLevel:" + tagHandler.mSetMetricsReportLevel);
            OLog.v(TAG, "logFileServerAddress:" + tagHandler.mLogFileServerAddress);
            OLog.v(TAG, "logFileUploadEnabled:" + tagHandler.mLogFileUploadEnabled);
            OLog.v(TAG, "omicronServerAllowed:" + tagHandler.mOmicronServerAllowed);
            OLog.v(TAG, "maxCrowdCallSize:" + tagHandler.mMaxCrowdCallSize);
            OLog.v(TAG, "Capabilities:" + tagHandler.mCapabilities);
            OLog.v(TAG, "ContentServerAddress:" + tagHandler.mContentServerAddress);
            OLog.v(TAG, "HelpAddress: " + tagHandler.mHelpAddress);
            OLog.v(TAG, "ContactDiscoveryServerAddress: " + tagHandler.mContactDiscoveryServerAddress);
            OLog.v(TAG, "ContactDiscoveryEmailEnabled: " + tagHandler.isContactDiscoveryEmailEnabled());
            OLog.v(TAG, "ContactDiscoveryInterval: " + tagHandler.getContactDiscoveryInterval());
            OLog.v(TAG, "ContactDiscoveryMinInterval: " + tagHandler.getContactDiscoveryBurstInterval());
            OLog.v(TAG, "ContactDiscoveryBurstLimit: " + tagHandler.getContactDiscoveryBurstLimit());
            OLog.v(TAG, "ContactDiscoveryMaxRequestSize: " + tagHandler.getContactDiscoveryMaxRequestSize());
            OLog.v(TAG, "ContactDiscoveryAsyncMode is "
                    + (tagHandler.useContactDiscoveryAsyncMode() ? "on" : "off"));
            OLog.v(TAG, "VnCapableCacheTimer:" + tagHandler.getFeatureCapabilityIsCapableTimer());
            OLog.v(TAG, "NotVnCapableCacheTimer:" + tagHandler.getFeatureCapabilityNotCapableTimer());
            OLog.v(TAG, "NonOmegaCapableCacheTimer:" + tagHandler.getFeatureCapabilityNotOmegaCapableTimer());
            OLog.v(TAG, "OmicronCapableCacheTimer:" + tagHandler.getFeatureOmicronCallCapableTimer());
            OLog.v(TAG, "NotOmicronCacheTimer:" + tagHandler.getFeatureOmicronCallNotCapableTimer());
            OLog.v(TAG, "OmicronCallFailures:" + tagHandler.getFeatureOmicronCallFailures());
            OLog.v(TAG, "OmicronResourcesBlockedDuration:" + tagHandler.getFeatureOmicronResourcesBlockedDuration());
            OLog.v(TAG, "OmicronBloatSize:" + tagHandler.getOmicronBloatSize());
            OLog.v(TAG, "mCrowdCallCapableCacheTimer:"
                    + tagHandler.getCrowdCallCapableCacheTimer());
            OLog.v(TAG, "mCrowdCallNotCapableCacheTimer:"
                    + tagHandler.getCrowdCallNotCapableCacheTimer());
            OLog.v(TAG, "mQueryAllCrowdsTimeThreshold:"
                    + tagHandler.getQueryAllCrowdsTimeThreshold());
            OLog.v(TAG, "mFullDuplexCallCapableCacheTimer:"
                    + tagHandler.getFullDuplexCallCapableCacheTimer());
            OLog.v(TAG, "mFullDuplexCallNotCapableCacheTimer:"
                    + tagHandler.getFullDuplexCallNotCapableCacheTimer());
            OLog.v(TAG, "mLocationCallCapableCacheTimer:"
                    + tagHandler.getLocationCallCapableCacheTimer());
            OLog.v(TAG, "mLocationCallNotCapableCacheTimer:"
                    + tagHandler.getLocationCallNotCapableCacheTimer());            
            OLog.v(TAG, "InCallEwParams:"
                    + InCallEwParamsData.encodeInCallEwParams(tagHandler.mInCallEwParams));
            OLog.v(TAG, "mCrowdManagementServer:" + tagHandler.mCrowdManagementServer);
            OLog.v(TAG, "VnOpusCapableCacheTimer:" + tagHandler.getFeatureVnOpusIsCapableTimer());
            OLog.v(TAG, "NotVnOpusCapableCacheTimer:" + tagHandler.getFeatureVnOpusNotCapableTimer());
            OLog.v(TAG, "PcAudioQualityCapableCacheTimer:" + tagHandler.getPcAudioQualityCapableCacheTimer());
            OLog.v(TAG, "PcAudioQualityNotCapableCacheTimer:" + tagHandler.getPcAudioQualityNotCapableCacheTimer());
            OLog.v(TAG, "FdAudioQualityCapableCacheTimer:" + tagHandler.getFdAudioQualityCapableCacheTimer());
            OLog.v(TAG, "FdAudioQualityNotCapableCacheTimer:" + tagHandler.getFdAudioQualityNotCapableCacheTimer());

            // The retry interval is applied only when the reply carried one. Otherwise the result
            // keeps its default.
            if (tagHandler.mRetryInterval != null) {
                updateResult.setRetryInterval(Integer.parseInt(tagHandler.mRetryInterval));
            }

            CampaignMessage campaignMessage = new CampaignMessage();
            campaignMessage.setMessageId(tagHandler.mMessageId);
            campaignMessage.setAction(tagHandler.mAction);
            campaignMessage.setInstructions(tagHandler.mInstructionMsg);
            campaignMessage.setUpgradeLink(tagHandler.mUpgradeLink);
            campaignMessage.setTitle(tagHandler.mTitle);
            // The message type is converted only when present, leaving the campaign message's
            // default type otherwise.
            if (tagHandler.mType != null)
                campaignMessage.setType(OmicronConfigRegistrationResult.MessageType.getType(tagHandler.mType));

            updateResult.setCampaignMessage(campaignMessage);

            // Read before the editor below applies, so it holds the state from before this reply.
            // That state decides whether this is the first complete registration.
            String preRegInitialComplete = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString("preference_config_reg_initial_complete", "");

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("preference_primary_relay_server_address",
                    tagHandler.mPrimaryOmicronRelayServerAddress);
            editor.putString("preference_secondary_relay_server_address",
                    tagHandler.mSecondaryOmicronRelayServerAddress);
            editor.putString("preference_stun_server_address", tagHandler.mStunServerAddress);
            editor.putString("preference_early_wakeup_server_address",
                    tagHandler.mEarlyWakeupServerAddress);
            editor.putString("preference_network_idle_timer", tagHandler.mNetworkIdleTimer);
            editor.putString("preference_metrics_server_address",
                    tagHandler.mMetricsServerAddress);
            editor.putString("preference setMetricReportLevel", tagHandler.mSetMetricsReportLevel);
            editor.putString("preference_log_file_server_address",
                    tagHandler.mLogFileServerAddress);
            editor.putString("preference_log_file_upload_enabled",
                    tagHandler.mLogFileUploadEnabled);
            // The stored maximum only grows. For example, a stored 50 with a reply of 30 stays 50,
            // while a reply of 80 replaces it. A missing pref counts as 0.
            int currentMaxCrowdSize = prefs
                    .getInt("preference_max_crowdcall_size", 0);
            if (tagHandler.mMaxCrowdCallSize > currentMaxCrowdSize) {
                editor.putInt("preference_max_crowdcall_size",
                        tagHandler.mMaxCrowdCallSize);
            }
            // Capabilities arrive as text. A value that is not a number is logged and leaves the
            // current self capabilities unchanged.
            try {
                CapabilityManager.getInstance(mContext).setSelfCapabilities(Integer.parseInt(tagHandler.mCapabilities));
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Invalid capabilities value " + tagHandler.mCapabilities);
            }

            editor.putString("preference_content_server_address", tagHandler.mContentServerAddress);

            // An empty help address keeps the previously stored URL instead of clearing it.
            if (!TextUtils.isEmpty(tagHandler.mHelpAddress)) {
                editor.putString("preference_help_url", tagHandler.mHelpAddress);
            }

            editor.putString("preference_contact_discovery_server_address", tagHandler.mContactDiscoveryServerAddress);
            editor.putBoolean("preference_contact_discovery_email_enabled", tagHandler.isContactDiscoveryEmailEnabled());
            // The server sends intervals in seconds, and preferences store milliseconds. For
            // example, 30 becomes 30000. Multiplying by 1000L keeps the arithmetic in long, so
            // large values do not overflow.
            editor.putLong("preference_contact_discovery_interval", (tagHandler.getContactDiscoveryInterval() * 1000L));
            editor.putLong("preference_contact_discovery_burst_interval", (tagHandler.getContactDiscoveryBurstInterval() * 1000L));
            // Limits and sizes are counts, not durations, so they are stored without the
            // millisecond conversion.
            editor.putLong("preference_contact_discovery_burst_limit", tagHandler.getContactDiscoveryBurstLimit());
            editor.putLong("preference_contact_discovery_max_request_size", tagHandler.getContactDiscoveryMaxRequestSize());
            editor.putBoolean("preference_contact_discovery_use_async_mode", tagHandler.useContactDiscoveryAsyncMode());

            editor.putLong("preference_feature_cap_not_omega_capable_timer",
                    (tagHandler.getFeatureCapabilityNotOmegaCapableTimer() * 1000L));
            editor.putLong("preference_feature_cap_is_capable_timer",
                    (tagHandler.getFeatureCapabilityIsCapableTimer() * 1000L));
            editor.putLong("preference_feature_cap_not_capable_timer",
                    (tagHandler.getFeatureCapabilityNotCapableTimer() * 1000L));
            editor.putLong("preference_feature_opus_vn_is_capable_timer",
                    (tagHandler.getFeatureVnOpusIsCapableTimer() * 1000L));
            editor.putLong("preference_feature_opus_vn_not_capable_timer",
                    (tagHandler.getFeatureVnOpusNotCapableTimer() * 1000L));
            editor.putLong("preference_omicron_call_capable_timer",
                    (tagHandler.getFeatureOmicronCallCapableTimer() * 1000L));
            editor.putLong("preference_omicron_call_not_capable_timer",
                    (tagHandler.getFeatureOmicronCallNotCapableTimer() * 1000L));
            // A failure count, stored as it is. The surrounding timers are converted from seconds
            // to milliseconds.
            editor.putInt("max_number_omicron_call_failures",
                    tagHandler.getFeatureOmicronCallFailures());
            editor.putLong("preference_omicron_resources_blocked_duration",
                    (tagHandler.getFeatureOmicronResourcesBlockedDuration() * 1000L));
            editor.putInt("preference_omicron_bloat_size",
                    tagHandler.getOmicronBloatSize());
            // The in-call parameters are stored in the same encoded form that the log line above
            // prints.
            editor.putString("preference_in_call_ew_params",
                    InCallEwParamsData.encodeInCallEwParams(tagHandler.mInCallEwParams));

            editor.putLong("preference_crowd_call_capable_timer",
                    (tagHandler.getCrowdCallCapableCacheTimer() * 1000L));
            editor.putLong("preference_crowd_call_not_capable_timer",
                    (tagHandler.getCrowdCallNotCapableCacheTimer() * 1000L));
            editor.putLong("preference_fullduplex_call_capable_timer",
                    (tagHandler.getFullDuplexCallCapableCacheTimer() * 1000L));
            editor.putLong("preference_fullduplex_call_not_capable_timer",
                    (tagHandler.getFullDuplexCallNotCapableCacheTimer() * 1000L));
            editor.putLong("preference_location_capable_timer",
                (tagHandler.getLocationCallCapableCacheTimer() * 1000L));
            editor.putLong("preference_location_not_capable_timer",
                (tagHandler.getLocationCallNotCapableCacheTimer() * 1000L));

            editor.putLong("preference_pc_audio_quality_capable_timer",
                (tagHandler.getPcAudioQualityCapableCacheTimer() * 1000L));
            editor.putLong("preference_pc_audio_quality_not_capable_timer",
                (tagHandler.getPcAudioQualityNotCapableCacheTimer() * 1000L));

            editor.putLong("preference_fd_audio_quality_capable_timer",
                (tagHandler.getFdAudioQualityCapableCacheTimer() * 1000L));
            editor.putLong("preference_fd_audio_quality_not_capable_timer",
                (tagHandler.getFdAudioQualityNotCapableCacheTimer() * 1000L));

            editor.putLong("preference_all_crowds_time_threshold",
                    (tagHandler.getQueryAllCrowdsTimeThreshold() * 1000L));
            editor.putString("preference_crowd_management_server",
                    tagHandler.mCrowdManagementServer);
            // Registration is marked initially complete only when the request carried a username,
            // dispatch id and dig server address. An incomplete request leaves the flag as it was.
            if (!mConfigReqMissingInformation) {
                editor.putString("preference_config_reg_initial_complete", "true");
            }
            // apply persists asynchronously. Readers in the same process see the new values at
            // once through the shared preferences instance.
            editor.apply();

            // Attach runs only on the first complete registration. For example, a stored "" with
            // complete information triggers attach(false), and later replies find "true" and skip
            // it until clearConfigRegistration blanks the flag.
            if (!preRegInitialComplete.equals("true") && !mConfigReqMissingInformation) {
                MainApp.getInstance().ipDispatch.attach(false);
            }
        } else {
            OLog.e(TAG, "Parse failed  ");
        }

        return updateResult;
    }

}
