/*
 * Checks the battery, share, app-installed, push-binding and log-forwarding commands end to end
 * through the launched activity. Battery and share replies are checked at once. The bind tests
 * point NetUtil at a LocalServer and poll with waitFor until the answer's effect shows.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class BatteryShareSyncLogTest extends AppTestBase {
    /**
     * The path the bind request must hit; LocalServer answers only paths it has a body for.
     */
    private static final String SYNC_PATH = "/api/v1/marketing/sync-platform-user-info";

    @Test
    public void batteryRepliesWithTheLastBroadcastLevel() throws Exception {
        launch();
        // Level 37 on scale 50 is expected back as 74, the percentage.
        context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The broadcast is delivered only when the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        send(Constants.BATTERY, "{}");

        assertEquals(74, lastGot(Constants.BATTERY).getInt("data"));
    }

    @Test
    public void shareGoesToTheNamedAppWhenInstalled() throws Exception {
        // Only this package is installed, so telegram shares go through while the other named app
        // reports false.
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(context().getPackageManager()).installPackage(telegram);
        AppActivity app = launch();

        send(Constants.SHARE, "{\"app\":\"telegram\",\"appID\":\"https://game.test/i/7\",\"text\":\"Join me\",\"img\":\"\"}");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.telegram.messenger", sent.getPackage());
        // The expected text is the message, a space, then appID.
        assertEquals("Join me https://game.test/i/7", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(lastGot(Constants.SHARE).getBoolean("data"));
        send(Constants.SHARE, "{\"app\":\"telegram\",\"appID\":\"x\",\"text\":\"Look\",\"img\":\"content://img/1\"}");
        Intent withImage = shadowOf(app).getNextStartedActivity();
        // A non-empty img switches the intent to an image type and puts the parsed Uri in
        // EXTRA_STREAM.
        assertEquals("image/*", withImage.getType());
        assertEquals(Uri.parse("content://img/1"), withImage.getParcelableExtra(Intent.EXTRA_STREAM));

        send(Constants.SHARE, "{\"app\":\"whatsapp\",\"appID\":\"x\",\"text\":\"Join me\",\"img\":\"\"}");
        assertFalse(lastGot(Constants.SHARE).getBoolean("data"));
        // No activity starts when the target app is missing.
        assertNull(shadowOf(app).getNextStartedActivity());

        send(Constants.SHARE, "{\"app\":\"mail\",\"appID\":\"x\",\"text\":\"Join me\",\"img\":\"content://img/1\"}");
        // An app name that share does not recognise goes to the system chooser and counts as
        // success.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(lastGot(Constants.SHARE).getBoolean("data"));

        send(Constants.ANDROID_SHARE, "{\"text\":\"Play with me\"}");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // ANDROID_SHARE sends no reply; its text sits in the intent wrapped by the chooser.
        assertEquals("Play with me", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        send(Constants.IS_AppInstalled, "{\"packageName\":\"org.telegram.messenger\"}");
        assertTrue(lastGot(Constants.IS_AppInstalled).getBoolean("data"));
        send(Constants.IS_AppInstalled, "{\"packageName\":\"com.whatsapp\"}");
        assertFalse(lastGot(Constants.IS_AppInstalled).getBoolean("data"));
    }

    private static void pointSyncAt(String url) throws Exception {
        // API_ENDPOINT is a private static field, so reflection repoints it at the local server,
        // and it stays repointed for later tests in the same JVM.
        Field endpoint = NetUtil.class.getDeclaredField("API_ENDPOINT");
        endpoint.setAccessible(true);
        endpoint.set(null, url);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 200 tries, about 10 s, and returns without failing on
        // timeout, leaving the failure to the asserts that follow.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void oneSignalBindSendsASignedRequestAndKeepsTheIdOn200() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.bodies.put(SYNC_PATH, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            pointSyncAt(server.url(SYNC_PATH));
            AppActivity app = launch();

            send(Constants.OneSignal_Bind,
                    "{\"onesignal_id\":\"os-1\",\"app_key\":\"key\",\"account_id\":1001,\"username\":\"Ann & Bo\"}");
            // The id is stored only after a successful answer, so its appearance marks the request
            // as done.
            waitFor(() -> !SPDataUtils.getString(app, "ONESIGNAL_ID").isEmpty());

            assertEquals("os-1", SPDataUtils.getString(app, "ONESIGNAL_ID"));
            // The expected signature covers app_key, account_id and username, joined as a query
            // string without URL encoding and hashed with MD5 into 32 lowercase hex digits.
            // onesignal_id is sent but not signed.
            String signed = "app_key=key&account_id=1001&username=Ann & Bo";
            String sign = String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))));
            assertEquals(1, server.requests.size());
            // Drops the path and the question mark, leaving the raw query.
            String query = server.requests.get(0).substring(SYNC_PATH.length() + 1);
            // Compared as sets, since parameter order is not asserted; the space and the ampersand
            // in the username are form-encoded as + and %26.
            assertEquals(new HashSet<>(Arrays.asList("app_key=key", "account_id=1001", "username=Ann+%26+Bo", "sign=" + sign,
                    "onesignal_id=os-1")), new HashSet<>(Arrays.asList(query.split("&"))));
        }
    }

    @Test
    public void oneSignalBindReportsAFailedAnswerToTheScript() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.bodies.put(SYNC_PATH, "error".getBytes(StandardCharsets.UTF_8));
            // A 500 answer must reach the script in TA_DATA_REPORT data under sendOneSignalData
            // and leave no stored id.
            server.status = 500;
            pointSyncAt(server.url(SYNC_PATH));
            AppActivity app = launch();

            send(Constants.OneSignal_Bind, "{\"onesignal_id\":\"os-2\",\"app_key\":\"key\",\"account_id\":1,\"username\":\"bo\"}");
            waitFor(() -> lastGot(Constants.TA_DATA_REPORT) != null);

            assertEquals(500, lastGot(Constants.TA_DATA_REPORT).getJSONObject("data").getInt("sendOneSignalData"));
            assertEquals("", SPDataUtils.getString(app, "ONESIGNAL_ID"));
        }
    }

    @Test
    public void logLinesReachTheScriptWhileTheAppRuns() throws Exception {
        launch();
        LogManager.getInstance().log("native line");
        assertEquals("native line", lastGot(Constants.SENDTOJS).getString("data"));

        // After destroy the observer is gone, so the second line must not add a SENDTOJS message.
        closeApp();
        LogManager.getInstance().log("after the app");
        assertEquals(1, scriptGot(Constants.SENDTOJS).size());
    }
}
