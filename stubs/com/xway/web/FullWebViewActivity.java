// Stand-in for the web SDK's FullWebViewActivity: shows the page at the "body" URL full screen and
// sets a result when it is closed.
package com.xway.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class FullWebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PowerWebView view = new PowerWebView(this);
        setContentView(view);
        view.load(this, getIntent().getStringExtra("body"));
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
