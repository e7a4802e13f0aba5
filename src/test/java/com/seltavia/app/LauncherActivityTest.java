/*
 * Checks the splash screen's routing, where it goes once the splash time is over, depending on the
 * stored session and on a sync request to the platform API. Tests move the clock with advance()
 * and swap the stub's platform route to answer with a refusal or to hold the answer back. The last
 * test checks that the sound setting survives a new launch.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherActivityTest extends StubTestBase {
    // Not made visible: drawing the splash's endless effects would move the clock on.
    private static LauncherActivity launch(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).create().start().resume().get();
    }

    @Test public void withoutSessionOpensSignInAfterTheSplash() {
        long started = SystemClock.uptimeMillis();
        LauncherActivity launcher = launch(new Intent());
        while (shadowOf(launcher).peekNextStartedActivity() == null && SystemClock.uptimeMillis() - started < 10_000) advance(20);
        // The sign-in screen must not open before 2200 ms of clock time have passed.
        assertTrue(SystemClock.uptimeMillis() - started >= 2200);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test public void withSessionRunsPreflightAndHandsDeepLinkToMain() {
        signedIn("player");
        LauncherActivity launcher = launch(new Intent().putExtra("target_url", "/reservations").putExtra("notification_category", "booking"));
        // 2300 ms carries the clock past the 2200 ms splash time checked above.
        advance(2300);
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/reservations", next.getStringExtra("target_url"));
        // Both the target path and the notification category are handed on to the main screen.
        assertEquals("booking", next.getStringExtra("notification_category"));
        // A successful sync stores its time in the session store.
        assertTrue(new SessionStore(app).lastSuccessSync() > 0);
    }

    @Test public void refusedSessionShowsItsErrorAndTriesAgain() {
        new SessionStore(app).saveToken("up_session=unknown");
        AtomicInteger probes = new AtomicInteger();
        stub.handle("/api/platform", exchange -> {
            probes.incrementAndGet();
            byte[] body = "{\"error\":\"Session expirée.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            LauncherActivity launcher = launch(new Intent());
            advance(2300);
            waitFor(() -> texts(launcher.getWindow().getDecorView()).contains("Session expirée."));
            // On a refused session the server's message is shown with a note that another attempt
            // will follow.
            assertTrue(texts(launcher.getWindow().getDecorView()).contains("Synchronisation incomplète · nouvelle tentative…"));
            assertEquals(1, probes.get());
            // No second probe is made until the clock moves on again.
            advance(3000);
            waitFor(() -> probes.get() == 2);
            // While the session keeps being refused the splash stays open and starts nothing.
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertFalse(launcher.isFinishing());
        } finally {
            stub.unhandle("/api/platform");
        }
    }

    @Test public void syncEndingAfterTheSplashIsGoneOpensNothing() {
        signedIn("player");
        CountDownLatch answer = new CountDownLatch(1);
        stub.handle("/api/platform", exchange -> {
            // The handler blocks until the latch opens; an interrupt only ends the wait early and
            // it still answers.
            try { answer.await(); } catch (InterruptedException stopped) { }
            ApiClientTest.respond(exchange, 200, "application/json", "{}");
        });
        try {
            org.robolectric.android.controller.ActivityController<LauncherActivity> splash = Robolectric.buildActivity(LauncherActivity.class, new Intent()).create().start().resume();
            advance(2300);
            // The splash is destroyed while the sync request is still waiting for its answer.
            splash.pause().stop().destroy();
            answer.countDown();
            // The sync still completes and records its time, but the destroyed splash must not
            // start the main screen.
            waitFor(() -> new SessionStore(app).lastSuccessSync() > 0);
            waitFor(() -> true);
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        } finally {
            stub.unhandle("/api/platform");
        }
    }

    @Test public void soundToggleIsKept() {
        LauncherActivity launcher = launch(new Intent());
        TextView toggle = find(launcher.getWindow().getDecorView(), "SON • ON");
        toggle.performClick();
        assertEquals("SON • OFF", toggle.getText().toString());
        // The stored default is true, so a false here can only come from the click.
        assertFalse(app.getSharedPreferences("launcher_prefs", 0).getBoolean("sound_enabled", true));
        LauncherActivity again = launch(new Intent());
        // A new launch reads the stored setting and shows the off label straight away.
        assertTrue(texts(again.getWindow().getDecorView()).contains("SON • OFF"));
    }
}
