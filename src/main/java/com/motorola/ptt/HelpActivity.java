/*
 * Shows a help page in a WebView for the current account and builds the help URLs used across the
 * app. getUrl either returns a fixed support URL, for the login-help type in two specific package
 * builds, or takes a base URL and appends device, locale and app-version query parameters.
 * onCreate loads the HELP URL and shows a progress bar, which the WebView client hides when a page
 * finishes. onResume sends the user back to MainActivity whenever no current account exists.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Locale;

public class HelpActivity extends BaseActivity {

    public static final String URL_HELP_BR = "http://www.support-br.example/atendimento/help";
    public static final String URL_HELP_US = "http://support-us.example/support";

    /**
     * HELP is what this activity loads, EULA adds a topic parameter to the URL, and NII_LOGIN_HELP
     * can take the fixed-URL shortcut in getUrl.
     */
    public static enum UrlType {
        HELP, EULA, NII_LOGIN_HELP;
    }

    WebView mHelpWebView;

    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mHelpWebView = (WebView) findViewById(R.id.help);
        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        // Returning false from the client's shouldOverrideUrlLoading keeps link clicks inside this
        // WebView instead of handing them to an external browser.
        mHelpWebView.setWebViewClient(new myWebViewClient());
        mHelpWebView.loadUrl(getUrl(this, UrlType.HELP));

        progressBar = (ProgressBar) findViewById(R.id.progressBarHelp);
        // Stays visible until myWebViewClient.onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a current account, go back to the main screen
        Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Finishing here keeps the help screen off the back stack once the user is redirected.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP reuses an existing MainActivity in the task and removes the activities
                // above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private static boolean useShortcutHelpUrl(UrlType type) {

        boolean customUrlPackage = false;
        String packageName = MainApp.sManifestPackage;
        // Both conditions must hold: the login-help type and one of the two listed manifest
        // packages; any other type or package returns false.
        if ((type == UrlType.NII_LOGIN_HELP) && ("com.motorola.ptt.prip.br".equals(packageName)
                || "com.motorola.ptt.pripww".equals(packageName))) {
            customUrlPackage = true;
        }

        return customUrlPackage;
    }

    public static String getUrl(Context context, UrlType type) {
        String url = "";

        // The shortcut branch returns a fixed URL with no device or locale parameters appended.
        if (useShortcutHelpUrl(type)) {

            String packageName = MainApp.sManifestPackage;
            if ("com.motorola.ptt.prip.br".equals(packageName)) {
                url = URL_HELP_BR;
            } else if ("com.motorola.ptt.pripww".equals(packageName)) {
                url = URL_HELP_US;
            }

        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A URL saved under the preference key overrides the default from the string resource.
            url = prefs.getString("preference_help_url",
                    context.getString(R.string.help_url));

            String m = Build.MODEL;
            String product = Build.PRODUCT;
            String os = Build.VERSION.RELEASE;
            Locale locale = Locale.getDefault();
            String hl = locale.getLanguage();
            String region = locale.getCountry();

            // obtain applicationId and versionName. equals to manifest file's
            // package and versionName attributes.
            String client = "";
            try {
                // If the package lookup throws, client stays empty, so the URL still carries
                // "&client=" with no value; appVersion below behaves the same way.
                client = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                // do not update
            }
            String appVersion = "";
            try {
                appVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // do not update
            }

            StringBuilder builder = new StringBuilder(url);
            // The parameters start with "?", so the base URL is treated as having no query string,
            // e.g. base + "?m=AB12&os=9&hl=en-US&product=...".
            builder.append("?m=").append(m).append("&os=").append(os).append("&hl=").append(hl)
                    .append("-")
                    .append(region);
            builder.append("&product=").append(product)
                    .append("&client=").append(client)
                    .append("&app-version=").append(appVersion);

            if (type == UrlType.EULA) {
                builder.append("&topic=").append("EULA");
            }

            // Removes all whitespace, including any inside values, so a model "AB 12" is sent as
            // "AB12".
            url = builder.toString().replaceAll("\\s", "");
        }

        OLog.v("HelpActivity", "getUrl, url = " + url);

        return url;
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView's page history before leaving the activity.
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every finished page, so later navigations also leave the bar hidden.
            progressBar.setVisibility(View.GONE);
        }
    }
}
