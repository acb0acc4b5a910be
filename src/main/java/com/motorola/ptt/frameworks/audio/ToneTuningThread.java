/*
 * Background thread that plays each tone named in the alertTones_tuning resource array in order.
 * It waits a setup delay, maps each name to an id through PttTonePlayer, starts the tone and waits
 * a gap before the next. The delays default to 5000 and 10000 milliseconds, and the two-argument
 * constructor can replace them.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

public class ToneTuningThread extends Thread {
    public static final String TAG = ToneTuningThread.class.getSimpleName();
    private int operator_setup_delay = 5000;
    private int gap_between_tones = 10000;
    private Context mContext = MainApp.getInstance().getApplicationContext();
    
    public ToneTuningThread(){
		super("ToneTuning");
    }

    public ToneTuningThread(int osd, int gbt){
		super("ToneTuning");
		OLog.d(TAG,"ToneTuningThread(): osd = "+osd+", gbt = "+gbt);
        operator_setup_delay = osd;
		gap_between_tones = gbt;
    }

    public void run() {
        try {
            OLog.d(TAG,"tonetuningthread run():");
            Thread.sleep(operator_setup_delay);
            String [] toneArray = mContext.getResources().getStringArray(R.array.alertTones_tuning); 
            for (int i=0; i<toneArray.length; i++) {
                int toneID = PttTonePlayer.getToneIDForName(toneArray[i]);
                PttTonePlayer.startTone(mContext, toneID);
                try {
                    // Only continuous-range ids are stopped here, after half the gap. With the
                    // default 10000 ms gap that is 5000 ms, and the next tone starts right after
                    // the stop.
                    if ((toneID >= MDTAudioSystem.START_OF_CONTINUOUS_TONE) && (toneID <= MDTAudioSystem.END_OF_CONTINUOUS_TONE)) {
                        Thread.sleep((gap_between_tones/2));
                        PttTonePlayer.stopTone();
                    }
                    else
                    {
                        Thread.sleep(gap_between_tones);
                    }
	            }
                catch (Exception e) {
                     OLog.w(TAG, "Fail to play tone for tuning", e);
                }
    	    }
	    }
		catch (Exception e) {
	         OLog.w(TAG, "Fail to play tone for tuning", e);
        }
    }
}
