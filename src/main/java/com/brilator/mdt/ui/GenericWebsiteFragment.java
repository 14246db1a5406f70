/*
 * Shows a web page inside this fragment's WebView: `onCreateView` loads the `url` field, or a
 * fixed fallback address when it is empty or null, and sends the optional `headers` map. The link
 * handler sends the same headers on every link the page follows. Because `url` and `goBackTime`
 * are only read in `onCreateView`, setting them affects the next view that is created. If
 * inflating the layout throws, a fallback layout with a close button is shown instead. When
 * `goBackTime` is set, a `Timer` fires at that moment and presses back on the UI thread to leave
 * the screen. The lifecycle methods forward pause and resume to the WebView and switch
 * `MainActivity.suppressOnResume`, and `onDestroy` cancels the timer and destroys the WebView.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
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
import com.brilator.mdt.util.AppUtils;
import com.brilator.util.MyChromeClient;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Generic website page. If the URL is empty a default page is loaded, otherwise the requested URL is shown.
 * If a go back time is set, the page is closed when that time is reached.
 *
 */
public class GenericWebsiteFragment extends Fragment implements BaseFragment, View.OnClickListener {

    private static final String TAG;
    private WebView webView;
    private String url;
    /**
     * Extra HTTP headers for the first load and for every link followed; the link handler reads
     * this field at click time, so a later `setHeaders` call affects later clicks.
     */
    private Map<String, String> headers;
    /**
     * Absolute moment at which the screen closes itself; null means it stays open until the user
     * leaves.
     */
    private Date goBackTime = null;
    /**
     * At most one live timer per fragment: it is replaced on each `onCreateView` and cancelled in
     * `onDestroy`.
     */
    private Timer goBackTimer = null;

    static {
        TAG = "GenericWebFrag";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }

    public void setGoBackTime(final Date goBackTime) {
        this.goBackTime = goBackTime;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called");
        View view = null;
        try {
            // Only an exception from this inflate leaves `view` null and leads to the fallback
            // layout; a failure in the setup steps below still returns this partly configured
            // view.
            view = inflater.inflate(R.layout.generic_website_fragment, container, false);

            // The WebView of every newly inflated view is configured and loaded; a WebView left
            // from an earlier view of this fragment instance is destroyed first.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            if (webView == null) {
                webView = view.findViewById(R.id.webview);
                final WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setBlockNetworkImage(false);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setDomStorageEnabled(true);
                try {
                    // Any exception while setting the database path is swallowed so the remaining
                    // settings and the page load still go ahead.
                    settings.setDatabasePath(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
                    settings.setDatabaseEnabled(true);
                } catch (final Exception ex) {
                    //ignore
                }
                settings.setAllowContentAccess(true);
                settings.setAllowFileAccess(true);

                try {
                    // Same as the database path: a failure here is ignored and the page loads
                    // without this cache setting.
                    settings.setAppCachePath(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
                    settings.setAppCacheEnabled(true);
                } catch (final Exception ex) {
                    //ignore
                }

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        // Loading every link in this same WebView with the stored headers keeps
                        // navigation inside the fragment; returning true tells the WebView not to
                        // handle the URL itself.
                        view.loadUrl(url, headers);
                        return true;
                    }
                });
                webView.setWebChromeClient(new MyChromeClient());
                CookieManager.getInstance().setAcceptCookie(true);

                if (AppUtils.isEmptyOrNull(url)) {
                    // The fallback is written back into the field, so `getUrl` returns it
                    // afterwards.
                    url = "http://www.fleet-portal.example";
                }
                webView.loadUrl(url, headers);
            }

        } catch (final Exception e) {
            Log.w(TAG, "error while creating view for website assign program", e);
        }
        if (view == null) {
            // Fallback screen: its close button is the only view that registers this fragment as
            // click listener.
            view = inflater.inflate(R.layout.generic_website_missing_fragment, container, false);
            final Button btn = view.findViewById(R.id.btn_close);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }

        if (goBackTime != null) {
            // Cancelling the previous timer prevents two back presses when the view is recreated.
            if (goBackTimer != null) {
                goBackTimer.cancel();
            }
            goBackTimer = new Timer();
            // `Timer` runs its task on its own background thread, which is why the back press is
            // posted with `runOnUiThread`; a `goBackTime` already in the past makes the task run
            // at once.
            goBackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // If there is no `UIManager` or no activity at that moment, the timer fires
                    // without effect.
                    if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                        UIManager.getInstance().getActivity().runOnUiThread(() -> {
                            try {
                                UIManager.getInstance().getActivity().onBackPressed();
                            } catch (final Exception e) {
                                Log.w("ARTimer", "error while trying to hide the website screen when the timer expired, error message '" + e.getMessage() + "'", e);
                            }
                        });
                    }
                }
            }, goBackTime);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() called");
        if (webView != null) {
            webView.onPause();
            // The flag is raised while the page is paused and lowered again in `onDestroy` or by
            // the fallback close button.
            MainActivity.suppressOnResume = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // Registers itself as the current fragment on every resume, not only on first creation.
        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        if (goBackTimer != null) {
            // Stops a pending automatic back press from firing after the fragment is gone.
            goBackTimer.cancel();
        }
        if (webView != null) {
            webView.destroy();
            MainActivity.suppressOnResume = false;
        }
    }

    @Override
    public boolean isBackAllowed() {
        // Back navigation is always permitted from this screen.
        return true;
    }

    @Override
    public void onClick(final View v) {
        // The click listener is only set on the fallback layout's close button.
        if (v.getId() == R.id.btn_close) {
            MainActivity.suppressOnResume = false;
            getActivity().onBackPressed();
        }
    }
}
