/*
 * Opens a web page inside the app. onCreate lays a progress view over the layout's root, sets the
 * title from the intent, and loads the URL in the WebView. The WebView's client hides the overlay
 * once a page finishes loading. The back button only finishes the activity.
 */
package com.telrarix.telrarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the page of the "url" extra inside the app, with the "title" extra as title.
 */
public class WebViewActivity extends AppCompatActivity {

    private RelativeLayout progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Utils.setupStatusBar(this);

        // The overlay is added as the last child of the layout's first child and brought to the
        // front, so it covers the page and is visible from the start until the first page
        // finishes.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.addView(progressView);
        contentView.bringChildToFront(progressView);

        ((TextView) findViewById(R.id.web_view_title)).setText(getIntent().getStringExtra("title"));

        String url = getIntent().getStringExtra("url");
        Log.d("xxx", "web view: " + url);
        WebView webView = (WebView) findViewById(R.id.web_view_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE keeps the overlay in the layout without drawing it. Nothing here shows
                // it again, so it stays hidden for any later navigation inside the WebView.
                progressView.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Has the public, single-View signature that a layout's onClick attribute requires.
     */
    public void goBack(View v) {
        finish();
    }
}
