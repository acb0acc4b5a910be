/*
 * Runs a private call end to end with sharing of the phone's own location switched on and then
 * off. The local operator servers are started, the emulated LocationManager is given a GPS fix,
 * and the app is brought to a logged-in state. A second XMPP handset then connects as the peer and
 * queues every stanza that carries a location. talk() holds PTT on the call screen and polls that
 * queue, and endCall() ends the call and waits for PTT to go off. The first call must deliver the
 * fix's coordinates and the second must deliver none. The finally block releases the peer, the app
 * and the servers even when an assertion fails.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronCallTest;
import com.motorola.ptt.util.PttUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Sharing the own location in a private call, from the start with a GPS fix on the phone: the
 * user opens the conversation with a peer (a second subscriber on the XMPP stand-in), turns
 * sharing on and presses PTT, and the peer receives the position; with sharing off nothing is
 * sent.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class LocationSharingTest {
    /**
     * The second subscriber's address. The directory gives it only an XMPP password, and it serves
     * both as the Handset's login and as the call screen's "address" extra.
     */
    private static final String PEER = "101*55*2208";

    @Test
    public void ownLocationReachesThePeerOnlyWhileSharing() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.directory.add("ufmi=" + PEER + ",xmppPassword=secret-b");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        OmicronCallTest.Handset peer = null;
        try {
            MainApp app = MainApp.getInstance();
            // Both timestamps are set to the current clocks so that the fix does not carry zero
            // times.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8584);
            fix.setLongitude(2.2945);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The fix is simulated before the phone starts and logs in, so it is already available
            // when sharing is turned on.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(fix);
            StartProgram.phone(servers);
            StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            // The peer connects only after login and uses the XMPP port the servers actually
            // bound.
            peer = new OmicronCallTest.Handset(servers.xmpp.port(), PEER, "secret-b");
            BlockingQueue<String> locations = new LinkedBlockingQueue<String>();
            // The filter queues only stanzas whose XML contains "<location ", and it stores them
            // as strings so the assertions can search their attributes. The listener runs on the
            // connection's thread, which is why a blocking queue is used.
            peer.conn.addAsyncStanzaListener(s -> locations.add(s.toXML().toString()),
                    s -> s.toXML().toString().contains("<location "));

            // The conversation with the peer; the location icon turns sharing on once the user
            // grants the permission the app asks for.
            Intent intent = new Intent(app, PrivateCallActivity.class).putExtra("address", PEER);
            // setup() takes the activity to resumed, and idling the main looper then runs the work
            // it posted before the icon is clicked.
            PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The first click asks for sharing, which only takes effect once grantAsked answers
            // the permission request.
            call.findViewById(R.id.locationPhoto).performClick();
            StartProgram.grantAsked(call);
            String sent = talk(call, peer, locations);
            assertNotNull("no location sent", sent);
            // The stanza itself is the failure message, and both attributes must carry exactly the
            // fix's digits.
            assertTrue(sent, sent.contains("lat='48.8584'") && sent.contains("long='2.2945'"));

            // The user ends the call and turns sharing off: the next call sends nothing.
            endCall(call, peer);
            // The call has been ended, so this second click turns sharing off before the next
            // call.
            call.findViewById(R.id.locationPhoto).performClick();
            // talk() returns null when no location arrives within its wait of about 40 × 50 ms = 2
            // s.
            assertNull(talk(call, peer, locations));
            endCall(call, peer);
        } finally {
            if (peer != null) {
                peer.conn.disconnect();
            }
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    /** The user ends the call and the call screen goes idle. */
    private static void endCall(PrivateCallActivity call, OmicronCallTest.Handset peer)
            throws Exception {
        // The alert button on this screen ends the call, and the peer must then see an "end"
        // before the wait for PTT begins.
        call.findViewById(R.id.ptt_alert_button).performClick();
        peer.next("end");
        // This waits up to 200 × 50 ms = 10 s for PTT to go off, idling the main looper each
        // round. It does not assert, so a call that never ends surfaces in the next step.
        for (int i = 0; i < 200 && PttUtils.isPttOn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** PTT held until the peer hears the user, then let go; the location the peer got. */
    private static String talk(PrivateCallActivity call, OmicronCallTest.Handset peer,
            BlockingQueue<String> locations) throws Exception {
        View ptt = call.findViewById(R.id.ptt_call_button);
        // Both events share `now` as their down time, which makes them one gesture. The up event's
        // time of now + 2000 records a 2 s press without any real waiting.
        long now = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The peer must be listening before the wait for a location begins. A location that
        // arrives during this step stays in the queue and is picked up below.
        assertTrue(peer.next("floor").contains("state='listening'"));
        String location = null;
        // Up to 40 rounds are made, each idling the looper and then waiting 50 ms. The loop stops
        // at the first location, and any later ones stay queued.
        for (int i = 0; i < 40 && location == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            location = locations.poll(50, TimeUnit.MILLISECONDS);
        }
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }
}
