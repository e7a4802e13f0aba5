/*
 * Tests the push and background-notification paths against the stub backend. These are the
 * Firebase messaging service showing and registering pushes, FirebasePushManager registering and
 * unregistering this installation, NotificationSyncJobService draining the offline queue and
 * showing unseen notifications, and BackgroundSyncScheduler keeping its jobs. What ties them
 * together is SessionStore's list of notification ids already shown. A pushed id stored there is
 * skipped by the job, and the job adds each id it shows.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

public class NotificationsTest extends StubTestBase {
    @After public void noFirebaseApp() {
        // Deletes the default Firebase app, if any, so `isConfigured` starts false in the next
        // test. getInstance throws IllegalStateException when there is none.
        try { FirebaseApp.getInstance().delete(); } catch (IllegalStateException none) { }
    }

    private List<Notification> shown() {
        // Reads every notification posted through the platform NotificationManager, using its
        // Robolectric shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void pause(long millis) {
        // Sleeps for a fixed time so that work that should not happen has had a chance to run. An
        // interrupt becomes a test failure. The waitFor condition holds at once.
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
        waitFor(() -> true);
    }

    @Test public void pushMessageShownOnlyWithSessionAndPermission() {
        UniteFirebaseMessagingService service = Robolectric.buildService(UniteFirebaseMessagingService.class).create().get();
        RemoteMessage message = new RemoteMessage(Map.of("id", "n42", "title", "Partie confirmée", "body", "", "category", "booking", "targetUrl", "/reservations", "urgent", "true"),
                new RemoteMessage.Notification("Titre du bloc", "Corps du bloc"));
        // The same message is delivered three times. It shows nothing with no session and nothing
        // without the notification permission; only the third delivery posts one notification.
        service.onMessageReceived(message);
        signedIn("player");
        service.onMessageReceived(message);
        assertTrue(shown().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message);
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        // The title comes from the data field. The data `body` is empty, so the text falls back to
        // the notification block's body `Corps du bloc`.
        assertEquals("Partie confirmée", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Corps du bloc", notification.extras.getString(Notification.EXTRA_TEXT));
        // This message is marked `urgent`, and its channel has high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()).getImportance());
        // Tapping reopens the app through LauncherActivity with the target URL and category as
        // extras, which MainActivity reads as a deep link.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/reservations", tap.getStringExtra("target_url"));
        assertEquals("booking", tap.getStringExtra("notification_category"));
        // The shown id is remembered, so the background job will not show this notification again.
        assertTrue(new SessionStore(app).notificationIds().contains("n42"));
    }

    @Test public void newTokenIsRegisteredOnceForTheSameSession() {
        signedIn("player");
        AtomicInteger posts = new AtomicInteger();
        // Counts each POST to the push endpoint and answers ok, so only calls that reach the
        // network are counted.
        stub.handle("/api/mobile-push", exchange -> { posts.incrementAndGet(); ApiClientTest.respond(exchange, 200, "application/json", "{\"ok\":true}"); });
        try {
            UniteFirebaseMessagingService service = Robolectric.buildService(UniteFirebaseMessagingService.class).create().get();
            service.onNewToken("token-1");
            waitFor(() -> posts.get() == 1);
            pause(100);
            service.onNewToken("token-1");
            // Repeating the same token for the same session sends nothing, even after 300 ms. A
            // different token is posted again.
            pause(300);
            assertEquals(1, posts.get());
            service.onNewToken("token-2");
            waitFor(() -> posts.get() == 2);
        } finally {
            stub.unhandle("/api/mobile-push");
        }
    }

    @Test public void ensureRegisteredNeedsTheDefaultFirebaseAppAndUnregisterClears() {
        signedIn("player");
        assertFalse(FirebasePushManager.isConfigured(app));
        // With no default Firebase app the push manager is not configured, and `ensureRegistered`
        // registers nothing.
        FirebasePushManager.ensureRegistered(app);
        pause(300);
        assertTrue(stub.pushRegistrations().isEmpty());

        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());
        assertTrue(FirebasePushManager.isConfigured(app));
        FirebasePushManager.ensureRegistered(app);
        waitFor(() -> stub.pushRegistrations().size() == 1);
        String installation = FirebasePushManager.installationId(app);
        Map<String, JSONObject> registrations = stub.pushRegistrations();
        // The stub keys registrations by installation id and hands out tokens starting with
        // `stub-`.
        assertTrue(registrations.get(installation).optString("token").startsWith("stub-"));

        FirebasePushManager.unregisterBestEffort(app);
        waitFor(() -> stub.pushRegistrations().isEmpty());
        // Unregistering removes the server entry and also clears the locally stored last token.
        // Without that, the next `ensureRegistered` could skip the post as already done.
        waitFor(() -> !app.getSharedPreferences("unite_paintball_push", 0).contains("last_registered_token"));
        FirebasePushManager.ensureRegistered(app);
        waitFor(() -> stub.pushRegistrations().size() == 1);
        // Registering again reuses the same installation id rather than creating a new one.
        assertEquals(installation, stub.pushRegistrations().keySet().iterator().next());
    }

    @Test public void jobSendsTheQueueAndShowsNewNotificationsOnce() throws Exception {
        String cookie = signedIn("player");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String pushed = stub.addNotification(cookie, "Déjà vue", "Par push", "general", "", false);
        String fresh = stub.addNotification(cookie, "Nouvelle partie", "Samedi 14 h", "booking", "/parties", false);
        // The first notification is marked as already shown by push, so the job must not show it
        // again.
        new SessionStore(app).rememberNotificationIds(List.of(pushed));
        stub.handle("/api/notifications", exchange -> ApiClientTest.respond(exchange, 503, "application/json", "{}"));
        try {
            // This read action is queued while the endpoint returns 503, leaving exactly one
            // pending item for the job to send.
            SyncApi.post(app, "/api/notifications", cookie, new JSONObject().put("action", "read_notification").put("notificationId", pushed));
        } finally {
            stub.unhandle("/api/notifications");
        }
        assertEquals(1, SyncApi.pendingCount(app));

        NotificationSyncJobService job = Robolectric.buildService(NotificationSyncJobService.class).create().get();
        // A true return means the work continues off the main thread, and the test waits for
        // `jobFinished` through the shadow.
        assertTrue(job.onStartJob(null));
        ShadowJobService state = shadowOf(job);
        waitFor(state::getIsJobFinished);
        assertFalse(state.getIsRescheduleNeeded());
        assertEquals(0, SyncApi.pendingCount(app));
        assertTrue(stub.notifications(cookie).getJSONObject(0).getBoolean("read"));
        // Of the two notifications only the fresh one is shown, and its id is remembered too.
        assertEquals(1, shown().size());
        assertEquals("Nouvelle partie", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(new SessionStore(app).notificationIds().contains(fresh));

        NotificationSyncJobService again = Robolectric.buildService(NotificationSyncJobService.class).create().get();
        again.onStartJob(null);
        waitFor(shadowOf(again)::getIsJobFinished);
        // A second run finds nothing new, so the count stays at one.
        assertEquals(1, shown().size());
    }

    @Test public void jobEndsAtOnceWithoutSessionAndAsksForRescheduleOnFailure() {
        NotificationSyncJobService job = Robolectric.buildService(NotificationSyncJobService.class).create().get();
        // With no session the job returns false at once, so no work is pending.
        assertFalse(job.onStartJob(null));

        new SessionStore(app).saveToken("up_session=expired");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With a stored token that fails against the stub, the job still starts, then finishes
        // asking the scheduler to reschedule.
        assertTrue(job.onStartJob(null));
        waitFor(shadowOf(job)::getIsJobFinished);
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test public void schedulerKeepsOnePeriodicJobAddsTheOneOffAndCancelsBoth() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        BackgroundSyncScheduler.ensureScheduled(app);
        BackgroundSyncScheduler.ensureScheduled(app);
        // Scheduling twice keeps one periodic job, whose interval is 15 × 60 × 1000 = 900000 ms.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo periodic = scheduler.getAllPendingJobs().get(0);
        assertTrue(periodic.isPeriodic());
        assertEquals(15 * 60 * 1000L, periodic.getIntervalMillis());
        assertEquals(NotificationSyncJobService.class.getName(), periodic.getService().getClassName());

        BackgroundSyncScheduler.scheduleSoon(app);
        BackgroundSyncScheduler.scheduleSoon(app);
        // Two `scheduleSoon` calls add only one extra job, giving two pending jobs in total.
        assertEquals(2, scheduler.getAllPendingJobs().size());

        // Both the preference and `setEnabled` are set, and afterwards neither scheduling call
        // adds a job while background sync is off.
        AppUiPrefs.prefs(app).edit().putBoolean("background_sync", false).commit();
        BackgroundSyncScheduler.setEnabled(app, false);
        assertEquals(0, scheduler.getAllPendingJobs().size());
        BackgroundSyncScheduler.ensureScheduled(app);
        BackgroundSyncScheduler.scheduleSoon(app);
        assertEquals(0, scheduler.getAllPendingJobs().size());
    }
}
