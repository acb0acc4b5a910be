/*
 * Stand-in for the device's native voice/NDM engine library libvoiceclient, which is not rebuilt:
 * the natives of MDTAudioSystem, as a Robolectric shadow.
 *
 * The engine's init does not call setup(): MainService.onCreate does (setup(2, service)).
 * iExchange: the DSP accepts every command and frame (0 = success). Frames handed to iExSendData
 * go out with this phone's talk burst over the engine's link (ShadowNdmClient) to the dispatch
 * server, which hands them to the call's other party; frames the other party sends in its burst
 * come up here (receiveData) as command 9 (outbound data), through MDTAudioSystem's own
 * notifyiExMsgRcv.
 * recordedDataReady: the microphone's samples go to the engine's voice note (NdmClient's).
 */
package libvoiceclient;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MDTAudioSystem.class)
public class ShadowMDTAudioSystem {

    /** iExchange command the engine uses for data coming in from the other party. */
    private static final int IEX_OB_DATA = 9;

    /** One frame from the call's other party, up the receive path as command 9. */
    static void receiveData(byte[] frame) {
        ReflectionHelpers.callInstanceMethod(MDTAudioSystem.getInstance(), "notifyiExMsgRcv",
                ClassParameter.from(int.class, IEX_OB_DATA),
                ClassParameter.from(byte[].class, frame));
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
        ShadowNdmClient engine = Shadow.extract(NdmRil.mNdmClient);
        engine.sendData(buffer);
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
