package com.motorola.ptt.ptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngine;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.host.HostServices;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.ptx.app.DispatchCallTracker;
import com.motorola.ptt.ptx.app.PTXApp;

import libvoiceclient.ShadowMDTAudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * MyInfo over iExchange during an NDM private call: PTXApp hands the card to PTXManager, the local
 * engines (IXC client engine, iExchange engine, RR) segment it, and at PTT release the frames go
 * to the DSP (MDTAudioSystem.iExSendData). Frames coming up MDTAudioSystem's receive path take the
 * way back and end in MyInfoManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PtxMyInfoExchangeTest {

    private static final String ME = "100*1*1";
    private static final String PEER = "100*1*2";


    /** Process-wide instances this job creates, fresh for it and for the tests after it. */
    @Before
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(MyInfoManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DispatchCallTracker.class, "mTracker", null);
        ReflectionHelpers.setStaticField(PTXApp.class, "sPTXApp", null);
        PTXApp.sPtxReady = false;
        ReflectionHelpers.setStaticField(MDTAudioSystem.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NDMAudioManager.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        // the services the host created for this test's app
        HostServices.reset();
        resetSingletons();
        // the next test's provider opens its own database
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

    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void myInfoGoesDownToDspAndComesUpStored() throws Exception {
        final MainApp app = MainApp.getInstance();
        MyInfo own = new MyInfo();
        own.setName("Alice");
        own.setPtt1(ME);
        own.setPhone1("5551234");
        own.setPhone1Type(MyInfo.InfoType.Mobile);
        new MyInfoDAO().addMyOwnInfo(app, own);
        // the owner shares no PTT number, so the receiver files the card under the caller
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MyInfoManager.MYINFO_KEY_PTT_ENABLE, false).commit();

        // MainApp binds MainService; the host creates it, and PTXManager when PTXApp binds it
        app.bindNdmService();
        shadowOf(Looper.getMainLooper()).idle();

        // NDM registration brings up the iExchange engines; PTX registers its apps
        IdenDispatchPhone dispatch = (IdenDispatchPhone) app.getIpDispatch();
        NdmRil ndmRil = (NdmRil) dispatch.getDispatchCommandsInterface(Dispatch.Technology.NDM);
        shadowOf(ReflectionHelpers.<HandlerThread>getField(ndmRil, "mHandlerThread").getLooper()).idle();
        NdmRil.mNdmClient.notifyUpdRegistrationAccept(ME, (char) 0, "", "", "");
        pumpUntil("PTX ready", new Callable<Boolean>() {
            public Boolean call() {
                return PTXApp.sPtxReady;
            }
        });

        // PTT down calls the peer; the talk permit sends the card, PTT up lets it go on the air
        DispatchCallTracker.getInstance().onPttDown(PEER);
        shadowOf(Looper.getMainLooper()).idle();
        NdmRil.mNdmClient.notifyPCChannelLockedLocal();
        pumpUntil("card queued for the air", new Callable<Boolean>() {
            public Boolean call() {
                return !iExEngine.mDataTxQueue.isEmpty();
            }
        });
        DispatchCallTracker.getInstance().onPttUp();
        pumpUntil("card sent to the DSP", new Callable<Boolean>() {
            public Boolean call() {
                List<byte[]> sent = ShadowMDTAudioSystem.getSentData();
                // pad frames (all zero) follow the last segment
                return !sent.isEmpty() && sent.get(sent.size() - 1)[0] == 0;
            }
        });
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] frame : ShadowMDTAudioSystem.getSentData()) {
            assertEquals(18, frame.length);
            payload.write(frame, 3, 15);
        }
        assertTrue(contains(payload.toByteArray(), "Alice".getBytes(StandardCharsets.UTF_16LE)));

        // the frames come back up as the listening peer's engine hands them over
        ShadowMDTAudioSystem.deliverSentData();
        pumpUntil("card received", new Callable<Boolean>() {
            public Boolean call() {
                return MyInfoManager.getInstance().getNewestMyInfo(app, PEER) != null;
            }
        });

        // stored with the call to the peer: a fresh manager reads it back from the conversation
        ReflectionHelpers.setStaticField(MyInfoManager.class, "sInstance", null);
        MyInfo got = MyInfoManager.getInstance().getNewestMyInfo(app, PEER);
        assertEquals("Alice", got.getName());
        assertEquals("5551234", got.getPhone1());
        assertEquals(PEER, got.getPtt1());
    }
}
