/*
 * Shows a bundled web page in a WebView and gives its script native access to soldier avatar data
 * through the "AndroidSoldier" bridge. Page files come from the app assets and from an
 * Avatar4KPack, served by request interception on a fixed virtual host; other requests get empty
 * responses and navigation is blocked. Script calls Bridge.request with an id. Each action runs on
 * one background thread, and its JSON result, or an {"error": ...} object, is passed back to
 * window.receive with that id on the UI thread. Loaded data is cached per session token so the
 * page can open offline.
 */
package com.seltavia.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SoldierActivity extends Activity {
    private SessionStore session;
    private WebView web;
    /**
     * A single thread runs requests one at a time in arrival order, so a long install4k delays
     * every later request.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy and checked by callbacks posted to the UI thread, so results that arrive
     * late never reach a destroyed WebView.
     */
    private volatile boolean destroyed = false;
    private Avatar4KPack pack4k;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        pack4k = new Avatar4KPack(this);
        web = new WebView(this); web.setBackgroundColor(NeonPalette.BG);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File and content access are off, so local content reaches the page only through the
        // interception below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "AndroidSoldier");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl(); String path = url.getPath();
                // Requests to any other host, with no path, or containing ".." get an empty body.
                // So nothing is loaded from elsewhere, and paths cannot climb out of the served
                // folders.
                if (!"appassets.androidplatform.net".equals(url.getHost()) || path == null || path.contains("..")) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                try {
                    if (path.startsWith("/avatar4k/")) {
                        String relative = path.substring("/avatar4k/".length());
                        // The MIME type depends only on the extension: anything that is not .jpg
                        // or .png is labeled JSON.
                        String mime = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png" : "application/json";
                        return new WebResourceResponse(mime, null, pack4k.open(relative));
                    }
                    // Paths outside /avatar4k/ and /assets/ land in the catch and get the empty
                    // response.
                    if (!path.startsWith("/assets/")) throw new FileNotFoundException();
                    String mime = path.endsWith(".js") ? "application/javascript" : path.endsWith(".glb") ? "model/gltf-binary" : path.endsWith(".svg") ? "image/svg+xml" : "text/html";
                    // The "/assets/" prefix is stripped because AssetManager paths are relative to
                    // the assets root, so /assets/soldier/index.html opens soldier/index.html.
                    // .glb files get no charset because they are binary, and unknown extensions
                    // are served as HTML.
                    return new WebResourceResponse(mime, path.endsWith(".glb") ? null : "UTF-8", getAssets().open(path.substring("/assets/".length())));
                } catch (Exception e) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            }
            // Returning true cancels every navigation, so the WebView stays on the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        AppUiPrefs.applyWindow(this);
        AppUiPrefs.applySafeArea(web);
        setContentView(web);
        // This host matches the check in shouldInterceptRequest, so the page is served from the
        // assets instead of the network.
        web.loadUrl("https://appassets.androidplatform.net/assets/soldier/index.html");
    }
    /**
     * The flag is set first, and shutdownNow then interrupts the running task and drops queued
     * ones. The interface is removed before the WebView is destroyed.
     */
    @Override protected void onDestroy() { destroyed = true; io.shutdownNow(); web.removeJavascriptInterface("AndroidSoldier"); web.destroy(); super.onDestroy(); }

    public final class Bridge {
        /**
         * Bridge methods are not called on the UI thread, so finish is posted there.
         */
        @JavascriptInterface public void close() { runOnUiThread(() -> finish()); }
        /**
         * Every path, including unknown actions and failures, produces a JSON object that goes
         * back to window.receive with this id.
         */
        @JavascriptInterface public void request(int id, String action, String payload) {
            io.execute(() -> {
                JSONObject data;
                try {
                    if (action.equals("load")) {
                        // A successful load overwrites the cache entry for this token. A 401 or
                        // 403 is rethrown, so the page gets an error instead of stale data for a
                        // rejected session. Any other failure falls back to the cached copy.
                        try { data = ApiClient.get("/api/avatar/soldier", session.token()); getSharedPreferences("avatar-cache", MODE_PRIVATE).edit().putString(key(), data.toString()).apply(); }
                        catch (ApiClient.ApiException e) { if (e.status == 401 || e.status == 403) throw e; data = cached(); }
                        catch (Exception e) { data = cached(); }
                    }
                    else if (action.equals("save")) data = ApiClient.post("/api/avatar/soldier", session.token(), new JSONObject(payload));
                    else if (action.equals("badges")) data = ApiClient.get("/api/gamification?scope=profile", session.token());
                    else if (action.equals("graphicsStatus")) data = pack4k.status();
                    else if (action.equals("install4k")) data = pack4k.install((name, current, total) -> runOnUiThread(() -> {
                        // Install progress is sent as window.packProgress(name, current, total),
                        // with the name quoted as a JavaScript string literal.
                        if (!isFinishing() && !destroyed) web.evaluateJavascript("window.packProgress(" + JSONObject.quote(name) + "," + current + "," + total + ")", null);
                    }));
                    else if (action.equals("remove4k")) data = pack4k.remove();
                    else throw new Exception("Action interdite.");
                } catch (Exception e) { data = new JSONObject(); try { data.put("error", e.getMessage()); } catch (Exception ignored) {} }
                String encoded = data.toString();
                // The JSON text is inserted directly into the script, where it reads as an object
                // literal.
                runOnUiThread(() -> { if (!isFinishing() && !destroyed) web.evaluateJavascript("window.receive(" + id + "," + encoded + ")", null); });
            });
        }
        /**
         * Throws when this token has no cached entry, and the caller turns that into an error
         * response. Otherwise it returns the copy marked "_offline": true.
         */
        private JSONObject cached() throws Exception {
            String stored = getSharedPreferences("avatar-cache", MODE_PRIVATE).getString(key(), "");
            if (stored.isEmpty()) throw new Exception("Connexion requise : aucun inventaire local.");
            return new JSONObject(stored).put("_offline", true);
        }
    }
    /**
     * The key comes from the token's hash, so each token has its own cache entry and a new token
     * starts with no offline copy.
     */
    private String key() { return "soldier-" + Integer.toHexString(session.token().hashCode()); }
}
