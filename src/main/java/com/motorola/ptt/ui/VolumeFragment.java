/*
 * Connects a volume seek bar to NDMAudioManager's PTT level and keeps the two in step. Dragging
 * the bar writes the level. The volume keys change it by one step and then redraw the bar.
 * refreshProgress sets the bar's range and position from the manager. The range is computed on
 * each call from the voice call stream maximum, plus the boost steps when boost is allowed. The
 * fragment holds only the bar, so every read goes back to the manager.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ImageUtils;

/**
 * The controls under the toolbar of MainActivity and PrivateCallActivity: the speaker button, the
 * PTT volume bar and the action buttons, whose clicks go to the host activity (android:onClick).
 * The volume is NDMAudioManager's PTT level, from 0 to the voice call stream maximum plus the
 * audio boost steps (none when boost is disabled); volume keys move it by one step.
 */
public class VolumeFragment extends Fragment {

    private static final String TAG = "VolumeFragment";

    /**
     * Null until onCreateView runs, which is why refreshProgress and enableVolumeControl check it
     * before use.
     */
    private SeekBar mVolumeBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.volume_fragment, container, false);
        mVolumeBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from refreshProgress also reach this listener, but with
                // fromUser false, so only a drag writes the level and a refresh never writes it
                // back.
                if (fromUser) {
                    NDMAudioManager.getInstance().setCurrentVolumeLevel(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Gives the bar its range and current level when it is created, before any key or drag has
        // set them.
        refreshProgress();
        return view;
    }

    /**
     * Shows the current PTT volume level on the bar.
     */
    public void refreshProgress() {
        if (mVolumeBar != null) {
            // The maximum is set before the progress so that a level above the previous maximum is
            // not clamped to it.
            mVolumeBar.setMax(getMaxVolumeLevel());
            mVolumeBar.setProgress(NDMAudioManager.getInstance().getCurrentVolumeLevel());
        }
    }

    /**
     * Volume up / down change the PTT volume by one step; other keys are not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int step;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            step = 1;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            step = -1;
        } else {
            return false;
        }

        NDMAudioManager audioManager = NDMAudioManager.getInstance();
        // Clamps to the range the bar shows. For example, with a stream maximum of 7 and boost
        // disabled, level 7 plus 1 stays 7 and level 0 minus 1 stays 0.
        int level = Math.max(0, Math.min(getMaxVolumeLevel(),
                audioManager.getCurrentVolumeLevel() + step));
        OLog.v(TAG, "onKeyDown, volume level " + level);
        audioManager.setCurrentVolumeLevel(level);
        // The level changed without a drag, so the bar is redrawn here; the fromUser check above
        // keeps this from writing the level again.
        refreshProgress();
        // Returning true tells the caller the key was used, so the system volume panel should not
        // handle it as well.
        return true;
    }

    public void enableVolumeControl(boolean enable) {
        if (mVolumeBar != null) {
            mVolumeBar.setEnabled(enable);
        }
    }

    /**
     * Colours the location button and dims it unless location sharing is on.
     */
    public void handleLocationToggle(View view, int color, boolean sharing) {
        // The clicked view must be an ImageView, or the cast throws ClassCastException.
        ImageView locationIcon = (ImageView) view;
        locationIcon.setColorFilter(color);
        ImageUtils.setImageAlpha(getActivity(), sharing, locationIcon);
    }

    private int getMaxVolumeLevel() {
        NDMAudioManager ndmAudioManager = NDMAudioManager.getInstance();
        // getActivity() is null while the fragment is detached, so this method, and through it
        // refreshProgress and onKeyDown, need an attached fragment.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Runs on every range calculation, so each refresh or key press while boost is disabled
        // calls disableAudioBoost again.
        if (ndmAudioManager.isVolBoostDisabled()) {
            // a level set while boost was allowed comes back down to the maximum
            ndmAudioManager.disableAudioBoost();
        } else {
            max += NDMAudioManager.AUDIO_BOOST_STEPS;
        }
        return max;
    }
}
