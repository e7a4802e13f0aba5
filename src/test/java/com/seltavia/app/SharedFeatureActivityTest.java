/*
 * Exercises SharedFeatureActivity, a WebView screen opened with a "path" extra, through
 * Robolectric shadows of its WebView and activity. Each test builds the activity with open and
 * then drives its pieces directly: the WebViewClient, the WebChromeClient, the download listener
 * and the "UniteNative" JavaScript bridge. The tests then check loaded URLs, started intents,
 * evaluated scripts, cookies and on-screen text. When the activity finishes work later or off the
 * main thread, waitFor idles the main looper until the expected state appears. The stub backend is
 * emptied before each test by the base class.
 */
package com.seltavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SharedFeatureActivityTest extends StubTestBase {
    /**
     * Every own-site URL in these tests is built from this origin. The activity is expected to
     * load only paths under it and to treat any other host as outside.
     */
    private static final String ORIGIN = "https://outils.example";
    /**
     * Reassigned by every open call, so a loop of opens leaves the last built activity here.
     */
    private SharedFeatureActivity tools;
    private WebView web;

    private void open(String path) {
        // The path travels as the "path" extra. setup() runs the lifecycle through resume, so the
        // first load is already recorded when the test reads it.
        tools = Robolectric.buildActivity(SharedFeatureActivity.class, new Intent().putExtra("path", path)).setup().get();
        // Takes the first WebView found in tree order under the decor view.
        web = find(tools.getWindow().getDecorView(), WebView.class);
    }

    /**
     * The bridge object's class is not visible to the test, so its methods are called by
     * reflection on whatever was registered under this name.
     */
    private Object bridge() { return shadowOf(web).getJavascriptInterface("UniteNative"); }

    /**
     * Joins the text of every TextView in the window, one per line, so status messages can be
     * checked with contains.
     */
    private String screen() { return texts(tools.getWindow().getDecorView()); }

    @Test public void pathIsKeptToAnOwnRelativePath() {
        open("/galerie?album=2");
        assertEquals(ORIGIN + "/galerie?album=2", shadowOf(web).getLastLoadedUrl());
        // A protocol-relative URL, a full URL to another host, a path without a leading slash and
        // null must each fall back to the default page.
        for (String bad : new String[]{"//evil.example/x", "https://evil.example/", "galerie", null}) {
            open(bad);
            // String.valueOf(bad) is the assertion message, so a failing case names its input,
            // including the text "null".
            assertEquals(String.valueOf(bad), ORIGIN + "/fonctionnalites", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test public void sessionRestoredAsCookiesAndOwnPageCookieSaved() {
        // The stored token is a cookie header holding two pairs. The activity is expected to set
        // each pair as its own cookie on the origin before the first load.
        new SessionStore(app).saveToken("up_session=abc; lang=fr");
        open("/profil");
        String cookies = CookieManager.getInstance().getCookie(ORIGIN);
        assertTrue(cookies.contains("up_session=abc"));
        assertTrue(cookies.contains("lang=fr"));
        assertEquals(ORIGIN + "/profil", shadowOf(web).getLastLoadedUrl());

        // Simulates the page renewing its session cookie while it is shown.
        CookieManager.getInstance().setCookie(ORIGIN, "up_session=renewed");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A finished page on another host must leave the stored token exactly as it was, which is
        // checked against the original string.
        client.onPageFinished(web, "https://elsewhere.example/");
        assertEquals("up_session=abc; lang=fr", new SessionStore(app).token());
        // Only a finished page on the own origin copies the current cookies back into the session
        // store.
        client.onPageFinished(web, ORIGIN + "/profil");
        assertTrue(new SessionStore(app).token().contains("up_session=renewed"));
    }

    @Test public void externalLinksGoToAnotherAppAndOtherSchemesAreDropped() {
        open("/");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load own-origin links itself.
        assertFalse(client.shouldOverrideUrlLoading(web, webRequest(ORIGIN + "/reservations", true)));
        // Other-host http and https links, tel: and mailto: are all consumed (true) and handed off
        // as an ACTION_VIEW intent carrying the exact URL.
        for (String url : new String[]{"https://elsewhere.example/", "http://elsewhere.example/", "tel:+33100000000", "mailto:club@example.org"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, webRequest(url, true)));
            // getNextStartedActivity removes the intent it returns, so each iteration checks only
            // the intent that its own URL caused.
            Intent view = shadowOf(tools).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getData().toString());
        }
        // intent:, javascript: and file: URLs are consumed too but must start nothing. A null next
        // activity shows that no intent was queued.
        for (String url : new String[]{"intent://scan#Intent;end", "javascript:alert(1)", "file:///etc/hosts"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, webRequest(url, true)));
            assertNull(url, shadowOf(tools).getNextStartedActivity());
        }
    }

    @Test public void dataUrlFromThePageIsSavedIntoTheChosenFileAndBadOnesRefused() throws Exception {
        open("/galerie");
        Object bridge = bridge();
        // This data URL has no base64 part and is expected to be refused with an on-screen error
        // instead of opening a save prompt.
        bridge.getClass().getMethod("saveFile", String.class, String.class).invoke(bridge, "photo 1/.png", "data:image/png,raw");
        waitFor(() -> screen().contains("Enregistrement impossible : Fichier invalide"));
        // Three bytes are encoded here so that the written file can later be compared byte for
        // byte.
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3});
        bridge.getClass().getMethod("saveFile", String.class, String.class).invoke(bridge, "photo 1/.png", data);
        // The save prompt starts asynchronously, so the test waits until a for-result intent is
        // queued before taking it.
        waitFor(() -> shadowOf(tools).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(tools).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The MIME type comes from the data URL's header.
        assertEquals("image/png", create.getType());
        // "photo 1/.png" becomes "photo_1_.png": the space and the slash each become an
        // underscore, while the dot and the extension stay.
        assertEquals("photo_1_.png", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://documents/photo.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow content resolver hands this stream to whoever opens the chosen URI for
        // writing, which captures the bytes the activity writes.
        shadowOf(app.getContentResolver()).registerOutputStream(chosen, written);
        // Delivers the picker's result the way the system would. The activity then writes the
        // pending decoded bytes to the chosen URI.
        shadowOf(tools).receiveResult(create, Activity.RESULT_OK, new Intent().setData(chosen));
        waitFor(() -> screen().contains("Fichier enregistré"));
        assertArrayEquals(new byte[]{1, 2, 3}, written.toByteArray());
    }

    @Test public void downloadsBlobsOwnFilesAndRefusesOutsideOnes() {
        new SessionStore(app).saveToken("up_session=abc");
        open("/documents");
        // Waits until the WebView's current URL has the own origin's scheme and host before any
        // download starts. String.valueOf turns a not-yet-set URL into "null" rather than passing
        // null to the parser.
        waitFor(() -> ORIGIN.equals(Uri.parse(String.valueOf(web.getUrl())).getScheme() + "://" + Uri.parse(String.valueOf(web.getUrl())).getHost()));
        // A blob: URL exists only inside the page. The activity is expected to answer it with
        // injected script that fetches the blob in the page and passes the result to
        // UniteNative.saveFile.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + ORIGIN + "/5f1c", "UA", "attachment; filename=recu.pdf", "application/pdf", 10);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The blob URL appears JSON-quoted inside fetch(...), and the file name is taken from the
        // "filename=" part of the disposition value.
        assertTrue(script.startsWith("fetch(" + org.json.JSONObject.quote("blob:" + ORIGIN + "/5f1c") + ")"));
        assertTrue(script.contains("UniteNative.saveFile(\"recu.pdf\""));

        // A plain own-origin file URL goes to the system DownloadManager instead of the page.
        shadowOf(web).getDownloadListener().onDownloadStart(ORIGIN + "/files/recu.pdf", "UA", "attachment; filename=recu.pdf", "application/pdf", 10);
        assertTrue(screen().contains("Téléchargement lancé : recu.pdf"));
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request queued = shadowOf(downloads).getRequest(0);
        // The queued request carries the WebView's cookie string for the origin as a Cookie
        // header, so the download runs under the same session.
        assertTrue(shadowOf(queued).getRequestHeaders().contains(new android.util.Pair<>("Cookie", CookieManager.getInstance().getCookie(ORIGIN))));

        // A file from another host is refused with a message. The request count staying at 1 shows
        // that nothing new was queued.
        shadowOf(web).getDownloadListener().onDownloadStart("https://elsewhere.example/virus.apk", "UA", "", "application/octet-stream", 10);
        assertTrue(screen().contains("Téléchargement externe : utilise son lien dans le navigateur."));
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test public void filePickerFiltersTypesAndAllowsSeveralFiles() {
        open("/galerie");
        List<Uri[]> answers = new ArrayList<>();
        // Multiple-file mode, with two accept entries: one is a comma-separated list of extensions
        // and one is not a valid type.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{".png,.pdf", "bad type"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Returning true means the activity took the callback. answers::add records each array it
        // is given.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params));
        Intent pick = shadowOf(tools).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // ".png" and ".pdf" map to their MIME types in that order, and "bad type" adds nothing.
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picked documents arrive as ClipData items rather than as the intent's single
        // data URI.
        ClipData picked = ClipData.newRawUri("a", Uri.parse("content://docs/a.png"));
        picked.addItem(new ClipData.Item(Uri.parse("content://docs/b.pdf")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(tools).receiveResult(pick, Activity.RESULT_OK, result);
        // The callback must fire exactly once, carrying both URIs in ClipData order.
        assertEquals(1, answers.size());
        assertEquals(2, answers.get(0).length);
        assertEquals("content://docs/b.pdf", answers.get(0)[1].toString());
    }

    /** A page's media request that records what it was given. */
    private static final class Media extends PermissionRequest {
        /**
         * The origin the request reports. It decides whether the activity will consider granting
         * the request at all.
         */
        final String origin;
        /**
         * Stays null until grant is called, which is what the waitFor loops poll.
         */
        String[] granted;
        boolean denied;
        Media(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        /**
         * Every request asks for both video and audio capture, so each grant shows which of the
         * two the activity kept.
         */
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test public void cameraAndMicrophoneOnlyWithThePermission() {
        open("/live");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Media outside = new Media("https://elsewhere.example/");
        // A request from another host is expected to be denied.
        chrome.onPermissionRequest(outside);
        waitFor(() -> outside.denied);

        Media withoutRights = new Media(ORIGIN + "/");
        chrome.onPermissionRequest(withoutRights);
        // For the own origin, the activity may either request runtime permissions or start an
        // activity for result. The test accepts either before answering.
        waitFor(() -> shadowOf(tools).getLastRequestedPermission() != null || shadowOf(tools).peekNextStartedActivityForResult() != null);
        // Both permissions are answered as denied (-1) under request code 502. With neither
        // granted, the page's request is denied.
        tools.onRequestPermissionsResult(502, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{-1, -1});
        assertTrue(withoutRights.denied);

        // With camera already granted, only audio is still asked for. Denying it leaves video
        // capture as the only granted resource.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Media cameraOnly = new Media(ORIGIN + "/");
        chrome.onPermissionRequest(cameraOnly);
        tools.onRequestPermissionsResult(502, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        waitFor(() -> cameraOnly.granted != null);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, cameraOnly.granted);

        // Once both permissions are held, both requested resources are granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Media both = new Media(ORIGIN + "/");
        chrome.onPermissionRequest(both);
        waitFor(() -> both.granted != null);
        assertEquals(2, both.granted.length);
    }

    @Test public void qrScanIsHandedToThePageOnlyWhileTheSamePageIsShown() throws Exception {
        open("/qr");
        Object bridge = bridge();
        bridge.getClass().getMethod("scanQr").invoke(bridge);
        waitFor(() -> shadowOf(tools).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(tools).getNextStartedActivityForResult().intent;
        // The scan is started with this scanner action string.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(tools).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "UP-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The result reaches the page as a window event named unite-native-qr. Its detail is JSON
        // holding the code and cancelled:false.
        assertEquals("window.dispatchEvent(new CustomEvent('unite-native-qr',{detail:{\"code\":\"UP-42\",\"cancelled\":false}}));", shadowOf(web).getLastEvaluatedJavascript());

        bridge.getClass().getMethod("scanQr").invoke(bridge);
        waitFor(() -> shadowOf(tools).peekNextStartedActivityForResult() != null);
        Intent second = shadowOf(tools).getNextStartedActivityForResult().intent;
        // The page changes while the second scan is still open.
        web.loadUrl(ORIGIN + "/autre");
        // Evaluating "marker" fixes the last evaluated script, so any event script sent for the
        // stale scan would replace it and fail the check below.
        web.evaluateJavascript("marker", null);
        shadowOf(tools).receiveResult(second, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "UP-43").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("marker", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void printAndRetryAfterAFailedLoad() {
        open("/reservations");
        // The click must find an "Imprimer" button, or click throws. Nothing else about printing
        // is checked.
        click(tools, "Imprimer");
        // A main-frame error on the shown page hides the WebView and shows a retry message.
        shadowOf(web).getWebViewClient().onReceivedError(web, webRequest(ORIGIN + "/reservations", true), null);
        assertTrue(screen().contains("Chargement interrompu. Vérifie le réseau puis réessaie."));
        assertEquals(View.GONE, web.getVisibility());
        // Loading about:blank changes the WebView's current URL, so the retry must reload the
        // failed page it remembered rather than reload whatever is current.
        web.loadUrl("about:blank");
        click(tools, "Réessayer le chargement");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ORIGIN + "/reservations", shadowOf(web).getLastLoadedUrl());
    }
}
