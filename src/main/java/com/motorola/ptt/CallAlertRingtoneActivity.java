/*
 * Shows a single-choice dialog of call alert tones, previews the highlighted tone, and saves the
 * picked position under the "alerttoneId" preference when OK is pressed after a change. onCreate
 * decides on tuning mode from tuning files in the storage directory or from a system property, and
 * that choice sets both the tone list and how previews play. Each selection goes through
 * playPreviewRingtone, which cancels pending work on mHandler and posts mRunnable after a short
 * delay. mRunnable reloads timing settings, then either plays one tone or starts a
 * ToneTuningThread. Every way of closing the dialog ends in onDismiss, which finishes the
 * activity.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.ToneTuningThread;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CallAlertRingtoneActivity extends BaseActivity implements DialogInterface.OnDismissListener{

   protected static final String TAG = "CallAlertRingtoneActivity";
   private static final String RINGTONE_LIST_STATUS = "ringtone_list_status";
   private static final String RINGTONE_PICKUP_INDEX = "ringtone_pickup_index";
   private static final String RINGTONE_PREVIEW_INDEX = "ringtone_preview_index";
   /**
    * Position picked in the dialog; it is written to preferences on OK only when it differs from
    * mOriItem, the value read at start.
    */
   private int mItem = 0;
   private int mOriItem = 0;
   /**
    * Position last previewed; it can differ from mItem when the highlight moved by keys without a
    * click.
    */
   private int mPreviewItem = 0;
   private Handler mHandler = null;
   private Context mContext = null;

   private ArrayAdapter<?> mItems = null;
   /**
    * Set in onCreate when tuning files or the system property enable tuning; it picks the tuning
    * tone list and the tuning playback path in mRunnable.
    */
   private boolean tuning_flag = false;
   private AlertDialog mDialog = null;
   /**
    * Both timings are in milliseconds; mRunnable replaces them with values from the config file,
    * given in seconds and multiplied by 1000.
    */
   private int operator_setup_delay = 180*1000;
   private int gap_between_tones = 20 *1000;
   /**
    * When true in tuning mode, a preview starts a ToneTuningThread instead of playing one tone.
    */
   private boolean tone_play_auto = true;
   private Map<String, String> mSettingsMap = null;
   private String dir;

   /**
    * Names from the same array resource as mItems, so a list position indexes the matching tone
    * name.
    */
   private String[] toneArray;

   /**
    * Posted by playPreviewRingtone and run on the UI thread through mHandler.
    */
   private Runnable mRunnable = new Runnable() {
      public void run() {
         mSettingsMap = new HashMap<String, String>();
         // The config is reloaded on every preview; if loading does not return 0, the previous or
         // default timings stay. Values are seconds, e.g. "30" becomes 30000 ms.
         if(ConfigurationUpdateClient.loadSettingsFromFile("AudioTest_Config.xml",mSettingsMap) ==0){
            String value = mSettingsMap.get("OPERATOR_SETUP_DELAY");
            if(value != null){
               operator_setup_delay = Integer.parseInt(value) *1000;
            }
            value = mSettingsMap.get("GAP_BETWEEN_TONES");
            if(value != null){
               gap_between_tones = Integer.parseInt(value) *1000;
            }
            value = mSettingsMap.get("TONE_PLAY_AUTO");
            if(value != null){
               tone_play_auto = value.equalsIgnoreCase("true");
            }
         }
         // A single tone plays outside tuning mode or when auto-play is off; otherwise a tuning
         // thread is started.
         if(!tuning_flag || !tone_play_auto){
            // Outside tuning mode the tone ID is the list position plus 12, e.g. position 3 gives
            // ID 15.
            int toneID = mPreviewItem + 12;
            if(tuning_flag == true){//get tone ID from tone name
               toneID = PttTonePlayer.getToneIDForName(toneArray[mPreviewItem]);
               try{
                  toneID = PttTonePlayer.getToneIDForName(toneArray[mPreviewItem]);
                  // The tone is posted to the handler after operator_setup_delay (180000 ms by
                  // default), so the UI thread is not blocked while waiting.
                  final int delayedToneID = toneID;
                  // Because this runnable is posted on mHandler, removeCallbacksAndMessages in
                  // stopPreviewRingtone also cancels a tone still waiting out its delay.
                  mHandler.postDelayed(new Runnable() {
                     public void run() {
                        PttTonePlayer.startTone(mContext, delayedToneID);
                     }
                  }, operator_setup_delay); //wait for the operator setup delay
                  // Returning here skips the immediate startTone below, so only the delayed tone
                  // plays.
                  return;
               } catch (Exception e){
               }
            }
            PttTonePlayer.startTone(mContext, toneID); //play tone immediately
         }else{
            // isTuningOngoing is set here and never reset in this class, so the thread starts at
            // most once per activity instance.
            if(isTuningOngoing == false){
               isTuningOngoing =true;
               mToneTuningThread = new ToneTuningThread(operator_setup_delay,gap_between_tones);
               mToneTuningThread.start();
            }
         }
      }    
   };   
   private boolean isTuningOngoing = false;
   private ToneTuningThread mToneTuningThread;

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      try{
         // SystemProperties is read through reflection; any exception in this block skips the rest
         // of it and leaves tuning_flag false.
         Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
         Method mGetSystemProperties = systemPropertiesClass.getMethod("get", new Class[]{String.class});
         dir =  DeviceProfile.getStoragePath();
         Object mobject = mGetSystemProperties.invoke(systemPropertiesClass.newInstance(), new Object[]{"omega.audiotuning"});

         // tuningFileExists runs first and shows its toast; the property is compared only when no
         // tuning file is found.
         if(tuningFileExists() == 1||((String)mobject).equals("1")){
            tuning_flag = true;
            PttTonePlayer.loadToneTuningData();
            PttTonePlayer.loadEQValues();
            OLog.v(TAG, "tuning flag is enabled "+mobject);
         }else{
            tuning_flag = false;
            OLog.v(TAG, "tuning flag is disabled "+mobject);
         }
         // Noise suppression tuning mode follows whether ns_config.txt exists in the same
         // directory.
         File ns_cfg = new File(dir,"ns_config.txt");
         if (ns_cfg.exists()){
            NdmClient.setNsTuningMode(true);
         }else{
            NdmClient.setNsTuningMode(false);
         }
      }catch (Exception e){
         OLog.i(TAG, "failed in reading tuning flag");
      }
      int alert_tone_array_res_id = R.array.alertTones;
      // Tuning mode swaps in a different tone list, so the stored position refers to whichever
      // list is shown.
      if(tuning_flag == true){
         alert_tone_array_res_id = R.array.alertTones_tuning;
      }
      toneArray = getResources().getStringArray(alert_tone_array_res_id);
      mItems = ArrayAdapter.createFromResource(
            this, alert_tone_array_res_id , android.R.layout.select_dialog_singlechoice);

      if(mItems == null)
         finish();
      else {
         // mHandler and mContext must be set before the dialog is built, because its listeners
         // call playPreviewRingtone and mRunnable uses both.
         mHandler = new Handler();
         mContext = this;
         // Reads the saved position into mItem first, because CreateAlertDlg uses it as the
         // initially checked row.
         QuerySettingsPreference();
         mDialog = CreateAlertDlg();
         if(mDialog == null)
            finish();
         else
            mDialog.show();
      }
   }

   public void onResume(){
      super.onResume();
      Account account = AccountHelper.getCurrentAccount(this);
      // Without a current account the user is sent to MainActivity in a new task and this screen
      // closes.
      if (account == null){
         OLog.d(TAG, "Account not found.");
         Intent i = new Intent(this, MainActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(i);
         finish();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Stops the tone and drops pending previews, so nothing plays once the screen is hidden.
      stopPreviewRingtone();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // mOriItem is not saved; onCreate reads it again from preferences, so OK still compares the
      // restored pick with the stored value.
      mItem = savedInstanceState.getInt(RINGTONE_PICKUP_INDEX);
      mPreviewItem = savedInstanceState.getInt(RINGTONE_PREVIEW_INDEX);
      if (mDialog != null) {
         ListView list = mDialog.getListView();
         if (list != null) {
            Parcelable listState = savedInstanceState
            .getParcelable(RINGTONE_LIST_STATUS);
            if (listState != null) {
               // Restores the list's own state, such as its scroll position, on the dialog already
               // built in onCreate.
               list.onRestoreInstanceState(listState);
            }
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(RINGTONE_PICKUP_INDEX, mItem);
      outState.putInt(RINGTONE_PREVIEW_INDEX, mPreviewItem);
      if (mDialog != null) {
         ListView list = mDialog.getListView();
         if (list != null) {
            Parcelable listStatus = list.onSaveInstanceState();
            outState.putParcelable(RINGTONE_LIST_STATUS, listStatus);
         }
      }
   }

   private AlertDialog CreateAlertDlg(){

      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);
      builder.setTitle(R.string.call_alert_tone_picker_title);
      builder.setSingleChoiceItems(mItems, mItem,
            new DialogInterface.OnClickListener() {
         // A click both picks and previews the tone, which starts half a second later.
         public void onClick(DialogInterface dialog, int item) {
            mItem = item;
            mPreviewItem = item;
            playPreviewRingtone(500);
         }
      }  );
      // The dialog is not cancelable, so the back key is handled by the key listener below; Cancel
      // and back both dismiss, which finishes the activity through onDismiss.
      builder.setCancelable(false)
      .setPositiveButton(R.string.ok_label,
            new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            //Save the selection to the preferences
            if(mItem != mOriItem)
               UpdateSettingsPreference();
         }
      } )
      .setNegativeButton(R.string.cancel_label,
            new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });

      // Moving the highlight, e.g. with a D-pad, previews the tone but does not change the picked
      // mItem.
      builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         public void onItemSelected(
               AdapterView<?> parent, View view, int position, long id) {
            mPreviewItem = position;
            playPreviewRingtone(500);
         }

         public void onNothingSelected(AdapterView<?> parent) {}

      });
      builder.setOnKeyListener(new DialogInterface.OnKeyListener(){

         public boolean onKey(DialogInterface dialog, int keyCode,
               KeyEvent event) {

            boolean consumed = false;

            // Returns true only for back, so other keys keep their default handling.
            if(KeyEvent.KEYCODE_BACK == keyCode){
               dialog.dismiss();
               consumed = true;
            }

            return consumed;
         }
      });

      AlertDialog mAlertRingtoneDlg = builder.create();
      if(mAlertRingtoneDlg != null)
         mAlertRingtoneDlg.setOnDismissListener(this);

      return mAlertRingtoneDlg;
   }

   protected void playPreviewRingtone(int delay) {
      // Removing mRunnable before posting it again debounces quick changes: three selections
      // within 500 ms play only the last one.
      mHandler.removeCallbacks(mRunnable);
      stopPreviewRingtone();
      mHandler.postDelayed(mRunnable, delay);
   }

   private void stopPreviewRingtone() {
      // A null token removes every callback and message on mHandler, not only mRunnable, including
      // a delayed tuning tone.
      mHandler.removeCallbacksAndMessages(null);
      PttTonePlayer.stopTone();
   }

   private void QuerySettingsPreference() {
      SharedPreferences prefs =
         PreferenceManager.getDefaultSharedPreferences(mContext);

      if (prefs != null ) {

         // The default 0 selects the first row; mOriItem keeps the stored value so a change can be
         // detected on OK.
         mOriItem = mItem = prefs.getInt("alerttoneId", 0);
      }
   }

   private void UpdateSettingsPreference() {

      SharedPreferences prefs =
         PreferenceManager.getDefaultSharedPreferences(mContext);
      if (prefs != null ) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt("alerttoneId", mItem);
         // apply writes asynchronously, so finishing right after OK does not wait on storage.
         editor.apply();
      }
   }

   public void onDismiss(DialogInterface dialog) {
      finish();
   }
   /**
    * Returns 1 when the tone file or either EQ file exists in dir, otherwise 0, and shows a toast
    * naming what was found. Branches are checked in this order: tone plus an EQ file, tone only,
    * EQ, then Opus EQ; e.g. with only tuning_default_eq_opus.xml present, the fourth branch runs.
    */
   private int tuningFileExists(){
      File isToneFileExists = new File(dir,"tuning_default_tone.xml");
      File isEqFileExists = new File(dir,"tuning_default_eq.xml");
      File isEqOpusFileExists = new File(dir,"tuning_default_eq_opus.xml");

      if(isToneFileExists.exists() && (isEqFileExists.exists()||isEqOpusFileExists.exists()) ){
         OLog.v(TAG, "find the tone and eq tuning files on sdcard :"+isToneFileExists.getAbsolutePath()+"/"+isToneFileExists.getName()+"/"+isEqFileExists.getName());
         Toast.makeText(this,R.string.alert_ringtone_tone_and_eq_runing,Toast.LENGTH_SHORT).show();
      }else if(isToneFileExists.exists()){
         OLog.v(TAG, "find the tone tuning file on sdcard :"+isToneFileExists.getAbsolutePath()+"/"+isToneFileExists.getName());
         Toast.makeText(this,R.string.alert_ringtone_tone_tunng,Toast.LENGTH_SHORT).show(); 
      }else if(isEqFileExists.exists()){
         OLog.v(TAG, "find the eq tuning file on sdcard :"+isToneFileExists.getAbsolutePath()+"/"+isEqFileExists.getName());
         Toast.makeText(this,R.string.alert_ringtone_eq_tuning,Toast.LENGTH_SHORT).show(); 
      }else if(isEqOpusFileExists.exists()){
         OLog.v(TAG, "find the eq tuning file on sdcard :"+isToneFileExists.getAbsolutePath()+"/"+isEqOpusFileExists.getName());
         Toast.makeText(this,R.string.alert_ringtone_eq_tuning,Toast.LENGTH_SHORT).show();  
      } else {
         OLog.e(TAG, "did not find the tone or eq tuning file on sdcard :"+isToneFileExists.getAbsolutePath()+"/"+isToneFileExists.getName()+"/"+isEqFileExists.getName());
         return 0;
      }
      return 1;
   }
}
