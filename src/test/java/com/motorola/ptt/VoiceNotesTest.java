package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.util.VoicenoteUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operator.OperatorServers;
import operator.PttService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Voice notes in the conversation with a peer, as a user works them against the stand-ins: a
 * note the peer sent plays to its end with the time following; a note recorded for 3 s is posted
 * to the voice-note service and reaches the peer; one under a second is refused; one the peer's
 * phone does not take is reported failed.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class VoiceNotesTest {
    /**
     * Bare UFMI; the XMPP address is formed by appending DOMAIN.
     */
    private static final String ME = StartProgram.UFMI;
    /**
     * Matches bob's directory entry in servers(); peer() logs in with this name and bob's
     * xmppPassword.
     */
    private static final String PEER = "101*55*2208";
    private static final String DOMAIN = "@" + OperatorServers.DOMAIN;

    @Test
    public void voiceNotes() throws Exception {
        OperatorServers servers = servers();
        XMPPTCPConnection peer = null;
        try {
            PrivateCallActivity conversation = loginAndOpenConversation(servers).get();
            // The peer is online and takes the notes paged to it.
            final BlockingQueue<String> paged = new LinkedBlockingQueue<String>();
            peer = peer(servers);
            // Async handler for set IQs named content-page in namespace ocontent1; the regex
            // accepts the quote after cid= either literal or XML-escaped, and an empty string is
            // queued when no cid is found, so a page still shows as arrived.
            peer.registerIQRequestHandler(new AbstractIqRequestHandler("content-page", "ocontent1",
                    IQ.Type.set, IQRequestHandler.Mode.async) {
                @Override
                public IQ handleIQRequest(IQ page) {
                    Matcher cid = Pattern.compile("cid=(&apos;|')(\\w+)").matcher(page.toXML());
                    paged.add(cid.find() ? cid.group(2) : "");
                    return IQ.createResultIQ(page);
                }
            });

            // A note the peer sends (2 s of 20 ms frames) is listed, and plays to its end.
            byte[] received = new byte[4800];
            // 4800 bytes of a small sine wave: at 48-byte frames of 20 ms for vhd, 4800 / 48 = 100
            // frames, 100 * 20 = 2000 ms, which is the 0:02 asserted below.
            for (int i = 0; i < received.length; i++) {
                received[i] = (byte) (40 * Math.sin(i / 3.0));
            }
            servers.ptt.postNote(PEER + DOMAIN, Collections.singletonList(ME + DOMAIN), "vhd",
                    Base64.encodeToString(received, Base64.NO_WRAP));
            View play = null;
            // Up to 200 steps of 50 ms, about 10 s, for the play button to appear.
            for (int i = 0; i < 200 && play == null; i++) {
                idle(50);
                play = conversation.findViewById(R.id.play_vn);
            }
            assertNotNull(play);
            assertEquals("0:02", text(conversation.getWindow().getDecorView(),
                    R.id.seekbar_duration));
            touch(play, MotionEvent.ACTION_DOWN);
            List<String> shown = new ArrayList<String>();
            idle(100);
            // Up to 5 s, sampling the progress text each step until playback returns to READY; a 2
            // s note must show 0:01 on the way.
            for (int i = 0; i < 100 && VoiceNote.getVoiceNoteState() != VoiceNote.VOICENOTE_READY;
                    i++) {
                idle(50);
                shown.add(text(conversation.getWindow().getDecorView(), R.id.seekbar_progress));
            }
            assertEquals(VoiceNote.VOICENOTE_READY, VoiceNote.getVoiceNoteState());
            assertTrue(shown.toString(), shown.contains("0:01"));

            // Held for 3 s, a note is recorded, sent, and reaches the peer with that length.
            long held = record(conversation, 3000);
            conversation.findViewById(R.id.send_vn_button).performClick();
            String cid = null;
            // Polls the peer's queue for up to 10 s for the paged content id.
            for (int i = 0; i < 200 && cid == null; i++) {
                idle(50);
                cid = paged.poll();
            }
            assertNotNull(cid);
            PttService.Note note = servers.ptt.note(cid);
            assertEquals(Collections.singletonList(PEER + DOMAIN), note.targets);
            // Frame length depends on the codec type: 20 ms for vhd, 90 ms otherwise.
            int frameMs = note.ctype.equals("vhd") ? 20 : 90;
            // 48-byte frames, as the app reads a note's length (VoiceNote.getVoiceNoteDuration)
            int ms = Base64.decode(note.data, Base64.DEFAULT).length / 48 * frameMs;
            // Integer division drops a partial frame; e.g. 7440 bytes is 155 frames, 3100 ms. held
            // includes the wait until recording began, so the upper bound is loose, and 2700
            // allows for audio lost at the edges.
            assertTrue(ms + " of " + held + " ms", ms > 2700 && ms <= held + 100);

            // Released within a second, the note is refused and not sent.
            ShadowToast.reset();
            // 300 ms is under the one-second minimum the refusal depends on.
            record(conversation, 300);
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                idle(50);
            }
            assertEquals(conversation.getString(R.string.vn_emptyfile),
                    ShadowToast.getTextOfLatestToast());
            // A further second with nothing queued shows the refused note was never paged.
            idle(1000);
            assertNull(paged.poll());
        } finally {
            // peer stays null if login or the peer's connection failed before it was assigned.
            if (peer != null) {
                peer.disconnect();
            }
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    @Test
    public void failedNote() throws Exception {
        OperatorServers servers = servers();
        XMPPTCPConnection peer = null;
        try {
            // The controller is kept rather than the activity so the test can pause it later.
            ActivityController<PrivateCallActivity> open = loginAndOpenConversation(servers);
            // The peer is online but its phone refuses the note paged to it, so the note fails.
            peer = peer(servers);
            peer.registerIQRequestHandler(new AbstractIqRequestHandler("content-page", "ocontent1",
                    IQ.Type.set, IQRequestHandler.Mode.async) {
                @Override
                public IQ handleIQRequest(IQ page) {
                    // The result IQ is turned into an error with service_unavailable, which the
                    // app must report as a failed note.
                    IQ refused = IQ.createResultIQ(page);
                    refused.setType(IQ.Type.error);
                    refused.setError(StanzaError.getBuilder(
                            StanzaError.Condition.service_unavailable).build());
                    return refused;
                }
            });
            record(open.get(), 3000);
            open.get().findViewById(R.id.send_vn_button).performClick();
            // The user leaves the conversation; the failure is then told in a notification.
            open.pause();
            ShadowNotificationManager shown = shadowOf((NotificationManager) MainApp.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            // 3: NotificationBoss's missed-event notification
            for (int i = 0; i < 200 && shown.getNotification(3) == null; i++) {
                idle(50);
            }
            Notification failed = shown.getNotification(3);
            assertNotNull(failed);
            // The title carries the peer's UFMI without the domain.
            assertEquals(PEER, failed.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(open.get().getString(R.string.vn_status_failed),
                    failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            if (peer != null) {
                peer.disconnect();
            }
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    /** The operator's servers, with the user alice and the peer bob as subscribers. */
    private static OperatorServers servers() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + ME + ",user=alice,password=ndm-a,buid=b1,phone=5550101");
        // bob's xmppPassword is the one peer() uses; alice logs in through the app with her NDM
        // password.
        servers.directory.add("ufmi=" + PEER + ",user=bob,password=ndm-b,xmppPassword=bob-x");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        return servers;
    }

    private static XMPPTCPConnection peer(OperatorServers servers) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(OperatorServers.DOMAIN)
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(servers.xmpp.port())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(PEER, "bob-x").build());
        peer.connect().login();
        return peer;
    }

    /** Voice-note button, PTT held for ms once recording runs, released; the time it was held. */
    private static long record(PrivateCallActivity conversation, long ms) {
        conversation.findViewById(R.id.voicenotes_button).performClick();
        idle(100);
        View ptt = conversation.findViewById(R.id.ptt_call_button);
        // Taken before the touch, so held also covers the wait until recording starts and is never
        // shorter than ms.
        long pressed = System.currentTimeMillis();
        touch(ptt, MotionEvent.ACTION_DOWN);
        // Waits up to 10 s for the recording flag; idle(ms) only starts counting once it is set.
        for (int i = 0; i < 200 && !VoicenoteUtils.mVNInRecording; i++) {
            idle(50);
        }
        assertTrue(VoicenoteUtils.mVNInRecording);
        idle(ms);
        touch(ptt, MotionEvent.ACTION_UP);
        long held = System.currentTimeMillis() - pressed;
        // Gives the app 200 ms after release to finish the recording before the caller sends or
        // checks it.
        idle(200);
        return held;
    }

    private static ActivityController<PrivateCallActivity> loginAndOpenConversation(
            OperatorServers servers) throws Exception {
        StartProgram.phone(servers);
        StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
        assertTrue(servers.xmpp.isOnline(ME + DOMAIN));
        // The address extra is the bare UFMI, without the domain.
        Intent open = new Intent(MainApp.getInstance(), PrivateCallActivity.class)
                .putExtra("address", PEER);
        ActivityController<PrivateCallActivity> conversation = Robolectric.buildActivity(
                PrivateCallActivity.class, open).setup();
        // Half a second of looper time lets the freshly set-up conversation finish loading.
        idle(500);
        return conversation;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Single-pointer event at (1, 1) with down time equal to event time; the looper is then
        // idled so handlers posted by the view run at once.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass, running the main looper meanwhile. */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The remaining time can be negative near the end; sleep clamps it to zero. The
            // do-while runs the looper at least once even when ms is 0.
            sleep(Math.min(20, end - System.currentTimeMillis()));
        } while (System.currentTimeMillis() < end);
        // One last pass runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so idle carries on to its end.
            Thread.currentThread().interrupt();
        }
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // Null when the view is missing or is not a TextView, so assertions compare against null
        // rather than throwing.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
