/*
 * Checks that a tone played as continuous is never reported complete to the tone status listener.
 * The test polls the player's private mSoundPoolReady flag by reflection, making Robolectric's
 * shadow SoundPool report the sample as loaded until the flag turns true or 10 s pass. It then
 * plays TONE_CLEAR_TO_SEND, waits and drains the main looper, and expects the completion list to
 * be empty.
 */
package com.motorola.ptt.frameworks.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The tone player once its SoundPool has loaded the momentary tones (0..11).
 */
@RunWith(RobolectricTestRunner.class)
public class TonePlayerTest {

    @Test
    public void loopingToneIsNotReportedCompleteWhileItSounds() throws Exception {
        MainApp app = MainApp.getInstance();
        TonePlayer player = new TonePlayer(app, NDMAudioManager.getInstance());
        final List<Integer> completed = new ArrayList<Integer>();
        player.setOnToneStatusListener(new MDTAudioSystem.OnToneStatusListener() {
            public void onToneStatus(int status, int toneType) {
                completed.add(toneType);
            }
        });
        // the pool reports its last sample loaded, as a phone does once all are in
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) ReflectionHelpers.getField(player, "mSoundPoolReady")
                && System.currentTimeMillis() < end) {
            // Read again on each pass, since the pool may still be null when the loop starts.
            SoundPool pool = ReflectionHelpers.getField(player, "mSoundPool");
            if (pool != null) {
                shadowOf(pool).notifyResourceLoaded(R.raw.tone_vn_record, true);
            }
            Thread.sleep(10);
        }
        assertTrue((Boolean) ReflectionHelpers.getField(player, "mSoundPoolReady"));

        player.play(app, MDTAudioSystem.TONE_CLEAR_TO_SEND, MDTAudioSystem.TYPE_TONE_CONTINUOUS);
        // The sleep gives any timed completion a chance to fire, and idling the main looper
        // delivers anything it posted, so a wrong report would reach the list before the count
        // check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, completed.size());
    }
}
