package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherActivityTest extends StubTestBase {
    @Test public void withoutSessionOpensSignInAfterTheSplash() {
        long started = SystemClock.uptimeMillis();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().start().resume().get();
        while (shadowOf(launcher).peekNextStartedActivity() == null && SystemClock.uptimeMillis() - started < 10_000) advance(20);
        assertTrue(SystemClock.uptimeMillis() - started >= 2200);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test public void withSessionRunsPreflightAndHandsDeepLinkToMain() {
        signedIn("player");
        Intent start = new Intent().putExtra("target_url", "/reservations").putExtra("notification_category", "booking");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).create().start().resume().get();
        advance(2300);
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/reservations", next.getStringExtra("target_url"));
        assertEquals("booking", next.getStringExtra("notification_category"));
        assertTrue(new SessionStore(app).lastSuccessSync() > 0);
    }
}
