/*
 * Stand-in for the voice-note part of the device's native voice/NDM engine library
 * libvoiceclient (not rebuilt), used by ShadowNdmClient: the local voice stream that records a
 * note into its file and plays one back.
 *
 * A note file is a run of 48-byte frames, as the app reads its length
 * (VoiceNote.getVoiceNoteDuration): 90 ms a frame for the VSELP vocoder (1, .vnf), 20 ms for
 * OPUS (2, .vhd). The vocoders are not rebuilt: a frame holds its 8 kHz samples reduced to 48
 * 8-bit levels, and playback spreads them back out.
 * Recording: the engine opens the app's AudioRecorder through MDTAudioSystem (audioRecordCreate,
 * audioRecordStart, audioRecordStop); the samples it hands back (MDTAudioSystem.recordedDataReady)
 * are written to the file frame by frame. Playback: the engine opens the app's AudioQueue
 * (audioQueueCreate, audioQueueStart) and writes each frame decoded, in real time, from the play
 * position on; at the end it reports an error (MDTAudioSystem.showErrorMessage), on which the app
 * stops the note.
 */
package libvoiceclient;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

class VoiceNoteStream {

    static final int FRAME_BYTES = 48;
    private static final int SAMPLE_RATE = 8000;
    private static final int BUFFER_SAMPLES = SAMPLE_RATE / 50;
    private static final int QUEUE_MS = 60;
    /** Error the engine reports at the end of a note. */
    private static final int END_OF_NOTE = 0;

    final String mFile;
    private int mFrameMs;
    private short[] mFrame;
    private int mFill;
    private FileOutputStream mOut;
    private volatile boolean mPlaying;
    private volatile boolean mPaused;
    /** Play position in ms; -1 once the stream is closed. */
    volatile int mPosition;

    VoiceNoteStream(String file) {
        mFile = file;
    }

    /** Opens the note file for recording, emptied. */
    void openForRecording() throws IOException {
        mOut = new FileOutputStream(mFile);
    }

    /** Stream state 1 records, 2 plays, 0 stops; the vocoder sets the frame length. */
    void setState(int state, int vocoder) {
        MDTAudioSystem audio = MDTAudioSystem.getInstance();
        if (state != 0 && mFrame == null) {
            mFrameMs = vocoder == 2 ? 20 : 90;
            mFrame = new short[SAMPLE_RATE * mFrameMs / 1000];
        }
        if (state == 1 && mOut != null) {
            audio.audioRecordCreate(SAMPLE_RATE, BUFFER_SAMPLES);
            audio.audioRecordStart(BUFFER_SAMPLES);
        } else if (state == 2 && !mPlaying) {
            mPlaying = true;
            audio.audioQueueCreate(QUEUE_MS);
            audio.audioQueueStart();
            Thread player = new Thread(this::play, "voiceclient-voicenote");
            player.setDaemon(true);
            player.start();
        } else if (state == 0) {
            close();
        }
    }

    void setPaused(boolean paused) {
        mPaused = paused;
    }

    /** Samples from the microphone, written to the file in whole frames. */
    synchronized int write(short[] data, int count) {
        for (int i = 0; i < count && mOut != null && mFrame != null; i++) {
            mFrame[mFill++] = data[i];
            if (mFill == mFrame.length) {
                byte[] frame = new byte[FRAME_BYTES];
                for (int b = 0; b < FRAME_BYTES; b++) {
                    int from = b * mFrame.length / FRAME_BYTES;
                    int to = (b + 1) * mFrame.length / FRAME_BYTES;
                    int sum = 0;
                    for (int s = from; s < to; s++) {
                        sum += mFrame[s];
                    }
                    frame[b] = (byte) ((sum / (to - from)) >> 8);
                }
                try {
                    mOut.write(frame);
                } catch (IOException e) {
                    return -1;
                }
                mFill = 0;
            }
        }
        return count;
    }

    /** Stops recording (a partial last frame is dropped) or playback. */
    void close() {
        mPlaying = false;
        if (mOut != null) {
            MDTAudioSystem.getInstance().audioRecordStop();
        }
        synchronized (this) {
            if (mOut != null) {
                try {
                    mOut.close();
                } catch (IOException e) {
                    // nothing more to write
                }
                mOut = null;
            }
        }
        mPosition = -1;
    }

    // On the player thread: the frames from the play position on, then the end.
    private void play() {
        byte[] note;
        try {
            note = Files.readAllBytes(Paths.get(mFile));
        } catch (IOException e) {
            note = new byte[0];
        }
        int frames = note.length / FRAME_BYTES;
        short[] pcm = new short[mFrame.length];
        while (mPlaying) {
            int at = mPosition / mFrameMs;
            if (mPaused || at < 0) {
                sleep(mFrameMs);
                continue;
            }
            if (at >= frames) {
                mPlaying = false;
                MDTAudioSystem.getInstance().showErrorMessage(END_OF_NOTE);
                return;
            }
            for (int s = 0; s < pcm.length; s++) {
                pcm[s] = (short) (note[at * FRAME_BYTES + s * FRAME_BYTES / pcm.length] << 8);
            }
            MDTAudioSystem.getInstance().audioQueueWrite(pcm, pcm.length);
            sleep(mFrameMs);
            if (mPosition >= 0 && mPosition / mFrameMs == at) {
                mPosition = (at + 1) * mFrameMs;
            }
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
