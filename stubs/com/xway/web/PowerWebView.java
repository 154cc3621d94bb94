// Stand-in for the web SDK's PowerWebView: a WebView with JavaScript whose page talks to the app
// through a PowerWebClient.
package com.xway.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.xway.app.Bumper;

public class PowerWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public PowerWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("JavascriptInterface")
    public void setBridge(PowerWebClient client) {
        setWebViewClient(client);
        addJavascriptInterface(client, "bridge");
    }

    public void load(Activity activity, String url) {
        activity.runOnUiThread(() -> loadUrl(url));
    }

    public void openPage(Activity activity, int page) {
        activity.runOnUiThread(() -> Bumper.listener.openWebPage(String.valueOf(page)));
    }
}
