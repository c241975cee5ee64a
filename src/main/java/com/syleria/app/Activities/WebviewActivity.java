package com.syleria.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra. The "id_device" and "customer_id" extras, when given
 * (the stock page), are added to it as query parameters. Back finishes, as in ParentActivity.
 */
public class WebviewActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links and redirects stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        if (url != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : new String[]{"id_device", "customer_id"}) {
                String value = intent.getStringExtra(key);
                if (value != null) {
                    builder.appendQueryParameter(key, value);
                }
            }
            webView.loadUrl(builder.build().toString());
        }
    }
}
