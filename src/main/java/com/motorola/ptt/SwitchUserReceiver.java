/*
 * Handles Android user-switch broadcasts. When this user moves to the background it turns NDM off,
 * releases the Engine's IXC socket and closes PTXApp. When the user returns to the foreground it
 * only re-enables NDM. Other actions are ignored.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.ptx.app.PTXApp;
import com.motorola.ptt.ptx.ixc.Engine;

public class SwitchUserReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {

            if(NdmAccount.getNdmEnabled()){
                NdmAccount.setNdmEnabled(false);
            }
            
            Engine engine = Engine.getInstance();
            // Either singleton may be null if it was never created, and in that case its teardown
            // is skipped.
            if(engine!=null){
                engine.releaseIXCSocket();
            }

            PTXApp ptx = PTXApp.getInstance();
            if(ptx != null){
                ptx.close();
            }
        }else if(intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)){
           if(!NdmAccount.getNdmEnabled()){
               NdmAccount.setNdmEnabled(true);
           }
       }
    }
}
