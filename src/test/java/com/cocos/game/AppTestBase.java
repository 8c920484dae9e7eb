/*
 * Base for Robolectric tests that launch the manifest's launcher activity and talk to it as the
 * game script would. send passes a command into JsbBridge, and scriptGot and lastGot read the
 * replies back from the log under tag JsbBridge. Each test starts with the activity's static
 * fields cleared and the log emptied. Each test ends by destroying whatever launch started, so
 * statics and log entries never carry from one test to the next.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.cocos.lib.JsbBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does and plays the script's side through the JsbBridge stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Held so closeApp can drive the lifecycle to destroy; null when the test never launched or
     * has already closed.
     */
    private ActivityController<? extends Activity> launched;

    @Before
    public void resetAppState() {
        // These statics outlive an activity, so a value left by an earlier test would be flushed
        // by the next init.
        AppActivity.mainActivity = null;
        AppActivity.MessagingServiceData = null;
        AppActivity.FirebaseMSToken = null;
        AppActivity.initSchemeData = null;
        WebViewActivity.Instance = null;
        // Clearing the log also clears earlier replies, because scriptGot reads replies from it.
        ShadowLog.clear();
    }

    /** Ends the launched app, as Android does when it leaves. */
    @After
    public void closeApp() {
        if (launched != null) {
            // destroy runs AppActivity.onDestroy, which drops the battery receiver and the log
            // observer. A test may call this midway, and nulling launched makes the later @After
            // call do nothing.
            launched.pause().stop().destroy();
            launched = null;
        }
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, created, started and resumed. */
    protected AppActivity launch() throws Exception {
        // Resolves the launcher from the manifest instead of naming a class, so the test follows
        // whatever activity launches the app; launch's cast fails if that activity is not an
        // AppActivity.
        Intent launchIntent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible.
        launched = Robolectric.buildActivity(launcher, launchIntent).setup();
        return (AppActivity) launched.get();
    }

    /** A request as the WebView hands it to its client. */
    protected static WebResourceRequest request(String url) {
        // Only the URL varies; every request is a GET for a sub-resource, not a redirect, with no
        // headers and no gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    protected void send(String cmd, String json) {
        JsbBridge.sendToNative(cmd, json);
    }

    /** What the script got under cmd, oldest first. */
    protected List<JSONObject> scriptGot(String cmd) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        // Every message logged under this tag must parse as a JSON object with a cmd, or
        // JSONException ends the search.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsbBridge")) {
            JSONObject message = new JSONObject(item.msg);
            if (cmd.equals(message.getString("cmd"))) {
                messages.add(message);
            }
        }
        return messages;
    }

    protected JSONObject lastGot(String cmd) throws JSONException {
        List<JSONObject> messages = scriptGot(cmd);
        // null when nothing came under cmd, so callers can poll for a reply.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
