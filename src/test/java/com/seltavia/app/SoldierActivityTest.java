/*
 * Tests SoldierActivity, which shows an armory page from the app's virtual asset host and answers
 * it through an "AndroidSoldier" bridge, and also AvatarPreviewView and Avatar4KPack. After the
 * activity is built, its private "web" field is replaced by reflection with a WebView that records
 * scripts instead of running them. Each bridge reply, sent as window.receive(id, json), can then
 * be found by its id and parsed. Backend answers come from the stub; tests that need another
 * answer install a handler for the endpoint and remove it in a finally block.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SoldierActivityTest extends StubTestBase {
    /**
     * Every script the activity evaluates after open, in order.
     */
    private final List<String> scripts = new ArrayList<>();
    private SoldierActivity soldier;
    private Object bridge;
    /**
     * Request ids start at 1 and increase for each request, so replies to different requests never
     * share a prefix.
     */
    private int nextId = 1;

    /** Opens the armory with a WebView that records every script the activity runs in it. */
    private void open() throws Exception {
        soldier = Robolectric.buildActivity(SoldierActivity.class).setup().get();
        WebView shown = find(soldier.getWindow().getDecorView(), WebView.class);
        // The armory page is served from the virtual asset host instead of a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/soldier/index.html", shadowOf(shown).getLastLoadedUrl());
        bridge = shadowOf(shown).getJavascriptInterface("AndroidSoldier");
        WebView recording = new WebView(soldier) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); }
        };
        // The activity is expected to send replies through this field, so replacing it routes all
        // later replies into scripts.
        Field web = SoldierActivity.class.getDeclaredField("web");
        web.setAccessible(true);
        web.set(soldier, recording);
    }

    /** Sends one bridge request as the page does and answers what the page receives. */
    private JSONObject request(String action, String payload) throws Exception {
        int id = nextId++;
        // Calls the bridge with the id, the action and the JSON payload as strings, the same way
        // the page does.
        bridge.getClass().getMethod("request", int.class, String.class, String.class).invoke(bridge, id, action, payload);
        String prefix = "window.receive(" + id + ",";
        // Replies arrive asynchronously, so the test waits for a recorded script that starts with
        // this request's prefix.
        waitFor(() -> scripts.stream().anyMatch(script -> script.startsWith(prefix)));
        String reply = scripts.stream().filter(script -> script.startsWith(prefix)).findFirst().get();
        // Strips the prefix and the closing parenthesis, leaving the JSON argument:
        // "window.receive(3,{\"saved\":true})" yields {"saved":true}.
        return new JSONObject(reply.substring(prefix.length(), reply.length() - 1));
    }

    @Test public void loadCachesAndFallsBackOfflineButNotOnRefusal() throws Exception {
        signedIn("player");
        open();
        JSONObject loaded = request("load", "{}");
        // The stub's default soldier uses the "recrue" costume. A live answer carries no _offline
        // flag.
        assertEquals("recrue", loaded.getJSONObject("config").getString("costume"));
        assertFalse(loaded.has("_offline"));

        // On a 503, load answers from its cached copy, marked with _offline, and keeps the cached
        // version.
        stub.handle("/api/avatar/soldier", exchange -> ApiClientTest.respond(exchange, 503, "application/json", "{\"error\":\"Maintenance\"}"));
        try {
            JSONObject offline = request("load", "{}");
            assertTrue(offline.getBoolean("_offline"));
            assertEquals(loaded.getInt("version"), offline.getInt("version"));
        } finally {
            stub.unhandle("/api/avatar/soldier");
        }
        // A 401 is not served from the cache; the server's error text is passed to the page
        // instead.
        stub.handle("/api/avatar/soldier", exchange -> ApiClientTest.respond(exchange, 401, "application/json", "{\"error\":\"Session expirée.\"}"));
        try {
            assertEquals("Session expirée.", request("load", "{}").getString("error"));
        } finally {
            stub.unhandle("/api/avatar/soldier");
        }
    }

    @Test public void saveBadgesAndUnknownActions() throws Exception {
        signedIn("player");
        open();
        JSONObject loaded = request("load", "{}");
        JSONObject config = loaded.getJSONObject("config").put("costume", "foudre");
        // Sends the edited config with the version just loaded. A successful save answers with
        // that version plus one.
        JSONObject saved = request("save", new JSONObject().put("config", config).put("version", loaded.getInt("version")).toString());
        assertTrue(saved.getBoolean("saved"));
        assertEquals(loaded.getInt("version") + 1, saved.getInt("version"));
        assertEquals("foudre", request("load", "{}").getJSONObject("config").getString("costume"));
        // Saving again with version 1, older than the stored one, is refused with a message
        // starting "Version périmée".
        assertTrue(request("save", new JSONObject().put("config", config).put("version", 1).toString()).getString("error").startsWith("Version périmée"));

        JSONObject badges = request("badges", "{}");
        // These points and badge ids are the stub's fixed badge data.
        assertEquals(120, badges.getInt("points"));
        assertEquals("armurerie", badges.getJSONArray("badges").getJSONObject(1).getString("id"));
        // An action the bridge does not know is answered with an error instead of being dropped.
        assertEquals("Action interdite.", request("wipe", "{}").getString("error"));
    }

    @Test public void fourKStatusInstallRefusalAndRemoval() throws Exception {
        signedIn("player");
        open();
        assertFalse(request("graphicsStatus", "{}").getBoolean("installed"));
        // Against the stub, the download fails its size check. The first progress script reports 0
        // bytes of the expected total, and no pack directory is left behind.
        assertEquals("Taille du pack incorrecte.", request("install4k", "{}").getString("error"));
        assertTrue(scripts.contains("window.packProgress(\"Téléchargement\",0,148360892)"));
        assertFalse(new Avatar4KPack(app).dir().exists());

        File dir = new Avatar4KPack(app).dir();
        // A directory holding manifest.json and an empty .verified marker is enough for
        // graphicsStatus to report the pack as installed.
        dir.mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, ".verified").toPath(), new byte[0]);
        assertTrue(request("graphicsStatus", "{}").getBoolean("installed"));
        // remove4k deletes the whole directory and answers installed:false.
        assertFalse(request("remove4k", "{}").getBoolean("installed"));
        assertFalse(dir.exists());

        // close finishes the activity on the main thread, so the test waits for isFinishing.
        bridge.getClass().getMethod("close").invoke(bridge);
        waitFor(soldier::isFinishing);
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response stream as UTF-8 text.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void bothViewsServeOnlyTheVirtualHostTheirAssetsAndThe4KFiles() throws Exception {
        File dir = new Avatar4KPack(app).dir();
        // The texture file is written before either view exists, since the views serve files
        // straight from the pack directory.
        new File(dir, "theme-1").mkdirs();
        Files.write(new File(dir, "theme-1/basecolor.jpg").toPath(), "jpg".getBytes(StandardCharsets.UTF_8));
        soldier = Robolectric.buildActivity(SoldierActivity.class).setup().get();
        WebView armory = find(soldier.getWindow().getDecorView(), WebView.class);
        // The preview loads the same page in read-only mode with an empty config.
        AvatarPreviewView preview = new AvatarPreviewView(soldier, new JSONObject());
        assertTrue(shadowOf(preview).getLastLoadedUrl().endsWith("index.html?readonly=1"));
        // Both views must give identical answers, so the same checks run against each client.
        for (WebView view : new WebView[]{armory, preview}) {
            WebViewClient client = shadowOf(view).getWebViewClient();
            WebResourceResponse page = client.shouldInterceptRequest(view, webRequest("https://appassets.androidplatform.net/assets/soldier/index.html", false));
            assertEquals("text/html", page.getMimeType());
            assertTrue(body(page).contains("AndroidSoldier.request"));
            // Model files are served with the glTF binary type, and their content starts with the
            // "glTF" header.
            WebResourceResponse model = client.shouldInterceptRequest(view, webRequest("https://appassets.androidplatform.net/assets/avatar_costumes/soldat-modulaire.glb", false));
            assertEquals("model/gltf-binary", model.getMimeType());
            assertEquals("glTF", body(model).substring(0, 4));
            // Paths under /avatar4k/ map to files inside the pack directory.
            WebResourceResponse texture = client.shouldInterceptRequest(view, webRequest("https://appassets.androidplatform.net/avatar4k/theme-1/basecolor.jpg", false));
            assertEquals("image/jpeg", texture.getMimeType());
            assertEquals("jpg", body(texture));
            // Another host, a path containing "..", and an unknown prefix must each get a non-null
            // empty response. A null answer would let the WebView load the URL itself.
            for (String refused : new String[]{"https://elsewhere.example/assets/soldier/index.html", "https://appassets.androidplatform.net/assets/../shared_prefs/x.xml", "https://appassets.androidplatform.net/other/index.html"}) {
                WebResourceResponse empty = client.shouldInterceptRequest(view, webRequest(refused, false));
                assertNotNull(refused, empty);
                assertEquals(refused, "", body(empty));
            }
            // Navigation to another host is consumed instead of loaded.
            assertTrue(client.shouldOverrideUrlLoading(view, webRequest("https://elsewhere.example/", false)));
        }
        // dispose must destroy the underlying WebView.
        preview.dispose();
        assertTrue(shadowOf(preview).wasDestroyCalled());
    }
}
