/*
 * Drives the avatar editor through its visible widgets and checks the result against the avatar
 * API. items() walks the view tree and keeps only item buttons whose text ends in one of the three
 * state labels, so each list comes out in screen order. choose() and the check boxes change the
 * filters, and created() makes the first profile. Each test must call it before it edits or saves.
 * Some tests swap the stub's avatar route and always restore it in a finally block.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AvatarActivityTest extends StubTestBase {
    private AvatarActivity avatar;

    private AvatarActivity open() {
        avatar = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        // The back link appears only once the screen has finished its first load, so waiting for
        // it keeps the checks from reading a half-built screen.
        waitFor(() -> find(avatar.getWindow().getDecorView(), "‹ Retour au profil") != null);
        return avatar;
    }

    private String screen() { return texts(avatar.getWindow().getDecorView()); }

    /** The item buttons listed for the current filters: "name · state". */
    private List<String> items() {
        List<String> out = new ArrayList<>();
        collect(avatar.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof Button) {
            String text = ((Button) view).getText().toString();
            // Every other button, such as the save or equip actions, is left out, so the lists
            // hold only the items.
            if (text.endsWith(" · Débloqué") || text.endsWith(" · Verrouillé") || text.endsWith(" · Équipé")) out.add(text);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private List<View> all(Class<? extends View> type) {
        List<View> out = new ArrayList<>();
        gather(avatar.getWindow().getDecorView(), type, out);
        return out;
    }

    private static void gather(View view, Class<? extends View> type, List<View> out) {
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) gather(((ViewGroup) view).getChildAt(i), type, out);
    }

    /** Spinners in screen order: slot, rarity, collection. */
    private void choose(int spinner, int position) {
        ((Spinner) all(Spinner.class).get(spinner)).setSelection(position);
        waitFor(() -> true);
    }

    /**
     * Creating and waiting for the saved message leaves a profile on the server and on screen that
     * the editing tests start from.
     */
    private AvatarActivity created() {
        open();
        click(avatar, "CRÉER · TENUE GRATUITE");
        waitFor(() -> screen().contains("Avatar enregistré."));
        return avatar;
    }

    @Test public void createGivesTheFreeOutfitWhenThereIsNoProfile() throws Exception {
        String cookie = signedIn("player");
        open();
        // Before a profile exists the currency line is already shown, but no item is listed.
        assertTrue(screen().contains("Points Unité 120 · Argent 40 · Or 3 · Diamants 0"));
        assertTrue(items().isEmpty());
        created();
        JSONObject profile = ApiClient.get("/api/avatar", cookie).getJSONObject("profile");
        assertEquals("tenue-recrue", profile.getJSONObject("loadout").getString("outfit"));
        assertEquals(List.of("Maillot de base · Débloqué", "Maillot éclair · Verrouillé"), items());
    }

    @Test public void filtersBySlotRarityCollectionOwnedAndNew() {
        signedIn("player");
        created();
        // Each spinner is put back to position 0 before another is changed, so each assertion sees
        // the effect of one filter only.
        choose(1, 3);
        assertEquals(List.of("Maillot éclair · Verrouillé"), items());
        choose(1, 0);
        choose(2, 1);
        assertEquals(List.of("Maillot de base · Débloqué"), items());
        choose(2, 0);
        // The owned box is the second check box in the view tree and the new box the first;
        // ticking owned drops the locked shirt from the list.
        CheckBox owned = (CheckBox) all(CheckBox.class).get(1);
        owned.performClick();
        assertEquals(List.of("Maillot de base · Débloqué"), items());
        owned.performClick();
        CheckBox fresh = (CheckBox) all(CheckBox.class).get(0);
        fresh.performClick();
        assertTrue(items().isEmpty());
        choose(0, 3);
        assertEquals(List.of("Gants néon · Débloqué"), items());
        // The new box is unticked here, so the last list shows a locked item that the earlier
        // filter had hidden.
        choose(0, 12);
        fresh.performClick();
        assertEquals(List.of("Casque d'or · Verrouillé"), items());
    }

    @Test public void equipsOwnedItemsOutfitAndGarmentsExcludeEachOtherAndSlotsCanBeEmptied() throws Exception {
        String cookie = signedIn("player");
        created();
        click(avatar, "Maillot éclair · Verrouillé");
        // A locked item opens only a preview with its unlock cost and offers no equip button.
        assertTrue(screen().contains("Aperçu · déblocage : points 800"));
        assertTrue(find(avatar.getWindow().getDecorView(), "ÉQUIPER Maillot éclair") == null);
        click(avatar, "Maillot de base · Débloqué");
        click(avatar, "ÉQUIPER Maillot de base");
        assertTrue(items().contains("Maillot de base · Équipé"));
        choose(0, 6);
        assertEquals(List.of("Tenue recrue · Débloqué", "Tenue spectre · Verrouillé"), items());
        click(avatar, "Tenue recrue · Débloqué");
        click(avatar, "ÉQUIPER Tenue recrue");
        assertTrue(items().contains("Tenue recrue · Équipé"));
        choose(0, 4);
        // Equipping the outfit returned the base shirt to unlocked, so an outfit and a garment
        // cannot be equipped together.
        assertTrue(items().contains("Maillot de base · Débloqué"));
        choose(0, 6);
        click(avatar, "RETIRER CE SLOT");
        assertTrue(items().contains("Tenue recrue · Débloqué"));
        choose(0, 5);
        click(avatar, "Gilet tactique · Débloqué");
        click(avatar, "ÉQUIPER Gilet tactique");

        click(avatar, "ENREGISTRER");
        waitFor(() -> screen().contains("Avatar enregistré."));
        JSONObject profile = ApiClient.get("/api/avatar", cookie).getJSONObject("profile");
        // The server version reaches 2 because this is the second save after the one made by
        // created(), and the loadout holds only the vest.
        assertEquals(2, profile.getInt("version"));
        assertEquals("{\"vest\":\"gilet-tactique\"}", profile.getJSONObject("loadout").toString());
        assertTrue(items().contains("Gilet tactique · Équipé"));
    }

    @Test public void saveRefusalIsShown() throws Exception {
        String cookie = signedIn("player");
        created();
        // Saving straight through the API moves the server's version on, so the screen's next save
        // carries an outdated version and is refused.
        ApiClient.post("/api/avatar", cookie, new JSONObject().put("action", "save").put("version", 1).put("loadout", new JSONObject()));
        click(avatar, "ENREGISTRER");
        waitFor(() -> screen().contains("Version périmée : recharge ton avatar."));
    }

    @Test public void failedLoadShowsTheCachedCopyReadOnly() {
        signedIn("player");
        created();
        // One normal load while the server answers, then the route is swapped so the next open
        // fails and must fall back to a kept copy.
        open();
        stub.handle("/api/avatar", exchange -> ApiClientTest.respond(exchange, 503, "application/json", "{\"error\":\"Maintenance\"}"));
        try {
            open();
            waitFor(() -> screen().contains("Hors ligne · lecture seule. Maintenance"));
            assertTrue(screen().contains("Points Unité 120"));
            assertFalse(items().isEmpty());
            click(avatar, "ENREGISTRER");
            // In this state the save is refused on the screen, with a message asking to sign in
            // again.
            assertTrue(screen().contains("Reconnectez-vous pour enregistrer."));
        } finally {
            stub.unhandle("/api/avatar");
        }
    }

    @Test public void costumeCatalogueShowsItsThirteenCards() {
        CostumeCatalogActivity catalogue = Robolectric.buildActivity(CostumeCatalogActivity.class).setup().get();
        String shown = texts(catalogue.getWindow().getDecorView());
        // With limit -1 split keeps trailing empty pieces, so n occurrences always give n + 1
        // pieces: 13 cards give 14 pieces.
        assertEquals(13, shown.split("6 pièces · mélangeable", -1).length - 1);
        assertFalse(shown.contains("Catalogue indisponible"));
        TextView first = find(catalogue.getWindow().getDecorView(), "Recrue");
        assertTrue(first != null);
    }
}
