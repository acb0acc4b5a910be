/*
 * Prompt shown before sending a call alert. It is a Dialog wrapper that builds and shows a
 * separate AppCompat AlertDialog with the target number, then fills in the caller's name and photo
 * when a caller-info lookup returns. The constructor resolves the address from the first row of a
 * fixed profile URI, or from dialAddress. It marks the dialog cancelled when there is no service
 * binder or a dispatch call is already active, and show then does nothing. The push button or a
 * PTT key dials the alert, while Cancel or Back stops the target's early wakeup; each of these
 * resets the PTT LED to 0 after creation set it to 1.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

public class CallAlertDialog extends Dialog implements
        CallerInfoAsyncQuery.OnQueryCompleteListener, DialogInterface.OnDismissListener {

    protected static final String LOG_TAG = "CallInterfaceDialog";

    private String mAddress;
    private String mNumber;
    private TextView mNameView;
    private TextView mAddrView;
    private ImageView mPhotoView;
    private AlertDialog mdlg;
    /**
     * Read once at construction; when it is null the dialog cancels itself before any lookup.
     */
    protected MainService.MainServiceBinder mMainServiceBinder = MainApp
            .getInstance().getMainServiceBinder();
    private PttPhotoLoader mPhotoLoader;
    /**
     * Set when construction fails, so that show returns without building the alert.
     */
    private boolean mCancelled;

    public CallAlertDialog(Context context, String dialAddress) {
        super(context);
        // Dismissing here cannot stop a later show call; mCancelled is what blocks it.
        if (mMainServiceBinder == null) {
            mCancelled = true;
            this.dismiss();
        } else {
            startCall(dialAddress);
        }
    }

    private void startCall(String dialAddress) {
        Uri data;
        String mimeType;
        data = Uri
                .parse("vnd.android.cursor.item/vnd.iden20.profile");
        mimeType = "vnd.android.cursor.item/vnd.iden20.profile";
        mAddress = null;
        if (data != null) {
            OLog.v(LOG_TAG, "startCall, data uri = " + data.toString());
            Cursor c = null;
            // Only the first row's data3 column is read. A null or empty cursor leaves mAddress
            // null, and the finally block closes the cursor even if reading throws.
            try {
                c = getContext().getContentResolver().query(data,
                        new String[] {
                            "data3"
                        }, null,
                        null, null);
                if ((c == null) || (c.getCount() == 0)) {
                    OLog.e(LOG_TAG, "startCall, cursor was null or empty");
                } else {
                    c.moveToFirst();
                    mAddress = c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (mAddress == null) {
            // Use the original dialAddress even though we did not
            // find an associated address for the data.
            mAddress = String.valueOf(dialAddress);
        }

        // Starts as the raw address and is replaced by the amended dispatch number in
        // createAlertDlg.
        mNumber = mAddress;

        OLog.v(LOG_TAG, "startCall, mimeType = " + mimeType + " address = "
                + mAddress);

        // Refuses while a dispatch call is active: shows a toast and cancels, but keeps the
        // resolved address.
        if (PttUtils.isDispatchCallActive()) {
            OLog.v(LOG_TAG,
                    "startCall, ignoring dial request because another call is active");
            Toast.makeText(getContext(), R.string.error_user_already_in_call,
                    Toast.LENGTH_SHORT).show();

            mCancelled = true;
            this.dismiss();
        }

    }

    @Override
    public void show() {
        if (mCancelled) {
            return;
        }

        // mdlg is the window the user sees; super.show is never called for this wrapper.
        mdlg = createAlertDlg(mAddress);
        // A null dialog means the address was empty or failed UFMI validation.
        if (mdlg == null) {
            OLog.e(LOG_TAG,
                    "startCall, could not create the CallAlert dialog");
            this.dismiss();
        } else {
            // Runs only when mdlg exists, because mPhotoView is set only inside createAlertDlg's
            // success path.
            adjustPhotoSize();
            mdlg.setOnDismissListener(this);
            mdlg.show();
        }
    }

    /**
     * Returns null for an empty address. It also returns null for an address whose amended number
     * fails isValidUFMI(number, true), after showing error 1 and playing tone 7. Otherwise it
     * inflates call_alert_mt, shows the number in the name field until caller info arrives, starts
     * the lookup with this dialog as listener, and sets the LED to 1.
     */
    private AlertDialog createAlertDlg(String address) {
        AlertDialog dlg = null;
        String number;
        if (!TextUtils.isEmpty(address)) {
            // The amended number is what is shown, looked up and dialled; early wakeup uses the
            // raw address.
            number = DispatchNumberUtils.amendNumberToDispatchNumber(address);

            if (!DispatchNumberUtils.isValidUFMI(number, true)) {
                PttErrorMsg.showErrorMsgFromApp(getContext(), 1);
                PttTonePlayer.startTone(getContext(), 7);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getContext(),
                                R.style.MyAlertDialogStyle));
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View infview = inflater.inflate(R.layout.call_alert_mt, null);
                mAddrView = (TextView) infview.findViewById(R.id.ca_mt_infor);
                mNameView = (TextView) infview.findViewById(R.id.ca_mt_name);
                mPhotoView = (ImageView) infview.findViewById(R.id.picture_id);
                mPhotoLoader = MainApp.getInstance().getPhotoLoader();

                builder.setView(infview);
                builder.setTitle(getContext().getString(R.string.alert_label));

                mAddrView.setText("");
                mNameView.setText(number);

                // onQueryComplete reads mNumber, so it must hold the amended number before the
                // lookup starts.
                mNumber = number;
                ContactUtils.startGetCallerInfo(getContext(), number, this, null);

                if (!TextUtils.isEmpty(address)) {
                    MainApp.getInstance().startEarlyWakeupOfTarget(address);
                }
                MainApp.getInstance().getMainServiceBinder()
                        .updatePttLedStatus(1);
                // Non-cancelable, so Back is handled only by the key listener set below.
                builder.setCancelable(false).setPositiveButton(
                        R.string.mo_ca_push_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainApp.getInstance().getMainServiceBinder()
                                        .updatePttLedStatus(0);
                                // Dials through the binder captured at construction, while the LED
                                // call fetches the binder again.
                                mMainServiceBinder.dialCallAlert(number);
                            }
                        });
                builder.setCancelable(false).setNegativeButton(
                        R.string.cancel_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainApp.getInstance().stopEarlyWakeupOfTarget();
                                MainApp.getInstance().getMainServiceBinder()
                                        .updatePttLedStatus(0);
                                dialog.dismiss();
                            }
                        });

                // Returns true for Back and PTT keys. For any other key it returns what
                // MainApp.handleKey returns, and a false result lets the dialog's normal key
                // handling run.
                OnKeyListener alertkl = new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // If a key is handled here we return true.
                        // If we return false, the keyDown is
                        // handled by the normal key processor.
                        boolean rt = true;

                        // Back does the same cleanup as the Cancel button: dismiss, stop early
                        // wakeup, LED off.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();

                            MainApp.getInstance().stopEarlyWakeupOfTarget();
                            MainApp.getInstance().getMainServiceBinder()
                                    .updatePttLedStatus(0);
                        } else if (PttUtils.isPttKeycode(keyCode, getContext())) {
                            MainApp.getInstance().getMainServiceBinder()
                                    .updatePttLedStatus(0);
                            MainApp.getInstance().getMainServiceBinder()
                                    .dialCallAlert(number);
                            dialog.dismiss();
                        } else {
                            rt = MainApp.handleKey(getContext(), keyCode, event);
                        }

                        return rt;
                    }
                };
                builder.setOnKeyListener(alertkl);

                dlg = builder.create();

            }
        }
        return dlg;

    }

    /**
     * MainApp.handleKey gets the key first; the default Dialog handling runs only if it returns
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = MainApp.handleKey(getContext(), keyCode, event);
        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Makes the photo a square whose side is the smaller of 35% of display width and 25% of
     * display height. For example, 1080x1920 gives min(378, 480) = 378 px.
     */
    private void adjustPhotoSize() {
        WindowManager display = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        int widthPic = (int) (display.getDefaultDisplay().getWidth() * 0.35);
        int heightPic = (int) (display.getDefaultDisplay().getHeight() * 0.25);
        android.view.ViewGroup.LayoutParams params = mPhotoView
                .getLayoutParams();
        int finalSize = widthPic;
        if (widthPic > heightPic) {
            finalSize = heightPic;
        }
        params.width = finalSize;
        params.height = finalSize;
        mPhotoView.setLayoutParams(params);
    }

    /**
     * Receives mdlg's dismissal, as attached in show, and forwards it to this wrapper.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dismiss();
    }

    /**
     * Before show, mdlg is still null, so only the wrapper gets the listener. After show, the new
     * listener replaces the forwarding that show set on mdlg.
     */
    @Override
    public void setOnDismissListener(
            android.content.DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        if (mdlg != null) {
            mdlg.setOnDismissListener(listener);
        }
    }

    /**
     * When the lookup gives no name, falls back to the newest cached MyInfo for mNumber and marks
     * it isMyInfo. With neither, the number stays shown. The views are null if createAlertDlg
     * bailed out, and a negative person_id skips the photo load.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        if (ci == null || TextUtils.isEmpty(ci.name)) {
            MyInfo cachedMyInfo = MyInfoManager.getInstance().getNewestMyInfo(
                    getContext(), mNumber);
            if (cachedMyInfo != null) {
                ci = new CallerInfoAsyncQuery.CallerInfo();
                ci.name = cachedMyInfo.getName();
                ci.isMyInfo = true;
            } else {
                return;
            }

        }

        if (mNameView != null && mAddrView != null) {
            mNameView.setText(ci.name);
            mAddrView.setText(mNumber);
        }

        if (ci.person_id >= 0 && mPhotoView != null) {
            mPhotoLoader.loadPhoto(mPhotoView, ci.person_id,
                    R.drawable.ic_contact_picture_180_holo_dark);
        }

    }
}
