package com.belbefen.music.playrv2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page "web_view_link" under the title "title" (hidden when empty).
 */
public class WebViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String title = getIntent().getStringExtra("title");
        TextView titleView = (TextView) findViewById(R.id.web_view_title);
        // Null and empty are treated alike: the title view is removed from the layout instead of
        // showing a blank line.
        if (title == null || title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links keep opening here instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page is loaded on every creation, so after recreation it starts again from this
        // link.
        webView.loadUrl(getIntent().getStringExtra("web_view_link"));
    }
}
