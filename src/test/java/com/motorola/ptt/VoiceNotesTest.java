package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.VoicenoteUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operator.NdmServices;
import operator.OperatorServers;
import operator.PttService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice notes in the conversation with a peer, as a user works them against the stand-ins: a
 * note the peer sent plays to its end with the time following; a note recorded for 3 s is posted
 * to the voice-note service and reaches the peer; one under a second is refused.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = {StartProgram.DeviceAsyncQueryHandler.class,
        VoiceNotesTest.VoipAudioManager.class})
public class VoiceNotesTest {
    private static final String ME = "101*55*2207";
    private static final String PEER = "101*55*2208";
    private static final String DOMAIN = "@" + OperatorServers.DOMAIN;

    /** TEMPORARY, until the host setup (issue 21) lands: the platform takes "voip=on". */
    @Implements(AudioManager.class)
    public static class VoipAudioManager extends ShadowAudioManager {
        @Implementation
        protected void setParameters(String keyValuePairs) {
        }
    }

    /** The phone's microphone: a 400 Hz tone at 8 kHz, delivered as its clock runs. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long mSamples;
        private long mDueMs;

        @Override
        public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
            long now = System.currentTimeMillis();
            mDueMs = Math.max(mDueMs, now - 20) + size / 8;
            sleep(mDueMs - now);
            for (int i = 0; i < size; i++, mSamples++) {
                buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * mSamples / 8000));
            }
            return size;
        }
    }

    @Test
    public void voiceNotes() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + ME + ",user=alice,password=ndm-a,buid=b1,phone=5550101");
        servers.directory.add("ufmi=" + PEER + ",user=bob,password=ndm-b,xmppPassword=bob-x");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        XMPPTCPConnection peer = null;
        try {
            PrivateCallActivity conversation = loginAndOpenConversation(servers);
            // The peer is online and takes the notes paged to it.
            final BlockingQueue<String> paged = new LinkedBlockingQueue<String>();
            peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(OperatorServers.DOMAIN)
                    .setHostAddress(InetAddress.getLoopbackAddress())
                    .setPort(servers.xmpp.port())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setUsernameAndPassword(PEER, "bob-x").build());
            peer.connect().login();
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
            for (int i = 0; i < received.length; i++) {
                received[i] = (byte) (40 * Math.sin(i / 3.0));
            }
            servers.ptt.postNote(PEER + DOMAIN, Collections.singletonList(ME + DOMAIN), "vhd",
                    Base64.encodeToString(received, Base64.NO_WRAP));
            View play = null;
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
            for (int i = 0; i < 100 && VoiceNote.getVoiceNoteState() != VoiceNote.VOICENOTE_READY;
                    i++) {
                idle(50);
                shown.add(text(conversation.getWindow().getDecorView(), R.id.seekbar_progress));
            }
            assertEquals(VoiceNote.VOICENOTE_READY, VoiceNote.getVoiceNoteState());
            assertTrue(shown.toString(), shown.contains("0:01"));

            // Held for 3 s, a note is recorded, sent, and reaches the peer with that length.
            ShadowAudioRecord.setSource(new Microphone());
            record(conversation, 3000);
            conversation.findViewById(R.id.send_vn_button).performClick();
            String cid = null;
            for (int i = 0; i < 200 && cid == null; i++) {
                idle(50);
                cid = paged.poll();
            }
            assertNotNull(cid);
            PttService.Note note = servers.ptt.note(cid);
            assertEquals(Collections.singletonList(PEER + DOMAIN), note.targets);
            int frameMs = note.ctype.equals("vhd") ? 20 : 90;
            // 48-byte frames, as the app reads a note's length (VoiceNote.getVoiceNoteDuration)
            int ms = Base64.decode(note.data, Base64.DEFAULT).length / 48 * frameMs;
            assertTrue(ms + " ms", ms > 2700 && ms < 3600);

            // Released within a second, the note is refused and not sent.
            ShadowToast.reset();
            record(conversation, 300);
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                idle(50);
            }
            assertEquals(conversation.getString(R.string.vn_emptyfile),
                    ShadowToast.getTextOfLatestToast());
            idle(1000);
            assertNull(paged.poll());
        } finally {
            ShadowAudioRecord.clearSource();
            if (peer != null) {
                peer.disconnect();
            }
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    /** Voice-note button, PTT held for ms once recording runs, released. */
    private static void record(PrivateCallActivity conversation, long ms) {
        conversation.findViewById(R.id.voicenotes_button).performClick();
        idle(100);
        View ptt = conversation.findViewById(R.id.ptt_call_button);
        touch(ptt, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 200 && !VoicenoteUtils.mVNInRecording; i++) {
            idle(50);
        }
        assertTrue(VoicenoteUtils.mVNInRecording);
        idle(ms);
        touch(ptt, MotionEvent.ACTION_UP);
        idle(200);
    }

    private static PrivateCallActivity loginAndOpenConversation(OperatorServers servers)
            throws Exception {
        // Process-wide singletons keep the application of the test that made them.
        ReflectionHelpers.setStaticField(OmicronConfigRegistration.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ContactDiscoveryRequestManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NDMAudioManager.class, "sInstance", null);
        MainApp app = MainApp.getInstance();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        System.setProperty("javax.net.ssl.trustStore", NdmServices.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", NdmServices.TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        // TEMPORARY, until the host setup (issue 21) lands: free storage, the service bound.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19,
                1 << 19);
        Intent bind = new Intent(app, MainService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MainService.class),
                Robolectric.setupService(MainService.class).onBind(bind));
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.Env.DEVELOPMENT.activationServer = servers.activationUrl();
        AccountOverrides.Env.DEVELOPMENT.configRegServer = servers.configRegUrl();
        AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = servers.contactDiscoveryUrl();
        AccountOverrides.saveToSharedPrefs(app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.welcome_accept).performClick();
        main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((IdentificationView) login.findViewById(R.id.username_idview)).setLogin("alice");
        ((EditText) login.findViewById(R.id.password_edit)).setText("ndm-a");
        ((EditText) login.findViewById(R.id.buid_edit)).setText("b1");
        ((EditText) login.findViewById(R.id.server_edit)).setText("127.0.0.1");
        login.findViewById(R.id.ok_button).performClick();
        for (int i = 0; i < 600 && !servers.xmpp.isOnline(ME + DOMAIN); i++) {
            idle(50);
        }
        assertTrue(servers.xmpp.isOnline(ME + DOMAIN));
        app.bindNdmService(); // TEMPORARY, until the host setup (issue 21) lands
        idle(100);
        Intent open = new Intent(app, PrivateCallActivity.class).putExtra("address", PEER);
        PrivateCallActivity conversation = Robolectric.buildActivity(PrivateCallActivity.class,
                open).setup().get();
        idle(500);
        return conversation;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass, running the main looper meanwhile. */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(Math.min(20, end - System.currentTimeMillis()));
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
