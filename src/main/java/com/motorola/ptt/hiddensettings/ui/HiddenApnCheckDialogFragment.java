/*
 * Runs a check, step by step and shown in a dialog, of whether the device can reach a cellular
 * network with the CBS capability: Android version, a permission, the network request, then a
 * connection over that network. showStepResult draws each outcome into that step's TextView and
 * marks the next step as checking or fills in the final result row. onStart begins the chain, and
 * a failed step stops it. The network callback, a 20-second timeout handler and an AsyncTask share
 * state. cleanUp unregisters the callback and cancels the timeout, and it acts at most once per
 * registration because it clears mNetworkCallback.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.permission.PermissionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class HiddenApnCheckDialogFragment extends DialogFragment {
    /**
     * The order matters: showStepResult advances by ordinal, so each constant's successor is the
     * next step shown, and Result must stay right after Connectivity.
     */
    private enum ValidationSteps {
        AndroidVersion, AndroidPermission, NetworkRequest, Connectivity, Result
    }

    private static final long NETWORK_REQUEST_TIMEOUT = 20 * 1000;
    /**
     * Filled once in the static block; updateResultView passes each of these resources to
     * getString with one argument, either the detail or a yes or no label.
     */
    private static Map<ValidationSteps, Integer> sStepMessages = new HashMap<>();

    /**
     * Filled in onCreateView; every step method looks up rows here, so none may run before the
     * view exists.
     */
    private Map<ValidationSteps, TextView> mViews;
    private ConnectivityManager mConnectivityManager;
    private NetworkCallback mNetworkCallback;
    private AsyncTask<Network, Void, Boolean> mConnectivityTask;
    private Handler mCancelNetworkRequestHandler;

    public HiddenApnCheckDialogFragment() {
    }

    static {
        sStepMessages.put(ValidationSteps.AndroidVersion, R.string.cbs_check_android);
        sStepMessages.put(ValidationSteps.AndroidPermission, R.string.cbs_check_permission);
        sStepMessages.put(ValidationSteps.NetworkRequest, R.string.cbs_check_apn);
        sStepMessages.put(ValidationSteps.Connectivity, R.string.cbs_check_connectivity);
        sStepMessages.put(ValidationSteps.Result, R.string.cbs_will_use_cbs_apn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cbs_validator_dialog, container);

        mViews = new HashMap<>();

        mViews.put(ValidationSteps.AndroidVersion, (TextView) rootView.findViewById(R.id.android_version_textview));
        mViews.put(ValidationSteps.AndroidPermission, (TextView) rootView.findViewById(R.id.app_permission_textview));
        mViews.put(ValidationSteps.NetworkRequest, (TextView) rootView.findViewById(R.id.cbs_apn_bound_textview));
        mViews.put(ValidationSteps.Connectivity,  (TextView) rootView.findViewById(R.id.cbs_connectivity_textview));
        mViews.put(ValidationSteps.Result, (TextView) rootView.findViewById(R.id.will_use_cbs_apn));

        getDialog().setTitle(R.string.cbs_apn_validation_title);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        startCBSApnValidation();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hiding every row resets the dialog, so the next onStart redraws the steps from a blank
        // state.
        for (TextView view : mViews.values()) {
            view.setVisibility(View.GONE);
        }

        if (mConnectivityTask != null) {
            // Cancels a connectivity check that is still running, so its onPostExecute does not
            // draw into a stopped dialog.
            mConnectivityTask.cancel(true);
        }

        cleanUp();
    }

    private void startCBSApnValidation() {
        // Example: on API 23 or later the version row shows success with the release string; below
        // that the version row and the Result row show failure and nothing further runs.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            showStepResult(ValidationSteps.AndroidVersion, true, Build.VERSION.RELEASE);

            if (PermissionManager.hasPermissions(getContext(), "android.permission.CONNECTIVITY_INTERNAL")) {
                showStepResult(ValidationSteps.AndroidPermission, true);
            } else {
                showStepResult(ValidationSteps.AndroidPermission, false);
                return;
            }
        } else {
            showStepResult(ValidationSteps.AndroidVersion, false, Build.VERSION.RELEASE);
            return;
        }

        requestNetwork();
    }

    private void requestNetwork() {
        mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_CBS)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        mNetworkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Views are touched only through a post to the view's UI thread, while
                // checkConnectivity is started straight from the callback.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the pending timeout here keeps it from later reporting failure
                        // and unregistering the callback after the network has arrived.
                        mCancelNetworkRequestHandler.removeCallbacksAndMessages(null);
                            showStepResult(ValidationSteps.NetworkRequest, true);
                    }
                });
                checkConnectivity(network);
            }
        };

        // The handler belongs to the calling UI thread, so the timeout runnable runs there; if
        // onAvailable does not come within 20 seconds, it shows the request as failed and releases
        // it.
        mCancelNetworkRequestHandler = new Handler();
        mCancelNetworkRequestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStepResult(ValidationSteps.NetworkRequest, false);
                cleanUp();
            }
        }, NETWORK_REQUEST_TIMEOUT);

        // Registration comes last because onAvailable uses mCancelNetworkRequestHandler, which
        // must already exist.
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    }

    private void checkConnectivity(Network network) {
        mConnectivityTask = new AsyncTask<Network, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Network... params) {
                boolean connected = false;
                Network network = params[0];
                try {
                    // Opening the connection through network.openConnection sends it over the CBS
                    // network rather than the default one; a successful connect counts as
                    // connected, whatever the HTTP status.
                    URL validationUrl = new URL(getString(R.string.activation_path));
                    URLConnection conn = network.openConnection(validationUrl);
                    conn.connect();
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                    connected = true;
                    // The network request is released on this background thread, and only once a
                    // connection has succeeded.
                    cleanUp();
                } catch (IOException e) { }

                return connected;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // success is false on any IOException, and a false result also fills the Result
                // row in red.
                showStepResult(ValidationSteps.Connectivity, success);
            }
        }.execute(network);
    }

    private void showStepResult(ValidationSteps step, boolean success) {
        showStepResult(step, success, null);
    }

    private void showStepResult(ValidationSteps step, boolean success, String detail) {
        updateResultView(mViews.get(step), success, sStepMessages.get(step), detail);
        // Example: success on AndroidPermission (ordinal 1) shows NetworkRequest (ordinal 2) as
        // checking; success on Connectivity, or any failure, fills the Result row instead, using
        // the same success flag.
        if (success && step.ordinal() < ValidationSteps.Connectivity.ordinal()) {
            ValidationSteps nextStep = ValidationSteps.values()[step.ordinal() + 1];
            updateResultView(mViews.get(nextStep), success, sStepMessages.get(nextStep), getString(R.string.cbs_checking_step));
        } else if (!success || step == ValidationSteps.Connectivity) {
            updateResultView(mViews.get(ValidationSteps.Result), success, sStepMessages.get(ValidationSteps.Result), null);
        }
    }

    private void updateResultView(TextView resultView, boolean success, int textResource, String detail) {
        resultView.setVisibility(View.VISIBLE);
        if (success) {
            // Without a detail, the yes or no label becomes the format argument; successful rows
            // are black and failed rows red.
            resultView.setText(getString(textResource, detail == null ? getString(R.string.yes_label) : detail));
            resultView.setTextColor(Color.BLACK);
        } else {
            resultView.setText(getString(textResource, detail == null ? getString(R.string.no_label) : detail));
            resultView.setTextColor(Color.RED);
        }
    }

    private void cleanUp() {
        // The null check and reset let cleanUp be called more than once, from the timeout, the
        // connectivity task or onStop, without unregistering twice.
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mCancelNetworkRequestHandler.removeCallbacksAndMessages(null);
            mNetworkCallback = null;
        }
    }
}
