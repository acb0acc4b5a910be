/*
 * Downloads audio configuration files from a server as a zip and installs them into the app's
 * files directory, then reports the outcome to registered listeners. A caller sets the context and
 * server URL and calls startUpdate, which schedules a daily alarm and, if the request interval has
 * passed, runs a worker thread. The worker builds a query URL from device data, then handles the
 * HTTP response as a download, a not-modified reply, a redirect, a 404 fallback or an error.
 * Shared retry, redirect and running flags tie the worker steps together, and shared preferences
 * keep the last request time and file version between runs.
 */
package com.motorola.ptt.frameworks.audio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Process-wide singleton; its mutable fields are written by the worker thread and read by callers
 * of startUpdate.
 */
public class ConfigurationUpdateClient {
    /**
     * Internal success code for file steps; the public codes from 1 to 6 are what listeners
     * receive.
     */
    private static final int TEMP_NO_ERROR = 0;
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_TIMEOUT = 2;
    public static final int DATA_CORRUPTED = 3;
    public static final int DATA_SAVED = 4;
    public static final int LOCAL_STORAGE_FAILED = 5;
    public static final int NO_UPDATE = 6;

    private static final String TAG = "ConfigurationUpdateClient";
    /**
     * Bounds in days, inclusive, checked by setRequestInterval.
     */
    public static final int MAX_REQUEST_INTERVAL = 365;
    public static final int MIN_REQUEST_INTERVAL = 1;
    public static final int DEFAULT_REQUEST_INTERVAL = 30;
    public static final int DEFAULT_TIMEOUT = 60000;
    /**
     * Shared-preferences file holding the last request time, the interval and the last file
     * version.
     */
    public static final String PREFERENCE_NAME = "_configration_update_preferences";
    private static final String LAST_REQUEST_TIME = "last_request_time";
    private static final String REQUEST_INTERVAL_DAYS = "request_interval_days";
    private static final String LAST_CONFIG_FILE_VERSION = "last_config_file_version";
    /**
     * Broadcast action fired by the daily alarm and caught by AudioTriggerReceiver.
     */
    private static final String INTENT_START_UPDATE_TRIGGER = "com.motorola.ptt.framework.audio.INTENT_START_UPDATE_TRIGGER";
    /**
     * The new file version is parsed out of this response header's value.
     */
    private static final String HEADER_DOWNLOAD_FILE_NAME = "Content-Disposition";

    /**
     * Redirects allowed in one chain before giving up with NETWORK_ERROR.
     */
    private static final int MAX_REDIRECT_COUNT = 5;
    /**
     * markRetry accepts a retry while the counter is at most 10, so one worker run makes up to 11
     * retries after its first attempt.
     */
    private static final int MAX_RETRY_COUNT = 10;

    private static final boolean LOCAL_DEBUG = true;

    /**
     * Short query-parameter names sent to the server for carrier, model, manufacturer, serial and
     * config version.
     */
    private static final String KEY_PHONE_CARRIER = "pca";
    private static final String KEY_PHONE_MODEL = "pmo";
    private static final String KEY_PHONE_MANUFACTURE = "pma";
    private static final String KEY_PHONE_SERIAL = "pse";
    private static final String KEY_CLIENT_CVERSION = "ccv";

    private static final String KEY_AUDIO_TUNING_DEV = "atd";
    /**
     * Static and public, so every instance and any caller sees one flag; when set, the interval
     * check is skipped and the dev parameter is sent.
     */
    public static boolean TUNING_CONFIG_DEV_MODE = false;
    private static ConfigurationUpdateClient mClient;
    /**
     * Set while 404 replies force a request for the default file; it replaces model and
     * manufacturer with "Default" in the query.
     */
    public boolean isUseDefaultFile = false;

    private Context mContext = null;
    private String mServerUrl;

    private Set<ResultListener> mResultListeners;
    /**
     * Milliseconds, passed to setConnectTimeout only.
     */
    private int mTimeOut = DEFAULT_TIMEOUT;
    /**
     * Counts redirects in the current chain; every terminal outcome resets it to 0.
     */
    private int mRedirectCounter = 0;
    private int mRetryCounter = 0;
    /**
     * Set by a failed step to ask the worker loop for another pass after a 30-second pause.
     */
    private boolean mTryAgain = false;
    /**
     * Counts consecutive 404 fallbacks; any other recognised response resets it.
     */
    private int m404RetryCounter = 0;
    /**
     * Guards against starting a second worker while one runs; cleared in the worker's finally
     * block.
     */
    private boolean mRunning = false;
    /**
     * Written by loadSettingsFromFile and later read by CheckSettingsFile, so setContext must run
     * before any download.
     */
    private static String storagePath;
    /**
     * Attributes loaded from the local test config; read for dev mode and for the external-copy
     * switches.
     */
    private Map<String, String> mSettingsMap;

    /**
     * Called on the worker thread with one of the public result codes.
     */
    public interface ResultListener {
        void onResult(ConfigurationUpdateClient client, int result);
    }

    class AudioTriggerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OLog.v(TAG, "In on recieve, action = " + action);
            // Other actions are ignored; the filter only admits this one.
            if (action.equals(INTENT_START_UPDATE_TRIGGER)) {
                startUpdate();
            }

        }
    }

    /**
     * Private so instances come only from getInstance.
     */
    private ConfigurationUpdateClient() {
        mResultListeners = new HashSet<ResultListener>();
        mSettingsMap = new HashMap<String, String>();
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static ConfigurationUpdateClient getInstance() {
        if (mClient == null) {
            mClient = new ConfigurationUpdateClient();
        }
        return mClient;
    }

    /**
     * Reads AudioTest_Config.xml from device storage, sets dev mode from it, stores the context
     * and registers the alarm receiver; must be called before startUpdate.
     */
    public void setContext(Context context) {

        // Cleared so attributes from an earlier load do not linger.
        mSettingsMap.clear();
        if (loadSettingsFromFile("AudioTest_Config.xml", mSettingsMap) == TEMP_NO_ERROR) {
            if (mSettingsMap != null) {
                String strValue;
                // Only the exact strings "true" and "false" change the flag; any other value
                // leaves its previous state.
                if ((strValue = mSettingsMap.get("DEVELOPMENT_TUNING_SITE"))
                        != null) {
                    if (strValue.equals("true")) {
                        TUNING_CONFIG_DEV_MODE = true;
                    } else if (strValue.equals("false")) {
                        TUNING_CONFIG_DEV_MODE = false;
                    }
                }
            }
        } else {
            // No readable test config means production mode.
            TUNING_CONFIG_DEV_MODE = false;
        }

        OLog.d(TAG, "Set context: " + context);
        mContext = context;

        // The receiver turns each alarm broadcast into another startUpdate call.
        AudioTriggerReceiver audioReceiver = new AudioTriggerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_START_UPDATE_TRIGGER);
        mContext.registerReceiver(audioReceiver, filter);

    }

    public void setServerUrl(String serverUrl) {
        OLog.d(TAG, "Set serverUrl: " + serverUrl);
        mServerUrl = serverUrl;
    }

    public void setRequestInterval(int intervalInDays) {
        OLog.d(TAG, "Set request interval to " + intervalInDays + " days.");

        // Example: 0 or 366 throws, 1 and 365 are accepted.
        if (intervalInDays < MIN_REQUEST_INTERVAL || intervalInDays > MAX_REQUEST_INTERVAL) {
            throw new IllegalArgumentException("Invalid interval " + intervalInDays + ". [" + MIN_REQUEST_INTERVAL + " .. " + MAX_REQUEST_INTERVAL + "] is required.");
        }

        saveLongPreference(REQUEST_INTERVAL_DAYS, intervalInDays);
    }

    /**
     * Falls back to 30 days when none was stored.
     */
    public int getRequestInterval() {
        return (int) getLongPreference(REQUEST_INTERVAL_DAYS, DEFAULT_REQUEST_INTERVAL);
    }

    public boolean getDevTuningMode() {
        return TUNING_CONFIG_DEV_MODE;
    }


    public void addResultListener(ResultListener listener) {
        OLog.d(TAG, "Set listener: " + listener);

        mResultListeners.add(listener);
    }

    /**
     * Returns the listener if it had been registered, otherwise null.
     */
    public ResultListener removeResultListener(ResultListener listener) {
        OLog.d(TAG, "removeResultListener: " + listener);

        boolean has = mResultListeners.remove(listener);
        return (!has) ? null : listener;
    }

    public void setTimeout(int timeout) {
        OLog.d(TAG, "set timeout: " + timeout);
        mTimeOut = timeout;
    }

    public int getTimeout() {
        return mTimeOut;
    }

    /**
     * Start update thread, unless one is already running or the request interval has not passed
     * (the default-file fallback always starts).
     */
    public synchronized void startUpdate() {
        // Both setContext and setServerUrl must have been called.
        if (mContext == null || mServerUrl == null) {
            String errMsg = "Failed to find context or config url.";
            OLog.e(TAG, errMsg);
            throw new IllegalStateException(errMsg);
        }

        // The next alarm is rescheduled one day (86400 seconds) ahead on every call, before the
        // gate below, so the daily trigger keeps firing even when this call does no work.
        setUpdateTrigger(System.currentTimeMillis(), 24 * 60 * 60);
        if (isUseDefaultFile || (!mRunning && checkUpdateInterval())) {
            OLog.v(TAG, "startUpdate:");
            mRunning = true;
            mTryAgain = true;
            Thread th = new Thread() {

                @Override
                public void run() {
                    try {
                        // One pass per loop; a failed step sets mTryAgain again to request another
                        // pass.
                        while (mTryAgain) {
                            mTryAgain = false;
                            updateWithBaseUrl(mServerUrl);

                            // Pause 30 seconds before retrying so a failing server is not hit in a
                            // tight loop.
                            if (mTryAgain) {
                                try {
                                    sleep(30 * 1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    } finally {
                        // Reset even on an exception so the next startUpdate can run a new worker
                        // with a fresh retry budget.
                        mRetryCounter = 0;
                        mRunning = false;
                    }
                }

            };

            th.start();
        }
    }

    /**
     * interval is in seconds; the alarm fires at currentTime plus that many seconds and wakes the
     * device.
     */
    private void setUpdateTrigger(long currentTime, int interval) {

        OLog.v(TAG, "setUpdateTrigger called for an interval of " + interval);

        Intent intent = new Intent(INTENT_START_UPDATE_TRIGGER);
        // Request code 0 and the same intent give the same PendingIntent each time, so a new alarm
        // replaces the previous one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.add(Calendar.SECOND, interval);

        // From KitKat on, set may deliver late, so setExact keeps the trigger on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

    }

    /**
     * Returns true when enough days have passed since the last recorded request, or always in dev
     * mode.
     */
    private boolean checkUpdateInterval() {
        if (TUNING_CONFIG_DEV_MODE) {
            OLog.e(TAG, "ATTENTION: You are going to download the DEVELOPMENT audio tuning config data.");
            OLog.e(TAG, "ATTENTION: If you are not working on audio tuning task, you need to turn off TUNING_CONFIG_DEV_MODE.");
            return true;
        }

        // A missing timestamp reads as 0, so the first check passes.
        long lastTime = getLongPreference(LAST_REQUEST_TIME, 0);
        long currentTime = System.currentTimeMillis();
        // The long cast keeps the multiply from overflowing int: 30 days is 2,592,000,000 ms, and
        // 365 days is 31,536,000,000 ms, both above the int maximum of 2,147,483,647.
        long interval = ((long) getRequestInterval()) * 24 * 60 * 60 * 1000;

        if ((currentTime - lastTime) < interval) {
            OLog.d(TAG, "checkUpdateInterval: check update interval not pass. Last update at " + lastTime
                    + ", current time is " + currentTime
                    + ", interval is " + interval + ".");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each pass rebuilds the query so it reflects the current default-file and dev-mode state.
     */
    private void updateWithBaseUrl(String baseUrl) {
        OLog.d(TAG, "updateWithBaseUrl: url=" + baseUrl);

        String urlWithParams = getUrlWithParameters(baseUrl);
        updateWithFullUrl(urlWithParams);
    }

    /**
     * Also used for redirect targets, which are used as given without adding parameters.
     */
    private void updateWithFullUrl(String fullUrl) {
        URL url = null;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            OLog.e(TAG, "Wrong URL: Quit Config Update.", e);
            notifyListeners(NETWORK_ERROR); // URL from server is wrong,just try
            // next time.
            return;
        }

        update(url);

    }

    /**
     * Opens the connection and hands off the response; network failures are reported and queue a
     * retry.
     */
    private void update(URL url) {
        HttpURLConnection urlCon = null;

        try {
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setConnectTimeout(mTimeOut);

            // getResponseCode in the handler sends the request, so timeouts and I/O errors surface
            // here.
            handleConnectionResult(urlCon);
        } catch (SocketTimeoutException e) {
            OLog.e(TAG, "SocketTimeoutException", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_TIMEOUT);
            markRetry();
        } catch (IOException e) {
            OLog.e(TAG, "Got IOException during communication with server.", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
            markRetry();
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }

    }

    /**
     * Adds a retry only while the budget lasts; once exhausted the worker loop ends after this
     * pass.
     */
    private void markRetry() {
        if (mRetryCounter <= MAX_RETRY_COUNT) {
            mTryAgain = true;
            mRetryCounter++;
        }
    }

    /**
     * Dispatches on the status: 200 installs, 304 keeps the current files, any Location header
     * redirects, 404 falls back to the default file, and anything else reports NETWORK_ERROR.
     */
    private void handleConnectionResult(HttpURLConnection urlCon) throws IOException {
        // Sends the request if it has not been sent yet.
        int rc = urlCon.getResponseCode();

        OLog.d(TAG, "handleConnectionResult: responseCode=" + rc);

        if ((rc == HttpURLConnection.HTTP_OK)) { // Server send the config file,
            // so we parse it.
            isUseDefaultFile = false;
            m404RetryCounter = 0;
            handleUpdate(urlCon);
        } else if (rc == HttpURLConnection.HTTP_NOT_MODIFIED) { // Server
            // ask
            // us
            // using
            // the
            // old
            // copy.
            m404RetryCounter = 0;
            handleNoUpdate();
        } else if (!(urlCon.getHeaderField("Location") == null)) { // Server
            // wants
            // us
            // to
            // redirect
            m404RetryCounter = 0;
            // Checked before 404, so a reply with a Location header is always treated as a
            // redirect whatever its status.
            handleRedirect(urlCon.getHeaderField("Location"));
        } else if (rc == HttpURLConnection.HTTP_NOT_FOUND) { // File not found, fall back to the default file
            // The 404 counter is not reset here, so consecutive 404 replies accumulate.
            this.handle404Update();
        } else {
            m404RetryCounter = 0;
            mRedirectCounter = 0;
            // We cannot handle, just quit.
            notifyListeners(NETWORK_ERROR);
        }
    }

    /**
     * Reports the 404 as NETWORK_ERROR and, up to 10 times in a row, asks the loop to retry with
     * the default-file query.
     */
    private void handle404Update() {
        // From the second consecutive 404 on, this extra 30-second wait adds to the loop's own
        // pause, about 60 seconds between attempts.
        if (m404RetryCounter > 0) // Add delay
        {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
            }
        }
            
        this.mRedirectCounter = 0;
        this.notifyListeners(this.NETWORK_ERROR);
        // Example: counters 0 through 9 retry, bringing it to 10; the eleventh consecutive 404
        // turns the fallback off and ends the loop.
        if (m404RetryCounter < 10)
        {
            m404RetryCounter++;
            isUseDefaultFile = true;
            mTryAgain = true;
        } else {
            OLog.v(TAG, "handle404Update past the max. re-attempt MAX_RETRY_COUNT" + MAX_RETRY_COUNT);
            isUseDefaultFile = false;
        }
    }


    /**
     * Unpacks the response body and, only when files were saved, records state for the next
     * request.
     */
    private void handleUpdate(HttpURLConnection urlCon) throws IOException {
        mRedirectCounter = 0;
        // HTTP_OK

        InputStream is = null;

        try {

            // open network stream.
            is = urlCon.getInputStream();

            // parse and save the configuration data.
            int result = saveConfigurationFilesFromZip(is);

            if (result == DATA_SAVED) {
                // Save current update time. (ONLY when we successfully save
                // data to local storage.)
                if (TUNING_CONFIG_DEV_MODE == true) {
                    // Dev mode clears the stored version and timestamp, so after dev mode is
                    // turned off the next check passes at once and no version is sent.
                    saveStringPreference(LAST_CONFIG_FILE_VERSION, null);
                    saveLongPreference(LAST_REQUEST_TIME, 0);
                    
                } else if (!isUseDefaultFile) {
                    // Update the last-config-file-version
                    String newConfigName = urlCon.getHeaderField(HEADER_DOWNLOAD_FILE_NAME);
                    // Default-file downloads skip this and the timestamp, so the next scheduled
                    // run asks for the device-specific file again.
                    updateConfigurationFileVersion(newConfigName);
                    
                    saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
                }
            }

            // Listeners get the unpack result whether it succeeded or failed.
            notifyListeners(result);

        } finally {
            releaseClosable(is);
        }

    }

    /**
     * A 304 counts as a successful check: the timestamp is recorded so the next request waits a
     * full interval.
     */
    private void handleNoUpdate() {
        mRedirectCounter = 0;
        // Save current update time
        saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
        notifyListeners(NO_UPDATE);
    }

    private void handleRedirect(String redirectUrl) {
        // Pre-increment: redirects one through five are followed and the sixth in a chain gives
        // up.
        if ((++mRedirectCounter) > MAX_REDIRECT_COUNT) {
            // We are redirect too much times. Quit.
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
        } else {
            // do recursive update.
            updateWithFullUrl(redirectUrl);
        }
    }

    /**
     * Runs on whatever thread reports, usually the worker.
     */
    private void notifyListeners(int resultId) {
        OLog.d(TAG, "notifyListeners: resultId=" + resultId);

        // Iterates a copy so a listener can add or remove listeners during its callback; each
        // listener's exception is logged and the rest are still called.
        ResultListener[] listeners = mResultListeners.toArray(new ResultListener[mResultListeners.size()]);
        for (ResultListener l : listeners) {
            try {
                l.onResult(this, resultId);
            } catch (Throwable th) {
                OLog.e(TAG, "Error in calling ResultListener.onResult().", th);
            }
        }
    }

    private String getUrlWithParameters(String baseUrl) {

        String manufacture = Build.MANUFACTURER;
        String model = Build.MODEL;
        String carrier = "unknown";
        String serialno = Build.SERIAL;

        // read the carrier from the system property
        BufferedReader bis = null;
        try {
            // Reads the ro.carrier system property through the getprop command's first output
            // line.
            Process ifc = Runtime.getRuntime().exec("getprop ro.carrier");
            bis = new BufferedReader(new InputStreamReader(ifc.getInputStream()));
            carrier = bis.readLine();
        } catch (IOException e) {
            OLog.e(TAG, "Failed to get the product carrier info: " + e);
        }
        String netoperator = TelephonyUtils.getNetworkOperatorName(mContext);
        // Only when the property reports "unknown" is the network operator name used, and only if
        // it is not empty.
        if ((carrier.compareTo("unknown") == 0)) {
            if (!TextUtils.isEmpty(netoperator)) {
                carrier = netoperator;
            }
        }
        //Mark Download file as use default
        if (isUseDefaultFile) {
            // Asks the server for its generic file rather than one for this model.
            manufacture = "Default";
            model = "Default";
        }

        StringBuilder sb = new StringBuilder();
        // Every value goes through urlencode, so a null serial becomes an empty value.
        sb.append(baseUrl)
                .append((baseUrl.indexOf('?') < 0) ? '?' : '&').append(KEY_PHONE_MANUFACTURE).append('=').append(urlencode(manufacture)).append('&')
                .append(KEY_PHONE_MODEL).append('=').append(urlencode(model)).append('&')
                .append(KEY_PHONE_CARRIER).append('=').append(urlencode(carrier)).append('&')
                .append(KEY_PHONE_SERIAL).append('=').append(urlencode(serialno));
        appendConfigFileVersionToUrl(sb);

        String retUrl = sb.toString();

        OLog.d(TAG, "getUrlWithParameters: retUrl=" + retUrl);
        return retUrl;
    }

    /**
     * Adds nothing while fetching the default file.
     */
    private void appendConfigFileVersionToUrl(StringBuilder urlSB) {

        if (!isUseDefaultFile) {

            // Dev mode always sends atd=1 instead of any stored version.
            if (TUNING_CONFIG_DEV_MODE == true) {
                urlSB.append('&').append(KEY_AUDIO_TUNING_DEV).append('=').append("1");
            } else {
                // The ccv parameter is sent only after a version has been stored, so the first
                // request carries none.
                String configFileVersion = getStringPreference(LAST_CONFIG_FILE_VERSION, null);
                if (configFileVersion != null) {
                    urlSB.append('&').append(KEY_CLIENT_CVERSION).append('=').append(urlencode(configFileVersion));
                }
            }

        }
    }

    /**
     * Takes the text between the last '_' before the last '.' and that dot. Example: "cfg_v12.zip"
     * gives "v12". A missing header, dot or underscore leaves the stored version unchanged.
     */
    private void updateConfigurationFileVersion(String configFileName) {
        OLog.d(TAG, "updateConfigurationFileVersion: configFileName=" + configFileName);

        if (configFileName == null) {
            return;
        }

        int dotPos = configFileName.lastIndexOf('.');
        if (dotPos < 0) {
            return;
        }

        // Searches backwards from the dot, so underscores after it are ignored.
        int underScorePos = configFileName.lastIndexOf('_', dotPos);
        if (underScorePos < 0) {
            return;
        }else{
            String configurationFileVersion = configFileName.substring(underScorePos + 1, dotPos);
            OLog.d(TAG, "updateConfigurationFileVersion: updated configuration file version to " + configurationFileVersion);
            saveStringPreference(LAST_CONFIG_FILE_VERSION, configurationFileVersion);
        }

    }


    /**
     * Parses storagePath/FileName and copies every attribute of each "preloads" start tag into
     * SettingsMap, later tags overwriting same names. Returns TEMP_NO_ERROR (0) after a full
     * parse, or -1 if the file is absent or parsing throws, in which case the map may be partly
     * filled.
     */
    public static int loadSettingsFromFile(String FileName, Map<String, String> SettingsMap) {
        int ret = -1;


        // Also sets the static path that CheckSettingsFile uses for external copies.
        storagePath = DeviceProfile.getStoragePath();
        File settingFile = new File(storagePath + "/" + FileName);
        try {
            if (settingFile.exists()) {
                FileReader confreader = new FileReader(settingFile);
                XmlPullParser file_parser    = Xml.newPullParser();
                file_parser.setInput(confreader);

                int eventType = file_parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = null;
                    switch (eventType) {

                        case XmlPullParser.START_TAG:

                            name = file_parser.getName();
                            OLog.v(TAG, "name is " + name);
                            if (name != null) {
                                // Tags with other names are skipped and their attributes ignored.
                                if (name.equals("preloads")) {
                                    int attrcount = file_parser.getAttributeCount();

                                    // Attributes are visited from last to first, so among
                                    // duplicates the first one in the tag wins.
                                    while (attrcount > 0) {
                                        attrcount--;
                                        OLog.v(TAG, file_parser.getAttributeName(attrcount) + " = " + file_parser.getAttributeValue(attrcount));
                                        SettingsMap.put(file_parser.getAttributeName(attrcount), file_parser.getAttributeValue(attrcount));
                                    }
                                }


                            }
                            break;
                    }
                    eventType = file_parser.next();
                }

                // Reached only when the file existed and was read to the end.
                ret = TEMP_NO_ERROR;
            }
        }
        catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        }
        return ret;
    }

    /**
     * Returns DATA_SAVED, DATA_CORRUPTED for unreadable or empty archives, or
     * LOCAL_STORAGE_FAILED; synchronized so two workers cannot unpack into the cache folder at
     * once.
     */
    private synchronized int saveConfigurationFilesFromZip(InputStream is) {

        OLog.d(TAG, "saveConfigurationFilesFromZip: is=" + is);

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(is);
            ZipEntry ze = null;
            String dirName = mContext.getFilesDir().getAbsolutePath();
            // Unpacked to the cache folder first; the saved files are replaced only once the whole
            // zip has been read and written.
            File newDir = new File(mContext.getCacheDir(), "config_update");

            // The folder is created if needed, then emptied of leftovers from an earlier run.
            newDir.mkdirs();
            deleteRecursive(newDir);

            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    //File will all be in one directory, so don't bother to create directory.

                    String zipName = ze.getName();
                    // Paths inside the zip are flattened to the base name, so entries with the
                    // same base name overwrite each other and the last one wins.
                    String fileName = newDir + "/" + new File(zipName).getName();

                    int result;

                    // try to store zip stream to local file.
                    if ((result = saveZipEntry(fileName, zis)) != TEMP_NO_ERROR) {
                        return result; // Exit on error.
                    }
                }
            }
            // A body that is no zip at all reads as one with no entries.
            if (newDir.list().length == 0) {
                return DATA_CORRUPTED;
            }
            // Every file under the files directory is deleted before the new ones are moved in;
            // directories remain.
            deleteRecursive(new File(dirName));
            for (File file : newDir.listFiles()) {
                if (!file.renameTo(new File(dirName, file.getName()))) {
                    return LOCAL_STORAGE_FAILED;
                }
            }
        } catch (IOException e) {
            OLog.e(TAG, "Failed to get entry from zip.", e);
            return DATA_CORRUPTED;

        } finally {
            releaseClosable(zis);
        }
        return DATA_SAVED;
    }

    // Deletes all files below the given path; directories themselves are kept.
    private void deleteRecursive(File fileOrDirectory) {
        // Recurses into subdirectories and deletes only plain files.
        if (fileOrDirectory.isDirectory()) {

            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Writes one zip entry to fileName and maps exceptions to result codes; the file is deleted
     * unless the copy returned TEMP_NO_ERROR.
     */
    private int saveZipEntry(String fileName, ZipInputStream zis) {
        OLog.d(TAG, "saveZipEntry: fileName=" + fileName + "; zis=" + zis);

        boolean success = false;

        try {
            // try to write data to local storage.
            int result;
            // FileNotFoundException is a subclass of IOException, so its catch must come first; it
            // means the output could not be opened (LOCAL_STORAGE_FAILED), while other I/O errors
            // come from reading the zip (DATA_CORRUPTED).
            try {
                result = copyZipStreamToLocalFile(zis, fileName);
            } catch (FileNotFoundException e) {
                OLog.e(TAG, "Failed to open file for writing.", e);
                return LOCAL_STORAGE_FAILED;
            } catch (IOException e) {
                OLog.e(TAG, "Failed to read data from zip.", e);
                return DATA_CORRUPTED;
            }

            // Any non-zero code from the copy also triggers the delete below.
            if (result == TEMP_NO_ERROR) {
                success = true;
            }

            return result;
        } finally {
            if (!success) {
                // Delete any file we created.
                new File(fileName).delete();
            }
        }
    }

    /**
     * Returns a second output stream in storagePath for tuning_tone.xml or tuning_eq.xml when the
     * matching ValidateToneFile or ValidateEqFile setting is "true"; otherwise, or if opening
     * fails, returns null.
     */
    private FileOutputStream CheckSettingsFile(String fileName) {
        String strValue;
        String setting = "";
        FileOutputStream extFos = null;
        int nIndex = fileName.lastIndexOf("/");

        // Compares only the base name after the last '/'.
        if (fileName.substring(nIndex+1).equals("tuning_tone.xml")) {
            setting = "ValidateToneFile";
        } else if (fileName.substring(nIndex+1).equals("tuning_eq.xml")) {
            setting = "ValidateEqFile";
        }

        // setting is still the empty literal when neither file name matched.
        if (setting != "") {
            strValue = mSettingsMap.get(setting);
            if (strValue != null) {
                if (strValue.equals("true")) {
                    if (nIndex != -1) {
                        // The copy keeps the base name, so it overwrites any earlier copy there.
                        String extFileName = storagePath + "/" + fileName.substring(nIndex+1);
                        try {
                            extFos = new FileOutputStream(extFileName);
                        } catch (IOException e) {
                            OLog.e(TAG, "Failed to create a new FileOutputStream.", e);
                        }
                    }
                }
            }
        }
        return extFos;
    }

    /**
     * Copies the current zip entry into fileName, and into an external copy when one is enabled;
     * write errors return LOCAL_STORAGE_FAILED, while read errors propagate as IOException.
     */
    private int copyZipStreamToLocalFile(ZipInputStream zis, String fileName) throws FileNotFoundException, IOException {
        byte[] buffer = new byte[1024];
        FileOutputStream fos = null;
        FileOutputStream extFos = null;
        int count;

        try {
            fos = new FileOutputStream(fileName);
            // A null result means no external copy is made for this file.
            extFos = CheckSettingsFile(fileName);

            // read returns -1 at the end of the current entry, not of the whole archive, in chunks
            // of at most 1024 bytes.
            while ((count = zis.read(buffer)) != -1) {
                // Write to the local file and, if enabled, its external copy.
                try {
                    fos.write(buffer, 0, count);
                    if (extFos != null)
                        extFos.write(buffer, 0, count);
                } catch (IOException e) {
                    OLog.e(TAG, "Failed to save config file to local storage.", e);
                    return LOCAL_STORAGE_FAILED;
                }
            }
        } finally {
            releaseClosable(fos);
            releaseClosable(extFos);
        }

        return TEMP_NO_ERROR;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveLongPreference(String name, long value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    /**
     * Returns defVal when the key has never been stored.
     */
    private long getLongPreference(String name, long defVal) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getLong(name, defVal);
    }

    /**
     * A null value removes the key, so later reads return the caller's default.
     */
    private void saveStringPreference(String name, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Removal is how the stored version is cleared so no ccv parameter is sent.
        if (value == null) {
            editor.remove(name);
        } else {
            editor.putString(name, value);
        }
        editor.apply();

    }

    private String getStringPreference(String name, String defVal) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(name, defVal);
    }

    /**
     * Percent-encodes in UTF-8 and lowercases the result; null gives "". Example: "A-B_c.d" stays
     * "A-B_c.d" in URLEncoder, lowercases to "a-b_c.d", then becomes "a%2db%5fc%2ed".
     */
    private static String urlencode(String str) {
        if (str == null) {
            return "";
        }

        String ret = str;
        try {
            // Lowercasing affects letters in the value and hex digits in escapes alike, e.g. "%2F"
            // becomes "%2f".
            ret = URLEncoder.encode(str, "UTF-8").toLowerCase(Locale.ENGLISH);
        } catch (UnsupportedEncodingException e) {
            OLog.e(TAG, "Error in url encoding string.", e);
        }

        // URLEncoder leaves '-', '_', '.' and '*' as they are and writes spaces as '+'; these
        // replacements escape all five.
        ret = ret.replace("-", "%2d");
        ret = ret.replace("_", "%5f");
        ret = ret.replace(".", "%2e");
        ret = ret.replace("*", "%2a");
        ret = ret.replace("+", "%20");

        return ret;
    }

    /**
     * Ignores null and logs close failures instead of throwing, so a failed close in a finally
     * block cannot hide the real result.
     */
    private static void releaseClosable(Closeable c) {
        if (c == null) return;

        try {
            c.close();
        } catch (Exception e) {
            OLog.e(TAG, "Got exception during close something.", e);
        }
    }
}
