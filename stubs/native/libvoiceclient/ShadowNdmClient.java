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
 * "ACCEPT <ufmi> <config version> <dispatch port> <session>" or "REJECT <cause>", and links to
 * the dispatch server on that port (stand-in: operator.NdmDispatch, whose header gives the lines).
 * It reports REGISTERING_AGENT (3), then notifyUpdRegistrationAccept(ufmi, 0, version, "", "") and
 * REGISTERED_AGENT (4), or notifyUpdRegistrationReject(cause), or notifyUpdRegistrationTimeout
 * when no server answers. disconnect drops the registration and the link without callbacks
 * (NdmRil reports its own detach); a link the server drops is reported as DISCONNECTED (0).
 * Dispatch signalling goes over the link, its answers come back through NdmClient's callbacks:
 * affiliateGroup -> notifyUpdRegistrationAccept with the group as tg_mode, 0 when refused;
 * group calls (notifyGC*), private calls (notifyPC*) and call alerts (notifyCallAlert*), outgoing
 * and incoming: pages are answered at once, the floor is granted (ChannelLockedLocal), taken by
 * another (ChannelLockedRemote) or released (OpenChannel), the end comes with its cause
 * (notify*Complete); an incoming alert is answered and completed. The engine state (PC_, GC_, CA_
 * states) goes with them through stateChangeEvent. Engine timers, on the device clock
 * (SystemClock) and checked on each tick (NdmRil calls tick in a loop): the hang time after the
 * channel opens (private 6 s, group 4 s) ends the call, and a call the server does not answer
 * within 10 s ends with notify*MsgTimeout.
 * iExchange data frames the DSP sends (MDTAudioSystem.iExSendData) go over the link as DATA lines;
 * those the server relays from the call's other party go up MDTAudioSystem's receive path.
 * Voice notes: the note loaded by initVoiceNote records and plays through a VoiceNoteStream
 * (setLocalVoiceStreamState 1 and 2, setVoiceNotePause); it keeps the play position
 * (setCurrentPosition, kept when the same note is loaded again to play it); -1 when none is.
 * recordedDataReady writes the microphone's samples into the note being recorded.
 */
package libvoiceclient;

import android.content.Context;
import android.os.SystemClock;

import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmConfigData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
    private static final int STATE_PC_CHANNEL_LOCKED_LOCAL = 6;
    private static final int STATE_PC_CHANNEL_LOCKED_REMOTE = 7;
    private static final int STATE_PC_INCALL_IDLE = 8;
    private static final int STATE_PC_WAIT_FOR_BOT_RSP = 9;
    private static final int STATE_PC_RCV_PAGING_REQ = 11;
    private static final int STATE_GC_RCV_PAGING_REQ = 14;
    private static final int STATE_GC_WAIT_FOR_BOT_RSP = 15;
    private static final int STATE_CA_WAIT_FOR_RSP = 21;
    private static final int STATE_CA_RCV_REQ = 22;
    /** A group call state is the private call one plus this. */
    private static final int GC_STATE_OFFSET = 10;
    private static final int EVENT_TIMEOUT = 0;
    private static final int EVENT_DISCONNECT = 3;
    private static final int EVENT_REG_REQUEST = 4;
    private static final int EVENT_REG_ACCEPT = 6;
    private static final int EVENT_PC_VOICE_READY = 12;
    private static final int EVENT_PC_OPEN_CHANNEL = 15;
    private static final int EVENT_PC_CHANNEL_LOCKED = 16;
    private static final int EVENT_PC_ENDCALL_INCOMING = 17;
    private static final int EVENT_PC_PAGEREQ_INCOMING = 19;
    /** A group call event is the private call one plus this. */
    private static final int GC_EVENT_OFFSET = 11;
    private static final int EVENT_CA_INIT = 32;
    private static final int EVENT_CA_COMP = 33;
    private static final int EVENT_CA_REQ_INCOMING = 35;

    private static final int CALL_NONE = 0;
    private static final int CALL_PRIVATE = 1;
    private static final int CALL_GROUP = 2;
    private static final int CALL_ALERT = 3;
    private static final char NORMAL_END_OF_CALL = 0x80;

    /** initVoiceNote's mode for recording (VoiceNote.VOICENOTE_RECORD). */
    private static final int VOICE_NOTE_RECORD = 2;

    private static final int ASP_TIMEOUT_MS = 10000;
    private static final long TICK_MS = 20;
    private static final long PC_HANG_TIME_MS = 6000;
    private static final long GC_HANG_TIME_MS = 4000;
    private static final long CALL_SETUP_TIMEOUT_MS = 10000;

    /** Vocoder in use (bit values as MDTAudioSystem.getActiveVocoder reports them). */
    static volatile int sActiveVocoder = 1;

    @RealObject
    private NdmClient mRealClient;

    private ExecutorService mEngine;

    /** The own UFMI from the last registration accept; null while not registered. */
    private volatile String mDispatchId;

    /** The link to the dispatch server while registered. */
    private volatile Socket mLink;
    // On the engine thread: the configuration version from the registration, the engine state,
    // the call and its timers (device clock; 0: not running).
    private String mCfgVersion = "";
    private int mState = STATE_DISCONNECTED;
    private int mCall = CALL_NONE;
    private volatile long mHangDeadline;
    private volatile long mSetupDeadline;

    private volatile VoiceNoteStream mVoiceNote;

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
        closeLink();
        post(new Runnable() {
            @Override
            public void run() {
                endCall();
                mState = STATE_DISCONNECTED;
            }
        });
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
        return dial(CALL_GROUP, STATE_GC_WAIT_FOR_BOT_RSP, "GC");
    }

    @Implementation
    protected int dialPrivate(int urban, int fleet, int member) {
        return dial(CALL_PRIVATE, STATE_PC_WAIT_FOR_BOT_RSP,
                "PC " + urban + "*" + fleet + "*" + member);
    }

    @Implementation
    protected int dialCallAlert(int urban, int fleet, int member) {
        return dial(CALL_ALERT, STATE_CA_WAIT_FOR_RSP, "CA " + urban + "*" + fleet + "*" + member);
    }

    @Implementation
    protected int requestFloor() {
        return command("FLOOR-REQ");
    }

    @Implementation
    protected int releaseFloor() {
        return command("FLOOR-REL");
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
        VoiceNoteStream note = mVoiceNote;
        mVoiceNote = null;
        if (note != null) {
            note.close();
        }
    }

    @Implementation
    protected void setVoiceStreamState(int state, int transport, int vocoder, int timeout) {
        setVocoderIfKnown(vocoder);
    }

    @Implementation
    protected void setLocalVoiceStreamState(int state, int transport) {
        VoiceNoteStream note = mVoiceNote;
        if (note != null) {
            note.setState(state, sActiveVocoder);
        }
    }

    @Implementation
    protected void setVoiceStreamStateDuplex(int state, int transport, int vocoder, Context con) {
        setVocoderIfKnown(vocoder);
    }

    @Implementation
    protected void setLocalVocoder(int vocoder) {
        setVocoderIfKnown(vocoder);
    }

    /** Answered by notifyUpdRegistrationAccept with the group joined (0 when refused). */
    @Implementation
    protected int affiliateGroup(int pttId) {
        return command("AFFIL " + pttId);
    }

    @Implementation
    protected int getCurrentPosition() {
        VoiceNoteStream note = mVoiceNote;
        return note == null ? -1 : note.mPosition;
    }

    @Implementation
    protected int setTalkgroupSilent(boolean talkgroupSilent) {
        return OK;
    }

    @Implementation
    protected void setCurrentPosition(int position) {
        VoiceNoteStream note = mVoiceNote;
        if (note != null) {
            note.mPosition = position;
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

    /** Ends the call for all; the call completes here with the normal end. */
    @Implementation
    protected int abort() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mCall != CALL_NONE) {
                    write("END");
                    complete(NORMAL_END_OF_CALL);
                }
            }
        });
        return OK;
    }

    @Implementation
    protected void onAlarmManagerTimeout(int alarmId, int seconds) {
    }

    @Implementation
    protected int initVoiceNote(int record, String strFileName) {
        VoiceNoteStream note = mVoiceNote;
        if (note != null && record != VOICE_NOTE_RECORD && note.mFile.equals(strFileName)) {
            return OK;
        }
        destroyLocalVoiceStream();
        note = new VoiceNoteStream(strFileName);
        if (record == VOICE_NOTE_RECORD) {
            try {
                note.openForRecording();
            } catch (IOException e) {
                return 0;
            }
        }
        mVoiceNote = note;
        return OK;
    }

    @Implementation
    protected int recordedDataReady(short[] data, int count) {
        VoiceNoteStream note = mVoiceNote;
        return note == null ? count : note.write(data, count);
    }

    @Implementation
    protected void setVoiceNotePause(boolean forcePause) {
        VoiceNoteStream note = mVoiceNote;
        if (note != null) {
            note.setPaused(forcePause);
        }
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
        long now = SystemClock.elapsedRealtime();
        if ((mHangDeadline != 0 && now >= mHangDeadline)
                || (mSetupDeadline != 0 && now >= mSetupDeadline)) {
            post(new Runnable() {
                @Override
                public void run() {
                    timers();
                }
            });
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

    /** An iExchange data frame of this phone's talk burst, to the dispatch server. */
    void sendData(byte[] frame) {
        command("DATA " + Base64.getEncoder().encodeToString(frame));
    }

    // On the engine thread: registers with asp1, else asp2, and reports the answer.
    private void register(NdmConfigData cfg) {
        state(STATE_REGISTERING_AGENT, EVENT_REG_REQUEST);
        String ip = cfg.asp1IpAddr;
        String answer = request(ip, cfg.asp1Port, cfg);
        if (answer == null) {
            ip = cfg.asp2IpAddr;
            answer = request(ip, cfg.asp2Port, cfg);
        }
        String[] p = answer == null ? new String[0] : answer.trim().split(" ");
        if (p.length == 5 && p[0].equals("ACCEPT") && link(ip, p[3], "LINK " + p[1] + " " + p[4])) {
            mDispatchId = p[1];
            mCfgVersion = p[2];
            mRealClient.notifyUpdRegistrationAccept(p[1], (char) 0, p[2], "", "");
            state(STATE_REGISTERED_AGENT, EVENT_REG_ACCEPT);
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

    /** Opens the link to the dispatch server and starts reading it; false when it can't. */
    private boolean link(String ip, String port, String hello) {
        try {
            final Socket s = new Socket(ip, Integer.parseInt(port));
            s.getOutputStream().write((hello + "\n").getBytes(StandardCharsets.UTF_8));
            closeLink();
            mLink = s;
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(s);
                }
            }, "voiceclient-link");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    private void closeLink() {
        Socket s = mLink;
        mLink = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    // On the link's own thread: hands each line to the engine thread; reports a lost link.
    private void read(final Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                    StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final String[] p = line.split(" ");
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLink == s) {
                            signal(p);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // lost
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (mLink == s) {
                    mLink = null;
                    mDispatchId = null;
                    endCall();
                    state(STATE_DISCONNECTED, EVENT_DISCONNECT);
                }
            }
        });
    }

    // On the engine thread: one line from the dispatch server.
    private void signal(String[] p) {
        boolean group = mCall == CALL_GROUP;
        int gcState = group ? GC_STATE_OFFSET : 0;
        int gcEvent = group ? GC_EVENT_OFFSET : 0;
        switch (p[0]) {
            case "AFFIL-ACCEPT":
            case "AFFIL-REFUSE":
                mRealClient.notifyUpdRegistrationAccept(mDispatchId,
                        (char) (p[0].equals("AFFIL-ACCEPT") ? Integer.parseInt(p[1]) : 0),
                        mCfgVersion, "", "");
                break;
            case "PAGE-PC":
            case "PAGE-GC":
                mCall = p[0].equals("PAGE-PC") ? CALL_PRIVATE : CALL_GROUP;
                if (mCall == CALL_PRIVATE) {
                    state(STATE_PC_RCV_PAGING_REQ, EVENT_PC_PAGEREQ_INCOMING);
                    mRealClient.notifyPCReceivePagingRequest(p[1]);
                    write("PAGE-RSP");
                } else {
                    state(STATE_GC_RCV_PAGING_REQ, EVENT_PC_PAGEREQ_INCOMING + GC_EVENT_OFFSET);
                    mRealClient.notifyGCReceivePagingRequest((char) 0);
                }
                break;
            case "PAGE-CA":
                state(STATE_CA_RCV_REQ, EVENT_CA_REQ_INCOMING);
                mRealClient.notifyCallAlertPagingRequest(p[1], (char) 0);
                write("CA-RSP " + p[1]);
                mRealClient.notifyCallAlertComplete(NORMAL_END_OF_CALL);
                state(STATE_REGISTERED_AGENT, EVENT_CA_COMP);
                break;
            case "CA-ACK":
                if (mCall == CALL_ALERT) {
                    endCall();
                    mRealClient.notifyCallAlertPagingResponse(p[1]);
                    state(STATE_REGISTERED_AGENT, EVENT_CA_COMP);
                }
                break;
            case "GRANT":
                mSetupDeadline = 0;
                mHangDeadline = 0;
                state(STATE_PC_CHANNEL_LOCKED_LOCAL + gcState, EVENT_PC_CHANNEL_LOCKED + gcEvent);
                if (group) {
                    mRealClient.notifyGCChannelLockedLocal();
                } else {
                    mRealClient.notifyPCChannelLockedLocal();
                }
                break;
            case "LOCKED":
                mSetupDeadline = 0;
                mHangDeadline = 0;
                state(STATE_PC_CHANNEL_LOCKED_REMOTE + gcState, EVENT_PC_CHANNEL_LOCKED + gcEvent);
                if (group) {
                    mRealClient.notifyGCChannelLockedRemote(p[1], (char) 0);
                } else {
                    mRealClient.notifyPCChannelLockedRemote();
                }
                break;
            case "OPEN":
                mHangDeadline = SystemClock.elapsedRealtime()
                        + (group ? GC_HANG_TIME_MS : PC_HANG_TIME_MS);
                state(STATE_PC_INCALL_IDLE + gcState, EVENT_PC_OPEN_CHANNEL + gcEvent);
                if (group) {
                    mRealClient.notifyGCOpenChannel((char) 0);
                } else {
                    mRealClient.notifyPCOpenChannel();
                }
                break;
            case "END":
                if (mCall != CALL_NONE) {
                    complete((char) Integer.parseInt(p[1]));
                }
                break;
            case "DATA":
                ShadowMDTAudioSystem.receiveData(Base64.getDecoder().decode(p[1]));
                break;
            default:
                break;
        }
    }

    /** Places a call or alert from the engine thread; unanswered (no link), it times out. */
    private int dial(final int call, final int state, final String line) {
        post(new Runnable() {
            @Override
            public void run() {
                mCall = call;
                mSetupDeadline = SystemClock.elapsedRealtime() + CALL_SETUP_TIMEOUT_MS;
                state(state, call == CALL_ALERT ? EVENT_CA_INIT : call == CALL_GROUP
                        ? EVENT_PC_VOICE_READY + GC_EVENT_OFFSET : EVENT_PC_VOICE_READY);
                write(line);
            }
        });
        return OK;
    }

    /** Sends a line to the dispatch server from the engine thread (none without a link). */
    private int command(final String line) {
        post(new Runnable() {
            @Override
            public void run() {
                write(line);
            }
        });
        return OK;
    }

    private void write(String line) {
        Socket s = mLink;
        try {
            if (s != null) {
                s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the reader reports the lost link
        }
    }

    private void state(int state, int event) {
        mRealClient.stateChangeEvent(state, mState, event);
        mState = state;
    }

    private void endCall() {
        mCall = CALL_NONE;
        mHangDeadline = 0;
        mSetupDeadline = 0;
    }

    /** The call ends with that cause (the server's, or the normal end of the hang time / abort). */
    private void complete(char cause) {
        int call = mCall;
        endCall();
        if (call == CALL_GROUP) {
            mRealClient.notifyGCComplete(cause);
        } else if (call == CALL_PRIVATE) {
            mRealClient.notifyPCComplete(cause);
        } else {
            mRealClient.notifyCallAlertComplete(cause);
        }
        state(STATE_REGISTERED_AGENT, call == CALL_GROUP
                ? EVENT_PC_ENDCALL_INCOMING + GC_EVENT_OFFSET
                : call == CALL_PRIVATE ? EVENT_PC_ENDCALL_INCOMING : EVENT_CA_COMP);
    }

    // On the engine thread: the hang time ends the call; an unanswered call times out.
    private void timers() {
        long now = SystemClock.elapsedRealtime();
        if (mHangDeadline != 0 && now >= mHangDeadline) {
            write("END");
            complete(NORMAL_END_OF_CALL);
        } else if (mSetupDeadline != 0 && now >= mSetupDeadline) {
            int call = mCall;
            write("END");
            endCall();
            if (call == CALL_GROUP) {
                mRealClient.notifyGCMsgTimeout();
            } else if (call == CALL_PRIVATE) {
                mRealClient.notifyPCMsgTimeout();
            } else {
                mRealClient.notifyCallAlertMsgTimeout();
            }
            state(STATE_REGISTERED_AGENT, EVENT_TIMEOUT);
        }
    }

    // The engine runs once NdmClient has called init (both listeners set); before that it is silent.
    private synchronized void post(Runnable callback) {
        if (mEngine != null) {
            mEngine.execute(callback);
        }
    }
}
