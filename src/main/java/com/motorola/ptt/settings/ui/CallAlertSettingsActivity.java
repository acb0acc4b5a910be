/*
 * Hosts the call alert preference screen inside the settings layout. It sends the user to the main
 * activity when no account is signed in, and maps the action bar home button back to the settings
 * screen.
 */
package com.motorola.ptt.settings.ui;

import android.accounts.Account;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;

public class CallAlertSettingsActivity extends BaseSettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallAlertSettingsFragment preferences = new CallAlertSettingsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// commitAllowingStateLoss lets the fragment replacement proceed even after the activity
		// state was saved.
		fragmentTransaction
				.replace(R.id.content_frame, preferences)
				.commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();

		Account currentAccount = AccountHelper.getCurrentAccount(this);
		// Checked on every resume, so signing out elsewhere sends the user to MainActivity and
		// closes this screen.
		if (currentAccount == null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back to settings
			Intent intent = new Intent(this, SettingsActivity.class);
			// CLEAR_TOP reuses an existing SettingsActivity in the task and removes activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
