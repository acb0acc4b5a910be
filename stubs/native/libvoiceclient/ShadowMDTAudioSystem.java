/*
 * Stand-in for the device's native voice/NDM engine library libvoiceclient, which is not rebuilt:
 * the natives of MDTAudioSystem, as a Robolectric shadow.
 *
 * The engine's init does not call setup(): MainService.onCreate does (setup(2, service)).
 * iExchange: the DSP accepts every command and frame (0 = success). Frames handed to iExSendData
 * go "on the air": they are kept in order, and deliverSentData() hands them, as the listening
 * peer's engine would, to the registered receiver with command 9 (outbound data), through
 * MDTAudioSystem's own notifyiExMsgRcv. receiveData() brings in one frame from the air.
 * recordedDataReady: the microphone's samples go to the engine's voice note (NdmClient's).
 */
package libvoiceclient;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(MDTAudioSystem.class)
public class ShadowMDTAudioSystem {

    /** iExchange command the engine uses for data coming in from the air. */
    private static final int IEX_OB_DATA = 9;

    private static final List<byte[]> sAir = new ArrayList<byte[]>();

    @Resetter
    public static void reset() {
        synchronized (sAir) {
            sAir.clear();
        }
    }

    /** Frames sent and not yet delivered, oldest first. */
    public static List<byte[]> getSentData() {
        synchronized (sAir) {
            return new ArrayList<byte[]>(sAir);
        }
    }

    /** Loopback: delivers every frame sent so far to the receive path, in order. */
    public static void deliverSentData() {
        List<byte[]> frames;
        synchronized (sAir) {
            frames = new ArrayList<byte[]>(sAir);
            sAir.clear();
        }
        for (byte[] frame : frames) {
            receiveData(frame);
        }
    }

    /** One frame from the air, up the receive path as command 9. */
    public static void receiveData(byte[] frame) {
        ReflectionHelpers.callInstanceMethod(MDTAudioSystem.getInstance(), "notifyiExMsgRcv",
                ClassParameter.from(int.class, IEX_OB_DATA),
                ClassParameter.from(byte[].class, frame.clone()));
    }

    @Implementation
    protected void init() {
    }

    @Implementation
    protected int iExSendCommand(int command) {
        return 0;
    }

    @Implementation
    protected int iExSendData(byte[] buffer) {
        synchronized (sAir) {
            sAir.add(buffer.clone());
        }
        return 0;
    }

    @Implementation
    protected void setAutoTuningEnabled(boolean isAutoTuningEnabled) {
    }

    @Implementation
    protected void setAutoTuningPath(String extPath, String intPath) {
    }

    @Implementation
    protected void setAudioDumpDir(String srcPath, String remotePath) {
    }

    @Implementation
    protected void setAudioDumpModeNative(int mode) {
    }

    @Implementation
    protected void freeAudioDumpDir() {
    }

    /** No jitter buffer here, so nothing is left to play out. */
    @Implementation
    protected int waitJitterPacketsOut() {
        return 0;
    }

    @Implementation
    protected int getActiveVocoder() {
        return ShadowNdmClient.sActiveVocoder;
    }

    @Implementation
    protected int getInitialTxSlot() {
        return 0;
    }

    @Implementation
    protected int getInitialRxSlot() {
        return 0;
    }

    @Implementation
    protected void startAudioDump(int direction) {
    }

    @Implementation
    protected int recordedDataReady(short[] buffer, int len) {
        return NdmRil.mNdmClient.recordedDataReady(buffer, len);
    }

    @Implementation
    protected void setAudioBoost(int level) {
    }
}
