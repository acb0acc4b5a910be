/*
 * Exercises crowd calls, full-duplex calls and incoming call alerts between the app, logged in
 * through NDM, and two other subscribers. Those subscribers' OmicronCallTest handsets connect
 * directly to OperatorServers' XMPP port. The handsets record what the call service sends them,
 * and next waits for a named element, so each test checks a call by the stanzas its peers see. The
 * app side is driven through its activities, running the main looper after each step. Waits poll
 * in 50 ms steps with a bounded number of rounds.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronCallTest;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import operator.OperatorServers;
import operator.PttService;

import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Crowd and full-duplex calls, and an incoming call alert, from the README's start. */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class CallJobsTest {

    /**
     * UFMI of the first handset. Private calls in these tests dial it.
     */
    private static final String BOB = "101*55*2208";
    private static final String CAROL = "101*55*2209";

    private OperatorServers mServers;
    private OmicronCallTest.Handset mBob;
    private OmicronCallTest.Handset mCarol;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        // The handsets log in with XMPP passwords, not NDM credentials.
        mServers.directory.add("ufmi=" + BOB + ",xmppPassword=secret-b");
        mServers.directory.add("ufmi=" + CAROL + ",xmppPassword=secret-c");
        mServers.start(0, 0);
        mServers.ndm.start(443, 0);
        // Created after start, because the handsets need the XMPP port the servers opened.
        mBob = new OmicronCallTest.Handset(mServers.xmpp.port(), BOB, "secret-b");
        mCarol = new OmicronCallTest.Handset(mServers.xmpp.port(), CAROL, "secret-c");
        StartProgram.phone(mServers);
    }

    @After
    public void tearDown() {
        mBob.conn.disconnect();
        mCarol.conn.disconnect();
        // The handsets disconnect and the app detaches before the servers stop.
        MainApp.getInstance().detach();
        mServers.stop();
    }

    @Test
    public void crowdCallPagesEveryMember() throws Exception {
        // A crowd owned by the app's UFMI with both handsets as members, created on the server
        // before login. The loop below waits until the app's CrowdDAO holds it.
        PttService.Crowd crowd = mServers.ptt.createCrowd(StartProgram.UFMI, "Team",
                Arrays.asList(BOB, CAROL));
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        // The user opens the crowd once the app lists it.
        for (int i = 0; i < 100 && new CrowdDAO().getCrowd(MainApp.getInstance(), crowd.id,
                false) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent intent = new Intent(MainApp.getInstance(), PrivateCallActivity.class)
                .putExtra("is_crowd", true).putExtra("address", crowd.id);
        PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View ptt = call.findViewById(R.id.ptt_call_button);
        // Both touch events share this downTime; the up event differs only in its event time.
        long now = SystemClock.uptimeMillis();
        // Pressing the PTT button starts the call, and both members are paged with the crowd id.
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mBob.next("cc-page2").contains(crowd.id));
        assertTrue(mCarol.next("cc-page2").contains(crowd.id));
        // The app's user holds the floor, lets go, and a member takes it.
        assertTrue(mBob.next("floor").contains("state='listening'"));
        // The up event two seconds after the down releases the floor.
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // mCarol first reads the listening notice sent when the app took the floor, then open once
        // it was released.
        assertTrue(mCarol.next("floor").contains("state='listening'"));
        assertTrue(mCarol.next("floor").contains("state='open'"));
        // mCarol requests the floor on its session. mBob then sees open, from the app's release,
        // followed by listening once mCarol holds the floor.
        mCarol.sendToService("req-floor", mCarol.sid);
        assertTrue(mBob.next("floor").contains("state='open'"));
        assertTrue(mBob.next("floor").contains("state='listening'"));
    }

    @Test
    public void fullDuplexCallStaysUpAndTheNextOneIsOffered() throws Exception {
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        Intent intent = new Intent(MainApp.getInstance(), PrivateCallActivity.class)
                .putExtra("address", BOB);
        PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        call.expandControlMenu();
        call.findViewById(R.id.fd_phone_button).performClick();
        call.findViewById(R.id.send_fd_button).performClick();
        // The page that reaches the peer is marked full duplex, and the floor moves to the fd
        // state.
        assertTrue(mBob.next("pc-page").contains("fd='true'"));
        assertTrue(mBob.next("floor").contains("state='fd'"));
        Intent fd = null;
        // Polls for about five seconds for the activity the call screen starts, which is then
        // built as the full-duplex screen.
        for (int i = 0; i < 100 && fd == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            fd = shadowOf(call).getNextStartedActivity();
            Thread.sleep(50);
        }
        Robolectric.buildActivity(FullDuplexActivity.class, fd).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The call stays up until the peer ends it.
        assertNull(mBob.received.poll(3, TimeUnit.SECONDS));
        // The peer aborts on its session. The loop then waits for the app's call state to reach
        // IDLE_OR_DISCONNECTED.
        mBob.sendToService("abort", mBob.sid);
        for (int i = 0; i < 100 && MainApp.getInstance().getMainServiceBinder()
                .getDispatchDetailState() != DispatchCall.State.IDLE_OR_DISCONNECTED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The peer's full-duplex call is then offered to the app.
        mBob.conn.sendIqRequestAndWaitForResponse(new Request("pc", "target", StartProgram.UFMI
                + "@" + OperatorServers.DOMAIN, "fd", "true", "relay", "127.0.0.1:3478"));
        // Three seconds with nothing new at the peer give the offer time to reach the app; the
        // looper then runs so the app handles it.
        assertNull(mBob.received.poll(3, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // A state other than idle shows that the app took up the offered call.
        assertNotEquals(DispatchCall.State.IDLE_OR_DISCONNECTED,
                MainApp.getInstance().getMainServiceBinder().getDispatchDetailState());
        // The user accepts it on the full-duplex screen.
        Intent offered;
        // Skips started activities until the full-duplex screen. It is a do-while because at least
        // one intent must be read.
        do {
            offered = shadowOf(MainApp.getInstance()).getNextStartedActivity();
        } while (!FullDuplexActivity.class.getName().equals(offered.getComponent().getClassName()));
        FullDuplexActivity screen = Robolectric.buildActivity(FullDuplexActivity.class, offered)
                .setup().get();
        ((ViewGroup) screen.findViewById(R.id.fd_receivecall)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the first child of the receive area accepts the call, and the peer's floor goes
        // to fd.
        assertTrue(mBob.next("floor").contains("state='fd'"));
    }

    @Test
    public void incomingCallAlertIsDismissed() throws Exception {
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        Dialog alert = callAlertFromBob();
        assertTrue(alert.isShowing());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button dismisses the alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void incomingCallAlertWithNoRepeatIsDismissed() throws Exception {
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        // The first alert duration the call alert settings offer: 0 ms, the tone plays once.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putInt("alertdurationId", 0).commit();
        // With the duration set to 0, the same dismissal must still close the alert.
        Dialog alert = callAlertFromBob();
        assertTrue(alert.isShowing());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    /** The second subscriber sends a call alert; the dialog the app shows for it. */
    private Dialog callAlertFromBob() throws Exception {
        // Sent asynchronously, so the handset does not wait for the service's answer while the
        // loop below waits for the app's dialog.
        mBob.conn.sendIqRequestAsync(new Request("ca", "target", StartProgram.UFMI + "@"
                + OperatorServers.DOMAIN));
        Dialog alert = null;
        // Up to 200 rounds of 50 ms, about ten seconds. On timeout it returns whatever dialog is
        // latest, and the caller's isShowing check decides.
        for (int i = 0; i < 200 && !(alert instanceof IncomingCallAlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            alert = ShadowDialog.getLatestDialog();
            Thread.sleep(50);
        }
        return alert;
    }

    /** A request of the second subscriber's handset to the call service. */
    private static final class Request extends IQ {
        /**
         * Attribute names and values in alternating order: name, value, name, value.
         */
        private final String[] mAttrs;

        Request(String element, String... attrs) throws Exception {
            // The element's name and the namespace omic1.
            super(element, "omic1");
            mAttrs = attrs;
            // Requests are set IQs addressed to the call service.
            setType(IQ.Type.set);
            setTo(JidCreate.from(PttService.CALL_SERVICE));
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
                IQChildElementXmlStringBuilder xml) {
            // Reads the pairs two at a time. For example, Request("ca", "target", jid) writes an
            // empty ca element with target set to jid. An odd count throws at the last name.
            for (int i = 0; i < mAttrs.length; i += 2) {
                xml.attribute(mAttrs[i], mAttrs[i + 1]);
            }
            // There is no child content, so the element is written self-closing.
            xml.setEmptyElement();
            return xml;
        }
    }
}
