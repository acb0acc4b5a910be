/*
 * Records campaign IDs as rows behind NdmContract.CAMPAIGN_URI, using the ContentResolver of
 * whatever Context is passed in. addCampaign calls hasCampaign first, so an ID already present is
 * skipped with a warning instead of inserted again. deleteAllCampaigns empties the table, and the
 * class keeps no state of its own between calls.
 */
package com.motorola.ptt.campaign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

public final class CampaignMessagesDAO {
    private static final String TAG = CampaignMessagesDAO.class.getSimpleName();

    private static final String[] CAMPAIGN_PROJECTION_ALL = {
            "_id", "campaign_id"};

    private enum CampaignProjectionIndexesEnum {
        Id, CampaignId
    }

    public void addCampaign(Context context, String campaignId) {
        // Null or "" is rejected with an exception here, whereas hasCampaign simply answers false
        // for the same input.
        if (TextUtils.isEmpty(campaignId)) {
            throw new IllegalArgumentException("Campaign ID is invalid.");
        }

        // The existence check and the insert are two separate resolver calls, not one atomic step.
        if (hasCampaign(context, campaignId)) {
            OLog.w(TAG, "Campaign ID [" + campaignId + "] already exists.");
            return;
        }

        OLog.v(TAG, "addCampaign, adding a new Campaign message [campaignId: " + campaignId
                + "] into database");
        ContentValues cv = new ContentValues();
        cv.put("campaign_id", campaignId);
        context.getContentResolver().insert(NdmContract.CAMPAIGN_URI, cv);
    }
    
    public void deleteAllCampaigns(Context context){
        // Null selection and arguments match every row, so every stored campaign ID is removed.
        context.getContentResolver().delete(NdmContract.CAMPAIGN_URI, null, null);
    }
    
    public boolean hasCampaign(Context context, String campaignId) {
        boolean hasCampaign = false;

        // An empty ID skips the query and yields false; a null cursor also leaves the result
        // false.
        if (!TextUtils.isEmpty(campaignId)) {
            Cursor c = context.getContentResolver().query(NdmContract.CAMPAIGN_URI,
                    CAMPAIGN_PROJECTION_ALL, "campaign_id = ?",
                    new String[] {campaignId}, null);
            if (c != null) {
                try {
                    // Only the row count is used: for example, one matching row gives 1, so the
                    // result is true.
                    hasCampaign = (c.getCount() != 0);
                } finally {
                    // Closed in finally so the cursor is released even if getCount throws.
                    c.close();
                }
            }
        }

        return hasCampaign;
    }   
}
