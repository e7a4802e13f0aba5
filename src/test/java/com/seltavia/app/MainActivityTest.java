/*
 * Drives MainActivity through Robolectric against the stub backend and checks where each start
 * sends the user and what the home screen shows and does. Most tests sign in with `session`, which
 * pre-syncs the site theme and grants notification permission, and then open the activity with
 * `open`. After that they read the next started intent through `startedClass` or the shadow, or
 * click labelled views and wait for background work. The `@After` hook removes any default
 * Firebase app, so a test that initialises one cannot leak push registration into the next test.
 * Shared state such as preferences, the job scheduler and the stub's push registrations is only
 * read after each action.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends StubTestBase {
    /**
     * `FirebaseApp.getInstance()` throws IllegalStateException when no default app exists, so
     * swallowing it lets this cleanup run whether or not the test initialised Firebase.
     */
    @After public void noFirebaseApp() {
        try { FirebaseApp.getInstance().delete(); } catch (IllegalStateException none) { }
    }

    /** A session whose site theme is already synced, so the start does not recreate the screen. */
    private String session(String role) throws Exception {
        String cookie = signedIn(role);
        SiteThemeManager.syncNow(app, cookie);
        // Without this grant, the start launches a permission request, which would become the next
        // started intent and hide the screen a test expects (see
        // `asksForNotificationPermissionOnce`).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return cookie;
    }

    private ActivityController<MainActivity> open(Intent intent) {
        // `setup()` drives the activity through create, start, post-create, resume and visible. By
        // the time this returns, any redirect or deep-link launch made during start-up has been
        // recorded.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String startedClass(MainActivity main) {
        // Taking the next started intent also removes it from the shadow's queue, so each call
        // sees a later launch. It yields null once nothing more was started.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * With no stored session the activity hands off to the sign-in screen and finishes itself
     * rather than staying under it.
     */
    @Test public void withoutSessionOpensSignInAndFinishes() {
        MainActivity main = open(new Intent()).get();
        assertEquals(AuthActivity.class.getName(), startedClass(main));
        assertTrue(main.isFinishing());
    }

    /**
     * Each `open` builds a fresh activity, and each intent picks a different route. A gift link on
     * the site origin opens the gift screen with the code extracted. A relative `target_url` is
     * passed through as the shared-feature path. A URL on another host falls back to
     * `/fonctionnalites`. A notification category alone opens `/notifications`. A plain intent
     * starts nothing.
     */
    @Test public void deepLinksOpenTheGiftThePageOrTheNotifications() throws Exception {
        session("admin");
        String code = "UP-0123456789ABCDEF01234567";
        MainActivity gift = open(new Intent().putExtra("target_url", "https://paintball-site.example/bon-cadeau?code=" + code)).get();
        Intent giftIntent = shadowOf(gift).getNextStartedActivity();
        assertEquals(GiftCertificateActivity.class.getName(), giftIntent.getComponent().getClassName());
        assertEquals(code, giftIntent.getStringExtra("giftCode"));

        MainActivity page = open(new Intent().putExtra("target_url", "/reservations?id=4").putExtra("notification_category", "booking")).get();
        Intent pageIntent = shadowOf(page).getNextStartedActivity();
        assertEquals(SharedFeatureActivity.class.getName(), pageIntent.getComponent().getClassName());
        assertEquals("/reservations?id=4", pageIntent.getStringExtra("path"));

        MainActivity outside = open(new Intent().putExtra("target_url", "https://elsewhere.example/x")).get();
        assertEquals("/fonctionnalites", shadowOf(outside).getNextStartedActivity().getStringExtra("path"));

        MainActivity category = open(new Intent().putExtra("notification_category", "booking")).get();
        assertEquals("/notifications", shadowOf(category).getNextStartedActivity().getStringExtra("path"));

        // With a synced theme and granted permission, a plain start launches no other activity, so
        // the home screen stays.
        assertNull(startedClass(open(new Intent()).get()));
    }

    /**
     * `signedIn` is used instead of `session`, so the permission is not granted. The first start
     * asks for it through the platform REQUEST_PERMISSIONS intent. The second start asks nothing,
     * so the ask is remembered across activity instances.
     */
    @Test public void asksForNotificationPermissionOnce() {
        signedIn("player");
        MainActivity first = open(new Intent()).get();
        Intent ask = shadowOf(first).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        MainActivity second = open(new Intent()).get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test public void startSyncsTheSiteThemeAndRegistersPush() {
        signedIn("player");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p").build());
        // `create()` is called separately so the first instance can be kept. Syncing the unsynced
        // theme on start recreates the activity, and the wait below detects that by
        // `controller.get()` returning a different object.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).create();
        MainActivity first = controller.get();
        controller.start().resume().visible();
        waitFor(() -> controller.get() != first);
        assertTrue(SiteThemeManager.lastUpdatedAt(app) > 0);
        // The push registration stored by the stub is keyed by this install's Firebase
        // installation id. The home screen then reports push as configured.
        waitFor(() -> !stub.pushRegistrations().isEmpty());
        assertEquals(FirebasePushManager.installationId(app), stub.pushRegistrations().keySet().iterator().next());
        assertTrue(texts(controller.get().getWindow().getDecorView()).contains("Push Firebase : Configuré"));
    }

    @Test public void menuOpensEachScreen() throws Exception {
        session("player");
        MainActivity main = open(new Intent()).get();
        // Each pair holds a menu label and the activity class it must start. The label also serves
        // as the assertion message, so a failure names the entry.
        String[][] entries = {{"Réservations", SharedFeatureActivity.class.getName()}, {"Mon avatar", AvatarActivity.class.getName()},
                {"Collection costumes", CostumeCatalogActivity.class.getName()}, {"Bons cadeaux", GiftCertificateActivity.class.getName()},
                {"Studio", StudioActivity.class.getName()}};
        for (String[] entry : entries) {
            click(main, entry[0]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(entry[0], entry[1], next.getComponent().getClassName());
            // Only the reservations entry is checked for a path, because it opens the
            // shared-feature screen with `/reservations`.
            if (entry[0].equals("Réservations")) assertEquals("/reservations", next.getStringExtra("path"));
        }
        click(main, "Galerie");
        assertEquals("/galerie", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
    }

    @Test public void showsThePlayersSoldierReadOnlyAndDisposesIt() throws Exception {
        session("player");
        ActivityController<MainActivity> controller = open(new Intent());
        // The preview view is added after start, so the test polls the view tree until it appears.
        waitFor(() -> find(controller.get().getWindow().getDecorView(), AvatarPreviewView.class) != null);
        AvatarPreviewView preview = find(controller.get().getWindow().getDecorView(), AvatarPreviewView.class);
        assertTrue(shadowOf(preview).getLastLoadedUrl().endsWith("/assets/soldier/index.html?readonly=1"));
        Object bridge = shadowOf(preview).getJavascriptInterface("AndroidSoldier");
        // The JavaScript bridge is called through reflection, because the test only holds it as an
        // Object. The call mimics the page sending request id 7 with action `load` and an empty
        // JSON payload.
        bridge.getClass().getMethod("request", int.class, String.class, String.class).invoke(bridge, 7, "load", "{}");
        waitFor(() -> shadowOf(preview).getLastEvaluatedJavascript() != null);
        String reply = shadowOf(preview).getLastEvaluatedJavascript();
        // The reply is evaluated as `window.receive(7,<json>)`. Cutting the prefix and the final
        // character leaves the JSON, whose `config.costume` for a fresh player is `recrue`.
        assertTrue(reply.startsWith("window.receive(7,"));
        assertEquals("recrue", new JSONObject(reply.substring("window.receive(7,".length(), reply.length() - 1)).getJSONObject("config").getString("costume"));
        // Destroying the activity must destroy the preview's WebView too.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(preview).wasDestroyCalled());
    }

    @Test public void languageAndThemeAreChangedThenTheScreenRebuilt() throws Exception {
        session("player");
        ActivityController<MainActivity> controller = open(new Intent());
        // From the French labels, the first language click switches to English. The screen is then
        // rebuilt, so the next labels are looked up in English.
        click(controller.get(), "Changer la langue");
        assertEquals("en", AppUiPrefs.language(app));
        waitFor(() -> texts(controller.get().getWindow().getDecorView()).contains("Main menu"));
        click(controller.get(), "Change theme");
        assertEquals("light", AppUiPrefs.theme(app));
        // A second language click moves on to `de`, so the language cycles rather than toggling
        // between two values.
        click(controller.get(), "Change language");
        assertEquals("de", AppUiPrefs.language(app));
    }

    @Test public void backgroundChecksAndPushAreKeptAndApplied() throws Exception {
        session("player");
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());
        MainActivity main = open(new Intent()).get();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        BackgroundSyncScheduler.ensureScheduled(app);
        BackgroundSyncScheduler.scheduleSoon(app);
        // Both the periodic job and the one-off job are pending before the checkbox is touched.
        assertEquals(2, jobs.getAllPendingJobs().size());
        CheckBox background = (CheckBox) find(main.getWindow().getDecorView(), "Vérification en arrière-plan");
        // Unchecking stores `background_sync=false` and cancels every pending job. Re-checking
        // schedules exactly one job again, not the earlier one-off.
        background.performClick();
        assertFalse(AppUiPrefs.prefs(app).getBoolean("background_sync", true));
        assertEquals(0, jobs.getAllPendingJobs().size());
        background.performClick();
        assertEquals(1, jobs.getAllPendingJobs().size());

        waitFor(() -> stub.pushRegistrations().size() == 1);
        CheckBox push = (CheckBox) find(main.getWindow().getDecorView(), "Notifications push sur ce compte");
        // Unchecking push removes this install's registration on the stub. A newly opened activity
        // shows the box unchecked, so the choice outlives the activity.
        push.performClick();
        waitFor(() -> stub.pushRegistrations().isEmpty());
        MainActivity again = open(new Intent()).get();
        assertFalse(((CheckBox) find(again.getWindow().getDecorView(), "Notifications push sur ce compte")).isChecked());
    }

    @Test public void syncStateSendsTheQueueAndRetriesBlockedItems() throws Exception {
        String cookie = session("player");
        stub.addNotification(cookie, "A", "B", "general", "", false);
        // While the stub answers 503, both posts are kept in the local queue instead of failing
        // outright, giving two pending items. The handler is removed in `finally`, so later
        // requests reach the stub's normal endpoint.
        stub.handle("/api/notifications", exchange -> ApiClientTest.respond(exchange, 503, "application/json", "{\"error\":\"Maintenance\"}"));
        try {
            SyncApi.post(app, "/api/notifications", cookie, new JSONObject().put("action", "read_notifications"));
            SyncApi.post(app, "/api/notifications", cookie, new JSONObject().put("action", "archive"));
        } finally {
            stub.unhandle("/api/notifications");
        }
        MainActivity main = open(new Intent()).get();
        assertTrue(texts(main.getWindow().getDecorView()).contains("En attente : 2 · Bloqués : 0"));
        click(main, "Envoyer maintenant");
        // After sending, the read action has reached the stub and one item is left, counted as
        // both pending and blocked.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("En attente : 1 · Bloqués : 1"));
        assertTrue(stub.notifications(cookie).getJSONObject(0).getBoolean("read"));
        click(main, "Réessayer");
        // Retry clears the block on the remaining item without sending it, and the counters update
        // at once with no wait.
        assertTrue(texts(main.getWindow().getDecorView()).contains("En attente : 1 · Bloqués : 0"));
    }

    @Test public void badgePackInstallEndsInItsChecksumRefusalAndRemovalClearsIt() throws Exception {
        session("player");
        // English is set before opening, so the button label and progress texts are in English
        // while the refusal message stays French.
        AppUiPrefs.setLanguage(app, "en");
        MainActivity main = open(new Intent()).get();
        List<String> shown = new ArrayList<>();
        // Intermediate progress texts are overwritten quickly, so every text change is recorded to
        // check states that are no longer on screen.
        watch(main.getWindow().getDecorView(), shown);
        click(main, "DOWNLOAD AND INSTALL 4K PACK");
        waitFor(() -> shown.stream().anyMatch(text -> text.startsWith("Error : ")));
        assertTrue(shown.contains("Downloading · 0 %"));
        assertTrue(shown.contains("Error : Taille du pack incorrecte."));
        // A failed install leaves no pack directory behind.
        assertFalse(new Badge4KPack(app).dir().exists());

        Badge4KPack pack = new Badge4KPack(app);
        pack.dir().mkdirs();
        Files.write(new File(pack.dir(), "manifest.json").toPath(), "{}".getBytes());
        // A directory with a manifest and an empty `.verified` marker is enough for the screen to
        // treat the pack as installed.
        Files.write(new File(pack.dir(), ".verified").toPath(), new byte[0]);
        MainActivity installed = open(new Intent()).get();
        assertTrue(texts(installed.getWindow().getDecorView()).contains("✓ 4K quality installed"));
        click(installed, "REMOVE 4K PACK");
        waitFor(() -> texts(installed.getWindow().getDecorView()).contains("Optional 4K quality"));
        assertFalse(pack.dir().exists());
    }

    /**
     * Recursively attaches a watcher to every TextView in the tree that exists at call time. Each
     * watcher appends the full text after each change. Views added later are not watched.
     */
    private static void watch(View view, List<String> shown) {
        if (view instanceof TextView) ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) watch(((ViewGroup) view).getChildAt(i), shown);
    }
}
