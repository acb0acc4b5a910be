/*
 * Captures mono 16-bit PCM from the default microphone source and delivers it in fixed-size
 * buffers to MDTAudioSystem.recordedDataReady. startRecording starts the AudioRecord and a
 * RecordingThread, which builds each buffer of samplesPerBuffer samples from as many reads as it
 * needs. stopRecording stops the device and joins the thread, and release frees the device. The
 * thread shares enable_flag and muteCount with enableRecording and the start/stop calls: muteCount
 * drops or zeroes the first samples after a start or enable, and a disabled recorder sends
 * silence. With HARDCODE_MIC_INPUT set, samples from a WAV file on storage replace the microphone
 * data.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private static boolean DEBUG = true;
    private static boolean AUDIO_DEBUG = true;
    private static boolean HARDCODE_MIC_INPUT = false;

    public     int                   mSamplingRate;
    private    AudioRecord           mRecord;
    private    MDTAudioSystem        mMDTAudioSystem;
    private    RecordingThread       mRecordingThread;
    /**
     * Counts the samples still to be silenced; it is set to MUTE_BUFFER_COUNT on start, stop and
     * each enable, and the recording thread counts it down.
     */
    private    int                   muteCount;
    /**
     *  Number of samples silenced at the start of a recording.
     */
    private    static final int      MUTE_BUFFER_COUNT = 1400;
    /**
     * Whether captured audio is delivered; while false the thread sends silence or, during the
     * mute period, nothing.
     */
    private    boolean               enable_flag;
    private    FileInputStream       inputStream;
    private    MainService.MainServiceBinder     mMainServiceBinder;

    public AudioRecorder(Context context, MDTAudioSystem mdtAudioSystem, int samplingRate, int bufferLength, boolean pre_refresh)
                         throws IllegalStateException
    {
        mSamplingRate = samplingRate;
        int minBufferSize = AudioRecord.getMinBufferSize(samplingRate,
                                                         AudioFormat.CHANNEL_IN_MONO,
                                                         AudioFormat.ENCODING_PCM_16BIT);

        mRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                                  samplingRate,
                                  AudioFormat.CHANNEL_IN_MONO,
                                  AudioFormat.ENCODING_PCM_16BIT,
                                  Math.max(minBufferSize, bufferLength * 2));

        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            OLog.v(TAG, "NOT STATE_INITIALIZED");
            throw new IllegalStateException("AudioRecord is in STATE_UNINITIALIZED");
        } else {
            OLog.v(TAG, "STATE_INITIALIZED");
        }

        if(pre_refresh) {
            try {
                // The lock is held until wait() releases it, so the helper's notify() cannot be
                // lost. The constructor resumes only after the helper's start/stop cycle has
                // finished.
                synchronized(mRecord) {
                    new Thread() {
                        public void run() {
                            synchronized (mRecord) {
                                mRecord.notify();
                                OLog.v(TAG, "starting prefresing device...");
                                try {
                                    mRecord.startRecording();
                                    mRecord.stop();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                OLog.v(TAG, "starting prefresing device DONE");
                            }
                        }
                    }.start();
                    mRecord.wait();
                }
            } catch (InterruptedException e) {
                    e.printStackTrace();
            }
        }

        mMDTAudioSystem = mdtAudioSystem;
        mRecordingThread = null;
        muteCount = 0;
        enable_flag = false;
    }

    public synchronized void startRecording(int sample) {
        if(DEBUG)
            OLog.v(TAG, "startRecording");
        // Mute the start of the recording unless the voice note is in state 2.
        VoiceNote.getVoiceNoteInstance();
        if (VoiceNote.getVoiceNoteState() != 2) {
            muteCount = MUTE_BUFFER_COUNT;
        }
        try {
            // Any previous thread is told to stop and joined first, so only one thread reads the
            // device. wait() then blocks until the new thread runs its opening notify(), so
            // startRecording returns with the reader already running.
            synchronized(mRecord) {
                mRecord.startRecording();
                if (mRecordingThread != null) {
                    try {
                        mRecordingThread.setRecording(false);
                        mRecordingThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mRecordingThread = new RecordingThread(sample);
                mRecordingThread.setRecording(true);
                mRecordingThread.start();
                mRecord.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(HARDCODE_MIC_INPUT) {
            File mic_file =  new File(DeviceProfile.getStoragePath(), "microphone_input.wav");
            if(mic_file.exists() && (mic_file.length()>0)) {
                OLog.v(TAG, "Found the microphone_input at " + DeviceProfile.getStoragePath() + " microphone_input.wav");
                try {
                    inputStream = new FileInputStream(mic_file);
                    try {
                        // Skips the 44-byte canonical WAV header so reads begin at the sample
                        // data. The service binder kept here is used to hang up when the file runs
                        // out.
                        inputStream.skip(44);
                        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                inputStream = null;
            }
        }
        OLog.v(TAG, "startRecording DONE!");
    }

    public void stopRecording() {
        if(DEBUG)
            OLog.v(TAG, "stopRecording-before");

        if(mRecord != null) {
            synchronized (mRecord) {
                if(mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
                    OLog.v(TAG, "before mRecord stop");
                    mRecord.stop();
                    OLog.v(TAG, "after mRecord stop");
                } else {
                    OLog.v(TAG, "mRecord has already stopped");
                }
            }
        }
        // Clearing the flag ends the thread's loops once its current read returns. join() ensures
        // no read or recordedDataReady call happens after this method returns.
        if (mRecordingThread != null) {

            try {
                mRecordingThread.setRecording(false);
                mRecordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mRecordingThread = null;
        }

        if(HARDCODE_MIC_INPUT) {
            if(inputStream != null) {
                try {
                        inputStream.close();
                        inputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Re-arming the mute here means the next startRecording silences its opening samples even
        // when the voice-note check there skips setting it.
        muteCount = MUTE_BUFFER_COUNT;
        if(DEBUG)
            OLog.v(TAG, "stopRecording-after  mutecound = " + muteCount);
    }

    public void release() {

        if(DEBUG)
            OLog.v(TAG, "release");
        stopRecording();

        if (mRecord != null) {

            synchronized (mRecord){
                mRecord.release();
            }
            mRecord = null;
        }
    }

    public void enableRecording(boolean enable_flag) {
        OLog.v(TAG, "enableRecording = " + enable_flag + " mutecound = " + muteCount);
        // Only a change from disabled to enabled re-arms the mute, so repeated enable calls do not
        // restart it; disabling just clears the flag.
        if((enable_flag) && !this.enable_flag) {
            muteCount = MUTE_BUFFER_COUNT;
            this.enable_flag = enable_flag;
        }
        this.enable_flag = enable_flag;
    }

    /**
     * Worker thread to run {@link AudioRecord#read(short[], int, int)}.
     *
     */
    class RecordingThread extends Thread {
        /**
         * Volatile so the loop sees a stop requested from another thread without further locking.
         */
        private volatile boolean isRecording = false;
        private int samplesPerBuffer;

        public RecordingThread(int buffer_length) {
            this.samplesPerBuffer = buffer_length;
        }

        public boolean isRecording() {
            return isRecording;
        }

        public void setRecording(boolean flag) {
            this.isRecording = flag;
        }

        @Override
        public void run() {
            if(DEBUG)
                OLog.v(TAG, "RecordingThread-before");

            int   send_count = 0;
            int   read_audio_count = 0;
            int   read = 0;
            short[] recordedAudio = new short[samplesPerBuffer];
            // Receives each later partial read before it is appended to recordedAudio;
            // audio_bytes_buf holds two bytes per sample for file input.
            short[] recordedAudioCache = new short[samplesPerBuffer];
            byte[]  audio_bytes_buf = new byte[samplesPerBuffer * 2];
            int read_audiofile;

            synchronized (mRecord) {
                // Releases startRecording(), which is waiting on this monitor for the thread to
                // begin.
                mRecord.notify();
            }

            while ( (isRecording) ) {
                // Fills recordedAudio across reads until it holds samplesPerBuffer samples. For
                // example, with 320 samples per buffer, a first read of 200 is followed by a read
                // of at most 120 into the cache.
                while ((mRecord != null) && (isRecording) && (read_audio_count < samplesPerBuffer)) {

                    long lStart = System.currentTimeMillis();

                    if (read_audio_count == 0) {
                        read_audio_count = mRecord.read(recordedAudio, 0, samplesPerBuffer);
                    } else {
                        // get remaining part
                        read = mRecord.read(recordedAudioCache, 0,
                                samplesPerBuffer - read_audio_count);
                        // append it in previous data
                        for(int i = 0; i < read; i++) {
                            recordedAudio[i + read_audio_count] = recordedAudioCache[i];
                        }
                        read_audio_count += read;
                    }

                    if(AUDIO_DEBUG) {
                        OLog.v("CATCHUP_LOGS", "Recorder = " + read_audio_count);
                    }
                    // AudioRecord.read reports failure with a negative value; the device is then
                    // stopped and restarted and the partial buffer is discarded.
                    if(read < 0 || read_audio_count < 0) {
                        OLog.e(TAG, "Something wrong with read, restart the audio recorder!");
                        mRecord.stop();
                        mRecord.startRecording();
                        // discard the failed reads and start the buffer over
                        read_audio_count = 0;
                        read = 0;
                        continue;
                    }

                    // A short read is followed by a 10 ms pause so the device can collect more
                    // samples before the next read.
                    if (read_audio_count != samplesPerBuffer) {
                        OLog.v("Recorder", "Read " + read_audio_count + " cost time: " + (System.currentTimeMillis() - lStart));
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // read_audio_count is below samplesPerBuffer here only when isRecording was
                // cleared or mRecord became null mid-buffer.
                read = read_audio_count;
                if(HARDCODE_MIC_INPUT) {
                    // File input replaces microphone samples only while enabled and after the mute
                    // period, so the file position does not move during muting or while disabled.
                    if(enable_flag && (inputStream!=null) && (muteCount==0)) {
                        read_audiofile = read;
                        try {
                            read_audiofile = inputStream.read(audio_bytes_buf, 0, samplesPerBuffer * 2);
                            read_audiofile = read_audiofile/2;
                            // End of file returns -1 bytes, which integer division turns into 0
                            // samples, so running out of file hangs up through the service binder.
                            if ((read_audiofile<=0) && (mMainServiceBinder != null)) {
                                OLog.v(TAG, "read_audiofile<=0 read_audiofile = " + read_audiofile);
                                mMainServiceBinder.hangup();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        for(int i = 0; i < read_audiofile; i++) {
                            // Builds each sample little-endian: the low byte is masked to stay
                            // unsigned and the high byte keeps its sign, so bytes 0x34 then 0x12
                            // give 0x1234.
                            recordedAudio[i] = (short)((audio_bytes_buf[2*i] & 0xFF) | (audio_bytes_buf[2*i+1] << 8));
                        }
                        read = read_audiofile;
                        if(read_audiofile < samplesPerBuffer) {
                            Arrays.fill(recordedAudio,read_audiofile,(samplesPerBuffer-1),(short)0);
                            read = samplesPerBuffer;
                        }
                    }
                }

                // A buffer goes on only when full, or when partial while disabled. A partial
                // buffer while enabled keeps read_audio_count, so the inner loop resumes filling
                // it if recording continues.
                if (! (read == samplesPerBuffer
                        || (read > 0 && !enable_flag))) {
                    OLog.e(TAG, "audioRecord.read-error: " + read);
                    continue;
                }
                read_audio_count = 0;

                // While disabled and still muting, the buffer is dropped entirely; while disabled
                // with no mute pending, it is sent as silence.
                if(enable_flag || muteCount == 0) {

                    if(muteCount>0) {
                        // Silence the start of the buffer while muteCount > 0.
                        OLog.v(TAG, "buffer cleared due to muteCount = " + muteCount + " sample = " + samplesPerBuffer);
                        // recordedAudio.length equals samplesPerBuffer. With 320-sample buffers
                        // and a mute of 1400, four whole buffers are dropped as muteCount falls to
                        // 1080, 760, 440 and 120. The fifth is sent with its first 120 samples
                        // zeroed.
                        if(muteCount < recordedAudio.length) {
                            Arrays.fill(recordedAudio,0,muteCount,(short)0);
                            muteCount = 0;
                        } else {
                            muteCount -= samplesPerBuffer;
                            if(muteCount<0) {
                                muteCount = 0;
                                OLog.v(TAG, "muteCount cleared!!");
                            }
                        }
                    } else if (!enable_flag) {
                        // Send silence while recording is disabled.
                        Arrays.fill(recordedAudio,0,read,(short)0);
                    }

                    if(muteCount == 0) {
                        // Only a disabled partial buffer reaches here with read below
                        // samplesPerBuffer. It is zero-padded and reported as full, so
                        // recordedDataReady is called with samplesPerBuffer.
                        if (read < samplesPerBuffer) {
                            Arrays.fill(recordedAudio, read, samplesPerBuffer-1,(short)0);
                            read = samplesPerBuffer;
                        }
                        if(send_count == 0) {
                            OLog.v("OMICRON_INT_KPI", "AUDIO_RECORDER_SENDING_FIRST_PCM_SAMPLE_TO_NATIVE");
                        }
                        OLog.v(TAG, "Sending out " + (send_count++) + "th packet pcm to Native!!");
                        mMDTAudioSystem.recordedDataReady(recordedAudio, read);
                    }
                }
                read = 0;
            }

            if(DEBUG)
                OLog.v(TAG, "RecordingThread-after");
        }
    }

}
