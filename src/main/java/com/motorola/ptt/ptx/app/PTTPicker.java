package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.motorola.ptt.R;

/**
 * A generic class to manage the mechanism for a picker with a wait dialog.
 * Instantiate a subclass to use the picker.
 */
@SuppressWarnings("deprecation")
public abstract class PTTPicker {
    private static final String TAG = "PTTPicker";

    protected boolean mLoading = false;

    protected OnCompleteListener mListener;

    private Activity mPTTPickerParent;

    /**
     * The lock, current picker and progress dialog are static. All pickers therefore share one
     * wait dialog, and only the picker in sWho may show or dismiss it.
     */
    private static Object sLock = new Object();

    private static PTTPicker sWho;

    private static ProgressDialog sProgress;

    /**
     * @param context
     *            activity handling the picker
     */
    public PTTPicker(Activity context) {
        mPTTPickerParent = context;
    }

    /**
     * Show the list that the picker manages
     */
    public void showList() {
        // Makes this the current picker. If its load is still running, the wait dialog appears
        // now.
        synchronized (sLock) {
            sWho = this;
            if (mLoading) {
                showWait();
            } else if (sProgress != null) {
                sProgress.cancel();
                sProgress = null;
            }
        }
    }
    
    /**
     * Returns the list view to listen to events from.
     * 
     * @return the list that picker manages
     */
    public abstract ListView getListView();

    /**
     * Start the query to find the targets.
     */
    public abstract void startQuery();

    /**
     * Stop the query.
     */
    public abstract void stopQuery();

    /**
     * Notify the picker that we are loading elements to display. It shows
     * the wait dialog with {@link #showWait} if this picker is the current one.
     */
    protected void loading() {
        synchronized (sLock) {
            mLoading = true;
            if (sWho == this) {
                showWait();
            }
        }
    }

    /**
     * Called only while holding sLock. The null check keeps at most one dialog open.
     */
    private void showWait() {
        if (sProgress == null) {
            sProgress = ProgressDialog.show(mPTTPickerParent, null, 
                    mPTTPickerParent.getText(R.string.please_wait), false, 
                    false, null);
        }

    }

    /**
     * Dismiss the dialog that the picker was showing and, if requested, notify
     * the listener passed via {@link #setListener}. In other words, notify the
     * picker that the loading of the objects to be displayed is done.
     */
    protected void dismissWait(boolean fireCallback) {
        synchronized (sLock) {
            // A picker that is not current only clears its loading flag and leaves the dialog to
            // the current one.
            if (mLoading && sWho == this) {
                if (sProgress != null) {
                    sProgress.cancel();
                }
                sProgress = null;
            }
            mLoading = false;
        }
        // Notify completion
        if (fireCallback && mListener != null) {
            mListener.onPickerComplete(this);
        }
    }

    /**
     * Sets up the listener to forward the onPickerComplete() event
     */
    public void setListener(OnCompleteListener listener) {
        mListener = listener;
    }

    /* ------ Available Interfaces ---------- */

    /**
     * Implement this interface to get notified when the picker has completed
     * loading.
     */
    public interface OnCompleteListener {
        /**
         * Called when the information to be displayed is ready.
         * 
         * @param picker
         *            the picker object that fired the event.
         */
        void onPickerComplete(PTTPicker picker);
    }

}
