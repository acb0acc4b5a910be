/*
 * Hosts MyInfoShareFragment, where the user chooses which MyInfo items to share. Like the MyInfo
 * settings screen, it leaves for MainActivity on any resume that finds no account. Its up button
 * returns to MyInfoSettingsActivity, not to the main settings.
 */
package com.motorola.ptt.settings.ui;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;

/**
 * The choice of MyInfo items to share (MyInfoShareFragment), opened from MyInfoSettingsActivity.
 */
public class MyInfoShareActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace empties the frame first, so a fragment restored after recreation is swapped out
        // rather than doubled; commitAllowingStateLoss tolerates a commit after state was saved.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new MyInfoShareFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without an account these settings cannot be used.
        Account currentAccount = AccountHelper.getCurrentAccount(this);
        // Runs on every resume, so losing the account while this screen was hidden also sends the
        // user away once it is shown again.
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
                // back to the MyInfo settings
                Intent intent = new Intent(this, MyInfoSettingsActivity.class);
                // CLEAR_TOP brings back the MyInfo settings screen already in the task and closes
                // this one above it, instead of opening a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
