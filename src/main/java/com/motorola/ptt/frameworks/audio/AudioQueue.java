/*
 * Plays decoded 16-bit mono PCM through a streaming AudioTrack on the voice-call stream. The track
 * is sized from a requested length in milliseconds and the rate from AudioSettings. The
 * constructor builds the track and briefly plays and stops it on a helper thread before returning.
 * write() does nothing until enablePlaying(true); after that it starts playback on demand and
 * queues samples, while disabling, stop() and release() halt or free the track. The track's
 * state-changing calls are made while holding its monitor, which serializes them across threads.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioQueue {

    private static boolean DEBUG = false;
    private static final String TAG = "AudioQueue";

    /* Handler Message */
    private static final int MSG_PACKETS_COMING = 1;
    private static final int MSG_DEVICE_PREFRESH = 2;

    /**
     * Set only by enablePlaying; while false, write() and play() return without touching the
     * track.
     */
    private boolean enable_flag;
    private static final int BUFFER_FACTOR = 3;

    private AudioTrack    mAudioTrack = null;
    public  int           mAudioTrackbufferSizeMsec;
    private int           minBufferSize;
    private int           bufferSizeInBytes;
    private int      nativeOutputSampleRate;

    private Context context;
    private boolean kpiIsFirstWrite;

    public AudioQueue(Context context, int bufferSizeInMs) {
        enable_flag = false;
        mAudioTrackbufferSizeMsec = bufferSizeInMs;
        if(DEBUG) OLog.v(TAG, "AudioQueue");

        minBufferSize = AudioTrack.getMinBufferSize(
                                                    AudioSettings.getInstance(context).querySystemSamplingRate(),
                                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                    AudioFormat.ENCODING_PCM_16BIT );
        bufferSizeInBytes = (minBufferSize);
        nativeOutputSampleRate =  AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);

        // bufferPm is the sample count for bufferSizeInMs, and doubling it gives bytes at two
        // bytes per sample. For example, 100 ms at 16000 Hz is 1600 samples, or 3200 bytes, and
        // that size is used only when it exceeds the platform minimum.
        int bufferPm = (bufferSizeInMs * AudioSettings.getInstance(context).querySystemSamplingRate()) / 1000;
        if(minBufferSize < (bufferPm * 2))
            bufferSizeInBytes = bufferPm * 2;

        OLog.v(TAG, "miniBufferSize = " + minBufferSize + " packets length is " + bufferPm + " mAudioTrackbufferSizeMsec = " + mAudioTrackbufferSizeMsec  );
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                                     AudioSettings.getInstance(context).querySystemSamplingRate(),
                                     AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT,
                                     bufferSizeInBytes, AudioTrack.MODE_STREAM);
        this.context = context;

        out = null;
        kpiIsFirstWrite = true;
        enable_flag = false;

        // Prefresh Audio device
        try {
            // The constructor holds the track's lock from before the helper starts until wait()
            // releases it, so the helper's notify() cannot arrive before the wait begins. The
            // constructor resumes only after the helper leaves its synchronized block, so the
            // play/stop cycle has finished before the object is returned.
            synchronized(mAudioTrack) {
                new Thread() {
                    public void run() {
                        synchronized (mAudioTrack) {
                            mAudioTrack.notify();
                            OLog.v(TAG, "starting prefresing device...");
                            try {
                                mAudioTrack.play();
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            OLog.v(TAG, "starting prefresing device DONE");
                        }
                    }
                }.start();
                mAudioTrack.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if(DEBUG)
            OLog.v(TAG, "finalize");
        super.finalize();
    }

    public  void play() {
        if(DEBUG)
            OLog.v(TAG, "play");
        if (!enable_flag) {
            OLog.v(TAG, "AudioQueue is not enabled yet");
            return;
        }
    }

    public  void stop() {
        if(DEBUG)
            OLog.v(TAG, "stop");
        //This is called even if play() isn't called yet.
        //It is necessary to check if it is in the PLAYSTATE_PLAYING.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            synchronized (mAudioTrack) {
                mAudioTrack.stop();
            }
            // In debug mode this closes the dump file opened by write(), so the next write reopens
            // it in private mode, which starts it over.
            if(DEBUG) {
                if(out != null) {
                    try {
                        out.close();
                        OLog.v(TAG, "OutputStream closed");
                    } catch (IOException ex) {
                        OLog.e(TAG, "ERROR", ex);
                    }
                    out = null;
                }
            }
        }
    }

    public  void release() {
        if(DEBUG)
            OLog.v(TAG, "release");
        // stop() runs first so a playing track is halted before release frees it; the track must
        // not be used afterwards.
        stop();
        synchronized (mAudioTrack) {
            mAudioTrack.release();
        }
    }

    private FileOutputStream out;
    public  void write(short [] decodedAudio, int pcmLen) {
        if (!enable_flag) {
            OLog.e(TAG, "Quit write due to AudioQueue is not enabled");
            return;
        }

        synchronized (mAudioTrack) {
        // Playback starts lazily on the first write after construction or after a stop.
        if(mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
            // kpiIsFirstWrite is set only in the constructor, so this marker is logged once per
            // AudioQueue, not once per playback session.
            if(kpiIsFirstWrite) {
                OLog.v("OMICRON_INT_KPI", "AUDIO_TRACK_WRITE_FIRST_SAMPLE");
                kpiIsFirstWrite = false;
            }

            // In stream mode this call blocks until the samples are queued, and it holds the lock
            // meanwhile, so a concurrent stop() or release() waits for it.
            mAudioTrack.write(decodedAudio, 0, pcmLen);
        }

        if(DEBUG) {
            try {
                if(out == null) {
                    out = context.openFileOutput("audioqueue.wav", Context.MODE_PRIVATE);
                    OLog.v(TAG, "Created file: audioqueue.wav. OutputStream opened");
                }
                ByteBuffer byteBuffer = ByteBuffer.allocate(2*pcmLen);
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                for (int i=0;i<pcmLen;i++) {
                    byteBuffer.putShort(decodedAudio[i]);
                }
                out.write(byteBuffer.array(), 0, pcmLen*2);

                OLog.v(TAG, "Written: " + pcmLen);
            } catch (IOException ex) {
                OLog.e(TAG, "ERROR", ex);
            }
        }
    }

    public  void enablePlaying(boolean flag) {
        OLog.v(TAG, "enablePlaying = " + flag);
        enable_flag = flag;
        // Disabling stops a playing track at once, except when the manufacturer name matches the
        // one string checked here; on those devices the track keeps playing until stop() or
        // release(). Enabling never starts playback by itself; the next write() does.
        if (!enable_flag && !DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
            stop();
        }
    }
}
