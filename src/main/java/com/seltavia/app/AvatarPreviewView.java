/*
 * Read-only avatar preview that loads the bundled soldier page and answers its bridge calls
 * locally, without any network. The "AndroidSoldier" bridge replies by request id: "load" returns
 * the given config with version 0, an empty collection and an offline flag, "graphicsStatus"
 * returns the graphics pack status, and anything else an error. Asset-host requests are served
 * from the graphics pack or the APK assets, and every other request gets an empty response.
 * dispose stops callbacks and releases the view.
 */
package com.seltavia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AvatarPreviewView extends WebView {
    /**
     * Checked before posting a reply, since bridge calls arrive on a background thread and may
     * finish after dispose.
     */
    private boolean disposed = false;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public AvatarPreviewView(Activity activity, JSONObject config) {
        super(activity);
        Avatar4KPack pack = new Avatar4KPack(activity);
        setBackgroundColor(NeonPalette.SURFACE);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void request(int requestId, String kind, String value) {
                JSONObject response = new JSONObject();
                try {
                    if ("load".equals(kind)) {
                            response.put("config", config).put("version", 0)
                                    .put("collection", new JSONArray()).put("_offline", true);
                    } else if ("graphicsStatus".equals(kind)) {
                        response = pack.status();
                    } else {
                        response.put("error", "Aperçu en lecture seule.");
                    }
                } catch (Exception e) { try { response.put("error", "Avatar indisponible."); } catch (Exception ignored) {} }
                String json = response.toString();
                activity.runOnUiThread(() -> {
                    // The JSON text is inserted as a script literal and delivered to
                    // window.receive with the caller's request id.
                    if (!disposed && !activity.isFinishing()) evaluateJavascript("window.receive(" + requestId + "," + json + ")", null);
                });
            }
            // Nothing to close in the read-only preview.
            @JavascriptInterface public void close() {}
        }, "AndroidSoldier");
        setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                try {
                    // Other hosts and paths containing ".." go to the catch, which returns an
                    // empty body instead of loading anything.
                    if (!"appassets.androidplatform.net".equals(uri.getHost()) || path == null || path.contains("..")) {
                        throw new IOException();
                    }
                    if (path.startsWith("/avatar4k/")) {
                        String mime = path.endsWith(".jpg") ? "image/jpeg" : "application/json";
                        // substring(10) strips "/avatar4k/"; files ending ".jpg" are sent as JPEG
                        // and all others as JSON.
                        return new WebResourceResponse(mime, null, pack.open(path.substring(10)));
                    }
                    if (!path.startsWith("/assets/")) {
                        throw new IOException();
                    }
                    String mime = path.endsWith(".js") ? "application/javascript"
                            : path.endsWith(".glb") ? "model/gltf-binary"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".png") ? "image/png" : "text/html";
                    // substring(8) strips "/assets/", so "/assets/soldier/index.html" opens
                    // "soldier/index.html"; unknown extensions are labelled HTML.
                    InputStream input = getContext().getAssets().open(path.substring(8));
                    return new WebResourceResponse(mime, path.endsWith(".glb") || path.endsWith(".png") ? null : "UTF-8", input);
                } catch (Exception ignored) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
            }
            // Returning true blocks every navigation away from the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        loadUrl("https://appassets.androidplatform.net/assets/soldier/index.html?readonly=1");
    }

    public void dispose() {
        // Set first so replies still queued for the UI thread are dropped; the view cannot be
        // reused after destroy.
        disposed = true;
        removeJavascriptInterface("AndroidSoldier");
        stopLoading();
        destroy();
    }
}
