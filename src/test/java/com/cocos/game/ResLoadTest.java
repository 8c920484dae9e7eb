/*
 * Exercises the game resource cache. The version check downloads a manifest and the files it lists
 * into webcache/game<id> under the cache directory, and later checks fetch only the entries whose
 * hash changed. The web view client of an opened game serves cached files and fetches a missing
 * one. Each test serves game 7 from a fresh LocalServer with a three-file manifest and launches
 * the app first, and check sends the command and polls until the worker reports an end.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ResLoadTest extends AppTestBase {
    private LocalServer server;
    private AppActivity app;
    private File game7;

    @Before
    public void serveGame7() throws Exception {
        server = new LocalServer();
        server.bodies.put("/game7/main.js", "main v1".getBytes(StandardCharsets.UTF_8));
        server.bodies.put("/game7/assets_hd/a.png", "hd".getBytes(StandardCharsets.UTF_8));
        server.bodies.put("/game7/assets_sd/a.png", "sd".getBytes(StandardCharsets.UTF_8));
        serveManifest("m1");
        app = launch();
        game7 = new File(app.getCacheDir(), "webcache/game7");
        // Reset because the interception test sets this static id, and it would otherwise carry
        // into other tests.
        LocalWebViewClient.gameid = 0;
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void serveManifest(String mainMd5) {
        server.bodies.put("/game7/file_paths.json", manifest(mainMd5).getBytes(StandardCharsets.UTF_8));
    }

    private static String manifest(String mainMd5) {
        // The first entry gives the count; each other entry is path:::hash, and only the main.js
        // hash is varied across tests.
        return "[\"count:::3\",\"/main.js:::" + mainMd5 + "\",\"/assets_hd/a.png:::h1\",\"/assets_sd/a.png:::s1\"]";
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** checkEgretVersion from the script; returns the last progress once the worker is done. */
    private JSONObject check(int gameid) throws Exception {
        // Clears the log so progress from an earlier check cannot end this one.
        ShadowLog.clear();
        send(Constants.CHECK_VERSION_GAME, new JSONObject().put("downloadUrl", server.url("/game")).put("gameid", gameid)
                .put("AppConfig", "hd").put("allDownload", 0).toString());
        for (int i = 0; i < 200; i++) {
            JSONObject last = lastGot(Constants.CHECK_VERSION_GAME);
            JSONObject progress = last == null ? null : last.getJSONObject("data");
            // Ends on a non-zero state, which is a failure report, or on a LOAD_RES step whose cur
            // has reached total.
            if (progress != null && (progress.getInt("state") != 0
                    || progress.getInt("type") == ResLoad.LOAD_RES && progress.getInt("cur") == progress.getInt("total"))) {
                return progress;
            }
            Thread.sleep(50);
        }
        fail("the check did not end");
        return null;
    }

    @Test
    public void checkEgretVersionFetchesTheGameThenOnlyAChangedFile() throws Exception {
        JSONObject end = check(7);

        // Three counts the manifest's files, not the two that are downloaded for hd.
        assertEquals(3, end.getInt("total"));
        assertEquals("main v1", read(new File(game7, "main.js")));
        assertEquals("hd", read(new File(game7, "assets_hd/a.png")));
        // With AppConfig hd and allDownload 0, the sd asset is never fetched.
        assertFalse(new File(game7, "assets_sd/a.png").exists());
        assertEquals(manifest("m1"), read(new File(game7, "file_paths.json")));

        server.bodies.put("/game7/main.js", "main v2".getBytes(StandardCharsets.UTF_8));
        serveManifest("m2");
        server.requests.clear();
        check(7);

        assertEquals("main v2", read(new File(game7, "main.js")));
        assertEquals(manifest("m2"), read(new File(game7, "file_paths.json")));
        // The second check reads the manifest, finds that only main.js has a new hash, fetches it
        // and then fetches the manifest again to store it, and nothing else is re-fetched.
        assertEquals(Arrays.asList("/game7/file_paths.json", "/game7/main.js", "/game7/file_paths.json"), server.requests);
    }

    @Test
    public void openEgretGameServesCachedFilesAndFetchesAMissingOne() throws Exception {
        check(7);
        // Deleting a cached file makes the client fetch it from the network instead of serving it.
        new File(game7, "assets_hd/a.png").delete();
        send(Constants.OPEM_GAME, "{\"webUrl\":\"https://cdn.test.com/game7/index.html\",\"gameid\":7,"
                + "\"AppConfig\":\"hd\",\"allDownload\":0,\"orientation\":1}");
        Intent started = shadowOf(app).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertTrue(WebViewActivity.isEgretGame);
        // Reaches the WebView as the first child of the first child of the content view.
        WebView view = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebViewClient client = shadowOf(view).getWebViewClient();

        WebResourceResponse served = client.shouldInterceptRequest(view, request("https://cdn.test.com/game7/main.js"));
        // A cached .js file is served with a JavaScript mime type.
        assertEquals("application/javascript", served.getMimeType());
        try (InputStream in = served.getData()) {
            assertEquals("main v1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject progress = lastGot(Constants.OPEM_GAME).getJSONObject("data");
        // Serving from cache reports READ_RES progress under OPEM_GAME: file 1 of the manifest's
        // 3.
        assertEquals(ResLoad.READ_RES, progress.getInt("type"));
        assertEquals(1, progress.getInt("cur"));
        assertEquals(3, progress.getInt("total"));

        // null leaves the load to the WebView, and the missing file is written back to the cache,
        // as the next line shows.
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.test.com/game7/assets_hd/a.png")));
        assertEquals("hd", read(new File(game7, "assets_hd/a.png")));
        // A URL that names no file is left to the WebView.
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.test.com/game7")));
    }

    @Test
    public void appConfigKeepsOnlyItsOwnAssetsUnlessAllDownload() throws Exception {
        // The manifest comes last in the queued list, after the files it names.
        List<String> some = ResLoad.checkLocalVersionAndDownload(new StringBuffer(manifest("m1")), "hd", 0);
        List<String> all = ResLoad.checkLocalVersionAndDownload(new StringBuffer(manifest("m1")), "hd", 1);

        // hd keeps main.js and its own asset; allDownload 1 also takes the sd asset, giving four
        // entries.
        assertEquals(Arrays.asList("/main.js", "/assets_hd/a.png", "/file_paths.json"), some);
        assertTrue(all.contains("/assets_sd/a.png"));
        assertEquals(4, all.size());
    }

    @Test
    public void aMalformedLocalManifestQueuesEveryFile() throws Exception {
        game7.mkdirs();
        // An unreadable local manifest is treated like no manifest, so nothing counts as cached.
        Files.write(new File(game7, "file_paths.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));

        List<String> queued = ResLoad.checkLocalVersionAndDownload(new StringBuffer(manifest("m1")), "hd", 0);
        assertEquals(Arrays.asList("/main.js", "/assets_hd/a.png", "/file_paths.json"), queued);
    }

    @Test
    public void pathsOutsideTheirFolderAreRefused() throws Exception {
        check(7);
        server.requests.clear();

        // A path that climbs out of the cache folder returns null and writes nothing.
        assertNull(ResLoad.downloadFile("/../game8/a.js", true));
        assertFalse(new File(app.getCacheDir(), "webcache/game8/a.js").exists());

        LocalWebViewClient.gameid = 7;
        // The dot-dot URL is refused with null and, as the next assert checks, never goes to the
        // server.
        assertNull(new LocalWebViewClient().shouldInterceptRequest(null, request("https://cdn.test.com/game7/../../x.js")));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aGameWithoutManifestIsReportedOnce() throws Exception {
        // Game 9 has no manifest on the server, so the request gets a 404 and the check fails.
        JSONObject end = check(9);

        assertEquals(1, end.getInt("state"));
        // Exactly one message with state 1 must reach the script for the failed check.
        assertEquals(1, scriptGot(Constants.CHECK_VERSION_GAME).stream()
                .filter(m -> m.optJSONObject("data").optInt("state") == 1).count());
    }
}
