/*
 * Shows the login authorization page in a WebView and turns its callback into a login result.
 * onCreate reads the page URL from the AUTH_URL extra. The WebView client watches each navigation,
 * and when a URL carries a tgAuthResult fragment it decodes the URL-safe Base64 JSON there and
 * hands the user fields to the main activity. The activity then finishes. Back and the home arrow
 * also finish it, and onDestroy releases the WebView.
 */
package com.cocos.game;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bellatro.jackpot.bonanza.vegas.casino.R;

import org.json.JSONObject;

public class TelegramLoginWebview extends AppCompatActivity {

    /**
     * Kept in a field so onDestroy can release it.
     */
    private WebView authWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telegram_login_webview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // 从Intent中获取URL
        String authUrl = getIntent().getStringExtra("AUTH_URL");
        initAuthWebView(authUrl);
    }

    /**
     * 初始化并配置WebView以加载授权页面。
     *
     * @param url 要加载的授权页面的URL。
     */
    private void initAuthWebView(String url) {
        authWebView = findViewById(R.id.auth_webview);
        WebSettings webSettings = authWebView.getSettings();
        // JavaScript and DOM storage are enabled for the login page; with multiple windows off,
        // pages that ask for a new window load in this one view.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);

        authWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String newUrl = request.getUrl().toString();
                // Returning true stops the WebView from loading the callback URL; any other URL
                // loads normally.
                if (newUrl.contains("#tgAuthResult=")) {
                    extractAuthDataFromUrl(newUrl);
                    finish();
                    return true;
                }
                return false;
            }
        });
        authWebView.loadUrl(url);
    }
    /**
     * 从Telegram授权成功后的回调URL中提取认证数据。
     *
     * @param url 包含认证信息的URL。
     */
    private void extractAuthDataFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String fragment = uri.getFragment();
            if (fragment == null || !fragment.contains("tgAuthResult=")) return;

            // 提取 tgAuthResult 参数的值
            String[] parts = fragment.split("tgAuthResult=");
            // For example, the fragment "tgAuthResult=ABC&x=1" splits into "" and "ABC&x=1", and
            // the value is cut at the next "&" to give "ABC".
            String encodedData = parts[1].split("&")[0];

            // Decode the Base64 data
            String decodedJson = new String(Base64.decode(encodedData, Base64.URL_SAFE));

            // Parse the JSON data
            JSONObject json = new JSONObject(decodedJson);

            // id is required: getString throws when it is missing, the catch only prints the
            // trace, and nothing is reported. The other fields default to empty strings.
            String id = json.getString("id");
            String firstName = json.optString("first_name", "");
            String lastName = json.optString("last_name", "");
            String username = json.optString("username", "");
            String hash = json.optString("hash", "");
            String authDate = json.optString("auth_date", "");
            String photoUrl = json.optString("photo_url", "");
            // Relies on the static main activity instance being set while this screen is open.
            AppActivity.mainActivity.handleTelegramAuthSuccess(id, firstName, lastName, username, hash, authDate, photoUrl);

            // Close the WebView activity
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before initAuthWebView assigned the field.
        if (authWebView != null) {
            authWebView.removeAllViews();
            authWebView.destroy();
        }
    }
}
