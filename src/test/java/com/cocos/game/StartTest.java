/*
 * Checks start-up: that the launcher is the hub activity under the expected application, and that
 * init answers with the device checks and hands on values stored before the script was ready.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cocos.game.utils.SystemUtils;
import com.norrinor.CheckPermissionActivity;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsTheHubUnderBaseApplication() throws Exception {
        AppActivity activity = launch();

        // The launcher activity must be both an AppActivity and a CheckPermissionActivity.
        assertTrue(activity instanceof CheckPermissionActivity);
        assertTrue(activity.getApplication() instanceof BaseApplication);
        // BaseApplication must have put its application context in SystemUtils by the time the
        // activity runs.
        assertSame(activity.getApplicationContext(), SystemUtils.getContext());
        assertSame(activity, AppActivity.mainActivity);
        System.out.println("Started " + activity.getClass().getName() + " under " + activity.getApplication().getClass().getName());
    }

    @Test
    public void initRepliesWithTheDeviceChecks() throws Exception {
        launch();
        send(Constants.INIT, "{}");

        JSONObject reply = lastGot(Constants.INIT);
        assertEquals(0, reply.getInt("code"));
        JSONObject checks = reply.getJSONObject("data");
        // isProxy must be 0 in the test environment; the other two checks are only required to be
        // present.
        assertEquals(0, checks.getInt("isProxy"));
        assertTrue(checks.has("thirdAppCount"));
        assertTrue(checks.has("isRunningEmulator"));
    }

    @Test
    public void initHandsOnWhatArrivedBeforeTheScriptWasReady() throws Exception {
        // Set before launch, as if they had arrived before the script sent init.
        AppActivity.initSchemeData = "cocosgame://open?room=3";
        AppActivity.MessagingServiceData = "{\"gift\":1}";
        AppActivity.FirebaseMSToken = "token-1";
        launch();
        send(Constants.INIT, "{}");

        assertEquals("cocosgame://open?room=3", lastGot(Constants.Scheme_Event).getString("data"));
        // The scheme URL is cleared once it has been sent.
        assertNull(AppActivity.initSchemeData);
        assertEquals("{\"gift\":1}", lastGot(Constants.MessagingServiceData_Event).getString("data"));
        assertEquals("token-1", lastGot(Constants.FIREBASE_TOKEN).getString("data"));

        send(Constants.INIT, "{}");
        // The second init must not resend the scheme URL; the messaging data and the token are not
        // counted here because init sends them again.
        assertEquals(1, scriptGot(Constants.Scheme_Event).size());
    }
}
