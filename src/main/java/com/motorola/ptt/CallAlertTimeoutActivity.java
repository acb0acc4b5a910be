/*
 * Lets the user pick the call alert timeout from a single-choice dialog and stores the chosen
 * value under "alertdurationId". Labels and values come from two array resources read as parallel
 * lists, so one row position indexes both. At start the stored value is mapped back to a row; on
 * OK the picked row is mapped to its value, which is written only when the row changed. Every way
 * of closing the dialog ends in onDismiss, which finishes the activity.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.ptt.accounts.AccountHelper;

public class CallAlertTimeoutActivity extends BaseActivity implements DialogInterface.OnDismissListener{
   private ArrayAdapter<?> mItems;
   /**
    * Indexed by the same positions as the label rows in mItems, so the two arrays need to line up.
    */
   private int[] mItemsValue;
   private int mItem = 0;
   /**
    * Row that matches the stored value at start; OK saves only when mItem differs from it.
    */
   private int mOriItem = 0;
   private AlertDialog mDialog = null;
   private static final String RINGTONE_TIMEOUT_LIST_STATUS = "ringtone_timeout_list_status";
   private static final String RINGTONE_TIMEOUT_PICKUP_INDEX = "ringtone_timeout_pickup_index";

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mItems = ArrayAdapter.createFromResource(
            this, R.array.preferences_alert_timeout_labels, android.R.layout.select_dialog_singlechoice);
      if(mItems == null) {
         finish();
      } else {
         mItemsValue = getResources().getIntArray(R.array.preferences_alert_timeout_values);
         // Needs mItemsValue loaded first, because it searches that array.
         QuerySettingsPreference();
         mDialog = CreateAlertDlg();
         if(mDialog == null) {
            finish();
         } else {
            mDialog.show();
         }
      }
   }

   public void onResume(){
      super.onResume();
      Account account = AccountHelper.getCurrentAccount(this);
      if (account == null){
         Intent i = new Intent(this, MainActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(i);
         finish();
      }
   }

   private AlertDialog CreateAlertDlg(){
      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);
      builder.setTitle(R.string.call_alert_timeout_title);
      builder.setSingleChoiceItems(mItems, mOriItem,
            new DialogInterface.OnClickListener() {
         // A click only records the row; nothing is saved until OK.
         public void onClick(DialogInterface dialog, int item) {
            mItem = item;
         }
      }  );
      // The dialog is not cancelable, so the back key is handled by the key listener; Cancel and
      // back both dismiss, which finishes the activity through onDismiss.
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

      builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
         public boolean onKey(DialogInterface dialog, int keyCode,
               KeyEvent event) {

            boolean consumed = false;

            if(KeyEvent.KEYCODE_BACK == keyCode){
               dialog.dismiss();
               consumed = true;
            }

            return consumed;
         }
      });

      AlertDialog mAlertRingtoneTimeoutDlg = builder.create();
      if(mAlertRingtoneTimeoutDlg != null)
         mAlertRingtoneTimeoutDlg.setOnDismissListener(this);

      return mAlertRingtoneTimeoutDlg;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // mOriItem is rebuilt from preferences in onCreate, so only the current pick needs
      // restoring.
      mItem = savedInstanceState.getInt(RINGTONE_TIMEOUT_PICKUP_INDEX);
      if (mDialog != null) {
         ListView list = mDialog.getListView();
         if (list != null) {
            Parcelable listState = savedInstanceState
            .getParcelable(RINGTONE_TIMEOUT_LIST_STATUS);
            if (listState != null) {
               list.onRestoreInstanceState(listState);
            }
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(RINGTONE_TIMEOUT_PICKUP_INDEX, mItem);
      if (mDialog != null) {
         ListView list = mDialog.getListView();
         if (list != null) {
            Parcelable listStatus = list.onSaveInstanceState();
            outState.putParcelable(RINGTONE_TIMEOUT_LIST_STATUS, listStatus);
         }
      }
   }

   private void QuerySettingsPreference() {
      SharedPreferences prefs =
         PreferenceManager.getDefaultSharedPreferences(this);

      if (prefs != null ) {
         // 60000 is used when nothing is stored yet.
         int value = prefs.getInt(
               "alertdurationId",
               60000);
         mOriItem = 0;
         // Linear search for the stored value; e.g. with values {30000, 60000}, a stored 60000
         // gives row 1. With no match, mOriItem ends at mItemsValue.length.
         while(mOriItem < mItemsValue.length ) {
            if(value == mItemsValue[mOriItem])
               break;
            mOriItem++;
         }
         mItem = mOriItem;
      }
   }

   private void UpdateSettingsPreference() {

      SharedPreferences prefs =
         PreferenceManager.getDefaultSharedPreferences(this);
      if (prefs != null ) {
         SharedPreferences.Editor editor = prefs.edit();
         // Stores the value found at the picked row, not the row position itself.
         int value = mItemsValue[mItem];
         editor.putInt("alertdurationId", value);
         editor.apply();
      }
   }

   public void onDismiss(DialogInterface dialog) {
      finish();
   }
}
