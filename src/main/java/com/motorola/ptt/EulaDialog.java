/*
 * Builds and shows a full-screen dialog that loads the legal agreement page into a web view, with
 * a progress bar until the page loads. create inflates the layout, stores the progress bar in a
 * field and starts the page load. The nested web client then hides that bar when the page
 * finishes, so create must run before any page event can arrive.
 */
package com.motorola.ptt;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class EulaDialog {

    ProgressBar mProgressBar;
    Context mContext;

    public EulaDialog(Context context) {
        mContext = context;
    }

    /**
     * Starts the page load before the dialog is built, then builds it with show(), so the returned
     * dialog is already on screen.
     */
    public AlertDialog create() {

        View view = LayoutInflater.from(mContext).inflate(R.layout.eula_dialog, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        WebView eula = (WebView) view.findViewById(R.id.eula);
        eula.getSettings().setJavaScriptEnabled(true);
        // Returning false from shouldOverrideUrlLoading keeps followed links loading inside this
        // web view; onPageFinished hides the spinner stored by create.
        eula.setWebViewClient(new myWebViewClient());
        eula.loadUrl (HelpActivity.getUrl(mContext, HelpActivity.UrlType.EULA));

        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.ccr_ic_launcher_mlink)
                .setTitle(R.string.menu_legal)
                .setPositiveButton(R.string.ok_label, null)
                .setView(view)
                .show();

        // Set after show(), once the dialog window exists; passing the flag as both value and mask
        // changes only the full-screen bit.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    private class myWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }
}
