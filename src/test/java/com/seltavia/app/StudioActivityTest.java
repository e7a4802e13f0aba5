/*
 * Drives the Studio screen under Robolectric and checks its block canvas, undo and redo, and its
 * server round trips. The helpers walk the view tree to find the view whose class is named
 * StudioCanvas. They read its private nodes and links lists by reflection and send it touch events
 * converted from dp to pixels. page() reads the first Studio page that /api/studio lists for the
 * cookie. Each test calls open() first, and the server tests set cookie through signedIn before
 * that, so page() queries with the same session the test signed in with.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StudioActivityTest extends StubTestBase {
    /**
     * Replaced by each open(), so every helper below acts on the most recently built activity.
     */
    private StudioActivity studio;
    /**
     * Stays null in tests that never sign in; page() sends it with its /api/studio request.
     */
    private String cookie;

    private void open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the helpers search them.
        studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        waitFor(() -> true);
    }

    /**
     * Searched again on every call rather than cached, so after a second open() it finds the new
     * activity's canvas, not the old one.
     */
    private View canvas() { return findCanvas(studio.getWindow().getDecorView()); }

    private static View findCanvas(View view) {
        // Depth-first search that returns the first view with that simple class name, or null. A
        // null here makes canvasField fail with a NullPointerException.
        if (view.getClass().getSimpleName().equals("StudioCanvas")) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findCanvas(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A renamed or removed field makes getDeclaredField throw NoSuchFieldException, which fails
     * the test instead of reading a wrong value.
     */
    private Object canvasField(String name) throws Exception {
        Field field = canvas().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas());
    }

    /** The labels of the blocks on the canvas, in order. */
    private List<String> blocks() throws Exception {
        List<String> labels = new ArrayList<>();
        // Each node is expected to declare a String field named label. List order is kept, because
        // the tests index blocks by position.
        for (Object node : (List<?>) canvasField("nodes")) {
            Field label = node.getClass().getDeclaredField("label");
            label.setAccessible(true);
            labels.add((String) label.get(node));
        }
        return labels;
    }

    private String links() throws Exception {
        StringBuilder out = new StringBuilder();
        // Each link is an int[] whose first two entries are node indexes. For example, links {0,1}
        // and {1,2} give "0>1 1>2". trim drops the trailing space, and an empty list gives "".
        for (Object link : (List<?>) canvasField("links")) out.append(((int[]) link)[0]).append('>').append(((int[]) link)[1]).append(' ');
        return out.toString().trim();
    }

    private void touch(int action, float xDp, float yDp) {
        // MotionEvent positions are in pixels, so dp values are scaled by the screen density. At
        // density 2, (34, 28) dp becomes (68, 56) px.
        float density = studio.getResources().getDisplayMetrics().density;
        MotionEvent event = MotionEvent.obtain(0, 0, action, xDp * density, yDp * density, 0);
        canvas().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the block whose top-left corner is at (x, y) dp. */
    private void select(float x, float y) {
        // Down and up at the same point, 10 dp inside the corner, so the canvas gets a tap on the
        // block and no movement.
        touch(MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(MotionEvent.ACTION_UP, x + 10, y + 10);
    }

    private String screen() { return texts(studio.getWindow().getDecorView()); }

    private JSONObject page() throws Exception {
        JSONArray pages = ApiClient.get("/api/studio", cookie).getJSONArray("pages");
        // Null when the account has no page yet, so page().getInt only works after a save has
        // created one.
        return pages.length() == 0 ? null : pages.getJSONObject(0);
    }

    @Test public void modesKeepTheirOwnBlocks() throws Exception {
        open();
        // The default mode opens with 94 blocks, and the header line counts them.
        assertEquals(94, blocks().size());
        assertTrue(screen().contains("Site complet · 94 modules · Les deux · Brouillon"));
        click(studio, "Automatisations");
        // Automatisations starts with a four-block chain.
        assertEquals(List.of("Nouvelle réservation", "Places disponibles ?", "Calculer tarif", "Créer QR Code"), blocks());
        click(studio, "＋ Condition");
        // A Condition is added in Automatisations before leaving it. Coming back afterwards and
        // finding 5 blocks, with Condition last, shows the added block survived the switch.
        // Gamification meanwhile shows only its own two blocks.
        click(studio, "Gamification");
        assertEquals(List.of("Gamification", "Ajouter un bloc"), blocks());
        click(studio, "Automatisations");
        assertEquals(5, blocks().size());
        assertEquals("Condition", blocks().get(4));
        assertTrue(screen().contains("Automatisations · Les deux · Brouillon"));
    }

    @Test public void blockEditingWithUndoAndRedo() throws Exception {
        open();
        click(studio, "Automatisations");
        // The new block takes index 4, and the expected links show it chained after block 3: 0>1
        // 1>2 2>3 3>4.
        click(studio, "＋ Attente");
        assertEquals("Attente", blocks().get(4));
        assertEquals("0>1 1>2 2>3 3>4", links());
        click(studio, "＋ Action");
        ShadowAlertDialog.getLatestAlertDialog();
        // Picks the fourth entry of the action chooser, which is expected to add "Créer
        // réservation" at index 5 and show its detail line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Créer réservation", blocks().get(5));
        assertTrue(screen().contains("réservation · créer · joueur · créneau · formule"));
        // Duplicates the newly added block, so the copy lands at index 6 with " (copie)" appended
        // to its label.
        click(studio, "⧉ Dupliquer");
        assertEquals("Créer réservation (copie)", blocks().get(6));

        // Blocks sit in a grid starting at (24, 18) dp, with columns 196 dp apart. (220, 18) is
        // column 1 of row 0, which is block 1, "Places disponibles ?".
        select(220, 18);
        assertTrue(screen().contains("Places disponibles ?"));
        click(studio, "Supprimer");
        assertEquals(6, blocks().size());
        assertEquals("1>2 2>3 3>4", links());

        // (24, 18) selects block 0. The output block is then expected at index 6, with a link 0>6
        // from the selected block.
        select(24, 18);
        click(studio, "＋ Sortie");
        assertEquals("Action suivante", blocks().get(6));
        assertTrue(links().endsWith("0>6"));

        // Presses 10 dp inside block 0's corner and moves 100 dp right and 300 dp down. The
        // block's top is expected to follow, from y = 18 to 18 + 300 = 318.
        touch(MotionEvent.ACTION_DOWN, 34, 28);
        touch(MotionEvent.ACTION_MOVE, 134, 328);
        touch(MotionEvent.ACTION_UP, 134, 328);
        Object first = ((List<?>) canvasField("nodes")).get(0);
        Field y = first.getClass().getDeclaredField("y");
        y.setAccessible(true);
        assertEquals(318f, (float) y.get(first), 0.01f);

        // The first undo reverts the drag, with y back to 18. The second reverts the added output
        // block, leaving 7 - 1 = 6 blocks. Two redos replay both, in order. first is read from the
        // list again each time, so the check applies to whatever node is at index 0 now.
        click(studio, "↶");
        first = ((List<?>) canvasField("nodes")).get(0);
        assertEquals(18f, (float) y.get(first), 0.01f);
        click(studio, "↶");
        assertEquals(6, blocks().size());
        click(studio, "↷");
        click(studio, "↷");
        assertEquals(7, blocks().size());
        first = ((List<?>) canvasField("nodes")).get(0);
        assertEquals(318f, (float) y.get(first), 0.01f);
    }

    @Test public void saveCreatesThePageThenSavesWithItsRevisionAndTestShowsTheReport() throws Exception {
        cookie = signedIn("admin");
        open();
        // The first save is expected to create the page, at revision 1 and with the slug
        // android-studio-workspace.
        click(studio, "Enregistrer");
        waitFor(() -> "Brouillon Studio enregistré sur le serveur".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, page().getInt("revision"));
        assertEquals("android-studio-workspace", page().getString("slug"));
        // Two blocks of the Gamification mode are deleted before testing. The single warning
        // expected in the toast comes from this changed workspace.
        click(studio, "Gamification");
        select(24, 18);
        click(studio, "Supprimer");
        select(220, 18);
        click(studio, "Supprimer");
        // Only Tester is clicked, yet the revision is expected to reach 2, so testing is expected
        // to save the draft first.
        click(studio, "▶ Tester");
        waitFor(() -> "Test serveur OK · 1 avertissement(s)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, page().getInt("revision"));
    }

    @Test public void publishStopsOnBlockingErrorsAndOtherwisePublishes() throws Exception {
        cookie = signedIn("admin");
        open();
        // A temporary handler answers requests whose body has "action":"test" with two blocking
        // errors. Every other request gets a minimal page. The finally block removes it, so the
        // second publish below reaches the default backend.
        stub.handle("/api/studio", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            ApiClientTest.respond(exchange, 200, "application/json", body.contains("\"action\":\"test\"") ? "{\"report\":{\"warnings\":[],\"blockingErrors\":2}}" : "{\"id\":\"page-9\",\"revision\":1}");
        });
        try {
            click(studio, "Publier");
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Blocking errors are expected to show a dialog titled "Publication impossible" rather
            // than a toast.
            waitFor(() -> "Publication impossible".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Le test Studio contient des erreurs bloquantes."));
        } finally {
            stub.unhandle("/api/studio");
        }
        // A fresh activity, built after the handler is gone, publishes against the default
        // backend. The header is expected to turn to Production, and the saved draft to carry the
        // UPSTUDIO2 header line with that state.
        open();
        click(studio, "Publier");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Publié · cible Les deux"));
        assertTrue(screen().contains("Site complet · 94 modules · Les deux · Production"));
        assertTrue(page().getString("draft").contains("UPSTUDIO2|Site complet|Les deux|Production|"));
    }

    @Test public void savedWorkspaceIsLoadedBack() throws Exception {
        cookie = signedIn("admin");
        open();
        click(studio, "Automatisations");
        click(studio, "＋ Variable");
        click(studio, "Enregistrer");
        waitFor(() -> "Brouillon Studio enregistré sur le serveur".equals(ShadowToast.getTextOfLatestToast()));
        // A second activity is built. The reloaded screen is expected to show the Automatisations
        // mode and the Variable block added before the save.
        open();
        waitFor(() -> screen().contains("Automatisations · Les deux · Brouillon"));
        assertEquals("Variable", blocks().get(4));
        click(studio, "Enregistrer");
        // Saving from the reloaded activity must reach revision 2. That only happens if the reload
        // kept the page's current revision, since the backend refuses a save whose revision
        // differs from the page's.
        waitFor(() -> { try { return page().getInt("revision") == 2; } catch (Exception e) { return false; } });
    }

    @Test public void siteEditorPicksBecomePageOverridesAndProtectedRoutesAreRefused() throws Exception {
        open();
        // Selects block 1 of the default mode, whose site page is expected to open at /adhesions.
        select(220, 18);
        click(studio, "🌐 Ouvrir");
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        WebView site = find(editor.getWindow().getDecorView(), WebView.class);
        assertEquals("https://site.example/adhesions", shadowOf(site).getLastLoadedUrl());
        // Calls the object registered under StudioBridge, as the page's script would. The
        // arguments are the route /adhesions, a selector, "h1", the element's text and three empty
        // strings.
        Object bridge = shadowOf(site).getJavascriptInterface("StudioBridge");
        bridge.getClass().getMethod("pick", String.class, String.class, String.class, String.class, String.class, String.class, String.class)
                .invoke(bridge, "/adhesions", "body > h1:nth-of-type(1)", "h1", "Adhésions", "", "", "");
        // The pick is expected to open a second dialog, so the wait ends once the latest dialog is
        // no longer the editor.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != editor);
        AlertDialog element = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        find(element.getWindow().getDecorView(), EditText.class).setText("Adhésions 2027");
        element.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("Modification ajoutée à Pages · Enregistrer, Tester puis Publier pour l’appliquer.", ShadowToast.getTextOfLatestToast());
        click(studio, "Pages");
        assertTrue(blocks().contains("Texte · /adhesions"));
        int last = blocks().size() - 1;
        // Converts the last block's index into its grid corner: three columns 196 dp apart and
        // rows 104 dp apart. For example, last = 7 gives column 1 and row 2, so (220, 226).
        select(24 + (last % 3) * 196, 18 + (last / 3) * 104);
        assertTrue(screen().contains("/adhesions · body > h1:nth-of-type(1) · {\"kind\":\"text\",\"text\":\"Adhésions 2027\"}"));

        bridge.getClass().getMethod("pick", String.class, String.class, String.class, String.class, String.class, String.class, String.class)
                .invoke(bridge, "/admin/editeur", "body > p", "p", "x", "", "", "");
        waitFor(() -> true);
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("Page ou élément invalide.", ShadowToast.getTextOfLatestToast());
        assertFalse(blocks().contains("Texte · /admin/editeur"));
    }
}
