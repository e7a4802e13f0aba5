/*
 * Hosts the web tools of one HTTPS origin in a WebView and connects them to native features: file
 * picking, camera and microphone grants, QR scanning, printing and downloads. onCreate builds the
 * UI and replays the saved session cookie into CookieManager before the first load. onPageFinished
 * writes the origin's cookie back to SessionStore after each successful own-origin page. Pending
 * asynchronous work is held in fields and completed in onActivityResult or
 * onRequestPermissionsResult, keyed by request codes 501, 502 and 503 plus the scanner's own code.
 * Both JavaScript bridge methods, the download listener and the permission handler use
 * SharedFeaturePolicy.ownUrl to check that the page or request belongs to ORIGIN.
 */
package com.seltavia.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Embarque les outils web dans l'app visuelle et partage les cookies/téléchargements d'une session. */
public final class SharedFeatureActivity extends Activity {
  /**
   * ownUrl compares host and port against this value. It has no explicit port, so only URLs
   * without an explicit port match.
   */
  private static final String ORIGIN = "https://outils.example";

  private WebView web;
  private TextView status;
  private ProgressBar progress;
  private Button retry;
  /**
   * Callback of the file chooser waiting on request 501. It is answered once, with null on cancel,
   * before a new one replaces it.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * Web permission request waiting for Android runtime permissions (request 502), or null when
   * none is pending.
   */
  private PermissionRequest media;
  /**
   * Decoded bytes of a save waiting for the user to pick a destination (request 503). While
   * non-null, further saveFile calls are ignored.
   */
  private byte[] fileBytes;
  private String lastUrl;
  /**
   * Set by failure() so that onPageFinished neither overwrites the error message nor stores the
   * session cookie.
   */
  private boolean failed;
  /**
   * Blocks overlapping scans. scanUrl is the page that asked, and the result is delivered only if
   * that page is still shown.
   */
  private boolean scanning;
  private String scanUrl;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    AppUiPrefs.applyWindow(this);
    // The intent's "path" extra is reduced to a plain rooted path, so the start page stays on
    // ORIGIN. A missing or rejected value gives "/fonctionnalites".
    lastUrl = ORIGIN + SharedFeaturePolicy.path(getIntent().getStringExtra("path"));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(AppUiPrefs.bg(this));
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    // Walks the WebView history first and closes the activity only when there is no history left.
    Button back = button("‹ Retour", () -> { if (web.canGoBack()) web.goBack(); else finish(); });
    Button more = button("Tous les outils", () -> web.loadUrl(ORIGIN + "/fonctionnalites"));
    Button print = button("Imprimer", () -> ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print("Unité Paintball", web.createPrintDocumentAdapter("Unité Paintball"), null));
    bar.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bar.addView(more, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bar.addView(print, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(bar);
    status = new TextView(this); status.setTextColor(AppUiPrefs.muted(this)); status.setPadding(dp(12), dp(4), dp(12), dp(4));
    status.setText("Connexion aux outils Unité Paintball…"); root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
    // Clears the failure state and reloads lastUrl, which onPageStarted updates only for
    // own-origin pages.
    retry = button("Réessayer le chargement", () -> { failed = false; retry.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(lastUrl); });
    retry.setVisibility(View.GONE); root.addView(retry);
    web = new WebView(this);
    web.setBackgroundColor(AppUiPrefs.bg(this));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); s.setMediaPlaybackRequiresUserGesture(true);
    // Appends the app name and version to the User-Agent, which the download request below also
    // forwards.
    s.setUserAgentString(s.getUserAgentString() + " SeltaVia-Android/" + AppConfig.APP_VERSION);
    // Cookies set by other sites embedded in the page are refused, so only first-party cookies are
    // kept.
    CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // Exposed to page JavaScript as window.UniteNative. Its methods run on a WebView background
    // thread, so each one hops to the UI thread before touching fields or the WebView.
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface public void saveFile(String name, String dataUrl) {
        runOnUiThread(() -> {
          // Ignores the call while an earlier save still waits for its destination, or when the
          // shown page is not on ORIGIN.
          if (fileBytes != null || !SharedFeaturePolicy.ownUrl(web.getUrl(), ORIGIN)) return;
          try {
            // Caps the data URL at 94,371,840 characters (90 × 1024 × 1024) before decoding.
            if (dataUrl.length() > 90 * 1024 * 1024) throw new IllegalArgumentException("Fichier trop volumineux");
            int comma = dataUrl.indexOf(','); if (comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) throw new IllegalArgumentException("Fichier invalide");
            fileBytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            // Strips the 5-character "data:" prefix and the 7-character ";base64" suffix. For
            // "data:application/pdf;base64,..." the comma is at index 27, which gives substring(5,
            // 20) = "application/pdf".
            String mime = dataUrl.substring(5, comma - 7);
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.addCategory(Intent.CATEGORY_OPENABLE);
            // Any character other than a letter, digit, dot, underscore or hyphen becomes "_", so
            // "plan de jeu.pdf" is offered as "plan_de_jeu.pdf".
            create.setType(mime.isEmpty() ? "application/octet-stream" : mime); create.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[^a-zA-Z0-9._-]", "_"));
            startActivityForResult(create, 503);
          } catch (Exception error) { fileBytes = null; status.setText("Enregistrement impossible : " + error.getMessage()); }
        });
      }
      @JavascriptInterface public void scanQr() {
        runOnUiThread(() -> {
          // Ignores the call while a scan is running or when the page is not on ORIGIN.
          if (scanning || !SharedFeaturePolicy.ownUrl(web.getUrl(), ORIGIN)) return;
          scanning = true; scanUrl = web.getUrl();
          IntentIntegrator scan = new IntentIntegrator(SharedFeatureActivity.this);
          scan.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE); scan.setPrompt("Scanner le QR Unité Paintball");
          scan.setBeepEnabled(true); scan.setOrientationLocked(true); scan.initiateScan();
        });
      }
    }, "UniteNative");
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Own-origin navigations stay in the WebView. Every other URL is blocked here, and only
        // http, https, tel and mailto ones are handed to an external app.
        if (SharedFeaturePolicy.ownUrl(request.getUrl().toString(), ORIGIN)) return false;
        Uri raw = request.getUrl();
        if ("https".equals(raw.getScheme()) || "http".equals(raw.getScheme()) || "tel".equals(raw.getScheme()) || "mailto".equals(raw.getScheme())) try { startActivity(new Intent(Intent.ACTION_VIEW, raw)); } catch (Exception ignored) { status.setText("Lien externe indisponible."); }
        return true;
      }
      // Each new page resets the failure UI. lastUrl follows only own-origin pages, so Retry never
      // reloads a foreign address.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) { failed = false; retry.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); progress.setVisibility(View.VISIBLE); status.setText("Chargement…"); if (SharedFeaturePolicy.ownUrl(url, ORIGIN)) lastUrl = url; }
      @Override public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        if (!failed) {
          status.setText("Site et application · mêmes outils et données");
          // Cookies are flushed first. The origin's full cookie string is then stored as the
          // session token when the finished page is on ORIGIN, and onCreate replays it on the next
          // launch.
          CookieManager.getInstance().flush();
          String cookie = CookieManager.getInstance().getCookie(ORIGIN);
          if (SharedFeaturePolicy.ownUrl(url, ORIGIN) && cookie != null && !cookie.isEmpty()) new SessionStore(SharedFeatureActivity.this).saveToken(cookie);
        }
      }
      // Only main-frame failures replace the page with the retry button; a broken image or script
      // leaves the page shown.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) failure("Chargement interrompu. Vérifie le réseau puis réessaie."); }
      // Only status codes of 500 and above count as failures, so a 404 page is still displayed.
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 500) failure("Le serveur est temporairement indisponible."); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A pending chooser is answered with null first, because each callback expects exactly one
        // answer.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        try {
          Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE); pick.setType("*/*");
          String[] mimes = SharedFeaturePolicy.mimeTypes(params.getAcceptTypes()); if (mimes != null && mimes.length > 0) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
          pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
          startActivityForResult(pick, 501); return true;
        } catch (Exception e) { chooser.onReceiveValue(null); chooser = null; return false; }
      }
      @Override public void onPermissionRequest(PermissionRequest request) {
        runOnUiThread(() -> {
          // Requests from other origins are denied at once. An earlier pending request is denied
          // before this one replaces it.
          if (!SharedFeaturePolicy.ownUrl(request.getOrigin().toString(), ORIGIN)) { request.deny(); return; }
          if (media != null) media.deny(); media = request;
          ArrayList<String> missing = new ArrayList<>();
          // Collects the runtime permissions still missing for video and audio capture. With none
          // missing, grantMedia answers at once; otherwise the answer waits for request 502.
          for (String right : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(right) && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.CAMERA);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(right) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO);
          }
          if (missing.isEmpty()) grantMedia(); else requestPermissions(missing.toArray(new String[0]), 502);
        });
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (media == request) media = null; }
    });
    web.setDownloadListener((url, agent, disposition, mime, length) -> {
      // Blob URLs exist only inside the page, so DownloadManager cannot fetch them. Instead the
      // page reads the blob as a data URL and passes it to UniteNative.saveFile. JSONObject.quote
      // turns the URL and the name into JavaScript string literals.
      if (url.startsWith("blob:" + ORIGIN + "/") && SharedFeaturePolicy.ownUrl(web.getUrl(), ORIGIN)) {
        String name = URLUtil.guessFileName(url, disposition, mime);
        web.evaluateJavascript("fetch(" + JSONObject.quote(url) + ").then(r=>r.blob()).then(b=>{let reader=new FileReader();reader.onload=()=>UniteNative.saveFile(" + JSONObject.quote(name) + ",reader.result);reader.readAsDataURL(b);}).catch(()=>{});", null);
        return;
      }
      if (!SharedFeaturePolicy.ownUrl(url, ORIGIN)) { status.setText("Téléchargement externe : utilise son lien dans le navigateur."); return; }
      try {
        String name = URLUtil.guessFileName(url, disposition, mime);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The session cookie and the WebView's user agent are forwarded so the server sees the
        // same session. The file lands in the app's external Downloads folder.
        request.setTitle(name); request.setMimeType(mime); request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(ORIGIN)); request.addRequestHeader("User-Agent", agent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request); status.setText("Téléchargement lancé : " + name);
      } catch (Exception e) { status.setText("Téléchargement impossible : " + e.getMessage()); }
    });
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root); AppUiPrefs.applySafeArea(root);
    String token = new SessionStore(this).token();
    if (token.isEmpty()) web.loadUrl(lastUrl);
    else {
      // The token is a Cookie header such as "a=1; b=2", which is split into "a=1" and " b=2" and
      // set one cookie at a time. The counter starts at 2, and the page loads only in the callback
      // that brings it to 0, after both cookies are set.
      String[] cookies = token.split(";");
      AtomicInteger remaining = new AtomicInteger(cookies.length);
      for (String cookie : cookies) CookieManager.getInstance().setCookie(ORIGIN, cookie.trim() + "; Path=/; Secure; HttpOnly", ignored -> { if (remaining.decrementAndGet() == 0) { CookieManager.getInstance().flush(); web.loadUrl(lastUrl); } });
    }
  }
  /**
   * Converts dp to pixels. At density 2.75, dp(12) = round(33.0) = 33 and dp(3) = round(8.25) = 8.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private Button button(String text, Runnable action) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(12); b.setTextColor(AppUiPrefs.text(this)); b.setMinHeight(dp(48)); b.setOnClickListener(v -> action.run()); return b; }
  /**
   * The failed flag stays set until the next page starts or Retry is pressed.
   */
  private void failure(String message) { failed = true; status.setText(message); progress.setVisibility(View.GONE); web.setVisibility(View.GONE); retry.setVisibility(View.VISIBLE); }
  /**
   * Grants only the video and audio resources whose runtime permission is held now, and denies the
   * request when none are. media is cleared either way, so the request is answered only once.
   */
  private void grantMedia() {
    if (media == null) return;
    ArrayList<String> granted = new ArrayList<>();
    for (String right : media.getResources()) {
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(right) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(right);
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(right) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(right);
    }
    if (granted.isEmpty()) media.deny(); else media.grant(granted.toArray(new String[0]));
    media = null;
  }
  /**
   * Whatever the user chose, grantMedia answers the pending web request from the permissions
   * actually held.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) { super.onRequestPermissionsResult(requestCode, names, results); if (requestCode == 502) grantMedia(); }
  @Override protected void onActivityResult(int requestCode, int result, Intent data) {
    // fileBytes is taken and cleared before the result is checked, so a cancelled picker also
    // frees the slot for the next saveFile. The write runs on a new thread and reports back on the
    // UI thread.
    if (requestCode == 503) { byte[] bytes = fileBytes; fileBytes = null; if (result != RESULT_OK || data == null || data.getData() == null || bytes == null) return; Uri destination = data.getData(); new Thread(() -> { try (OutputStream out = getContentResolver().openOutputStream(destination)) { if (out == null) throw new IOException("Destination inaccessible"); out.write(bytes); runOnUiThread(() -> status.setText("Fichier enregistré")); } catch (Exception error) { runOnUiThread(() -> status.setText("Enregistrement impossible : " + error.getMessage())); } }).start(); return; }
    if (requestCode == 501) {
      if (chooser == null) return; ArrayList<Uri> files = new ArrayList<>();
      // Multiple selections arrive in ClipData and a single one in getData. An empty list or a
      // cancel answers the chooser with null.
      if (result == RESULT_OK && data != null) { if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) files.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) files.add(data.getData()); }
      chooser.onReceiveValue(files.isEmpty() ? null : files.toArray(new Uri[0])); chooser = null; return;
    }
    // The ZXing helper returns null for request codes that are not its scan, and those go to the
    // superclass.
    IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, result, data);
    if (scan == null) { super.onActivityResult(requestCode, result, data); return; }
    // Cleared even when the result is then dropped because the page changed after the scan
    // started.
    scanning = false;
    if (scanUrl == null || !scanUrl.equals(web.getUrl())) return;
    try {
      // A cancelled scan has null contents and is sent as code "" with cancelled true, in a
      // 'unite-native-qr' window event.
      JSONObject payload = new JSONObject().put("code", scan.getContents() == null ? "" : scan.getContents()).put("cancelled", scan.getContents() == null);
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('unite-native-qr',{detail:" + payload + "}));", null);
    } catch (Exception ignored) {}
  }
  /**
   * Pending chooser and permission requests are answered before the WebView and its bridge are
   * torn down.
   */
  @Override protected void onDestroy() { if (chooser != null) chooser.onReceiveValue(null); if (media != null) media.deny(); if (web != null) { web.removeJavascriptInterface("UniteNative"); web.destroy(); } super.onDestroy(); }
}
