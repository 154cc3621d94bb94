package com.IL.Koikatsu2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.xway.app.R;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebClient;
import com.xway.web.PowerWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WebTest extends AppTest {
    private int nextPage() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("type", 0);
    }

    private static WebView contentOf(Activity shown) {
        return (WebView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pagesOfTheLocalCenterOpenFromTheirButtons() throws Exception {
        start();
        assertTrue(WebRootStore.exists("ks2_webroot_base/center.html"));
        assertEquals(activity.getString(R.string.base_url), WebRootStore.getBaseUrl());
        click(R.id.web_button);
        assertEquals(6, nextPage());
        click(R.id.help_button);
        assertEquals(7, nextPage());
        click(R.id.info_button);
        assertEquals(2, nextPage());
        call("handleCode", -24);
        answer(R.string.tip_message, BUTTON_POSITIVE);
        assertEquals(5, nextPage());
        activity.openWebPage("4");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("type", 0));

        WebView page = contentOf(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get());
        assertEquals("file://" + WebRootStore.getFile("ks2_webroot_base/center.html") + "#page4",
                shadowOf(page).getLastLoadedUrl());
        page = contentOf(Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("body", "<p>news</p>")).setup().get());
        assertEquals("<p>news</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void startUpAndUpgradePagesShowFullScreen() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).putExtra("baseURL", "http://localhost:8080/"));
        assertEquals("http://localhost:8080/", WebRootStore.getBaseUrl());
        call("handleCode", -28);
        waitForDialog(R.string.error_7);
        call("showBodyPage", "http://localhost:8080/start.html");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FullWebViewActivity> page = Robolectric.buildActivity(FullWebViewActivity.class, intent).setup();
        assertEquals("http://localhost:8080/start.html", shadowOf(contentOf(page.get())).getLastLoadedUrl());
        page.get().finish();
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());

        call("showBodyPageForResult", "http://localhost:8080/upgrade.html");
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitForDialog(R.string.error_11);
    }

    @Test
    public void noticePanelTalksToTheAppThroughItsBridge() throws Exception {
        start();
        call("loadWebPage", "http://localhost:8080/notice.html");
        LinearLayout container = activity.findViewById(R.id.web_container);
        PowerWebView view = (PowerWebView) container.getChildAt(0);
        assertFalse(shown(R.id.logo_image));
        assertEquals("http://localhost:8080/notice.html", shadowOf(view).getLastLoadedUrl());

        PowerWebClient bridge = (PowerWebClient) shadowOf(view).getJavascriptInterface("bridge");
        bridge.openUrl("http://localhost:8080/other.html");
        idle();
        assertEquals("http://localhost:8080/other.html", shadowOf(view).getLastLoadedUrl());
        bridge.openPage(3);
        idle();
        assertEquals(3, nextPage());
        bridge.install("/no/such.apk", "done");
        idle();
        assertEquals("done(-1)", shadowOf(view).getLastEvaluatedJavascript());
        bridge.close();
        idle();
        assertTrue(shown(R.id.logo_image));
        assertNull(view.getParent());
    }
}
