/*
 * Shows the bundled licenses page from the app's assets in a transparent WebView, with the action
 * bar's up arrow enabled.
 */
package com.belsario.sslvpn.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import resourceids.LayoutIds;
import resourceids.ViewIds;

import app.activity.BaseActivity;

/**
 * Activity which displays the license texts.
 */
public class LicenseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_license);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(ViewIds.licenses_content);
        webView.loadUrl("file:///android_asset/licenses.html");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself, so links open inside
                // this screen rather than in an external viewer as on the EULA screen.
                return false;
            }
        });
    }
}
