/*
 * Host setup: the phone's microphone. A phone's delivers 8,000 samples a second as its clock runs;
 * Robolectric's AudioRecord hands out samples as fast as the app reads them, so a recording would
 * fill without pause. This one gives a 400 Hz tone at 8 kHz, paced by this machine's clock (the
 * time a user holds PTT in the run). StartProgram.phone sets it as the AudioRecord's source.
 */
package com.motorola.ptt.host;

import org.robolectric.shadows.ShadowAudioRecord;

public class HostMicrophone implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Running count of samples handed out across reads, so the tone continues in phase from one
     * read to the next.
     */
    private long mSamples;
    private long mDueMs;

    @Override
    public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
        long now = System.currentTimeMillis();
        // At 8 samples per millisecond, a read of 160 samples adds 20 ms. If the due time has
        // fallen more than 20 ms behind now, it restarts from now minus 20, so at most 20 ms of
        // backlog is delivered without sleeping.
        mDueMs = Math.max(mDueMs, now - 20) + size / 8;
        try {
            Thread.sleep(Math.max(0, mDueMs - now));
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the read still fills and returns the buffer.
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < size; i++, mSamples++) {
            // 400 Hz at 8000 samples a second gives 20 samples per cycle, with a peak of 8000,
            // well inside the short range.
            buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * mSamples / 8000));
        }
        return size;
    }
}
