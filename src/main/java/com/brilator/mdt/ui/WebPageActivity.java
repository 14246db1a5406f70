package com.brilator.mdt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.NotificationUtils;

/**
 * Shows the page of the "web.page.link" extra, titled with the "web.page.link.message" text. Opened
 * from the web-link notification ("web.page.link.action" 10) it also removes that notification.
 */
public class WebPageActivity extends Activity {

    /**
     * True only between onResume and onPause, like HoldOrderActivity.
     */
    private static boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        WebView webView = findViewById(R.id.webpage);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getIntExtra("web.page.link.action", -1) == 10) {
            NotificationUtils.cancelNotification(this, Constants.NOTIFICATION_ID_WEB_PAGE_LINK);
        }
        String message = intent.getStringExtra("web.page.link.message");
        if (AppUtils.isNotEmptyAndNull(message)) {
            setTitle(message);
        }
        String link = intent.getStringExtra("web.page.link");
        if (AppUtils.isNotEmptyAndNull(link)) {
            WebView webView = findViewById(R.id.webpage);
            webView.loadUrl(link.trim());
        }
    }
}
