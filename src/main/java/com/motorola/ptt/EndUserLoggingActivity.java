/*
 * Records a diagnostic log session together with user feedback and uploads it through
 * EndUserLogger. The toggle starts or stops logging. Stopping enables Send and asks whether to
 * upload now, and Send disables the controls while the upload runs. The upload result comes back
 * as an intent with a "status" extra, passed through onNewIntent and handleIntent to
 * updateLogTxStatus, which resets the controls. Views, resources, the NotificationManager and the
 * current instance are kept in static fields set in onCreate, so the static methods need onCreate
 * to have run first. Notifications all share id 0, so each one replaces the one before.
 */
package com.motorola.ptt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;

/*
 * This is the CCR logging activity.
 */
public class EndUserLoggingActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "LoggingFormActivity";

    private Spinner feedbackSpinner;

    /**
     * Set true when Send is pressed and false when updateLogTxStatus receives a status.
     */
    private static boolean sessionInProgress = false;

    /**
     * These static fields point at the views of the most recently created instance, and the static
     * status methods update them.
     */
    private static TextView statusMessage = null;

    private static ToggleButton startStopLogging;

    private static Button sendButton;

    private static NotificationManager notificationManager = null;

    private static Resources res;

    /**
     * The instance most recently created. showNotification takes its application context from
     * here.
     */
    private static EndUserLoggingActivity fa;

    private static String applicationName;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = this;
        setContentView(R.layout.end_user_debug_form);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Hides the up affordance; Back is handled by onBackPressed instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        Context c = fa.getApplicationContext();
        res = getResources();

        PackageManager pm = c.getPackageManager();
        ApplicationInfo appinfo = null;
        try {
            appinfo = pm.getApplicationInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the package lookup throws NameNotFoundException, appinfo stays null and the fixed
        // literal label is used as the notification title.
        applicationName = (String) (appinfo != null ? pm
                .getApplicationLabel(appinfo) : "MOTOTALK");

        notificationManager = (NotificationManager) c
                .getSystemService(NOTIFICATION_SERVICE);

        feedbackSpinner = (Spinner) findViewById(R.id.SpinnerFeedbackType);
        // The feedback type choices come from the feedbacktypelist array resource, and the same
        // item layout is used for the closed and dropdown views.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this, R.array.feedbacktypelist,
                        R.layout.myspinneritem);
        adapter.setDropDownViewResource(R.layout.myspinneritem);
        feedbackSpinner.setAdapter(adapter);

        statusMessage = (TextView) findViewById(R.id.TextViewStatus);

        startStopLogging = (ToggleButton) findViewById(R.id.toggleButton2);

        // The activity is the toggle's click listener, so toggle presses go to onClick below.
        startStopLogging.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.button2);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                OLog.d(TAG, "Pressed send. ");
                sessionInProgress = true;
                sendLogs();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        OLog.v(TAG, "onNewIntent");
        // Status updates reach the existing instance here when this activity receives another
        // intent.
        EndUserLoggingActivity.handleIntent(intent);
    }

    /**
     * Intents without a "status" extra are ignored. The status value selects a branch in
     * updateLogTxStatus.
     */
    public static void handleIntent(Intent intent) {
        if (intent.hasExtra("status")) {
            int status = intent.getIntExtra("status", 1);
            updateLogTxStatus(status);
        }
    }

    /**
     * Disables both Send and the toggle until updateLogTxStatus runs. That method always
     * re-enables the toggle and, for statuses 0, 1 and 3, Send as well.
     */
    public void sendLogs() {
        statusMessage.setText(R.string.logs_transfer_please_wait);
        sendButton.setEnabled(false);
        EndUserLogger.sendLog();
        startStopLogging.setEnabled(false);
        showNotification(res.getString(R.string.upload_logs));
    }

    /**
     * Cancels and then reposts notification id 0, so only the latest status is shown. Tapping it
     * opens this activity. Needs fa and notificationManager to be set by onCreate.
     */
    public static void showNotification(String status) {
        Context c = fa.getApplicationContext();

        Intent helpActivityIntent = new Intent(c,
                EndUserLoggingActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(c, 0,
                helpActivityIntent, 0);
        Notification n = new Notification.Builder(c)
                .setContentTitle(applicationName)
                .setSmallIcon(R.drawable.ccr_ic_launcher_mlink)
                .setContentText(status)
                .setContentIntent(pIntent)
                .setAutoCancel(true).getNotification();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.cancel(0);
        notificationManager.notify(0, n);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * If Send is still enabled, logs from an earlier session have not been sent, so the user is
     * asked to confirm before a new session starts. Otherwise logging starts straight away, with
     * the same steps as that dialog's Yes button.
     */
    public void startLogging() {
        notificationManager.cancel(0);
        if (sendButton.isEnabled()) {
            displayStartAlertDialog(res.getString(R.string.feedbackbutton),
                    res.getString(R.string.start_log_alert));
        } else {
            showNotification(res.getString(R.string.logging_progress));
            EditText feedbackField = (EditText) findViewById(R.id.EditTextFeedbackBody);
            String feedback = feedbackField.getText().toString();
            String feedbackType = feedbackSpinner.getSelectedItem().toString();
            statusMessage.setText(R.string.logging_progress);
            sendButton.setText(R.string.send_logs);
            sendButton.setEnabled(false);
            EndUserLogger.startLogging(feedback, feedbackType);
        }
    }

    /**
     * The toggle has already changed state when this runs. Checked means the user asked to start;
     * unchecked means stop, which enables Send and offers to upload.
     */
    public void onClick(View v) {
        if (startStopLogging.isChecked()) {
            startLogging();
        } else {
            EndUserLogger.stopLogging();
            statusMessage.setText(R.string.complete_send);
            sendButton.setEnabled(true);
            showNotification(res.getString(R.string.complete_send));
            displaySendAlertDialog(res.getString(R.string.send_logs),
                    res.getString(R.string.send_log_alert));
        }
    }

    /**
     * Yes uploads at once through sendLogs. No leaves Send enabled so the logs can be sent later.
     */
    public void displaySendAlertDialog(String PositiveButtonText,
            String message) {

        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
                .setTitle(PositiveButtonText)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                sendLogs();
                            }

                        }).create();

        myQuittingDialogBox.show();
    }

    /**
     * No unchecks the toggle again, so that the UI does not show a session that was never started.
     */
    public void displayStartAlertDialog(String PositiveButtonText,
            String message) {

        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
                .setTitle(PositiveButtonText).setMessage(message)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {

                        if (startStopLogging.isChecked()) {
                            startStopLogging.setChecked(false);
                        }
                }
        })
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                showNotification(res.getString(R.string.logging_progress));
                                EditText feedbackField = (EditText) EndUserLoggingActivity.this
                                        .findViewById(R.id.EditTextFeedbackBody);
                                String feedback = feedbackField.getText()
                                        .toString();
                                String feedbackType = feedbackSpinner
                                        .getSelectedItem().toString();
                                statusMessage
                                        .setText(R.string.logging_progress);
                                sendButton.setText(R.string.send_logs);
                                sendButton.setEnabled(false);
                                EndUserLogger.startLogging(feedback,
                                        feedbackType);

                            }
                        }).create();

        myQuittingDialogBox.show();
    }

    @Override
    public void onBackPressed() {

        // Moves the task to the background instead of finishing, so the static view references and
        // any logging session in progress are kept.
        moveTaskToBack(true);
    }

    /**
     * The toggle is re-enabled first for every status. Status 0 is a failed send, 1 a failed send
     * offered for retry with the resend label, and 2 a success with Send disabled. Status 3 leaves
     * Send enabled and the toggle unchecked and disabled again. Any other value only re-enables
     * the toggle.
     */
    public static void updateLogTxStatus(int status) {
        OLog.d(TAG, "Status came back as" + status);
        startStopLogging.setEnabled(true);
        sessionInProgress = false;
        switch (status) {
        case 0:
            sendButton.setText(R.string.send_logs);
            sendButton.setEnabled(true);
            statusMessage.setText(R.string.send_failed);

            showNotification(res
                    .getString(R.string.upload_failed));
            break;
        case 1:
            sendButton.setText(R.string.resend_logs);
            sendButton.setEnabled(true);
            statusMessage.setText(R.string.send_failed_retry);
            showNotification(res
                    .getString(R.string.upload_failed));
            break;
        case 2:
            sendButton.setText(R.string.send_logs);
            sendButton.setEnabled(false);
            statusMessage.setText(R.string.success_send);
            showNotification(res.getString(R.string.success_send));
            break;
        case 3:
            sendButton.setEnabled(true);
            if (startStopLogging.isChecked()) {
                startStopLogging.setChecked(false);
            }
            startStopLogging.setEnabled(false);
            statusMessage.setText(R.string.complete_send);
            showNotification(res.getString(R.string.complete_send));
            break;
        default:
        }
    }
}
