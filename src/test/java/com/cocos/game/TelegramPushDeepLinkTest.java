/*
 * Robolectric tests that drive the app through the script's messages and through Android's own
 * entry points: Telegram login in its WebView activity, Firebase data messages, tokens and
 * notification messages, and deep links resolved through the manifest. Each test starts activities
 * or services with Robolectric, feeds them input as Android or the script would, and then checks
 * what reached the script under each event name, which notification was posted, or which activity
 * finished. Order matters in several tests: a payload or link that arrives before the script sends
 * INIT is held, and is only delivered once INIT arrives.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.bellatro.jackpot.bonanza.vegas.casino.R;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class TelegramPushDeepLinkTest extends AppTestBase {

    /**
     * Builds a login callback URL whose fragment carries tgAuthResult as the URL-safe Base64 of
     * the user's JSON, which the login page must decode back into the user's fields.
     */
    private static String callback(JSONObject user) {
        return "https://game.test/tg#tgAuthResult="
                + Base64.getUrlEncoder().encodeToString(user.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void telegramLoginSendsTheUsersFieldsFromTheCallback() throws Exception {
        AppActivity app = launch();
        send(Constants.TELEGRAM_LOGIN, "{\"url\":\"https://oauth.test/auth?bot_id=1\"}");
        // TELEGRAM_LOGIN makes the app start another activity; that intent is then built into a
        // running TelegramLoginWebview.
        Intent started = shadowOf(app).getNextStartedActivity();
        TelegramLoginWebview login = Robolectric.buildActivity(TelegramLoginWebview.class, started).setup().get();
        WebView page = login.findViewById(R.id.auth_webview);
        ShadowWebView shadowPage = shadowOf(page);
        // The URL from the script's JSON is loaded unchanged.
        assertEquals("https://oauth.test/auth?bot_id=1", shadowPage.getLastLoadedUrl());

        // A callback without an "id" is still intercepted, so the method returns true, but nothing
        // is sent to the script.
        String withoutId = callback(new JSONObject().put("username", "nobody"));
        assertTrue(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, request(withoutId)));
        assertTrue(scriptGot(Constants.TELEGRAM_LOGIN).isEmpty());

        JSONObject user = new JSONObject().put("id", 42).put("first_name", "Ann").put("username", "ann")
                .put("hash", "ab12").put("auth_date", 1700000000);
        assertTrue(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, request(callback(user))));
        // Every value comes back as a string: the numeric id 42 becomes "42" and auth_date becomes
        // "1700000000", while last_name, absent from the callback, is sent as an empty string.
        JSONObject got = lastGot(Constants.TELEGRAM_LOGIN).getJSONObject("data");
        assertEquals("42", got.getString("id"));
        assertEquals("Ann", got.getString("first_name"));
        assertEquals("", got.getString("last_name"));
        assertEquals("ab12", got.getString("hash"));
        assertEquals("1700000000", got.getString("auth_date"));
        // The login activity finishes once a complete user has been sent.
        assertTrue(login.isFinishing());
    }

    @Test
    public void dataMessagesAndTokensReachTheScript() throws Exception {
        // The message arrives before the app is launched and before INIT, so it can only be
        // checked after INIT.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("MessagingService", "{\"mail\":1}").build());
        launch();
        // Without INIT the held payload is not delivered yet.
        assertTrue(scriptGot(Constants.MessagingServiceData_Event).isEmpty());
        send(Constants.INIT, "{}");
        // INIT releases the held payload as the same JSON string under "data".
        assertEquals("{\"mail\":1}", lastGot(Constants.MessagingServiceData_Event).getString("data"));

        // After INIT a new data message reaches the script at once.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("MessagingService", "{\"mail\":2}").build());
        assertEquals("{\"mail\":2}", lastGot(Constants.MessagingServiceData_Event).getString("data"));

        service.onNewToken("token-2");
        assertEquals("token-2", lastGot(Constants.FIREBASE_TOKEN).getString("data"));
    }

    @Test
    public void aNotificationMessageIsPosted() {
        Bundle payload = new Bundle();
        // These are the keys Firebase uses for a notification message, so the service must post it
        // rather than forward data.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Daily bonus");
        payload.putString("gcm.n.body", "Your gift is waiting");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(payload));

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, with the title and body copied into its extras.
        assertEquals(1, posted.size());
        assertEquals("Daily bonus", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gift is waiting", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** The VIEW intent as Android resolves it through the manifest. */
    private Activity openLink(String url) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager picks the activity from the manifest's intent filters; setClassName
        // then makes the intent explicit so Robolectric can build that activity with it.
        ResolveInfo target = context().getPackageManager().resolveActivity(link, 0);
        link.setClassName(context(), target.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), link).setup().get();
    }

    @Test
    public void aDeepLinkReachesTheRunningApp() throws Exception {
        launch();
        Activity link = openLink("cocosgame://room/5");

        // With the app already running, the link is handled by SchemeEventActivity, which forwards
        // the full URL and finishes.
        assertTrue(link instanceof SchemeEventActivity);
        assertEquals("cocosgame://room/5", lastGot(Constants.Scheme_Event).getString("data"));
        assertTrue(link.isFinishing());
    }

    @Test
    public void aDeepLinkStartsTheAppAndWaitsForInit() throws Exception {
        Activity link = openLink("cocosgame://room/6");
        // With no app running, the link activity starts another activity and keeps the URL in the
        // static AppActivity.initSchemeData.
        Intent launchIntent = shadowOf(link).getNextStartedActivity();
        assertEquals("cocosgame://room/6", AppActivity.initSchemeData);

        // The started activity is built from the class named in its intent, which must be
        // AppActivity.
        Activity app = Robolectric.buildActivity(
                Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class), launchIntent).setup().get();
        assertTrue(app instanceof AppActivity);
        send(Constants.INIT, "{}");
        // After INIT the stored URL is delivered and the static field is reset to null.
        assertEquals("cocosgame://room/6", lastGot(Constants.Scheme_Event).getString("data"));
        assertNull(AppActivity.initSchemeData);
    }
}
