package com.belsario.sslvpn.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import resourceids.LayoutIds;
import resourceids.ViewIds;

import app.activity.BaseActivity;

/**
 * Activity which displays the EULA text.
 */
public class EULAActivity extends BaseActivity {
    /**
     * Records that the EULA was accepted and opens the main activity.
     *
     * @param view Calling view
     */
    public void onAcceptEULAClick(View view) {
        // Acceptance is recorded before MainActivity starts, because MainActivity sends the user
        // back here while it is not accepted.
        stateService.acceptEula();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps Back from returning to the EULA.
        finish();
    }

    /**
     * Shows the EULA; http and https links are opened in an external viewer.
     *
     * @param savedInstanceState State bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_eula);

        WebView eulaView = findViewById(ViewIds.eula_content);
        eulaView.loadUrl("file:///android_asset/eula.html");
        eulaView.setBackgroundColor(Color.TRANSPARENT);
        eulaView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only http and https links go to an external viewer.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                // Returning true for every URL keeps all links, including the other schemes, from
                // loading inside this view.
                return true;
            }
        });
    }

    /**
     * Finish this activity.
     *
     * @param view Calling view
     */
    public void onRejectEULAClick(View view) {
        // Nothing is recorded, so MainActivity shows the EULA again on the next start.
        finish();
    }
}
