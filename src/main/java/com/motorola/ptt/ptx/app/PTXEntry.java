/*
 * Acts as an invisible launcher activity for sending push-to-x content: it checks that PTX is
 * ready, takes the target and content URI from intent extras, and fills in whatever is missing. A
 * missing target comes from the dispatchNumber extra, the current PTT target, or a TargetSelector
 * started for result. Content comes from the URI extra or from the subclass's selectContent.
 * startPushToSend lets the subclass load the content, passes it to PTXApp.pushToSend and then
 * finishes. Subclasses hook in through prepareCreate, finishCreate, selectContent and loadContent.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Base activity for sending PTX content. It resolves a target and a content URI, then hands off to
 * startPushToSend, which loads the content through the subclass and hands it to PTXApp.
 */
abstract public class PTXEntry extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the target and content
     * results apart by them.
     */
    protected static final int INVALID_TARGET_CODE = -1;
    protected static final int SELECT_CONTENT_CODE = 2;
    protected static final int SELECT_CONTENT_CONTACT = 3;
    protected static final int SELECT_CONTENT_IMAGE = 4;
    protected static final int SELECT_TARGET_CODE = 1;

    /**
     * Dialog IDs
     */
    protected static final int DIALOG_GUIDE_LOCATION_SETTING_ID = 1;
    protected static final int DIALOG_REQUEST_LOCATION_ID = 2;
    protected static final int DIALOG_WIFI_NOT_ALLOW_ID = 3;

    private static final String TAG = "PTXEntry";
    private static final boolean LOCAL_LOGD = true;
    private static final boolean DBG = false;
    protected String target = null;
    protected String uri = null;

    /**
     * Called when the activity is first created.
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PTXApp app = PTXApp.getInstance();
        // All three conditions must hold: a PTXApp instance exists, MainApp reports it is
        // attached, and the PTX ready flag is set.
        if (app == null || !MainApp.getInstance().isAttached() || !PTXApp.sPtxReady) {
            OLog.e(TAG, "PTX is not ready !!");
            OLog.e(TAG, "PTXApp null : " + (PTXApp.getInstance() == null));
            OLog.e(TAG, "Ndm Attached : " + MainApp.getInstance().isAttached());
            OLog.e(TAG, "PTx Ready : " + PTXApp.sPtxReady);
            Toast.makeText(this, R.string.service_not_available, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (prepareCreate() == false) {
                OLog.e(TAG, "fail to prepare ptx");
                finish();
            } else {
                Intent intent = getIntent();

                Bundle data = intent.getExtras();
                if (data != null) {
                    target = data.getString("motorola.intent.extra.PTX_TARGET");

                    // The uri is read from the extra only if prepareCreate has not already set it.
                    if (uri == null) {
                        uri = data.getString("motorola.intent.extra.PTX_URI");
                    }

                    setIntent(intent);
                }

                // The activity only routes to other screens and to PTXApp, so its window is never
                // shown.
                setVisible(false);

                finishCreate();
            }
        }
    }

    /**
     * Prepare process, query resources
     *
     * @return false, error has occurs, PTXEntry will exit
     **/
    public boolean prepareCreate() {
        // Subclasses override this to load resources; returning false makes onCreate finish at
        // once.
        return true;
    }

    public void finishCreate() {
        startTargetSelector();
    }

    public boolean selectContent() {
        // Subclasses return true when they have set uri or started a content chooser; false makes
        // startContentApp finish the activity.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Select target for PTX
     **/
    protected void startTargetSelector() {
        PTXApp app = PTXApp.getInstance();

        String destinationAlias = getIntent().getStringExtra("dispatchNumber");

        // An explicit target extra takes priority, then the dispatchNumber extra, then the current
        // PTT target from PTXApp.
        if (target == null) {
            if (destinationAlias != null) {
                target = destinationAlias;
            } else {
                target = app.getCurrentPTT();
            }
        }

        if (target != null) {
            startContentApp();
        } else {
            log("start Target selector");
            // The selector gets the same action and MIME type as this activity's intent; its
            // result arrives under SELECT_TARGET_CODE.
            Intent intent = new Intent(getIntent().getAction());
            intent.setClassName(this, TargetSelector.class.getName());
            intent.setType(getIntent().getType());
            startActivityForResult(intent, SELECT_TARGET_CODE);
        }
    }

    /**
     * Start content application or draw content on local screen.
     **/
    private void startContentApp() {
        if (uri != null) {
            startPushToSend();
        } else if (selectContent() == false) {
            finish();
        } else {
            // If selectContent returned true but uri is still null, the activity stays open and
            // waits for a result such as SELECT_CONTENT_CODE.
            if (uri != null) {
                startPushToSend();
            }
        }
    }

    /**
     * Subclasses may put the content into the PTX_DATA extra of the given copy of the intent;
     * returning false cancels the send.
     */
    public boolean loadContent(Intent data) {
        return true;
    }

    /**
     * Loads the chosen content as the subclass loads it (an icard in the PTX_DATA extra, or the
     * uri itself, a link) and hands it to PTXApp for the target.
     */
    protected void startPushToSend() {
        log("start PTX target : " + target + " uri : " + uri);
        Intent content = new Intent(getIntent());
        // The content is pushed only with both target and uri set and after loadContent succeeds;
        // the activity finishes either way.
        if (target != null && uri != null && loadContent(content)) {
            String icard = content.getStringExtra("motorola.intent.extra.PTX_DATA");
            // Content from PTX_DATA is sent in preference to the uri.
            PTXApp.getInstance().pushToSend(target, content.getAction(), icard != null ? icard : uri);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled or failed result ends the whole send.
        if(resultCode != Activity.RESULT_OK) {
            finish();
        } else if (requestCode == SELECT_TARGET_CODE) {
            /**
             * Target select done.
             **/
            Bundle extra = data.getExtras();
            if (extra != null) {
                // The PTX_TARGET extra is the one that the pickers put into their results.
                target = extra.getString("motorola.intent.extra.PTX_TARGET");
            }
            startContentApp();
        } else if (requestCode == SELECT_CONTENT_CODE) {
            /**
             * Get data from select content activity.
             **/
        	 if(data!=null){
	        	 Uri tmpUri = data.getData();
	        	 if (tmpUri != null) {
	        		 uri = tmpUri.toString();
	        	
	        	 }
        	 } 
            // The send is attempted even without a returned URI; startPushToSend then just
            // finishes if uri is still null.
            startPushToSend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PTXEntry.log("PTX exit");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    protected static void log (String info) {
    }

    /**
     * A new request ends this instance and starts the intent again as a fresh launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        PTXEntry.log("new intent arrive, action : " + intent.getAction());
        finish();
        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK; setFlags also
        // replaces the intent's other flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }
}
