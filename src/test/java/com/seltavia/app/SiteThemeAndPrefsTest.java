/*
 * Tests SiteThemeManager and AppUiPrefs. SiteThemeManager fetches a colour palette from the stub
 * backend's /api/app-theme endpoint and writes it into NeonPalette's static fields. AppUiPrefs
 * holds the language and theme preferences, the translations, the derived colours, the window bar
 * styling and the safe-area padding. Theme tests sign in, install a handler that answers fixed
 * JSON, call syncNow with the session cookie, and then read NeonPalette or the cached state. The
 * handler is removed after each test, so a test that installs none sees the stub's own answer.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SiteThemeAndPrefsTest extends StubTestBase {
    /**
     * Session cookie of the account signed in by the current test, passed to every syncNow call.
     */
    private String cookie;

    @After public void removeHandler() { stub.unhandle("/api/app-theme"); }

    private void answerTheme(String json) {
        // Answers every theme request with status 200 and the given JSON body.
        stub.handle("/api/app-theme", exchange -> ApiClientTest.respond(exchange, 200, "application/json", json));
    }

    /**
     * Holds the four keys of a complete palette. A palette without "text" is refused in
     * incompletePaletteIsRefusedWithNothingStored.
     */
    private static final String PALETTE = "\"primary\":\"#ff8800\",\"background\":\"#101010\",\"surface\":\"#202020\",\"text\":\"#fafafa\"";

    @Test public void paletteIsReadUnderThemeColorsOrAtTheTop() throws Exception {
        cookie = signedIn("player");
        // With no handler installed, the stub's own theme sets GREEN to #9DFF35 and BG to #0D2029.
        // syncNow returns true because this is the first stored palette.
        assertTrue(SiteThemeManager.syncNow(app, cookie));
        assertEquals(Color.parseColor("#9DFF35"), NeonPalette.GREEN);
        assertEquals(Color.parseColor("#0D2029"), NeonPalette.BG);
        // Here the palette is nested under "colors", and "primary" is written into GREEN.
        answerTheme("{\"colors\":{" + PALETTE + "}}");
        assertTrue(SiteThemeManager.syncNow(app, cookie));
        assertEquals(Color.parseColor("#ff8800"), NeonPalette.GREEN);
        // Here the palette sits at the top level, with only the background changed to #111111.
        answerTheme("{" + PALETTE.replace("#101010", "#111111") + "}");
        assertTrue(SiteThemeManager.syncNow(app, cookie));
        assertEquals(Color.parseColor("#111111"), NeonPalette.BG);
    }

    @Test public void aliasesAndBadValuesAreSkippedAndDerivedColoursFilled() throws Exception {
        cookie = signedIn("player");
        // The three-digit "#abc" is not used, since GREEN ends up as the "green" value. "bg" and
        // "card" act as aliases. "red" and the eight-digit danger value are not accepted and leave
        // their defaults.
        answerTheme("{\"theme\":{\"primary\":\"#abc\",\"green\":\"#00FF00\",\"bg\":\"#000000\",\"card\":\"#222222\",\"text\":\"#FFFFFF\",\"muted\":\"red\",\"danger\":\"#FF000080\"}}");
        SiteThemeManager.syncNow(app, cookie);
        assertEquals(Color.GREEN, NeonPalette.GREEN);
        // CYAN is missing from the answer and is filled from GREEN. COMMON is likewise filled from
        // MUTED.
        assertEquals(Color.GREEN, NeonPalette.CYAN);
        assertEquals(Color.BLACK, NeonPalette.BG);
        assertEquals(NeonPalette.DEFAULT_MUTED, NeonPalette.MUTED);
        assertEquals(NeonPalette.DEFAULT_DANGER, NeonPalette.DANGER);
        assertEquals(Color.WHITE, NeonPalette.PRIMARY_TEXT);
        assertEquals(NeonPalette.MUTED, NeonPalette.COMMON);
    }

    @Test public void incompletePaletteIsRefusedWithNothingStored() throws Exception {
        cookie = signedIn("player");
        answerTheme("{\"theme\":{\"primary\":\"#ff8800\",\"background\":\"#101010\",\"surface\":\"#202020\"}}");
        int before = NeonPalette.GREEN;
        try {
            SiteThemeManager.syncNow(app, cookie);
            // Reached only if syncNow returns normally instead of throwing.
            fail("incomplete palette stored");
        } catch (IllegalArgumentException refused) {
            assertEquals("Palette site incomplète", refused.getMessage());
        }
        // Nothing was cached: the update time stays 0, applyCached finds no palette, and the live
        // colours keep their earlier values.
        assertEquals(0, SiteThemeManager.lastUpdatedAt(app));
        assertFalse(SiteThemeManager.applyCached(app));
        assertEquals(before, NeonPalette.GREEN);
    }

    @Test public void changeFlagAndCachedPaletteApplied() throws Exception {
        cookie = signedIn("player");
        answerTheme("{\"theme\":{" + PALETTE + "}}");
        assertTrue(SiteThemeManager.syncNow(app, cookie));
        // The same answer a second time returns false, because nothing changed.
        assertFalse(SiteThemeManager.syncNow(app, cookie));
        // Only the colour values are upper-cased, while the keys stay lowercase. The false result
        // shows the hex values are compared without regard to case.
        answerTheme("{\"theme\":{" + PALETTE.toUpperCase().replace("\"PRIMARY\"", "\"primary\"").replace("\"BACKGROUND\"", "\"background\"").replace("\"SURFACE\"", "\"surface\"").replace("\"TEXT\"", "\"text\"") + "}}");
        assertFalse(SiteThemeManager.syncNow(app, cookie));
        // Zeroing BG lets the next assertion prove that applyCached wrote the stored background
        // back.
        NeonPalette.BG = 0;
        assertTrue(SiteThemeManager.applyCached(app));
        assertEquals(Color.parseColor("#101010"), NeonPalette.BG);
    }

    @Test public void translationsLanguageAndThemeStayWithinTheirValues() {
        // French is the default, and the French text is itself the key. Unknown and empty strings
        // come back unchanged.
        assertEquals("Menu principal", AppUiPrefs.t(app, "Menu principal"));
        AppUiPrefs.setLanguage(app, "en");
        assertEquals("Main menu", AppUiPrefs.t(app, "Menu principal"));
        assertEquals("Texte inconnu", AppUiPrefs.t(app, "Texte inconnu"));
        assertEquals("", AppUiPrefs.t(app, ""));
        AppUiPrefs.setLanguage(app, "de");
        assertEquals("Hauptmenü", AppUiPrefs.t(app, "Menu principal"));
        assertEquals("Deutsch", AppUiPrefs.languageLabel(app));
        // An unsupported code reads back as "fr", not as the "de" set just before.
        AppUiPrefs.setLanguage(app, "es");
        assertEquals("fr", AppUiPrefs.language(app));
        AppUiPrefs.setTheme(app, "dark");
        assertEquals("Sombre", AppUiPrefs.themeLabel(app));
        // An unknown theme reads back as "site".
        AppUiPrefs.setTheme(app, "blue");
        assertEquals("site", AppUiPrefs.theme(app));
    }

    @Test public void migrationRunsOnceAndKeepsOnlyAChosenLightTheme() {
        // Writes the preference directly, as an older install would have left it.
        AppUiPrefs.prefs(app).edit().putString("app_theme", "dark").commit();
        // The first migration turns a stored "dark" into "site". A "dark" chosen afterwards
        // survives the second call, so the conversion is done only once.
        AppUiPrefs.migrateToSiteThemeSync(app);
        assertEquals("site", AppUiPrefs.theme(app));
        AppUiPrefs.setTheme(app, "dark");
        AppUiPrefs.migrateToSiteThemeSync(app);
        assertEquals("dark", AppUiPrefs.theme(app));

        // Prefs are cleared so the migration runs again on a fresh store, and there a stored
        // "light" is kept.
        AppUiPrefs.prefs(app).edit().clear().putString("app_theme", "light").commit();
        AppUiPrefs.migrateToSiteThemeSync(app);
        assertEquals("light", AppUiPrefs.theme(app));
    }

    @Test public void coloursFollowTheModeAndWindowBarsTheBackground() {
        // With a near-white site background, applyWindow paints the status bar with it and sets
        // the light status bar flag.
        NeonPalette.BG = Color.rgb(250, 250, 250);
        assertEquals(NeonPalette.BG, AppUiPrefs.bg(app));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUiPrefs.applyWindow(activity);
        assertEquals(NeonPalette.BG, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        AppUiPrefs.setTheme(app, "dark");
        // In dark mode, bg returns DEFAULT_BG whatever NeonPalette.BG holds, and stroke is white
        // at alpha 26.
        assertEquals(NeonPalette.DEFAULT_BG, AppUiPrefs.bg(app));
        assertEquals(Color.argb(26, 255, 255, 255), AppUiPrefs.stroke(app));
        AppUiPrefs.applyWindow(activity);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        AppUiPrefs.setTheme(app, "light");
        // Light mode uses a fixed background instead of the site colour.
        assertEquals(Color.rgb(244, 247, 242), AppUiPrefs.bg(app));
        assertEquals(Color.WHITE, AppUiPrefs.primaryText(app));
        // Restores the background this test changed.
        NeonPalette.BG = NeonPalette.DEFAULT_BG;
    }

    @Test public void safeAreaAddsInsetsToTheOriginalPaddingOnce() {
        FrameLayout root = new FrameLayout(app);
        root.setPadding(10, 20, 30, 40);
        // Padding 10, 20, 30 and 40 plus insets 1, 2, 3 and 4 gives 11, 22, 33 and 44. The same
        // values after two dispatches show the insets are added to the padding recorded when
        // applySafeArea ran, not to the current padding.
        AppUiPrefs.applySafeArea(root);
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(1, 2, 3, 4)).build();
        root.dispatchApplyWindowInsets(insets);
        root.dispatchApplyWindowInsets(insets);
        assertEquals(11, root.getPaddingLeft());
        assertEquals(22, root.getPaddingTop());
        assertEquals(33, root.getPaddingRight());
        assertEquals(44, root.getPaddingBottom());
        // A null view must be accepted without throwing.
        AppUiPrefs.applySafeArea(null);
    }
}
