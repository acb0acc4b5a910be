package com.motorola.ptt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import operator.NdmServices;
import operator.OperatorServers;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Sharing the own location in a private call, from the start: the user logs in against the
 * stand-ins, opens the conversation with a peer (a second subscriber on the XMPP stand-in), turns
 * sharing on and presses PTT: the phone's position reaches the peer. With sharing off nothing is
 * sent.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = {StartProgram.DeviceAsyncQueryHandler.class, LocationSharingTest.Audio.class})
public class LocationSharingTest {
    private static final String ME = "101*55*2207";
    private static final String PEER = "101*55*2208";

    /** Until the host setup (issue 21) lands: the phone accepts "voip=on". */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected void setParameters(String keyValuePairs) {
        }
    }

    @Test
    public void ownLocationReachesThePeerOnlyWhileSharing() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + ME + ",user=alice,password=ndm-a,buid=b1,phone=5550101");
        servers.directory.add("ufmi=" + PEER + ",xmppPassword=secret-b");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        XMPPTCPConnection peer = null;
        try {
            MainApp app = MainApp.getInstance();
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setDeviceId("356938035643809");
            System.setProperty("javax.net.ssl.trustStore", NdmServices.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword",
                    NdmServices.TRUST_STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
            // Until the host setup (issue 21) lands: MainService created and bound as the system
            // would.
            MainService service = Robolectric.setupService(MainService.class);
            Intent bind = new Intent(app, MainService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, MainService.class), service.onBind(bind));
            AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            AccountOverrides.encryption = AccountOverrides.Enc.NONE;
            AccountOverrides.Env.DEVELOPMENT.activationServer = servers.activationUrl();
            AccountOverrides.Env.DEVELOPMENT.configRegServer = servers.configRegUrl();
            AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = servers.contactDiscoveryUrl();
            AccountOverrides.saveToSharedPrefs(app);
            // The phone has a GPS fix.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8584);
            fix.setLongitude(2.2945);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(fix);

            // Welcome, login against the stand-ins, online.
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
            for (int i = 0; i < 600 && !servers.xmpp.isOnline(ME + "@" + OperatorServers.DOMAIN);
                    i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            app.bindNdmService();
            shadowOf(Looper.getMainLooper()).idle();

            BlockingQueue<String> received = new LinkedBlockingQueue<String>();
            peer = peer(servers.xmpp.port(), received);

            // The conversation with the peer; the location icon turns sharing on, the user grants
            // the permission asked for.
            Intent open = new Intent(app, PrivateCallActivity.class).putExtra("address", PEER);
            PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, open)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            call.findViewById(R.id.locationPhoto).performClick();
            String[] asked = shadowOf(call).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            call.onRequestPermissionsResult(
                    shadowOf(call).getLastRequestedPermission().requestCode, asked, granted);
            shadowOf(Looper.getMainLooper()).idle();

            String sent = talk(call, received);
            assertNotNull("no location sent", sent);
            assertTrue(sent, sent.contains("lat='48.8584'") && sent.contains("long='2.2945'"));

            // The user ends the call and turns sharing off: the next call sends nothing.
            call.findViewById(R.id.ptt_alert_button).performClick();
            next(received, "<end ");
            for (int i = 0; i < 200 && PttUtils.isPttOn(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            call.findViewById(R.id.locationPhoto).performClick();
            assertNull(String.valueOf(received), talk(call, received));
        } finally {
            if (peer != null) {
                peer.disconnect();
            }
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    /** PTT pressed until the peer has the floor message, then released; the location sent. */
    private static String talk(PrivateCallActivity call, BlockingQueue<String> received)
            throws Exception {
        View ptt = call.findViewById(R.id.ptt_call_button);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        String location = null;
        next(received, "state='listening'");
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = received.poll(50, TimeUnit.MILLISECONDS);
            if (s != null && s.contains("<location ")) {
                location = s;
            }
        }
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /** Waits, the app running, for the peer's next message holding that text. */
    private static void next(BlockingQueue<String> received, String text) throws Exception {
        String s = null;
        for (int i = 0; i < 200 && (s == null || !s.contains(text)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            s = received.poll(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("no " + text, s != null && s.contains(text));
    }

    /** The peer's handset: a plain XMPP client that accepts the call. */
    private static XMPPTCPConnection peer(int port, final BlockingQueue<String> received)
            throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(PEER, "secret-b").setXmppDomain(OperatorServers.DOMAIN)
                .setHostAddressByNameOrIp("127.0.0.1").setPort(port).setResource("omicron-1")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        conn.addAsyncStanzaListener(s -> received.add(s.toXML().toString().replace("\"", "'")),
                s -> s instanceof Message);
        conn.registerIQRequestHandler(new AbstractIqRequestHandler("pc-page", "omic1",
                IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(final IQ request) {
                final String sid = request.toXML().toString().replaceAll(
                        "(?s).*sid=['\"]([^'\"]*)['\"].*", "$1");
                IQ accept = new IQ("pc-page", "omic1") {
                    @Override
                    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
                            IQChildElementXmlStringBuilder xml) {
                        xml.attribute("sid", sid).attribute("accept", "true");
                        xml.setEmptyElement();
                        return xml;
                    }
                };
                accept.setType(IQ.Type.result);
                accept.setStanzaId(request.getStanzaId());
                accept.setTo(request.getFrom());
                return accept;
            }
        });
        conn.connect().login();
        return conn;
    }
}
