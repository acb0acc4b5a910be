/*
 * Loads the URL from the EXTRA_URL_TO_SHOW extra into a WebView with JavaScript on, reusing the
 * help screen's layout, toolbar and progress bar. The progress bar is shown at creation and hidden
 * by PageClient when a page finishes. PageClient also keeps followed links inside this WebView.
 * Back walks the WebView's history before leaving, while the toolbar's up button closes the screen
 * at once.
 */
package com.motorola.ptt.subscription;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Shows the page given in the "url-to-show" extra (subscription store, password reset) in a
 * WebView, in the layout of HelpActivity; Back steps through the page history first.
 */
public class WebviewActivity extends BaseActivity {

    private static final String TAG = "WebviewActivity";

    public static final String EXTRA_URL_TO_SHOW = "url-to-show";

    private WebView mWebView;

    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBarHelp);
        // Only creation makes it visible, so it covers the first load; later pages load without it
        // reappearing.
        mProgressBar.setVisibility(View.VISIBLE);

        mWebView = (WebView) findViewById(R.id.help);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new PageClient());

        final String url = getIntent().getStringExtra(EXTRA_URL_TO_SHOW);
        OLog.v(TAG, "onCreate, url = " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen directly and skips the page history that Back walks.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // canGoBack is true once a link has been followed; after two followed links, Back steps
        // back twice before it closes the screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning false lets this WebView load the link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
