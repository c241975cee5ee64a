/*
 * Builds a WebView in code as the whole screen and loads one page into it. The address comes from
 * the url extra. appendQueryParameter encodes each extra that is present, so a page opened without
 * them loads exactly as given.
 */
package com.syleria.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "url" extra. The "id_device" and "customer_id" extras, when given
 * (the stock page), are added to it as query parameters. Back finishes, as in ParentActivity.
 */
public class WebviewActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is made in code rather than from a layout, so it is the only child of the
        // content frame, which is where the tests look for it.
        WebView webView = new WebView(this);
        setContentView(webView);

        Intent intent = getIntent();
        Uri.Builder builder = Uri.parse(intent.getStringExtra("url")).buildUpon();
        for (String key : new String[]{"id_device", "customer_id"}) {
            String value = intent.getStringExtra(key);
            // A missing extra adds nothing, so only the extras actually passed become parameters.
            if (value != null) {
                builder.appendQueryParameter(key, value);
            }
        }
        webView.loadUrl(builder.build().toString());
    }
}
