/*
 * Drives the sign-in screen, which loads the site's account page in a WebView, and checks what
 * happens once that page finishes with a session cookie. open() builds the screen and keeps its
 * WebView, and pageSignedIn() replays what the site would do after a sign-in. Each test then
 * checks the next screen, the stored token, the retry button after a load error, or the back key.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;


import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthActivityTest extends StubTestBase {
    private AuthActivity auth;
    private WebView web;

    private void open(Intent intent) {
        // setup() runs the activity up to visible, so the WebView is already in the window when it
        // is looked up.
        auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        web = find(auth.getWindow().getDecorView(), WebView.class);
    }

    /** What the site's page does once its sign-in form is sent: the cookie, then the page end. */
    private void pageSignedIn(String cookie) {
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, cookie);
        // The client is called directly with the account page's URL, standing in for the real page
        // load that would fire this callback.
        shadowOf(web).getWebViewClient().onPageFinished(web, AppConfig.BASE_URL + "/mon-espace");
    }

    @Test public void recognisedAccountSavesSessionAndOpensMain() {
        open(new Intent().putExtra("target_url", "/galerie"));
        // The account page is loaded first even though a target path was passed; that path is only
        // handed on to the next screen.
        assertEquals(AppConfig.BASE_URL + "/mon-espace", shadowOf(web).getLastLoadedUrl());
        String cookie = stub.signIn("Alex", "player", true);
        pageSignedIn(cookie);
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/galerie", next.getStringExtra("target_url"));
        // Only extras present on the incoming intent are forwarded, and none was given for the
        // notification category.
        assertFalse(next.hasExtra("notification_category"));
        assertEquals(cookie, new SessionStore(app).token());
        assertTrue(auth.isFinishing());
    }

    @Test public void accountWithoutOnboardingStaysOnSignIn() throws Exception {
        open(new Intent());
        pageSignedIn(stub.signIn("Sam", "player", false));
        // A missing next screen only proves something once any work started by the page end has
        // had time to finish, hence the pause before asserting.
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals("", new SessionStore(app).token());
        assertFalse(auth.isFinishing());
    }

    @Test public void failedPageShowsRetryWhichReloads() {
        open(new Intent());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, webRequest(AppConfig.BASE_URL + "/mon-espace", true), null);
        Button retry = (Button) find(auth.getWindow().getDecorView(), "Réessayer la connexion");
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Replacing the loaded URL first means the next check can only pass if the retry click
        // itself loads the account page again.
        web.loadUrl("about:blank");
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(AppConfig.BASE_URL + "/mon-espace", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void backWalksTheHistoryThenCloses() {
        open(new Intent());
        shadowOf(web).setCanGoBack(true);
        auth.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(auth.isFinishing());
        shadowOf(web).setCanGoBack(false);
        auth.onBackPressed();
        assertTrue(auth.isFinishing());
    }
}
