/*
 * Calls the app's static policy classes directly and checks their exact outputs for boundary
 * inputs. These are gift booking discounts, gift code extraction and validation, shared-feature
 * URL, path and MIME rules, start-up sync readiness, network retry decisions and the start-up
 * music player. Refusals are checked through `refused`, which requires an IllegalArgumentException
 * with the exact French message. The audio test reads the controller's static `player` field by
 * reflection, and `releaseAudio` clears it after each test so later tests start with no player.
 */
package com.seltavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PoliciesTest extends StubTestBase {
    /**
     * Fails both when the rule accepts the input and when it throws with a different message.
     */
    private static void refused(Runnable rule, String message) {
        try { rule.run(); fail("accepted"); } catch (IllegalArgumentException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void giftBookingDiscounts() {
        // A 15 % discount on 4550 is 682.5, and the policy returns 682, so fractions are dropped.
        assertEquals(682, GiftBookingPricing.discount("percent", 15, false, "", "", 2, true, 2000, 1, 500, 4550));
        // A fixed amount of 5000 is capped at the last argument, 1000.
        assertEquals(1000, GiftBookingPricing.discount("amount", 5000, false, "", "", 2, true, 2000, 1, 500, 1000));
        assertEquals(4500, GiftBookingPricing.discount("free_players", 2, true, "", "", 5, true, 2000, 1, 500, 20000));
        // For the 3 + 1 offer with four players and a matching formula, the discount equals the
        // 2000 passed as the eighth argument.
        assertEquals(2000, GiftBookingPricing.discount("three_plus_one", 0, false, "F1", "F1", 4, true, 2000, 1, 500, 8000));
        // An unknown discount type gives no discount instead of an error.
        assertEquals(0, GiftBookingPricing.discount("mystery", 50, false, "", "", 2, true, 2000, 1, 500, 4000));
        refused(() -> GiftBookingPricing.discount("percent", 10, false, "F1", "F2", 2, true, 0, 0, 0, 100), "Ce bon est réservé à une autre formule.");
        // Three free players with only two players booked are refused.
        refused(() -> GiftBookingPricing.discount("free_players", 3, false, "", "", 2, true, 0, 0, 0, 100), "Nombre de joueurs inférieur aux parties offertes.");
        refused(() -> GiftBookingPricing.discount("free_players", 1, false, "", "", 2, false, 0, 0, 0, 100), "Ce bon nécessite une formule par personne.");
        refused(() -> GiftBookingPricing.discount("three_plus_one", 0, false, "", "", 3, true, 0, 0, 0, 100), "L’offre 3 + 1 nécessite au moins 4 joueurs.");
    }

    @Test public void giftCodesLinksEffectsAndDates() {
        String code = "UP-0123456789abcdef01234567";
        String base = "https://paintball-site.example";
        // A bare code is trimmed and upper-cased.
        assertEquals(code.toUpperCase(), GiftCertificatePolicy.code(" " + code + " ", base));
        // Inside a link, only the first `code` parameter counts, even when a later one is also
        // present.
        assertEquals(code.toUpperCase(), GiftCertificatePolicy.code(base + "/bon-cadeau?x=1&code=" + code + "&code=UP-1", base));
        // Each of these yields an empty string. They include a short code, a lowercase `up-`
        // prefix, plain http, another host, an explicit port 443, user info, a missing code, a bad
        // first `code` before a good one, another path and null.
        for (String bad : new String[]{"UP-123", "up-0123456789abcdef01234567", "http://paintball-site.example/bon-cadeau?code=" + code, "https://other.example/bon-cadeau?code=" + code,
                "https://paintball-site.example:443/bon-cadeau?code=" + code, "https://u@paintball-site.example/bon-cadeau?code=" + code, base + "/bon-cadeau",
                base + "/bon-cadeau?code=UP-1&code=" + code, base + "/autre?code=" + code, null}) {
            assertEquals(String.valueOf(bad), "", GiftCertificatePolicy.code(bad, base));
        }
        // `custom` accepts 0, and `percent` accepts up to 100.
        GiftCertificatePolicy.validateEffect("custom", 0);
        GiftCertificatePolicy.validateEffect("percent", 100);
        refused(() -> GiftCertificatePolicy.validateEffect("percent", 101), "Valeur invalide pour cet avantage (1 à 100).");
        refused(() -> GiftCertificatePolicy.validateEffect("amount", 0), "Valeur invalide pour cet avantage (1 à 100000).");
        // An unknown effect type gets the amount range message, 1 to 100000.
        refused(() -> GiftCertificatePolicy.validateEffect("voyage", 5), "Valeur invalide pour cet avantage (1 à 100000).");
        GiftCertificatePolicy.validateDate("");
        // An empty date is allowed, and 29 February is accepted only in a leap year such as 2028.
        GiftCertificatePolicy.validateDate("2028-02-29");
        // Non-leap 29 February, an unpadded month and a day/month/year layout are all refused.
        for (String bad : new String[]{"2027-02-29", "2027-2-01", "01/02/2027"}) refused(() -> GiftCertificatePolicy.validateDate(bad), "Date invalide : utilise AAAA-MM-JJ ou laisse vide.");
    }

    @Test public void sharedFeatureOriginPathTypesAndPages() {
        String origin = "https://outils.example";
        // The host comparison ignores case.
        assertTrue(SharedFeaturePolicy.ownUrl("https://OUTILS.example/x", origin));
        // Plain http, an explicit port, user info, a host that only starts with the origin's host,
        // an unparsable string and null are all rejected.
        for (String bad : new String[]{"http://outils.example/x", "https://outils.example:443/x", "https://a@outils.example/", "https://outils.example.evil/", "::", null}) {
            assertFalse(String.valueOf(bad), SharedFeaturePolicy.ownUrl(bad, origin));
        }
        assertEquals("/profil?tab=1", SharedFeaturePolicy.path("/profil?tab=1"));
        // Only a plain absolute path is kept. A protocol-relative path, a backslash, a newline, a
        // full URL, a relative path or null falls back to `/fonctionnalites`.
        for (String bad : new String[]{"//evil.example", "/a\\b", "/a\nb", "https://evil.example/", "profil", null}) assertEquals("/fonctionnalites", SharedFeaturePolicy.path(bad));
        assertArrayEquals(new String[]{"image/jpeg", "application/pdf", "image/*"}, SharedFeaturePolicy.mimeTypes(new String[]{".JPG, .pdf", "image/*", ".jpeg", "bad", null}));
        assertEquals(0, SharedFeaturePolicy.mimeTypes(null).length);
        // The query string is ignored when mapping an API path to its page, and unknown paths fall
        // back to `/fonctionnalites`.
        assertEquals("/admin/administrateurs", SharedFeaturePolicy.pageForApi("/api/admins?page=2"));
        assertEquals("/admin/securite", SharedFeaturePolicy.pageForApi("/api/safety"));
        assertEquals("/fonctionnalites", SharedFeaturePolicy.pageForApi("/api/unknown"));
        assertEquals("/reservations", SharedFeaturePolicy.pageForSection("Nouvelle réservation"));
        // Sections are matched by their display label, so the lowercase slug `reservations` does
        // not match.
        assertEquals("/fonctionnalites", SharedFeaturePolicy.pageForSection("reservations"));
    }

    @Test public void startupSyncAndRetryRules() {
        // A 404 counts as a failure for `/api/platform`, while a 403 on `/api/news` does not; a
        // 500 does.
        assertTrue(StartupSyncPolicy.failure("/api/platform", 404));
        assertFalse(StartupSyncPolicy.failure("/api/news", 403));
        assertTrue(StartupSyncPolicy.failure("/api/news", 500));
        assertFalse(StartupSyncPolicy.hasCompletedSync(0));
        assertTrue(StartupSyncPolicy.ready(true, 0, 0));
        assertFalse(StartupSyncPolicy.ready(true, 1, 0));
        assertFalse(StartupSyncPolicy.ready(false, 0, 0));
        // GET is retried in the first two listed cases but not with 503 and a second argument of
        // 2, nor with 404. PATCH is not retried even with 503.
        assertTrue(NetworkRetryPolicy.shouldRetry("GET", 1, 0, true));
        assertTrue(NetworkRetryPolicy.shouldRetry("GET", 0, 425, false));
        assertFalse(NetworkRetryPolicy.shouldRetry("GET", 2, 503, false));
        assertFalse(NetworkRetryPolicy.shouldRetry("GET", 0, 404, false));
        assertFalse(NetworkRetryPolicy.shouldRetry("PATCH", 0, 503, true));
    }

    /**
     * Releases the static player so no playing state carries over into the next test.
     */
    @After public void releaseAudio() { StartupAudioController.release(); }

    private static MediaPlayer player() throws Exception {
        // Reads the controller's private static `player` field, so the test can inspect and steer
        // the real MediaPlayer.
        Field field = StartupAudioController.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }

    @Test public void startupMusicPlaysOnceAtLowVolumeAndMutes() throws Exception {
        // Every media source reports a 1000 ms duration, so positions set below have a fixed end
        // to compare against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Playback starts muted at volume 0, and enabling sound raises it to 0.20.
        StartupAudioController.startOrContinue(app, false);
        assertTrue(StartupAudioController.isPlaying());
        ShadowMediaPlayer shadow = Shadow.extract(player());
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        StartupAudioController.setEnabled(true);
        assertEquals(0.20f, shadow.getLeftVolume(), 0.001f);

        player().pause();
        shadow.setCurrentPosition(100);
        // Paused at 100 ms of 1000, the music resumes.
        StartupAudioController.startOrContinue(app, true);
        assertTrue(StartupAudioController.isPlaying());
        player().pause();
        shadow.setCurrentPosition(800);
        StartupAudioController.startOrContinue(app, true);
        // Paused at 800 ms, it is not restarted, so the track is not played a second time.
        assertFalse(StartupAudioController.isPlaying());

        StartupAudioController.release();
        assertEquals(null, player());
        StartupAudioController.setEnabled(true);
        // After release the player is null, and enabling sound does not start a new one.
        assertFalse(StartupAudioController.isPlaying());
    }
}
