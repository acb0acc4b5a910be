/*
 * Stand-in for the device's native voice/NDM engine library libvoiceclient, which is not rebuilt:
 * the natives of NdmClient, as a Robolectric shadow.
 *
 * Commands are accepted (1 = success, as NdmRil reads the results); the vocoder last chosen is
 * kept for MDTAudioSystem.getActiveVocoder.
 * Callbacks the engine itself makes come from an engine thread, through NdmClient's own
 * forwarding methods, so both listeners that NdmRil (mode 1) and XmppRil (mode 2) handed to init
 * get them. createVoiceStream binds the voice stream to the relay as a loopback: it answers
 * notifyBindingRequestComplete(1, LOOPBACK_PORT, LOOPBACK_ADDRESS), or status 0 when no relay
 * address is given.
 * Registration (connect): the engine registers the account of NdmConfigData (user, password,
 * BUID) with the dispatch application server the downloaded configuration names (asp1, else
 * asp2; stand-in: operator.NdmServices), plain HTTP GET /register?user=&pwd=&buid= answering
 * "ACCEPT <ufmi> <config version>" or "REJECT <cause>". It reports REGISTERING_AGENT (3), then
 * notifyUpdRegistrationAccept(ufmi, 0, version, "", "") and REGISTERED_AGENT (4), or
 * notifyUpdRegistrationReject(cause), or notifyUpdRegistrationTimeout when no server answers.
 * disconnect drops the registration without callbacks (NdmRil reports its own detach).
 * Paging and floor answers come from the operator's servers through the engine; there are none
 * here, so those are not made up. tick waits one engine timer period (NdmRil calls it in a loop).
 * Voice notes: the engine keeps the play position (setCurrentPosition) while a note is loaded;
 * -1 when none is.
 */
package libvoiceclient;

import android.content.Context;

import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmConfigData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(NdmClient.class)
public class ShadowNdmClient {

    /** Reflexive address and port the loopback binding reports. */
    public static final String LOOPBACK_ADDRESS = "127.0.0.1";
    public static final int LOOPBACK_PORT = 16384;

    private static final int OK = 1;

    // Engine states and events (as NdmRil names them).
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_REGISTERING_AGENT = 3;
    private static final int STATE_REGISTERED_AGENT = 4;
    private static final int EVENT_REG_REQUEST = 4;
    private static final int EVENT_REG_ACCEPT = 6;

    private static final int ASP_TIMEOUT_MS = 10000;
    private static final long TICK_MS = 20;

    /** Vocoder in use (bit values as MDTAudioSystem.getActiveVocoder reports them). */
    static volatile int sActiveVocoder = 1;

    @RealObject
    private NdmClient mRealClient;

    private ExecutorService mEngine;

    /** The own UFMI from the last registration accept; null while not registered. */
    private volatile String mDispatchId;

    private String mVoiceNoteFile;
    private int mVoiceNotePosition = -1;

    @Resetter
    public static void reset() {
        sActiveVocoder = 1;
    }

    /** Starts the engine thread that makes the callbacks. */
    @Implementation
    protected synchronized void init() {
        if (mEngine == null) {
            mEngine = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "voiceclient-engine");
                t.setDaemon(true);
                return t;
            });
        }
    }

    @Implementation
    protected void enableQualityInd(boolean enabled) {
    }

    @Implementation
    protected int connect(final NdmConfigData ndmConfigData) {
        mDispatchId = null;
        post(new Runnable() {
            @Override
            public void run() {
                register(ndmConfigData);
            }
        });
        return OK;
    }

    @Implementation
    protected int disconnect(boolean graceful) {
        mDispatchId = null;
        return OK;
    }

    @Implementation
    protected int connectXmpp() {
        return OK;
    }

    @Implementation
    protected void setEvrcParams(int evrcParams, int frames) {
    }

    @Implementation
    protected void setCallJid(String jid) {
    }

    @Implementation
    protected void setCallID(long callID) {
    }

    @Implementation
    protected int dialGroup() {
        return OK;
    }

    @Implementation
    protected int dialPrivate(int urban, int fleet, int member) {
        return OK;
    }

    @Implementation
    protected int dialCallAlert(int urban, int fleet, int member) {
        return OK;
    }

    @Implementation
    protected int requestFloor() {
        return OK;
    }

    @Implementation
    protected int releaseFloor() {
        return OK;
    }

    @Implementation
    protected void createLocalVoiceStream() {
    }

    /** Binds the call's voice stream through the relay srcId; the answer comes asynchronously. */
    @Implementation
    protected void createVoiceStream(String srcId, int srcPttId) {
        final boolean bound = srcId != null && srcId.length() > 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (bound) {
                    mRealClient.notifyBindingRequestComplete(1, LOOPBACK_PORT, LOOPBACK_ADDRESS);
                } else {
                    mRealClient.notifyBindingRequestComplete(0, 0, "");
                }
            }
        });
    }

    @Implementation
    protected void FDSetSpeakerphoneState(boolean on) {
    }

    @Implementation
    protected void muteDuplexMicrophone(boolean on) {
    }

    @Implementation
    protected void destroyVoiceStream() {
    }

    @Implementation
    protected void destroyLocalVoiceStream() {
        mVoiceNoteFile = null;
        mVoiceNotePosition = -1;
    }

    @Implementation
    protected void setVoiceStreamState(int state, int transport, int vocoder, int timeout) {
        setVocoderIfKnown(vocoder);
    }

    @Implementation
    protected void setLocalVoiceStreamState(int state, int transport) {
    }

    @Implementation
    protected void setVoiceStreamStateDuplex(int state, int transport, int vocoder, Context con) {
        setVocoderIfKnown(vocoder);
    }

    @Implementation
    protected void setLocalVocoder(int vocoder) {
        setVocoderIfKnown(vocoder);
    }

    @Implementation
    protected int affiliateGroup(int pttId) {
        return OK;
    }

    @Implementation
    protected int getCurrentPosition() {
        return mVoiceNotePosition;
    }

    @Implementation
    protected int setTalkgroupSilent(boolean talkgroupSilent) {
        return OK;
    }

    @Implementation
    protected void setCurrentPosition(int position) {
        if (mVoiceNoteFile != null) {
            mVoiceNotePosition = position;
        }
    }

    @Implementation
    protected void setVocoder(int vocoderId) {
        setVocoderIfKnown(vocoderId);
    }

    @Implementation
    protected int maskService(int service, int major, int minor) {
        return OK;
    }

    @Implementation
    protected int abort() {
        return OK;
    }

    @Implementation
    protected void onAlarmManagerTimeout(int alarmId, int seconds) {
    }

    @Implementation
    protected int initVoiceNote(int record, String strFileName) {
        mVoiceNoteFile = strFileName;
        mVoiceNotePosition = 0;
        return OK;
    }

    @Implementation
    protected int recordedDataReady(short[] data, int count) {
        return count;
    }

    @Implementation
    protected void setVoiceNotePause(boolean forcePause) {
    }

    @Implementation
    protected static void setActiveAudioAccessory(int headset) {
    }

    @Implementation
    protected void setNativeVolume(int streamType) {
    }

    @Implementation
    protected void setNativeAppPath(String path) {
    }

    /** The own UFMI learnt from the registration accept; null while not registered. */
    @Implementation
    protected String getDispatchId() {
        return mDispatchId;
    }

    @Implementation
    protected void tick() {
        try {
            Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void statLogAudioCreate() {
    }

    @Implementation
    protected void statLogAudioDestroy() {
    }

    /** No audio packets pass through the stand-in. */
    @Implementation
    protected int statLogAudioGetSum() {
        return 0;
    }

    @Implementation
    protected int statLogAudioGetCDFN() {
        return 0;
    }

    @Implementation
    protected void statLogAudioPopulate(StatisticsLogger.FloorRecord.PacketSummary packetSum) {
    }

    @Implementation
    protected void statLogAudioPopulateMedia(StatisticsLogger.CallRecord.mediaRecord media) {
    }

    @Implementation
    protected static int saveAudioEqCoeffs(short[] coeffarray, int vocoderHandle, int resolution,
            int action) {
        return 0;
    }

    @Implementation
    protected static void setNsTuningMode(boolean on) {
    }

    @Implementation
    protected static void setEndUserLoggingNative(int logLevel) {
    }

    @Implementation
    protected void setNativeLogLevel(int logLevel) {
    }

    // On the engine thread: registers with asp1, else asp2, and reports the answer.
    private void register(NdmConfigData cfg) {
        mRealClient.stateChangeEvent(STATE_REGISTERING_AGENT, STATE_DISCONNECTED,
                EVENT_REG_REQUEST);
        String answer = request(cfg.asp1IpAddr, cfg.asp1Port, cfg);
        if (answer == null) {
            answer = request(cfg.asp2IpAddr, cfg.asp2Port, cfg);
        }
        String[] p = answer == null ? new String[0] : answer.trim().split(" ");
        if (p.length >= 2 && p[0].equals("ACCEPT")) {
            mDispatchId = p[1];
            mRealClient.notifyUpdRegistrationAccept(p[1], (char) 0, p.length > 2 ? p[2] : "", "",
                    "");
            mRealClient.stateChangeEvent(STATE_REGISTERED_AGENT, STATE_REGISTERING_AGENT,
                    EVENT_REG_ACCEPT);
        } else if (p.length >= 2 && p[0].equals("REJECT")) {
            mRealClient.notifyUpdRegistrationReject((char) Integer.parseInt(p[1]));
        } else {
            mRealClient.notifyUpdRegistrationTimeout();
        }
    }

    /** The server's answer line, or null when there is no server or it does not answer. */
    private static String request(String ip, String port, NdmConfigData cfg) {
        if (ip == null || ip.isEmpty()) {
            return null;
        }
        try {
            URL url = new URL("http://" + ip + ":" + port + "/register?user=" + enc(cfg.username)
                    + "&pwd=" + enc(cfg.passwd) + "&buid=" + enc(cfg.buid));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(ASP_TIMEOUT_MS);
            con.setReadTimeout(ASP_TIMEOUT_MS);
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static void setVocoderIfKnown(int vocoder) {
        if (vocoder == 1 || vocoder == 2) {
            sActiveVocoder = vocoder;
        }
    }

    // The engine runs once NdmClient has called init (both listeners set); before that it is silent.
    private synchronized void post(Runnable callback) {
        if (mEngine != null) {
            mEngine.execute(callback);
        }
    }
}
