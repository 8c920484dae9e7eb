/*
 * Robolectric tests of WebViewActivity as the script opens it with OPENWEB: URL or inline HTML
 * loading, orientation, the native menu and close area, links handed to other apps, the JavaScript
 * bridge back to the script, file upload across a pause, and popups drawn over the page. openWeb
 * launches AppActivity, sends OPENWEB and builds the started intent into a running
 * WebViewActivity. layout and webView reach into the view tree by child index, so they break if
 * the activity adds its views in another order. popup lets queued main-thread work run, then takes
 * the newest window.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bellatro.jackpot.bonanza.vegas.casino.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class WebViewTest extends AppTestBase {
    /**
     * The AppActivity from the latest openWeb, kept so tests can read intents it starts later, as
     * for CLOSEWEB.
     */
    private AppActivity app;

    /** openWeb from the script, then the started intent run as Android would. */
    private ActivityController<WebViewActivity> openWeb(String json) throws Exception {
        app = launch();
        send(Constants.OPENWEB, json);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, started).setup();
    }

    private static ViewGroup layout(WebViewActivity web) {
        // The content view's first child is the activity's root layout; the tests use its child 0
        // as the WebView, child 1 as the menu button and child 4 as the close area.
        return (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ShadowWebView webView(WebViewActivity web) {
        return shadowOf((WebView) layout(web).getChildAt(0));
    }

    /** The newest window that a popup added. */
    private View popup() {
        // Runs work queued on the main looper first, so a window added from posted work is in the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The last view is the newest window; this throws if no window was added.
        return views.get(views.size() - 1);
    }

    @Test
    public void openWebLoadsTheUrlWithItsRefererAndCloseWebFinishesIt() throws Exception {
        // Orientation 2 is expected to map to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        ActivityController<WebViewActivity> web = openWeb("{\"webUrl\":\"https://pages.test/promo\",\"orientation\":2}");

        assertEquals("https://pages.test/promo", webView(web.get()).getLastLoadedUrl());
        // The Referer header is the page's own URL.
        assertEquals("https://pages.test/promo", webView(web.get()).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.get().getRequestedOrientation());

        send(Constants.CLOSEWEB, "{}");
        // CLOSEWEB makes AppActivity start an intent; handing that intent to the open
        // WebViewActivity through newIntent is what makes it finish.
        web.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void anInlinePageLoadsAsHtml() throws Exception {
        String page = "<!DOCTYPE html><p>Hello</p>";
        // A webUrl holding markup is loaded with loadDataWithBaseURL instead of loadUrl, and the
        // data is the string unchanged.
        ActivityController<WebViewActivity> web = openWeb(new JSONObject().put("webUrl", page).toString());

        assertEquals(page, webView(web.get()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void menuButtonThenCloseAreaTellsTheScriptAndFinishes() throws Exception {
        ActivityController<WebViewActivity> web = openWeb("{\"webUrl\":\"https://pages.test/promo\"}");
        ViewGroup layout = layout(web.get());
        View menuButton = layout.getChildAt(1);
        View closeArea = layout.getChildAt(4);

        // The close area appears only after the menu button is tapped.
        menuButton.performClick();
        assertEquals(View.VISIBLE, closeArea.getVisibility());
        closeArea.performClick();

        // Closing from the native button tells the script with param "fromNativeButton" before
        // finishing.
        assertEquals("fromNativeButton", lastGot(Constants.CLOSEWEB).getJSONObject("data").getString("param"));
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void linksToOtherSchemesAndApkDownloadsGoToOtherApps() throws Exception {
        ActivityController<WebViewActivity> web = openWeb("{\"webUrl\":\"https://pages.test/promo\"}");
        WebView view = (WebView) layout(web.get()).getChildAt(0);

        // An https link stays in the WebView (false), while the tg scheme is taken over (true) and
        // started as ACTION_VIEW with the same URI.
        assertFalse(webView(web.get()).getWebViewClient().shouldOverrideUrlLoading(view, "https://pages.test/next"));
        assertTrue(webView(web.get()).getWebViewClient().shouldOverrideUrlLoading(view, "tg://resolve?domain=game"));
        Intent link = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("tg://resolve?domain=game", link.getDataString());

        // An .apk download is also started as an intent carrying the download URL.
        webView(web.get()).getDownloadListener().onDownloadStart("https://pages.test/app.apk", "", "", "", 10);
        assertEquals("https://pages.test/app.apk", shadowOf(web.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePageBridgeReachesTheScript() throws Exception {
        ActivityController<WebViewActivity> web = openWeb("{\"webUrl\":\"https://pages.test/game\"}");
        // The bridge is registered under the JavaScript name "android".
        WebViewActivity.JavascriptBridge bridge =
                (WebViewActivity.JavascriptBridge) webView(web.get()).getJavascriptInterface("android");

        // loadFinish sends one showWebMask and an OPEM_GAME progress with type READ_RES and state
        // 2.
        bridge.loadFinish();
        assertEquals(1, scriptGot("showWebMask").size());
        JSONObject progress = lastGot(Constants.OPEM_GAME).getJSONObject("data");
        assertEquals(ResLoad.READ_RES, progress.getInt("type"));
        assertEquals(2, progress.getInt("state"));

        // reconnectGame(7) sends CLOSEWEB once and enterGame with gameid 7, then finishes the
        // activity.
        bridge.reconnectGame(7);
        assertEquals(1, scriptGot(Constants.CLOSEWEB).size());
        assertEquals(7, lastGot("enterGame").getInt("gameid"));
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void anUploadOutlivesTheChooserAndAMissingPhotoStillAnswersThePage() throws Exception {
        // Each test runs a new application, so the lifecycle callbacks are registered on it again.
        WebViewActivity.registerNum = 0;
        ActivityController<WebViewActivity> web = openWeb("{\"webUrl\":\"https://pages.test/upload\"}");
        List<Uri[]> answers = new ArrayList<>();
        // answers::add stands for the page's file callback and records every answer it gets.
        webView(web.get()).getWebChromeClient().onShowFileChooser(null, answers::add, null);
        Intent chooser = shadowOf(web.get()).getNextStartedActivityForResult().intent;

        // Pausing and stopping while the chooser is in front must neither finish the activity nor
        // send CLOSEWEB.
        web.pause().stop();
        assertFalse(web.get().isFinishing());
        assertTrue(scriptGot(Constants.CLOSEWEB).isEmpty());

        // RESULT_OK with null data means no photo; the callback must still get exactly one answer,
        // which is null.
        shadowOf(web.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void rechargeWindowShowsItsTextsAndConfirmTellsTheScript() throws Exception {
        openWeb("{\"webUrl\":\"https://pages.test/game\"}");
        // param3 fills the description, title the title and rechargeText the confirm button.
        send(Constants.OPEN_RECHARGEWINDOW,
                "{\"param3\":\"Your balance is low\",\"title\":\"Recharge\",\"rechargeText\":\"Pay 100\",\"isOverturn\":0}");
        View window = popup();

        assertEquals("Recharge", ((TextView) window.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Your balance is low", ((TextView) window.findViewById(R.id.tv_description)).getText().toString());
        assertEquals("Pay 100", ((TextView) window.findViewById(R.id.tv_confirm_text)).getText().toString());

        // Confirming sends CLOSE_RECHARGEWINDOW with data 1 and removes the window.
        window.findViewById(R.id.btn_confirm).performClick();
        assertEquals(1, lastGot(Constants.CLOSE_RECHARGEWINDOW).getInt("data"));
        assertFalse(window.isAttachedToWindow());
    }

    @Test
    public void guidePanelShowsItsTextAndATapClosesIt() throws Exception {
        openWeb("{\"webUrl\":\"https://pages.test/game\"}");
        // param3 becomes the guide text.
        send(Constants.GUIDE_CLOSE_GAME, "{\"param3\":\"Tap the menu to leave the game\"}");
        View panel = popup();

        TextView text = panel.findViewById(R.id.guide_text);
        assertEquals("Tap the menu to leave the game", text.getText().toString());
        ((View) text.getParent()).performClick();
        assertFalse(panel.isAttachedToWindow());
    }
}
