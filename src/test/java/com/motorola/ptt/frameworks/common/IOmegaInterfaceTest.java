/*
 * Checks that IOmegaInterface calls survive Binder marshalling. A generated proxy is routed
 * through a plain Binder whose onTransact forwards to a Stub defined in the test. The Stub's fixed
 * return values and the fields it records let each call be checked on the receiving side. The
 * listener path runs the other way: the service's stored callback is invoked, and the result
 * arrives on the main looper.
 */
package com.motorola.ptt.frameworks.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IOmegaInterfaceTest {

    private int mNativeState = -1;
    private IOmegaListener mListener;
    private int mEvents;
    private List mMasks;
    private int mSource;

    /**
     * Returns fixed values and stores what it receives, so the test can see each call arrived with
     * its arguments.
     */
    private final IOmegaInterface.Stub mService = new IOmegaInterface.Stub() {
        public int getOmegaPttCallState() { return 1; }
        public void notifyNativePttCallState(int state) { mNativeState = state; }
        public void setPttKeyPressedStatus(boolean pressed) { }
        public void listen(IOmegaListener listener, int events) { mListener = listener; mEvents = events; }
        public int getOmegaPttCallDetailState() { return 100; }
        public int getOmegaPttServiceState() { return 2; }
        public void maskServices(List serviceMaskList, int sourceNumber, boolean keepAlive,
                boolean reNewTimer) {
            mMasks = serviceMaskList;
            mSource = sourceNumber;
        }
    };

    /** Not the local interface, so asInterface gives the Proxy and every call is marshalled. */
    private final IBinder mRemote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Hands the raw parcels to the Stub's transact, which unmarshals and dispatches them
            // as it would for a remote call.
            return mService.transact(code, data, reply, flags);
        }
    };

    @Test
    public void callsCrossTheBinderIntact() throws Exception {
        // In-process binding (MainService.onBind) hands back the object itself.
        assertSame(mService, IOmegaInterface.Stub.asInterface(mService));

        IOmegaInterface proxy = IOmegaInterface.Stub.asInterface(mRemote);
        assertEquals(1, proxy.getOmegaPttCallState());
        proxy.notifyNativePttCallState(4);
        assertEquals(4, mNativeState);
        assertEquals(Arrays.asList(100, 2),
                Arrays.asList(proxy.getOmegaPttCallDetailState(), proxy.getOmegaPttServiceState()));

        // As OmegaManager.listen: the listener's binder reaches the service, whose calls come
        // back to OmegaListener.onOmegaCallStateChanged on the main looper.
        final int[] changed = {-1};
        OmegaListener listener = new OmegaListener() {
            @Override
            public void onOmegaCallStateChanged(int nativeCallState) {
                changed[0] = nativeCallState;
            }
        };
        // listener.callback is the binder the OmegaListener exposes. The Stub stores it in
        // mListener and records the event mask.
        proxy.listen(listener.callback, 0x1);
        assertEquals(0x1, mEvents);
        // Calls the stored callback as the service would. The change reaches
        // onOmegaCallStateChanged only after the main looper is idled.
        mListener.onOmegaCallStateChanged(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, changed[0]);

        // OmegaInterface.maskServices casts each entry back to Object[] of three Integers.
        List<Object[]> masks = new ArrayList<Object[]>();
        // Each mask entry is an Object[] of three Integers. After marshalling, the first element
        // of the received list must still be such an array with the same values.
        masks.add(new Object[] {2, 2, 1});
        proxy.maskServices(masks, 62, true, false);
        assertEquals(62, mSource);
        assertArrayEquals(new Object[] {2, 2, 1}, (Object[]) mMasks.get(0));
    }
}
