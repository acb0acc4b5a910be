/*
 * Checks how AsyncResult, Registrant and RegistrantList carry a result to a Handler under
 * Robolectric's main looper. Each test registers a Recorder and triggers one or more
 * notifications. It then drains the main looper with idle() so the queued messages are handled
 * before anything is asserted. Recorder keeps every message in arrival order, so a list index
 * shows which notification was delivered first.
 */
package com.motorola.ptt.frameworks.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegistrantListTest {

    /** Records what arrives, as the trackers' handlers read it: msg.what and the AsyncResult. */
    private static class Recorder extends Handler {
        /**
         * Both lists grow together, one entry per handled message, so index i in whats and index i
         * in results describe the same message.
         */
        final List<Integer> whats = new ArrayList<Integer>();
        final List<AsyncResult> results = new ArrayList<AsyncResult>();

        Recorder() {
            // Bound to the main looper, so the idle() helper is what runs handleMessage for these
            // messages.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
            // A message whose obj is not an AsyncResult would throw ClassCastException here, so
            // every message these tests send must carry one.
            results.add((AsyncResult) msg.obj);
        }
    }

    private static void idle() {
        // Notifications only queue messages on the main looper. Without this drain, the Recorder
        // lists would still be empty when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forMessageHandsBackTheRequestersObject() {
        // As IdenCallTracker.requestFloor: the technology rides in the request message's obj.
        Recorder h = new Recorder();
        Message m = h.obtainMessage(5, "OMICRON");
        Exception err = new Exception("floor denied");
        // Called before the send, so the message already holds the AsyncResult when it is handled;
        // the assertions expect the message's original obj to come back as userObj.
        AsyncResult.forMessage(m, null, err);
        m.sendToTarget();
        idle();

        AsyncResult ar = h.results.get(0);
        assertEquals("OMICRON", ar.userObj);
        assertNull(ar.result);
        assertSame(err, ar.exception);
    }

    @Test
    public void eachRegistrantGetsItsOwnObjAsUserObj() {
        // As IdenServiceStateTracker: one handler on two lists, told apart by the registered obj.
        Recorder h = new Recorder();
        RegistrantList ndm = new RegistrantList();
        RegistrantList xmpp = new RegistrantList();
        ndm.add(new Registrant(h, 9, "NDM"));
        xmpp.add(new Registrant(h, 9, "OMICRON"));

        // The AsyncResult's own first argument "ignored" is expected to be replaced by the
        // registrant's obj, as the first assertions show.
        xmpp.notifyRegistrants(new AsyncResult("ignored", "state", null));
        ndm.notifyResult("state2");
        idle();

        // xmpp is notified before ndm and both share one looper, so index 0 belongs to the
        // "OMICRON" registrant and index 1 to "NDM".
        assertEquals(2, h.results.size());
        assertEquals("OMICRON", h.results.get(0).userObj);
        assertEquals("state", h.results.get(0).result);
        assertEquals("NDM", h.results.get(1).userObj);
        assertEquals("state2", h.results.get(1).result);
        assertNull(h.results.get(1).exception);
    }

    @Test
    public void addUniqueReplacesAddDuplicatesRemoveDropsAllOfAHandler() {
        Recorder a = new Recorder();
        Recorder b = new Recorder();

        RegistrantList unique = new RegistrantList();
        unique.addUnique(a, 1, "first");
        // A second addUnique for the same handler replaces the first entry, so a single message
        // arrives, carrying what 2 and obj "second".
        unique.addUnique(a, 2, "second");
        unique.notifyResult("x");
        idle();
        assertEquals(1, a.whats.size());
        assertEquals(2, (int) a.whats.get(0));
        assertEquals("second", a.results.get(0).userObj);

        a.whats.clear();
        RegistrantList plain = new RegistrantList();
        plain.add(a, 3, null);
        // Plain add keeps duplicates, so these two identical entries produce two messages for a.
        plain.add(a, 3, null);
        plain.add(b, 4, null);
        plain.notifyResult("y");
        idle();
        assertEquals(2, a.whats.size());
        assertEquals(1, b.whats.size());

        a.whats.clear();
        b.whats.clear();
        // Removing handler a drops both of its entries and leaves b's entry, so only b is notified
        // of "z".
        plain.remove(a);
        plain.notifyResult("z");
        idle();
        assertEquals(0, a.whats.size());
        assertEquals(1, b.whats.size());
    }

    @Test
    public void clearedRegistrantSendsNothing() {
        // As DispatchBaseCommands.unSetOnCallRing clears its single ring registrant.
        Recorder h = new Recorder();
        Registrant ring = new Registrant(h, 8, null);
        ring.notifyRegistrant(new AsyncResult(null, "ring", null));
        // After clear, the second notify sends nothing, so only the message from the first notify
        // is counted.
        ring.clear();
        ring.notifyRegistrant(new AsyncResult(null, "ring", null));
        idle();
        assertEquals(1, h.results.size());
    }
}
