package com.motorola.ptt.ptx.app;

import android.content.Intent;
import android.os.Bundle;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * PTLinkActivity entry.
 */
public class PTLinkActivity extends PTXEntry {
    private static final String TAG = "PTLinkActivity";

    @Override
    public boolean prepareCreate() {
        boolean ok = false;
        Intent in = getIntent();
        String action = in.getAction();
         Bundle b = in.getExtras();
            
        if (Intent.ACTION_SEND.equals(action)) {
            String mime = in.getType();
            OLog.d(TAG, "ACTION_SEND with mime: " + mime);
            if (mime != null && mime.startsWith("text/") && b != null) {
                // uri is assigned before the format check, so rejected text stays in the field.
                uri = b.getString(Intent.EXTRA_TEXT);
                if (uri != null) {
                    // check for correct format
                    if (uri.startsWith("http")) {
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }
}
