/*
 * Records an opt-in, time-limited trouble log and uploads it. startLogging lazily runs init,
 * rebuilds the logback configuration in memory so it writes rolling encrypted.*.log files into the
 * app files directory, tells native code the chosen level, and arms a wakeup alarm whose broadcast
 * later calls stopLogging. While logging is on, OLog and logNative copy every message into mLog.
 * sendLog zips the encrypted files under a random name, then a background thread posts the zip
 * with an XML stanza of device and user details and reports the outcome by launching
 * EndUserLoggingActivity. All state lives in static fields, and mLoggingState moves between
 * disabled, started, stopped and sending.
 */
package com.motorola.ptt.frameworks.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.util.DeviceProfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to prepare log and upload to server
 *
 * 1. Create log investigation files
 * 2. Compress log investigation files into a zip file
 * 3. Send the zip file and a stanza xml to server
 *
 */
@SuppressWarnings("deprecation")
public final class EndUserLogger {
    private static final String LOG_TAG = "EndUserLogger";
    // Log name for encrypted files:encrypted.log, encrypted.1.log, encrypted.2.log.
    private static final String ENC_LOG_NAME = "encrypted";
    // Log name for decrypted files: decrypted.log, decrypted.1.log, decrypted.2.log.
    private static final String DEC_LOG_NAME = "decrypted";
    private static final String LOG_SUFFIX = ".log";
    //Highest index of rolled-over log files
    private static final int MAX_NUM_OF_ARCHIVED_FILES = 2;
    private static final String STANZA_FILE = "stanza.xml";
    //Define default log server address
    private static final String DEFAULT_LOG_SERVER_URL =
                                          "https://metrics.logserver.example/release/receiver/receiver.php";
    // Log server response text acknowledging receipt
    private static final String SERVER_RECEIPT = "Trouble Log Server Acknowledge!";
    //Zip log and send to the server
    private static final String SERVER_LOG_FIELD_NAME  = "myFile";
    // Send the stanza xml
    private static final String SERVER_STANZA_FIELD_NAME = "xml";
    // Logging stops automatically after 2 days.
    private static final long DAY_IN_MILLIS = 2 * 24 * 60 * 60 * 1000;
    private static final String INTENT_STOP_LOGGING_ALARM = "INTENT_STOP_LOGGING_ALARM";
    /**
     * Equals Integer.MAX_VALUE, so nextInt returns 0 to 2147483646, and that number plus .zip
     * becomes the report file name.
     */
    private static final int RANDOM_GENERATOR_RANGE = 2147483647;
    /**
     * Passed to native code through setEndUserLoggingNative: 1 when the title matches the
     * feedbacktype4 string, 2 for any other title, and 0 when logging stops.
     */
    private static final int LOG_LEVEL_ALL = 1;
    private static final int LOG_LEVEL_NO_AUDIO = 2;
    private static final int LOG_LEVEL_NONE = 0;
    /**
     * Extra key under which updateUIStatus hands EndUserLoggingActivity one of the LOG_REPORT_*
     * codes below.
     */
    public static final String LOG_SENDING_STATUS = "status";
    public static final int LOG_REPORT_FAILS_NO_RETRY = 0;
    public static final int LOG_REPORT_FAILS_SHOULD_RETRY = 1;
    public static final int LOG_REPORT_SUCCESS = 2;
    public static final int LOG_REPORT_STOPPED = 3;
    public static final String LOG_FORMAT = "%s: %s";
    /**
     * Outcome of the latest upload or stop. The upload thread and the response handler write it,
     * and it is then passed to the UI.
     */
    private static int mStatus = LOG_REPORT_STOPPED;
    /**
     * OLog reads this flag before each mirrored write. It is true only between a successful
     * startLogging and the next stopLogging.
     */
    public static boolean mLoggingEnabled = false;
    /**
     * Null until init runs. Callers check mLoggingEnabled first, and that flag cannot be true
     * before startLogging has called init.
     */
    public static Logger mLog = null;
    private static Context mContext = null;
    /**
     * Holds the log files, the stanza and the zip; init sets it to the app's private files
     * directory.
     */
    private static File mLogDir;
    private static String mDescription = "N/A";
    private static File mStanza = null;
    /**
     * Points at a placeholder named temp after init and at the random-named zip after zipLogFiles;
     * both clean-up methods delete whichever it names.
     */
    private static File mReport = null;
    private static int mLogLevel = LOG_LEVEL_NONE;
    private static String mTitle = "N/A";
    /**
     * State machine: DISABLED until the first startLogging or sendLog runs init. startLogging
     * moves STOPPED to STARTED, and stopLogging moves it back. sendLog sets SENDING until a zip
     * failure or the upload thread resets it to STOPPED.
     */
    private static final int LOG_STATE_DISABLED = 0;
    private static final int LOG_STATE_LOGGING_STARTED = 1;
    private static final int LOG_STATE_LOGGING_STOPPED = 2;
    private static final int LOG_STATE_SENDING_LOG = 3;
    private static int mLoggingState = LOG_STATE_DISABLED;

    /**
     * Caches the context and file paths and registers a receiver for the stop alarm. Inside this
     * class it is reached only while the state is DISABLED, and both callers leave that state
     * right after, so they register the receiver once.
     */
    public static void init() {
        mContext = MainApp.getInstance();
        mLogDir = mContext.getFilesDir();
        mStanza = new File(mLogDir, STANZA_FILE);
        mReport = new File(mLogDir, "temp");
        mLog = LoggerFactory.getLogger(EndUserLogger.class);
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_STOP_LOGGING_ALARM);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Fired when the alarm from startLoggingTimer expires. It ends logging and shows
                // the stopped status to the user.
                if (INTENT_STOP_LOGGING_ALARM.equals(action)) {
                    OLog.d(LOG_TAG, INTENT_STOP_LOGGING_ALARM);
                    stopLogging();
                    mStatus = LOG_REPORT_STOPPED;
                    updateUIStatus(mStatus);
                }
            }
        }, filter);
    }

    /*
     * Private Methods
     */
    private static void configureLogger() {
        // Builds the logback configuration as XML text in memory, so the file paths can include
        // the runtime files directory.
        StringBuilder config = new StringBuilder();
        config.append("<configuration>");
        //Append tid custom string
        config.append("<conversionRule conversionWord=\"tid\" " +
                "converterClass=\"com.motorola.ptt.frameworks.logger.ThreadIdConverter\" />");
        //Append pid custom string
        config.append("<conversionRule conversionWord=\"pid\" " +
                "converterClass=\"com.motorola.ptt.frameworks.logger.ProcessIdConverter\" />");
        config.append("<appender name=\"file\" class=\""
                + "ch.qos.logback.core.rolling.RollingFileAppender\">");
        config.append("<file>" + mLogDir.getAbsolutePath() + "/" + ENC_LOG_NAME + LOG_SUFFIX +
                "</file>");
        config.append("<rollingPolicy class=\"ch.qos.logback.core.rolling.FixedWindowRollingPolicy"
                + "\">");
        config.append("<fileNamePattern>" + mLogDir.getAbsolutePath() + "/" + ENC_LOG_NAME +
                ".%i" + LOG_SUFFIX + "</fileNamePattern>");
        // Fixed window 1..2 with a 15MB size trigger. When encrypted.log reaches 15MB it becomes
        // encrypted.1.log, the old .1 moves to .2, and the old .2 is dropped, so at most three
        // files of about 15MB each remain.
        config.append("<minIndex>1</minIndex>");
        config.append("<maxIndex>" + String.valueOf(MAX_NUM_OF_ARCHIVED_FILES) +
                "</maxIndex>");
        config.append("</rollingPolicy>");
        config.append("<triggeringPolicy class=\"ch.qos.logback.core.rolling"
                + ".SizeBasedTriggeringPolicy\">");
        config.append("<maxFileSize>15MB</maxFileSize>");
        config.append("</triggeringPolicy>");
        config.append("<encoder>");
        // Each line holds month-day time to milliseconds, the pid and tid from the converters
        // registered above, the first letter of the level (%.-1level turns INFO into I), then the
        // message.
        config.append("<pattern>%date{MM-dd HH:mm:ss.SSS} %pid %tid %.-1level %msg%n</pattern>");
        config.append("</encoder>");
        config.append("</appender>");
        // Root level INFO passes every mirrored write, because OLog and logNative always log at
        // info.
        config.append("<root level=\"INFO\">");
        config.append("<appender-ref ref=\"file\" />");
        config.append("</root>");
        config.append("</configuration>");
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            JoranConfigurator jc = new JoranConfigurator();
            jc.setContext(lc);
            // reset removes the appenders and loggers already configured before the new
            // configuration is applied, so repeated startLogging calls do not stack file
            // appenders.
            lc.reset();
            jc.doConfigure(new ByteArrayInputStream(config.toString().getBytes()));
        } catch (JoranException je) {
            OLog.e(LOG_TAG,"init(): " + je.toString());
        }
        // Prints logback's internal status only if errors were recorded. A JoranException is
        // logged above and does not stop startLogging.
        StatusPrinter.printIfErrorsOccured(lc);
    }

    /**
     * Reads the preference as a string. Only TRUE, in any letter case, enables logging, and a
     * missing value counts as FALSE.
     */
    private static boolean isLoggingEnabled() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String isEnabled = settings.getString("preference_log_file_upload_enabled",
                "FALSE");
         if (isEnabled.equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the preference is on and logging is stopped; while started or sending
     * it changes nothing and returns false. On success it does these steps in order: wipe old
     * logs, pick the level from the title, generate a key, reconfigure logback, notify native
     * code, set the enabled flag and arm the auto-stop alarm.
     */
    public static boolean startLogging(String description, String title) {
        boolean status = false;
        if (mLoggingState == LOG_STATE_DISABLED) {
            init();
            mLoggingState = LOG_STATE_LOGGING_STOPPED;
        }
        if (isLoggingEnabled() && mLoggingState == LOG_STATE_LOGGING_STOPPED) {
            status = true;
            mDescription = description;
            mTitle = title;
            //clean up log directory
            cleanUpLog(mLogDir);
            //set logging level
            if (title.equals(mContext.getResources().getString(R.string.feedbacktype4))) {
                mLogLevel = LOG_LEVEL_ALL;
            } else {
                mLogLevel = LOG_LEVEL_NO_AUDIO;
            }
            // Runs before configureLogger, which is where the file appender is created.
            FileAppender.generateAesKey();
            configureLogger();
            NdmClient.setEndUserLoggingNative(mLogLevel);
            // Set after logback is reconfigured, so mirrored writes land in the fresh
            // encrypted.log.
            mLoggingEnabled = true;
            mLoggingState = LOG_STATE_LOGGING_STARTED;
            startLoggingTimer();
            OLog.d(LOG_TAG, "----- END USER LOGGING STARTED ----- ");
        }
        return status;
    }

    /**
     * Undoes startLogging only from the started state: it cancels the alarm, sends level 0 to
     * native code and clears the flag. Any other state returns false. The log files stay on disk
     * for sendLog.
     */
    public static boolean stopLogging() {
        boolean status = false;
        if (mLoggingState == LOG_STATE_LOGGING_STARTED) {
            status = true;
            cancelLoggingTimer();
            mLogLevel = LOG_LEVEL_NONE;
            NdmClient.setEndUserLoggingNative(mLogLevel);
            mLoggingEnabled = false;
            mLoggingState = LOG_STATE_LOGGING_STOPPED;
            OLog.d(LOG_TAG, "----- END USER LOGGING STOPPED ----- ");
        }
        return status;
    }

    private static void startLoggingTimer() {
        OLog.d(LOG_TAG, "startLoggingTimer()");
        // Using the same action, request code 0 and flags 0 lets cancelLoggingTimer rebuild a
        // PendingIntent that matches this one.
        Intent intent = new Intent(INTENT_STOP_LOGGING_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // From KitKat, set is inexact and may be delayed, so setExact is used there.
        // ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device, so the stop fires
        // 172,800,000 ms after start even if the phone sleeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              (SystemClock.elapsedRealtime() + DAY_IN_MILLIS), pendingIntent);
        } else {
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              (SystemClock.elapsedRealtime() + DAY_IN_MILLIS), pendingIntent);
        }
    }

    private static void cancelLoggingTimer() {
        OLog.d(LOG_TAG, "cancelLoggingTimer()");
        Intent intent = new Intent(INTENT_STOP_LOGGING_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel removes any alarm whose intent matches this action. Cancelling the
        // PendingIntent itself also releases it from the system.
        mgr.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Send log to the network/server
     * @return always true.
     */
    public static boolean sendLog(){
        OLog.d(LOG_TAG, "sendLog() called. mLoggingState = " + mLoggingState);
        boolean status = true;
        if (mLoggingState == LOG_STATE_DISABLED) {
            init();
            mLoggingState = LOG_STATE_LOGGING_STOPPED;
        }
        mLoggingState = LOG_STATE_SENDING_LOG;
        // Always true right after the assignment above. The check after zipping is what separates
        // a zip failure from success.
        if (mLoggingState == LOG_STATE_SENDING_LOG) {
            try {
                zipLogFiles();
            } catch (IOException ioe) {
                OLog.e(LOG_TAG, "Zipping: " + ioe.toString());
                mLoggingState = LOG_STATE_LOGGING_STOPPED;
            }
        }
        if (mLoggingState == LOG_STATE_SENDING_LOG) {
            pushLogToServer();
        } else {
            updateUIStatus(LOG_REPORT_FAILS_NO_RETRY);
        }
        return status;
    }

    /**
     * Clean PTT generated log files (both encrypted and decrypted)
     */
    private static void cleanUpLog(File folder)
    {
        // Matches by prefix, so encrypted.log, encrypted.1.log, encrypted.2.log and any
        // decrypted.* file go, along with stanza.xml; other files in the folder stay.
        File[] listOfFiles = folder.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            File file = new File(folder,listOfFiles[i].getName());
            String fn = file.getName();
            if (fn.startsWith(ENC_LOG_NAME) || fn.startsWith(DEC_LOG_NAME)
                || fn.equals(STANZA_FILE)) {
                file.delete();
            }
        }
        // mReport names the temp placeholder or the last zip, whichever was set most recently.
        if (mReport.exists()) {
            mReport.delete();
        }
    }

    /**
     * Clean decrypted log files
     */
    private static void cleanUpDecryptedLog(File folder)
    {
        // Keeps the encrypted files, so a later sendLog can still zip them. It removes decrypted
        // files, the stanza and the uploaded zip.
        File[] listOfFiles = folder.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            File file = new File(folder,listOfFiles[i].getName());
            if (file.getName().startsWith(DEC_LOG_NAME) || file.getName().equals(STANZA_FILE)) {
                file.delete();
            }
        }
        if (mReport.exists()) {
            mReport.delete();
        }
    }

    /**
     * Send out file to the log server by HTTP Multi-Part
     */
    private static void pushLogToServer() {
        // Runs on a new thread because Android does not allow network calls on the main thread.
        Runnable runnable = new Runnable(){
            public void run(){
                String stanza = generateStanza();
                // Default outcome if the handler never runs. The handler overwrites it when a
                // response arrives, and the catch below turns any exception into SHOULD_RETRY.
                mStatus = LOG_REPORT_FAILS_NO_RETRY;
                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);
                    MultipartEntity multipartEntity = new MultipartEntity(
                            HttpMultipartMode.BROWSER_COMPATIBLE);
                    multipartEntity.addPart(SERVER_STANZA_FIELD_NAME,
                            new StringBody(stanza));
                    // The stanza part is always sent. The zip part is added only if the file
                    // exists, so a request can carry the stanza alone.
                    if (mReport.exists()) {
                        multipartEntity.addPart(SERVER_LOG_FIELD_NAME, new FileBody(mReport));
                    }
                    SharedPreferences settings =
                            PreferenceManager.getDefaultSharedPreferences(mContext);
                    // An address stored in the preferences overrides the default receiver.
                    String serverUrl = settings.getString(
                            "preference_log_file_server_address",
                            DEFAULT_LOG_SERVER_URL);
                    HttpPost httppost = new HttpPost(serverUrl);
                    httppost.setEntity(multipartEntity);
                    httpClient.execute(httppost, new PushLogToServerResponseHandler());
                } catch (Exception e) {
                    mStatus = LOG_REPORT_FAILS_SHOULD_RETRY;
                    OLog.e(LOG_TAG,"pushLogToServer(): " + e.getLocalizedMessage());
                } finally {
                    // Runs after success or failure. The user always sees a status, the state
                    // returns to STOPPED so logging can start again, and the zip and decrypted
                    // files are removed.
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                    }
                    updateUIStatus(mStatus);
                    mLoggingState = LOG_STATE_LOGGING_STOPPED;
                    cleanUpDecryptedLog(mLogDir);
                    OLog.d(LOG_TAG,"pushLogToServer() status: " + mStatus);
                }
            }
        };
        new Thread(runnable).start();
    }

    private static void updateUIStatus(int status) {
        if (mContext != null) {
            Intent intent = null;
            // Reports the status by launching EndUserLoggingActivity. FLAG_ACTIVITY_NEW_TASK is
            // required when an activity is started from a non-activity context.
            intent = new Intent(mContext, EndUserLoggingActivity.class);
            intent.putExtra(LOG_SENDING_STATUS, status);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            // Only reached when init has not yet set the context.
            mStatus = LOG_REPORT_FAILS_NO_RETRY;
            OLog.e(LOG_TAG,"updateSendingStatus() fails due to null context. ");
        }
    }

    /**
     * Preparing stanza xml, sent to server along with the zipped log file.
     * @return Stanza XML string
     */
    private static String generateStanza() {
        String appVer = "";
        String manuf;
        String hwModel;
        String osVer;
        String appVerElement;
        String svrAddr;
        String userId;
        String timeStamp;
        String tz;
        String title;
        String description;
        String stanza = "";
        // Gathers the user id, local time and offset, app version, server, device and OS fields,
        // then wraps each in its element in a fixed order.
        String myUfmi = MainApp.getInstance().getIpDispatch().getDispatchId();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date date = calendar.getTime();
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sformat.format(date);   // Get date/time string in yyyy-MM-dd HH:mm:ss format.
        SimpleDateFormat sformat1 = new SimpleDateFormat("ZZZ");
        String timeZone = sformat1.format(date);  // Get timezone offset string such as +0100.
        // Data from Android API.
        try {
            // appVer stays empty if the package lookup fails.
            appVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).
                    versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            OLog.e(LOG_TAG, "generateStanza(): " + nnfe.toString());
        }
        String digServerAddress = "";
        // The svr-addr element stays empty when no NDM account is current.
        if(NdmAccount.getCurrentNdmAccount() != null) {
            digServerAddress= NdmAccount.getCurrentNdmAccount().getServer();
        }
        //Data from DeviceProfile
        hwModel = "<hw-model>" + DeviceProfile.getModel() + "</hw-model>";
        manuf = "<manuf>" + DeviceProfile.getManufacturer() + "</manuf>";
        //Data from Android API
        osVer = "<os-ver>" + Build.VERSION.RELEASE + "</os-ver>";
        // Data from the package manager and the current NDM account.
        appVerElement = "<app-ver>" + appVer + "</app-ver>";
        svrAddr = "<svr-addr>" + digServerAddress + "</svr-addr>";
        //Data from IpDispatch
        userId = "<user-id>" + myUfmi + "</user-id>";
        // Data from Android API
        timeStamp = "<time-stamp>" + time + "</time-stamp>";
        tz = "<tz>" + timeZone + "</tz>";
        //Data from Operator input
        String parsedTitle = mTitle.replaceAll("[^a-zA-Z0-9_]", " ");
        title =  "<title>" + parsedTitle + "</title>";
        String parsedDescription = mDescription.replaceAll("[^a-zA-Z0-9_]", " ");
        description = "<description>" + parsedDescription + "</description>";
        StringBuilder stanzaOut = new StringBuilder();
        stanzaOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        stanzaOut.append("<trouble-log-standard  ver=\"1\" mode=\"OP\">");
        stanzaOut.append(hwModel + manuf + "<os-platform>ANDROID</os-platform>"
                + osVer + appVerElement + svrAddr + userId + timeStamp + tz + title + description);
        stanzaOut.append("</trouble-log-standard>");
        stanza = stanzaOut.toString();
        return stanza;
    }

    private static void zipLogFiles() throws IOException {
        byte[] buffer = new byte[8192];
        ZipOutputStream zos = null;
        FileInputStream in = null;
        // For example, 48213 gives 48213.zip. mReport points at this zip until a clean-up deletes
        // it.
        int randomInt = new Random().nextInt(RANDOM_GENERATOR_RANGE);
        mReport = new File(mLogDir, String.valueOf(randomInt) + ".zip");
        // createNewFile does nothing if the name already exists, and the FileOutputStream below
        // truncates the file either way.
        mReport.createNewFile();
        try {
            zos = new ZipOutputStream(new FileOutputStream(mReport));
            File[] listOfFiles = mLogDir.listFiles();
            for (File file : listOfFiles) {
                // Only encrypted.* files are added; decrypted files and the stanza are never
                // zipped.
                if (file.getName().startsWith(ENC_LOG_NAME)) {
                    try {
                        in = new FileInputStream(file);
                        // The entry name is the path relative to mLogDir: dropping the directory
                        // path and its separator turns <dir>/encrypted.1.log into encrypted.1.log.
                        ZipEntry ze = new ZipEntry(file.getPath().
                                substring(mLogDir.getPath().length() + 1));
                        zos.putNextEntry(ze);
                        int len;
                        // Copies in 8 KB chunks until read returns -1 at end of file. Each
                        // putNextEntry closes the previous entry, and zos.close finishes the
                        // archive.
                        while (-1 !=(len=in.read(buffer))) {
                            zos.write(buffer, 0, len);
                        }
                    } finally {
                        // Each input is closed right after it is copied, even if a write throws.
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            }
        } finally {
            if (zos != null) {
                zos.close();
            }
        }
    }

    /**
     * Entry point for native log lines. It writes "tag: msg" at info only while end-user logging
     * is on; for example, tag ABC and message x give "ABC: x".
     */
    public static void logNative(String tag, String logString) {
        if (mLoggingEnabled == true) {
            mLog.info(String.format(LOG_FORMAT, tag, logString));
        }
    }
    /*
     * HttpResponseHandler class
     */
    private static class PushLogToServerResponseHandler implements ResponseHandler<Object> {
        @Override
        public Object handleResponse(HttpResponse r)
                                   throws ClientProtocolException, IOException {
            // Reads the whole body as a string and counts the upload as received only if the
            // acknowledgement text appears anywhere in it. Any other body, whatever the HTTP
            // status, is a no-retry failure. The returned null is not used.
            HttpEntity re = r.getEntity();
            String str = EntityUtils.toString(re);
            if (str.contains(SERVER_RECEIPT)) {
                mStatus = LOG_REPORT_SUCCESS;
            } else {
                mStatus = LOG_REPORT_FAILS_NO_RETRY;
            }
            OLog.d(LOG_TAG, "PushLogToServerResponseHandler(): " + str + " Status: " + mStatus);
            return null;
        }
    }
}
