/*
 * Checks NDM calls between this phone and one other subscriber. Before each test the local
 * operator servers are started with this phone and the peer, and the peer is made a member of talk
 * group 12. The app is then logged in until MainService reports NDM in service, and after each
 * test the app is detached and the servers stopped. The peer is driven through an
 * NdmDispatch.Handset: next(kind) waits for the next line of that kind sent to it, and act(line)
 * makes it send one. Helpers wait on conditions while idling the main looper, capture the call
 * screen the app starts, and type groups on the dialer keypad.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import operator.NdmDispatch;
import operator.OperatorServers;

/**
 * NDM signalling through MainService and NdmRil, the engine stand-in (libvoiceclient) and the NDM
 * dispatch stand-in, which acts for the other subscriber: joining talk group 12 and a group call
 * on it, a private call and a call alert to another subscriber, the same from it to this phone,
 * and a join of a group the operator does not hold.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class NdmCallsTest {
    /**
     * This phone's UFMI, which the IP dispatch must also report as its id after login.
     */
    private static final String ME = StartProgram.UFMI;
    private static final String PEER = "101*55*2208";

    private OperatorServers mServers;
    private MainApp mApp;
    /**
     * The tests press PTT and dial alerts through this binder rather than through the UI.
     */
    private MainService.MainServiceBinder mBinder;

    /** From the README's start: the user logs in; the account registers over NDM. */
    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=" + ME + ",user=alice,password=ndm-a,buid=b1");
        // an NDM-only handset: private calls to it go over NDM
        mServers.directory.add("ufmi=" + PEER + ",user=bob,password=ndm-b,buid=b1,caps=1851");
        // Membership of group 12 is what causes the peer to be paged by the group call.
        mServers.directory.addTalkgroup("12:" + PEER);
        mServers.start(0, 0);
        mServers.ndm.start(443, 0);
        StartProgram.phone(mServers);
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        mApp = MainApp.getInstance();
        mBinder = mApp.getMainServiceBinder();
        // Every test starts from NDM in service with the right dispatch id, so a failed login
        // stops the test here.
        assertTrue(mBinder.isInService(Dispatch.Technology.NDM));
        assertEquals(ME, mApp.getIpDispatch().getDispatchId());
    }

    @After
    public void tearDown() {
        mApp.detach();
        mServers.stop();
    }

    /** Runs the main looper until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked for up to 300 × 30 ms ≈ 9 s, with the main looper idled each
        // round. It is checked once more after the loop, so a timeout fails the test instead of
        // passing silently.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }

    private void waitForState(Dispatch.DispatchState state) throws Exception {
        waitFor(() -> mApp.getIpDispatch().getDispatchState() == state);
    }

    private void waitForCall(DispatchCall.State state) throws Exception {
        waitFor(() -> mApp.getIpDispatch().getForegroundDispatchCall().getState() == state);
    }

    /** The call screen the app opened for that address. */
    private PrivateCallActivity callScreen(String address) throws Exception {
        // A one-element array is used because the lambda can only capture effectively final
        // locals. Started intents for other addresses are drained and dropped while the wait goes
        // on.
        Intent[] screen = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(mApp).getNextStartedActivity();
            if (i != null && address.equals(i.getStringExtra("address"))) {
                screen[0] = i;
            }
            return screen[0] != null;
        });
        assertEquals(PrivateCallActivity.class.getName(), screen[0].getComponent().getClassName());
        return Robolectric.buildActivity(PrivateCallActivity.class, screen[0]).setup().get();
    }

    /** Types the group in the call screen's dialer and presses join. */
    private void joinInDialer(String group) {
        Intent intent = new Intent(mApp, PrivateCallActivity.class);
        intent.putExtra("fragment_to_launch", "dialer_fragment");
        PrivateCallActivity dialer = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                .setup().get();
        TableLayout keypad = (TableLayout) dialer.findViewById(R.id.dialer_keypad);
        for (char c : group.toCharArray()) {
            // The lookup string lists the keys row by row, three per row, so the index gives the
            // row and the column. For example, '#' has index 11, which is row 3, column 2, and '2'
            // has index 1, which is row 0, column 1. Every character passed in must be on the
            // keypad.
            int key = "123456789*0#".indexOf(c);
            ((TableRow) keypad.getChildAt(key / 3)).getChildAt(key % 3).performClick();
        }
        // On the dialer screen, this button submits the typed group as a join.
        dialer.findViewById(R.id.ptt_alert_button).performClick();
    }

    private static void expect(NdmDispatch.Handset peer, String line) throws Exception {
        // The first word of the expected line selects which kind of line to wait for, and the
        // whole line must then match. For example, "OPEN" waits for the next OPEN line and
        // requires nothing after it.
        assertEquals(line, peer.next(line.split(" ")[0]));
    }

    @Test
    public void talkGroupPrivateCallAndAlertBothWays() throws Exception {
        NdmDispatch.Handset peer = mServers.ndm.dispatch.handset(PEER);

        // Join #12: the operator holds it; the app's message, and the group is joined.
        joinInDialer("#12");
        waitFor(() -> mBinder.getCurrentJoinedTgId() == 12);
        // The join is checked on the server side too, through the affiliation recorded for this
        // phone.
        assertEquals(12, mServers.ndm.dispatch.affiliation(ME));
        assertEquals(mApp.getString(R.string.msg_successfully_joined),
                ShadowToast.getTextOfLatestToast());

        // PTT on #12: the member is paged and hears this phone; release, and the hang time ends it.
        assertTrue(mBinder.processPttKeyEvent(KeyEvent.ACTION_DOWN, "#12"));
        expect(peer, "PAGE-GC 12 " + ME);
        expect(peer, "LOCKED " + ME);
        waitForCall(DispatchCall.State.TALKING);
        mBinder.processPttKeyEvent(KeyEvent.ACTION_UP, "#12");
        expect(peer, "OPEN");
        waitForCall(DispatchCall.State.TALK_INHIBIT);
        // The looper's clock is pushed 5 s ahead so that delayed work for ending the group call
        // runs without real waiting.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        expect(peer, "END 128");
        waitForState(Dispatch.DispatchState.IDLE);

        // A private call and a call alert to the other subscriber over NDM.
        assertTrue(mBinder.processPttKeyEvent(KeyEvent.ACTION_DOWN, PEER));
        expect(peer, "PAGE-PC " + ME);
        expect(peer, "LOCKED " + ME);
        waitForCall(DispatchCall.State.TALKING);
        mBinder.processPttKeyEvent(KeyEvent.ACTION_UP, PEER);
        expect(peer, "OPEN");
        // The peer asks for the floor, the app must grant it, and the peer's release leaves the
        // app in LISTEN_INHIBIT.
        peer.act("FLOOR-REQ");
        expect(peer, "GRANT");
        peer.act("FLOOR-REL");
        waitForCall(DispatchCall.State.LISTEN_INHIBIT);
        // This time the clock is pushed 7 s ahead before the peer must see the call end.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        expect(peer, "END 128");
        waitForState(Dispatch.DispatchState.IDLE);
        assertTrue(mBinder.dialCallAlert(PEER));
        expect(peer, "PAGE-CA " + ME);
        // The peer's answer (CA-ACK) reaches the app, which says the alert was sent.
        waitFor(() -> (mApp.getString(R.string.alert_successful_toast) + PEER)
                .equals(ShadowToast.getTextOfLatestToast()));
        waitForState(Dispatch.DispatchState.IDLE);

        // From the other subscriber: a group call, a private call and a call alert reach the app.
        peer.act("AFFIL 12");
        peer.act("GC");
        assertEquals("#12", callScreen("#12").getPrivateCallNumber());
        waitForCall(DispatchCall.State.LISTENING);
        peer.act("END");
        waitForState(Dispatch.DispatchState.IDLE);
        // For an incoming private call, the app grants the peer the floor before opening the call
        // screen for the peer's address.
        peer.act("PC " + ME);
        expect(peer, "GRANT");
        assertEquals(PEER, callScreen(PEER).getPrivateCallNumber());
        waitForCall(DispatchCall.State.LISTENING);
        peer.act("END");
        waitForState(Dispatch.DispatchState.IDLE);
        peer.act("CA " + ME);
        expect(peer, "CA-ACK " + ME);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof IncomingCallAlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        // A group the operator does not hold: refused, with the app's message.
        joinInDialer("#99");
        waitFor(() -> mApp.getString(R.string.msg_unable_to_join)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, mServers.ndm.dispatch.affiliation(ME));
    }

    @Test
    public void callAlertToAddressWithEmptyPartIsRefusedAndNdmGoesOn() throws Exception {
        NdmDispatch.Handset peer = mServers.ndm.dispatch.handset(PEER);

        // "101**2208" as typed on the keypad: three parts, one of them empty.
        mBinder.dialCallAlert("101**2208");
        waitForState(Dispatch.DispatchState.IDLE);
        assertTrue(mBinder.dialCallAlert(PEER));
        expect(peer, "PAGE-CA " + ME);
    }

}
