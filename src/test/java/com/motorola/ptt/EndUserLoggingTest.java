/*
 * Drives the end-user logging flow against OperatorServers. setUp puts two subscribers in the
 * directory, starts the servers and their ndm part on port 443, then brings up the phone and logs
 * alice in. The test types a code on the dialer keypad, catches the intent for the logging
 * activity and builds that activity from it, records a session that includes a call alert from the
 * second subscriber, and sends the logs twice while it toggles the HTTP service's refuseLogs flag.
 * waitFor is the shared step that lets the main looper and background threads run between checks.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import operator.HttpServices;
import operator.NdmDispatch;
import operator.OperatorServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * End-user logging from the dialer's code: a session logged while another subscriber sends a call
 * alert, then sent to the operator's log service, which first refuses it, then keeps it.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class EndUserLoggingTest {
    /**
     * Address of the second subscriber: it has its own directory entry and later acts as the
     * handset that sends the call alert.
     */
    private static final String PEER = "101*55*2208";

    /**
     * Shared by setUp, the test and tearDown, so the same servers are stopped that were started.
     */
    private OperatorServers mServers;
    private MainApp mApp;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        mServers.directory.add("ufmi=" + PEER + ",user=bob,password=ndm-b,buid=b1,caps=1851");
        mServers.start(0, 0);
        mServers.ndm.start(443, 0);
        StartProgram.phone(mServers);
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        // The app instance is read only after phone and logIn have run.
        mApp = MainApp.getInstance();
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order: the app is detached first, then the servers are stopped.
        mApp.detach();
        mServers.stop();
    }

    /**
     * Checks the condition up to 300 times, idling the main looper and sleeping 30 ms between
     * tries (about 9 s plus looper work). The final assert makes a timeout fail the test instead
     * of returning quietly.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }

    /**
     * Clicks the positive button of the most recent dialog; the cast assumes that dialog is a
     * support-library AlertDialog.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
    }

    @Test
    public void logsSentAfterARefusal() throws Exception {
        // ##33284# in the dialer, as the main screen's drawer opens it, opens the logging screen.
        Intent dial = new Intent(mApp, PrivateCallActivity.class);
        dial.putExtra("fragment_to_launch", "dialer_fragment");
        PrivateCallActivity dialer = Robolectric.buildActivity(PrivateCallActivity.class, dial)
                .setup().get();
        TableLayout keypad = (TableLayout) dialer.findViewById(R.id.dialer_keypad);
        for (char c : "##33284#".toCharArray()) {
            // Finds the key in a 3-column grid read row by row. For '#', index 11 gives row 3,
            // column 2; for '3', index 2 gives row 0, column 2.
            int key = "123456789*0#".indexOf(c);
            ((TableRow) keypad.getChildAt(key / 3)).getChildAt(key % 3).performClick();
        }
        // A one-element array lets the lambda store the matched intent.
        Intent[] opened = new Intent[1];
        waitFor(() -> {
            // Each check takes one started intent off the queue, so intents for other activities
            // are passed over until the logging activity's one appears.
            Intent i = shadowOf(mApp).getNextStartedActivity();
            if (i != null && new ComponentName(mApp, EndUserLoggingActivity.class)
                    .equals(i.getComponent())) {
                opened[0] = i;
            }
            return opened[0] != null;
        });
        // The activity is built from the captured intent, so whatever extras the dialer set reach
        // the screen.
        EndUserLoggingActivity logging = Robolectric.buildActivity(EndUserLoggingActivity.class,
                opened[0]).setup().get();

        // Start with a title and description; a call alert from the other subscriber; stop.
        ((Spinner) logging.findViewById(R.id.SpinnerFeedbackType)).setSelection(1);
        ((EditText) logging.findViewById(R.id.EditTextFeedbackBody)).setText("No alert tone");
        // Spinner position 1 is what the uploaded stanza later shows as the title. The toggle
        // starts logging, and yes() confirms its dialog.
        logging.findViewById(R.id.toggleButton2).performClick();
        yes();
        NdmDispatch.Handset peer = mServers.ndm.dispatch.handset(PEER);
        // The peer sends a call alert to alice and must receive the matching CA-ACK before the
        // test waits for the app's alert dialog.
        peer.act("CA " + StartProgram.UFMI);
        assertEquals("CA-ACK " + StartProgram.UFMI, peer.next("CA-ACK"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof IncomingCallAlertDialog);
        // The second press stops the session; its confirmation is clicked only after the service
        // has been set to refuse uploads.
        logging.findViewById(R.id.toggleButton2).performClick();

        // Send: the service refuses it, and the screen says so; Send again: it keeps the logs.
        mServers.http.refuseLogs = true;
        // Confirming here sends the logs, and the service refuses this first upload.
        yes();
        TextView status = (TextView) logging.findViewById(R.id.TextViewStatus);
        waitFor(() -> mApp.getString(R.string.send_failed).equals(status.getText().toString()));
        // The refused upload's thread ends by removing its zip, after it shows the status.
        waitFor(() -> mApp.getFilesDir().list((d, n) -> n.endsWith(".zip")).length == 0);
        // The retry goes through button2, and no dialog is confirmed in between.
        mServers.http.refuseLogs = false;
        logging.findViewById(R.id.button2).performClick();
        waitFor(() -> mApp.getString(R.string.success_send).equals(status.getText().toString()));
        // After a successful send, logging can be started again and the send button is disabled.
        assertTrue(logging.findViewById(R.id.toggleButton2).isEnabled());
        assertFalse(logging.findViewById(R.id.button2).isEnabled());

        // Only the accepted upload is recorded, so exactly one entry is expected.
        assertEquals(1, mServers.http.logUploads.size());
        HttpServices.LogUpload upload = mServers.http.logUploads.get(0);
        assertTrue(upload.stanza.contains("<title>Login problem</title>"
                + "<description>No alert tone</description>"));
        // The upload's file is a zip. Its first entry must be encrypted.log, and reading one byte
        // from it shows that the entry is not empty.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("encrypted.log", entry.getName());
        assertTrue(zip.read(new byte[1]) > 0);
    }
}
