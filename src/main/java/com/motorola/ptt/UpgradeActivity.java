/*
 * Shows one campaign message, taken as a serializable extra from the starting intent or from any
 * later intent. The title and the text fall back to the INFO strings for INFO and to the WARN
 * strings for every other action. The upgrade button opens the message's link with ACTION_VIEW,
 * and the later button just closes the screen. Each time a message with an id is shown, that id is
 * handed to CampaignMessagesDAO.
 */
package com.motorola.ptt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.campaign.CampaignMessagesDAO;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Shows a software upgrade campaign message (extra campaign_message): INFO and WARN can be put
 * off, FORCE_UPGRADE only offers the upgrade. A shown message is recorded by its id, so the
 * configuration registration does not raise it again.
 */
public class UpgradeActivity extends BaseActivity {

    private static final String TAG = "UpgradeActivity";

    public static final String EXTRA_CAMPAIGN_MESSAGE = "campaign_message";

    private CampaignMessage mCampaignMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        showCampaignMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest message
        // instead of the one the activity was created with.
        setIntent(intent);
        showCampaignMessage(intent);
    }

    private void showCampaignMessage(Intent intent) {
        mCampaignMessage = (CampaignMessage) intent.getSerializableExtra(EXTRA_CAMPAIGN_MESSAGE);
        // An intent without the extra, or with a value that is not a CampaignMessage under this
        // key, ends the screen before any view is filled.
        if (mCampaignMessage == null) {
            OLog.w(TAG, "No campaign message to show");
            finish();
            return;
        }

        final String action = mCampaignMessage.getAction();
        // The comparisons are written on the literals, so a null action gives false for both flags
        // and is handled like WARN.
        final boolean forceUpgrade = "FORCE_UPGRADE".equals(action);
        final boolean info = "INFO".equals(action);

        String title = mCampaignMessage.getTitle();
        if (TextUtils.isEmpty(title)) {
            // A null or empty title is replaced. For example, action "WARN" with an empty title
            // shows notif_sw_update_warn_title, and so does FORCE_UPGRADE.
            title = getString(info ? R.string.notif_sw_update_info_title
                    : R.string.notif_sw_update_warn_title);
        }
        getSupportActionBar().setTitle(title);

        String instructions = mCampaignMessage.getInstructions();
        if (TextUtils.isEmpty(instructions)) {
            instructions = getString(info ? R.string.notif_sw_update_info_desc
                    : R.string.notif_sw_update_warn_desc);
        }
        ((TextView) findViewById(R.id.upgrade_message)).setText(instructions);

        final String link = mCampaignMessage.getUpgradeLink();
        Button upgradeButton = (Button) findViewById(R.id.upgrade_button);
        // A null or empty link hides the button. The listener is still attached but cannot be
        // reached while the button is GONE.
        upgradeButton.setVisibility(TextUtils.isEmpty(link) ? View.GONE : View.VISIBLE);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link was read before the listener was made, so a click opens the link of
                    // the message shown when this listener was attached.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    OLog.e(TAG, "No application opens the upgrade link " + link, e);
                }
            }
        });

        // A forced upgrade cannot be put off.
        Button laterButton = (Button) findViewById(R.id.upgrade_later_button);
        // Only FORCE_UPGRADE hides it; INFO, WARN and any unknown action keep it visible.
        laterButton.setVisibility(forceUpgrade ? View.GONE : View.VISIBLE);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String messageId = mCampaignMessage.getMessageId();
        // Without an id nothing is recorded. The record is written on every show, including when
        // onNewIntent shows the same message again.
        if (!TextUtils.isEmpty(messageId)) {
            new CampaignMessagesDAO().addCampaign(this, messageId);
        }
    }
}
