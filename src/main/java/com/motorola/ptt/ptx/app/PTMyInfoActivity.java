/*
 * Shares the user's own contact card. selectContent takes the URI from VMyInfo.getActualMyinfoURI
 * and always reports success. loadContent reads that URI with the PTX_MYINFO action and places the
 * icard string in the PTX_DATA extra.
 */
package com.motorola.ptt.ptx.app;

import android.content.Intent;
import android.net.Uri;

import com.motorola.ptt.frameworks.logger.OLog;

public class PTMyInfoActivity extends PTXEntry {

    private static final String TAG = "PTMyInfo";

	@Override
	public boolean selectContent() {
	    uri = VMyInfo.getActualMyinfoURI(getContentResolver());
		return true;
	}

	@Override
    public boolean loadContent(Intent in) {

	    VContacts vmyinfo = null;
		// An exception finishes the activity and returns false.
		try {
		    vmyinfo = VContacts.
		        getVcontact(getContentResolver(), 
		                Uri.parse(uri), "motorola.intent.action.PTX_MYINFO");
		}
		catch (Exception e) {
		    OLog.e(TAG, "vmyinfo load error uri" + uri);
		    finish();
		    return false;
		}

        // A null card adds no extra, yet the method still returns true.
        if (vmyinfo != null) {    

    		String icard = vmyinfo.toIcardStr();

    		in.putExtra("motorola.intent.extra.PTX_DATA", icard);

        }

        return true;

	}

}
