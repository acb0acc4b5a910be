package com.motorola.ptt.ptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.ptt.ContactsListTest;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.R;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngine;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngineMain;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExRR;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.host.HostServices;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.ptx.app.DispatchCallTracker;
import com.motorola.ptt.ptx.app.PTContactActivity;
import com.motorola.ptt.ptx.app.PTLinkActivity;
import com.motorola.ptt.ptx.app.PTMyInfoActivity;
import com.motorola.ptt.ptx.app.PTXApp;
import com.motorola.ptt.ptx.app.VContacts;
import com.motorola.ptt.ptx.ixc.Engine;
import com.motorola.ptt.ptx.ixc.iExCMain;

import libvoiceclient.ShadowMDTAudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sharing from another app's share menu during a private call with a peer: a contact, a link and
 * MyInfo go to PTXApp, out on the next push over iExchange, and come back up (the loopback stands
 * for the peer) as the receive side shows them. Plain text that isn't a link is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PtxShareTest {

    private static final String ME = "100*1*1";
    private static final String PEER = "100*1*2";

    @Before
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(MyInfoManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DispatchCallTracker.class, "mTracker", null);
        ReflectionHelpers.setStaticField(PTXApp.class, "sPTXApp", null);
        PTXApp.sPtxReady = false;
        ReflectionHelpers.callStaticMethod(PTXApp.class, "clearAttachmentCount");
        ReflectionHelpers.setStaticField(MDTAudioSystem.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NDMAudioManager.class, "sInstance", null);
        // the iExchange engines an earlier registration started: closed, so that this one starts
        // them afresh
        for (Object engine : new Object[] {iExEngine.mInstance, iExRR.getInstance(), Engine.getInstance()}) {
            if (engine != null) {
                ReflectionHelpers.<DatagramSocket>getField(engine, "mSocket").close();
            }
        }
        iExEngine.mInstance = null;
        iExEngine.mShouldSendPTX = true;
        ReflectionHelpers.setStaticField(iExRR.class, "mInstance", null);
        ReflectionHelpers.setStaticField(iExEngineMain.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Engine.class, "sEngine", null);
        ReflectionHelpers.setStaticField(iExCMain.class, "sInstance", null);
        // pad frames the last burst left on the air
        ShadowMDTAudioSystem.reset();
    }

    @After
    public void tearDown() {
        HostServices.reset();
        resetSingletons();
        NdmDatabaseHelper db = ReflectionHelpers.getStaticField(NdmDatabaseHelper.class, "sSingleton");
        if (db != null) {
            db.close();
            ReflectionHelpers.setStaticField(NdmDatabaseHelper.class, "sSingleton", null);
        }
    }

    private static void pumpUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A talk burst to the peer: PTT down, the talk permit, PTT up once data waits for the air. */
    private static void talk(boolean data) throws Exception {
        DispatchCallTracker.getInstance().onPttDown(PEER);
        shadowOf(Looper.getMainLooper()).idle();
        NdmRil.mNdmClient.notifyPCChannelLockedLocal();
        if (data) {
            pumpUntil("data queued for the air", new Callable<Boolean>() {
                public Boolean call() {
                    return !iExEngine.mDataTxQueue.isEmpty();
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
        DispatchCallTracker.getInstance().onPttUp();
        if (data) {
            pumpUntil("data sent to the DSP", new Callable<Boolean>() {
                public Boolean call() {
                    // segments, then pad frames (all zero); pads of the last burst may lead
                    List<byte[]> sent = ShadowMDTAudioSystem.getSentData();
                    boolean segment = false;
                    for (byte[] frame : sent) {
                        segment |= frame[0] != 0;
                    }
                    return segment && sent.get(sent.size() - 1)[0] == 0;
                }
            });
            ShadowMDTAudioSystem.deliverSentData();
        }
        // the call stays up in its hang time: the channel is open for the next burst
        NdmRil.mNdmClient.notifyPCOpenChannel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content intent of the received-content notification, once it shows. */
    private static Intent shown(final NotificationManager nm) throws Exception {
        pumpUntil("content shown", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(R.string.ptx_notify_attachments) != null;
            }
        });
        Notification n = shadowOf(nm).getNotification(R.string.ptx_notify_attachments);
        nm.cancelAll();
        ReflectionHelpers.callStaticMethod(PTXApp.class, "clearAttachmentCount");
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void sharedContactLinkAndMyInfoReachThePeer() throws Exception {
        final MainApp app = MainApp.getInstance();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MyInfo own = new MyInfo();
        own.setName("Alice");
        own.setPtt1(ME);
        new MyInfoDAO().addMyOwnInfo(app, own);
        // only what is shared goes out; the card is filed under the caller
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MyInfoManager.MYINFO_KEY_AUTO_SEND_ENABLE, false)
                .putBoolean(MyInfoManager.MYINFO_KEY_PTT_ENABLE, false).commit();
        ContactsListTest.saveContact(app, "Carol", "5550199");

        app.bindNdmService();
        shadowOf(Looper.getMainLooper()).idle();
        IdenDispatchPhone dispatch = (IdenDispatchPhone) app.getIpDispatch();
        NdmRil ndmRil = (NdmRil) dispatch.getDispatchCommandsInterface(Dispatch.Technology.NDM);
        shadowOf(ReflectionHelpers.<HandlerThread>getField(ndmRil, "mHandlerThread").getLooper()).idle();
        NdmRil.mNdmClient.notifyUpdRegistrationAccept(ME, (char) 0, "", "", "");
        pumpUntil("PTX ready", new Callable<Boolean>() {
            public Boolean call() {
                return PTXApp.sPtxReady;
            }
        });
        talk(false);

        // a contact from the contacts app: the peer is shown it
        Robolectric.buildActivity(PTContactActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("vnd.android.cursor.item/contact")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/1")))
                .create();
        talk(true);
        String icard = shown(nm).getStringExtra(PTXContactHelper.VIEW_CONTACT_KEY);
        assertEquals("Carol", VContacts.getVcontactFromStr(app.getContentResolver(), icard, null).getName());

        // a link from a browser; plain text shared after it is refused and the link goes
        Robolectric.buildActivity(PTLinkActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/a")).create();
        assertTrue(Robolectric.buildActivity(PTLinkActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).create().get().isFinishing());
        talk(true);
        assertEquals(Uri.parse("http://example.com/a"), shown(nm).getData());

        // MyInfo: stored with the call to the peer
        Robolectric.buildActivity(PTMyInfoActivity.class, new Intent("motorola.intent.action.PTX_MYINFO"))
                .create();
        talk(true);
        pumpUntil("card received", new Callable<Boolean>() {
            public Boolean call() {
                return MyInfoManager.getInstance().getNewestMyInfo(app, PEER) != null;
            }
        });
        assertEquals("Alice", MyInfoManager.getInstance().getNewestMyInfo(app, PEER).getName());
    }
}
