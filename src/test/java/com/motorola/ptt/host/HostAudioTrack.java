/*
 * Host setup: a phone's audio output reports its native sample rate
 * (AudioTrack.getNativeOutputSampleRate, which AudioSettings.querySystemSamplingRate reads for the
 * AudioQueue); Robolectric's reports 0, a rate no AudioTrack takes. Otherwise Robolectric's own
 * AudioTrack shadow.
 */
package com.motorola.ptt.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
    /** The output rate of a common phone. */
    static final int NATIVE_OUTPUT_SAMPLE_RATE = 48000;

    /**
     * streamType is ignored, so every stream reports 48000. The constant is package-visible, so
     * tests can compare against the rate the app computes from it.
     */
    @Implementation
    protected static int getNativeOutputSampleRate(int streamType) {
        return NATIVE_OUTPUT_SAMPLE_RATE;
    }
}
