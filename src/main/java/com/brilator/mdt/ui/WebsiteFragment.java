/*
 * Shows the driver portal in a WebView and lets the driver continue into the app once the portal
 * reports the driver as active. The portal page is chosen by cab region and given the driver
 * number as a query parameter, with JavaScript, DOM storage and cookies turned on. If setup fails,
 * a fallback layout is shown instead. The WebView is paused, resumed and destroyed with the
 * fragment. The start button runs the driver check on a background task, which on success starts
 * the message service, saves a timestamp and shows the startup screen.
 */
package com.brilator.mdt.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;

/**
 * This class is responsible for displaying the drivers website.
 *
 */
public class WebsiteFragment extends Fragment implements BaseFragment, View.OnClickListener {


    //=================================================================================
    // PRIVATE VARIABLES
    //=================================================================================
    private static final String TAG = "Website";
    /**
     * Set to null in onDestroyView, so the next onCreateView configures a fresh web view.
     */
    private WebView webView;

    //=================================================================================
    // PUBLIC METHODS
    //=================================================================================
    //---------------------------------------------------------------------------------
    /** Inflates the view and loads the drivers website into the web view. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called");
        // Stays null when inflation throws, which selects the fallback layout below.
        View view = null;
        try {
            view = inflater.inflate(R.layout.website_fragment, container, false);
            // Configuration and the first page load happen only while no web view is held.
            if (this.webView == null) {
                this.webView = view.findViewById(R.id.webview);
                WebSettings settings = this.webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setBlockNetworkImage(false);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                // Every link is loaded inside this web view instead of being handed to another
                // app; returning true marks the navigation as handled.
                this.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                this.webView.getSettings().setDomStorageEnabled(true);
                CookieManager.getInstance().setAcceptCookie(true);

                // The cab's region selects which of two portal pages opens; both carry the driver
                // number as the dn parameter.
                if (AppManager.isNorthCab()) {
                    this.webView.loadUrl("http://drivers.fleet-portal.example/driversnorth?dn=" +
                            AppManager.getCabData().getDriverNumber());
                } else {
                    this.webView.loadUrl("http://drivers.fleet-portal.example/drivers?dn=" +
                            AppManager.getCabData().getDriverNumber());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "WebsiteFragment.onCreateView() - failed to initialize web view", e);
        }

        // If the main layout could not be built, the fallback layout is returned so the fragment
        // still has a view.
        if (view == null) {
            view = inflater.inflate(R.layout.website_missing_fragment, container, false);
        }

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pausing the web view with the fragment lets it suspend page activity while the screen is
        // not active.
        if (this.webView != null) {
            this.webView.onPause();
        }
    }


    /** Called when the fragment is resumed. Hooks up the start button and
     *  resumes the web view.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // The start button is wired here, and the fragment is registered with the UI manager only
        // when a view exists.
        if (getView() != null) {
            Button btn = (Button)getView().findViewById(R.id.btnStartApp);
            btn.setOnClickListener(this);
            UIManager.getInstance(this.getActivity()).setCurrentFragment(this);

            if (this.webView != null) {
                this.webView.onResume();
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is destroyed together with the view hierarchy, and the field is cleared so
        // onCreateView builds a new one.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.destroy();
        }
    }


    @Override
    public boolean isBackAllowed() {
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The start button is the only control handled; other ids are ignored.
            case R.id.btnStartApp: {
                validateDriver();
                break;
            }
        }

    }


    private void validateDriver() {
        // The driver status check runs in doInBackground, off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // check to make sure driver active, i.e., quiz on website
                boolean active = AppManager.validateDriverStatus(
                        AppManager.getCabData().getDriverNumber());
                // An inactive driver gets the quiz-failed error shown and spoken and stays on the
                // portal.
                if (active) {
                    MainActivity activity = (MainActivity)getActivity();
                    // If the fragment has lost its activity but the UI manager holds the main
                    // activity, the task waits about two seconds and then takes that activity
                    // instead.
                    if (activity == null &&
                            UIManager.getInstance(WebsiteFragment.this.getActivity()).getActivity()
                                    instanceof MainActivity) {
                        // wait a couple of seconds, then take the main activity
                        // from the UI Manager instead
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            // no real action here in case we get interrupted
                        }
                        activity = (MainActivity)UIManager.getInstance(
                                WebsiteFragment.this.getActivity()).getActivity();

                    }
                    // When no activity could be found, nothing more happens and no timestamp is
                    // saved.
                    if (activity != null) {
                        activity.startMessageService();
                        // The time of the successful check is stored once the message service has
                        // been started.
                        AppManager.saveDriverWebsiteTimestamp(System.currentTimeMillis());
                        UIManager.getInstance(activity).showStartupScreen();
                    }

                } else {
                    AppManager.showAndSpeakErrorMessage(R.string.err_quiz_failed);
                }
                return null;
            }
        }.execute();
    }
}
