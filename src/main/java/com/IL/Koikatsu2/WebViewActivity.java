package com.IL.Koikatsu2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one page of the local center.html ("type": the page number) or the given page text ("body").
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Needed to load the file URL of the page under the web root.
        webView.getSettings().setAllowFileAccess(true);
        String body = getIntent().getStringExtra("body");
        // The body wins when both extras are given.
        if (body != null) {
            webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
        } else {
            int type = getIntent().getIntExtra("type", 0);
            // Type 3 loads center.html#page3; without the extra, #page0.
            webView.loadUrl(Uri.fromFile(WebRootStore.getFile("ks2_webroot_base/center.html")) + "#page" + type);
        }
    }
}
