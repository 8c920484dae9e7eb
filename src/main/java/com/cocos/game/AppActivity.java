/*
 * Receives every command the game script sends through JsbBridge, parses its JSON and dispatches
 * on the command name to native work, then answers through sendResult, which wraps each value in
 * the cmd/code/data envelope and hands the text back to the script. Values that arrive before the
 * script is listening (a launch scheme URL, a messaging payload, a token) wait in static fields
 * until the script sends init, which flushes them. onCreate must run first: it installs the bridge
 * callback, stores the instance in the static mainActivity, starts the battery receiver and
 * subscribes to log lines. onDestroy removes the log subscription and the receiver.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.lib.JsbBridge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main activity: the hub between the game script (through JsbBridge) and the native side.
 * Every reply to the script has the form {"cmd": name, "code": 0, "data": value}.
 */
public class AppActivity extends Activity implements LogObserver {
    private static final String TAG = "AppActivity";

    /**
     * Points at the most recently created instance; onDestroy leaves it set.
     */
    public static AppActivity mainActivity;
    // Kept for the script until it sends init.
    public static String MessagingServiceData;
    /**
     * Unlike initSchemeData, this and MessagingServiceData stay set after init sends them, so a
     * second init sends them again.
     */
    public static String FirebaseMSToken;
    /**
     * A scheme URL waiting for the script; init sends it once under Scheme_Event and then clears
     * it, so a repeated init does not resend it.
     */
    public static String initSchemeData;
    private BatteryChangeReceiver batteryChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // Routes every command from the script to onScriptCommand.
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String cmd, String json) {
                onScriptCommand(cmd, json);
            }
        });
        batteryChangeReceiver = new BatteryChangeReceiver();
        // Registered for the activity's lifetime and unregistered in onDestroy;
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // state as soon as it registers.
        registerReceiver(batteryChangeReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // As a LogObserver, this activity forwards each logged line to the script through
        // onLogReceived until onDestroy removes it.
        LogManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate's steps; once the observer is removed, lines logged through LogManager
        // no longer reach the script, which the log test checks.
        LogManager.getInstance().removeObserver(this);
        unregisterReceiver(batteryChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Parses json before looking at cmd, so even commands that ignore their payload need valid
     * JSON object text such as "{}". A parse failure or any exception from a handler is only
     * logged, and the script gets no reply.
     */
    private void onScriptCommand(String cmd, String json) {
        Log.d(TAG, "onScript: " + cmd + " " + json);
        try {
            JSONObject data = new JSONObject(json);
            switch (cmd) {
                case Constants.INIT:
                    init();
                    break;
                case Constants.OPENWEB:
                    openWeb(json, data);
                    break;
                case Constants.CLOSEWEB:
                    closeWeb();
                    break;
                case Constants.CHECK_VERSION_GAME:
                    // checkGameRes fetches over the network, as the tests show, so it runs on a
                    // new thread. If it returns false, the script gets one CHECK_VERSION progress
                    // with state 1, which the tests read as the failure report.
                    new Thread(() -> {
                        if (!ResLoad.checkGameRes(data.optString("downloadUrl"), data.optInt("gameid"),
                                data.optString("AppConfig"), data.optInt("allDownload"))) {
                            noticeDownloadState(ResLoad.CHECK_VERSION, 0, 100, 1);
                        }
                    }).start();
                    break;
                // Prepares the resource state for the game, then opens the same web view as
                // OPENWEB.
                case Constants.OPEM_GAME:
                    openEgretGame(json, data);
                    break;
                case Constants.TELEGRAM_LOGIN:
                    Intent intent = new Intent(this, TelegramLoginWebview.class);
                    intent.putExtra("AUTH_URL", data.optString("url"));
                    startActivity(intent);
                    break;
                case Constants.BATTERY:
                    // Replies with the value already held in Constants.battery and does not read
                    // the battery again; in the test, a broadcast of level 37 on scale 50 is
                    // answered as 74.
                    sendResult(Constants.BATTERY, Constants.battery);
                    break;
                case Constants.SHARE:
                    // The reply's data is share's boolean result.
                    sendResult(Constants.SHARE, share(data));
                    break;
                case Constants.ANDROID_SHARE:
                    ShareUtils.shareTextBySystem(this, data.optString("text"));
                    break;
                case Constants.IS_AppInstalled:
                    sendResult(Constants.IS_AppInstalled, ShareUtils.isAppInstalled(data.optString("packageName")));
                    break;
                case Constants.OneSignal_Bind:
                    // NetUtil receives the raw json. Its outcome reaches the script later, if at
                    // all, as a TA_DATA_REPORT message, as the bind tests show.
                    new NetUtil().fetchData(this, json);
                    break;
                case Constants.OPEN_RECHARGEWINDOW:
                    // Forwarded only while a WebViewActivity is open; otherwise the command is
                    // dropped without a reply.
                    if (WebViewActivity.Instance != null) {
                        WebViewActivity.Instance.openRechargeWindow(data.optString("param3"), data.optString("title"),
                                data.optString("rechargeText"), data.optInt("isOverturn"));
                    }
                    break;
                case Constants.GUIDE_CLOSE_GAME:
                    if (WebViewActivity.Instance != null) {
                        WebViewActivity.Instance.openGuideCloseWindow(data.optString("param3"));
                    }
                    break;
                default:
                    Log.d(TAG, "unknown command " + cmd);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Replies to init with the device checks that SecurityChecker adds to params, then flushes the
     * held values. The reply goes out first, so the script sees INIT before the scheme, messaging
     * and token events.
     */
    private void init() {
        HashMap<String, Object> params = new HashMap<>();
        SecurityChecker.buildParams(params);
        sendResult(Constants.INIT, new JSONObject(params));
        if (initSchemeData != null) {
            sendCocosEvent(initSchemeData);
            initSchemeData = null;
        }
        if (MessagingServiceData != null) {
            sendCocosEvent(Constants.MessagingServiceData_Event, MessagingServiceData);
        }
        if (FirebaseMSToken != null) {
            sendFirebaseToken();
        }
    }

    private void openWeb(String json, JSONObject data) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("data", json);
        // -1 when the script gives no orientation.
        intent.putExtra("orientation", data.optInt("orientation", -1));
        startActivity(intent);
    }

    /**
     * Sets the static game id read by LocalWebViewClient, resets ResLoad's counters and loads the
     * file list before the web view starts, so they are in place when its page begins requesting
     * files. In the tests, after a check of game 7 with three files, the first file served from
     * cache reports READ_RES progress 1 of 3.
     */
    private void openEgretGame(String json, JSONObject data) {
        int gameid = data.optInt("gameid");
        LocalWebViewClient.gameid = gameid;
        ResLoad.resCount = 0;
        ResLoad.curCount = 0;
        ResLoad.initLoadFile(gameid, data.optString("AppConfig"), data.optInt("allDownload"));
        WebViewActivity.isEgretGame = true;
        openWeb(json, data);
    }

    // An open WebViewActivity gets the intent in onNewIntent (launchMode singleTop) and finishes.
    private void closeWeb() {
        // Nothing is sent when no web view is open or it is already finishing, so a close never
        // starts a new WebViewActivity.
        if (WebViewActivity.Instance != null && !WebViewActivity.Instance.isFinishing()) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("closeWebview", 1);
            startActivity(intent);
        }
    }

    /**
     * Picks the share helper by the app field; any other or missing name falls back to the system
     * share with text and image. An empty img becomes a null Uri, so the helper shares text only.
     * In the test, sharing to a named app that is not installed returns false and starts nothing.
     */
    private boolean share(JSONObject data) {
        String appID = data.optString("appID");
        String text = data.optString("text");
        String img = data.optString("img");
        Uri imgUri = TextUtils.isEmpty(img) ? null : Uri.parse(img);
        switch (data.optString("app")) {
            case "whatsapp":
                return ShareUtils.whatsAppShare(this, appID, text, imgUri);
            case "messenger":
                return ShareUtils.messengerShare(this, appID, text, imgUri);
            case "twitter":
                return ShareUtils.shareToTwitter(this, appID, text, imgUri);
            case "telegram":
                return ShareUtils.telegramShare(this, appID, text, imgUri);
            case "zalo":
                return ShareUtils.zaloShare(this, appID, text, imgUri);
            case "vk":
                return ShareUtils.vkShare(this, appID, text, imgUri);
            case "line":
                return ShareUtils.lineShare(this, appID, text, imgUri);
            case "instagram":
                return ShareUtils.instagramShare(this, appID, text, imgUri);
            default:
                return ShareUtils.shareTextAndImgBySystem(this, appID, text, imgUri);
        }
    }

    @Override
    public void onLogReceived(String message) {
        sendResult(Constants.SENDTOJS, message);
    }

    public void sendMessageToWeb(String message) {
        JsbBridge.sendToScript(message);
    }

    /**
     * code is always 0; a failure is told inside data, as share's false or a download state of 1.
     * JSONObject.put removes the key when the value is null, so a null data reaches the script as
     * a message with no data field.
     */
    private void sendResult(String cmd, Object data) {
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("cmd", cmd);
            jsonResult.put("code", 0);
            jsonResult.put("data", data);
            sendMessageToWeb(jsonResult.toString());
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Sends data under whatever command name the caller passes.
     */
    public void sendCocosEvent(String event, String data) {
        sendResult(event, data);
    }

    /**
     * Scheme URLs go out under Scheme_Event; init uses this for the held initSchemeData.
     */
    public void sendCocosEvent(String url) {
        sendResult(Constants.Scheme_Event, url);
    }

    /**
     * Only stores the token; nothing is sent until sendFirebaseToken or the next init.
     */
    public void setFirebaseMSToken(String token) {
        FirebaseMSToken = token;
    }

    public void sendFirebaseToken() {
        sendResult(Constants.FIREBASE_TOKEN, FirebaseMSToken);
    }

    /**
     * Packs one progress step; the failed check above becomes {type: CHECK_VERSION, cur: 0, total:
     * 100, state: 1}. The tests treat state 0 as still running and wait for a non-zero state, or
     * for a LOAD_RES step whose cur equals total.
     */
    private JSONObject downloadState(int type, int cur, int total, int state) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("type", type);
            jsonData.put("cur", cur);
            jsonData.put("total", total);
            jsonData.put("state", state);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        return jsonData;
    }

    /**
     * Check progress goes out under CHECK_VERSION_GAME, while noticeDownloadGameState reports
     * under OPEM_GAME, so the script can tell the version check apart from loading an opened game.
     */
    public void noticeDownloadState(int type, int cur, int total, int state) {
        sendResult(Constants.CHECK_VERSION_GAME, downloadState(type, cur, total, state));
    }

    public void noticeDownloadGameState(int type, int cur, int total, int state) {
        sendResult(Constants.OPEM_GAME, downloadState(type, cur, total, state));
    }

    public void javaTAReport(JSONObject data) {
        sendResult(Constants.TA_DATA_REPORT, data);
    }

    /**
     * Passes the login fields on unchanged as strings with snake_case keys, under TELEGRAM_LOGIN,
     * the same command that started the login. A field passed as null is left out of the object.
     */
    public void handleTelegramAuthSuccess(String id, String firstName, String lastName, String username,
                                          String hash, String authDate, String photoUrl) {
        JSONObject user = new JSONObject();
        try {
            user.put("id", id);
            user.put("first_name", firstName);
            user.put("last_name", lastName);
            user.put("username", username);
            user.put("hash", hash);
            user.put("auth_date", authDate);
            user.put("photo_url", photoUrl);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        sendResult(Constants.TELEGRAM_LOGIN, user);
    }

    /**
     * The result code goes to the script as given.
     */
    public void closeRechargeWindow(int result) {
        sendResult(Constants.CLOSE_RECHARGEWINDOW, result);
    }
}
