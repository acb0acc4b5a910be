/*
 * Bound service that lets other components reach the PTX app through IPTXAppInterface. onCreate
 * creates the DispatchCallTracker instance used elsewhere. newPc calls, which may arrive on binder
 * threads, are posted to mHandler, so the tracker's newPc runs on the main thread where the
 * service was built. The feature queries forward to PTXApp's static flags, and sendDiscover goes
 * through PTXApp.getInstance, which creates the app object if none exists.
 */
package com.motorola.ptt.ptx.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.motorola.ptt.ptx.IPTXAppInterface;

public final class PTXAppService  extends Service{

    static private final String TAG = "PTXAppService";

    // for private Handler
    public static final int CMD_NEW_PC = 1;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case CMD_NEW_PC:
                DispatchCallTracker.getInstance().newPc();
                break;
            }
        }
    };

    private final IPTXAppInterface.Stub mBinder = new IPTXAppInterface.Stub() {

        public void newPc() {
            Message m = Message.obtain(mHandler, CMD_NEW_PC, 0, 0, null);
            m.sendToTarget();
        }

        public void sendDiscover() {
            PTXApp.getInstance().sendDiscover();
        }

        public boolean isPTVInProgress() {
            return false;
        }

        public void terminatePTV() {
        }

        public boolean isPushToSend() {
            return false;
        }

        //Permission control
        public boolean isPTVEnabled(){
            return PTXApp.getPTVEnabled();
        }

        public boolean isPTMeetEnabled(){
            return PTXApp.getPTMeetEnabled();
        }

        public boolean isPTLocationEnabled(){
            return PTXApp.getPTLocationEnabled();
        }

        public boolean isPTLinkEnabled(){
            return PTXApp.getPTLinkEnabled();
        }

        @Override
        public boolean isPicShareOk() {
            return isSharePictureEnable();
        }

    };

    public boolean isSharePictureEnable() {
            return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Answers a bind only when the intent's action is exactly the interface class name; any
        // other action gets null, so that bind receives no binder.
        if (IPTXAppInterface.class.getName().equals(intent.getAction())) {
            return mBinder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        //instantiate DispatchCallTracker to listen for call state changes
        DispatchCallTracker.newInstance(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
