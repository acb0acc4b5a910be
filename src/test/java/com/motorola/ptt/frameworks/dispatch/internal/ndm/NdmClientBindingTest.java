/*
 * Checks that starting the voice binding of an outgoing OMICRON call produces a
 * notifyBindingRequestComplete answer on the NDM client listener. The test takes the NdmRil and
 * XmppRil built by IdenDispatchPhone, lets NdmRil finish its own listener setup, then re-inits the
 * shared NdmClient with a proxy that records binding answers and forwards every call to XmppRil's
 * listener. It then stores relay addresses, posts the binding message to XmppRil's jingle handler
 * and waits for the answer, which comes on another thread.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An outgoing OMICRON call binds its voice stream through the NDM client that MainApp's NdmRil and
 * XmppRil share; the engine (libvoiceclient stand-in) answers through NdmClient's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class NdmClientBindingTest {

    /**
     * Blocking queue because the answer is added on the engine's thread while the test thread
     * polls.
     */
    private final BlockingQueue<Object[]> mBindings = new LinkedBlockingQueue<Object[]>();

    @Test
    public void voiceStreamOfOutgoingCallGetsBindingAnswer() throws Exception {
        IdenDispatchPhone dispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        NdmRil ndmRil = (NdmRil) dispatch.getDispatchCommandsInterface(Dispatch.Technology.NDM);
        final XmppRil xmppRil =
                (XmppRil) dispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        // NdmRil hands its listener in on its own thread (EVENT_CREATE)
        shadowOf(ndmRil.mHandlerThread.getLooper()).idle();

        // XmppRil's listener again, with the binding answers recorded on the way
        NdmClientListener recording = (NdmClientListener) Proxy.newProxyInstance(
                NdmClientListener.class.getClassLoader(), new Class<?>[] {NdmClientListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        // Only binding answers are recorded, with their arguments exactly as
                        // passed.
                        if (m.getName().equals("notifyBindingRequestComplete")) {
                            mBindings.add(args);
                        }
                        // Every call, recorded or not, still reaches XmppRil's listener and
                        // returns its result, so XmppRil sees the answers as if it were registered
                        // directly.
                        return m.invoke(xmppRil.mAudioClientListener, args);
                    }
                });
        // Runs after the idle above, so NdmRil's own listener hand-in has already happened and
        // this init is the last one.
        NdmRil.mNdmClient.init(recording, 2);

        // relay servers as login refreshes them, then the binding an outgoing call starts
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putString("preference_primary_relay_server_address", "relay1.example")
                .putString("preference_secondary_relay_server_address", "relay2.example")
                .commit();
        // commit() writes the preferences synchronously, so both relay addresses are in place
        // before this private method is invoked by reflection.
        ReflectionHelpers.callInstanceMethod(xmppRil, "updateHostRelayAddresses");
        Handler jingle = ReflectionHelpers.getField(xmppRil, "mJingleHandler");
        // The handler runs the message on XmppRil's own thread, which is why the answer is awaited
        // instead of read at once.
        jingle.sendEmptyMessage(6);

        // Waits up to five seconds; null means no answer came and fails the next assert with its
        // message.
        Object[] answer = mBindings.poll(5, TimeUnit.SECONDS);
        assertNotNull("no binding answer", answer);
        // The whole argument array must match element by element, in order.
        assertArrayEquals(new Object[] {1, 16384, "127.0.0.1"}, answer);
    }
}
