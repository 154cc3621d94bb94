// Stand-in for the web SDK's PowerWebClient: the WebViewClient of a PowerWebView and the JavaScript
// bridge ("bridge" in the page) that forwards the page's calls to a WebBridge.Callback.
package com.xway.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

public class PowerWebClient extends WebViewClient {
    private final PowerWebView view;
    private final Activity activity;
    private final WebBridge.Callback callback;

    public PowerWebClient(PowerWebView view, Activity activity, WebBridge.Callback callback) {
        this.view = view;
        this.activity = activity;
        this.callback = callback;
    }

    @JavascriptInterface
    public void openUrl(String link) {
        callback.openUrl(link);
    }

    @JavascriptInterface
    public void onStateChanged(int state) {
        callback.onStateChanged(state);
    }

    // Answers the page by calling its function named by resultFunction with the install's result.
    @JavascriptInterface
    public void install(String path, String resultFunction) {
        callback.install(path, result -> activity.runOnUiThread(() ->
                view.evaluateJavascript(resultFunction + "(" + result + ")", null)));
    }

    @JavascriptInterface
    public void close() {
        callback.close();
    }

    @JavascriptInterface
    public void openPage(int page) {
        callback.openPage(page);
    }

    @JavascriptInterface
    public void onMessage(String message) {
        callback.onMessage(message);
    }
}
