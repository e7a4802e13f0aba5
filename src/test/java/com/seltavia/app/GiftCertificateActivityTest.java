/*
 * Drives the gift certificate admin screen and checks its effects on the gift API, where gifts are
 * created, listed, looked up by code, link or scan, redeemed, cancelled and edited. admin() signs
 * in an admin and waits for the first sync. giftCode() creates a gift through the API. shownGift()
 * chains the two and opens the gift on the screen with lookUp(), the entry point for most tests.
 * fields() returns the text fields in view-tree order, so an index picks the same field only while
 * the current tab's layout holds. Tests that swap the stub's gift route restore it in a finally
 * block.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GiftCertificateActivityTest extends StubTestBase {
    private GiftCertificateActivity gifts;
    private String cookie;

    private void open(Intent intent) {
        gifts = Robolectric.buildActivity(GiftCertificateActivity.class, intent).setup().get();
    }

    private void admin() {
        cookie = signedIn("admin");
        open(new Intent());
        // Waiting for the synced message ensures the first list request has answered before a test
        // touches the screen.
        waitFor(() -> screen().contains("Bons synchronisés avec le site"));
    }

    private String screen() { return texts(gifts.getWindow().getDecorView()); }

    private void waitForText(String text) { waitFor(() -> screen().contains(text)); }

    private List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        gather(gifts.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Depth-first walk of the view tree; the order of the returned fields is the order the indices
     * in the tests rely on.
     */
    private static void gather(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) gather(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Every gift made this way carries the same percent effect of 20, and an empty expiry date is
     * sent as is.
     */
    private String giftCode(String title, String recipient, String expires) throws Exception {
        return ApiClient.post("/api/bons-cadeaux", cookie, new JSONObject().put("action", "create").put("title", title).put("benefit", "Une partie")
                .put("recipient", recipient).put("expires_at", expires).put("effect", new JSONObject().put("kind", "percent").put("value", 20)))
                .getJSONObject("gift").getString("code");
    }

    /** Signs an admin in, creates a gift and opens it on the screen; answers its code. */
    private String shownGift(String title, String expires) throws Exception {
        admin();
        String code = giftCode(title, "Ana", expires);
        lookUp(code);
        // The back link is shown only on a gift's detail view, so its presence means the lookup
        // has answered.
        waitFor(() -> find(gifts.getWindow().getDecorView(), "‹ Retour") != null);
        return code;
    }

    private JSONObject serverGift(String code) throws Exception { return ApiClient.get("/api/bons-cadeaux?code=" + code, cookie); }

    /**
     * Switches to the lookup tab first, where the code field is the first text field on screen.
     */
    private void lookUp(String value) {
        click(gifts, "Contrôler");
        fields().get(0).setText(value);
        click(gifts, "Consulter");
    }

    @Test public void listLoadsAndSearchFilters() throws Exception {
        admin();
        giftCode("Anniversaire Léa", "Léa", "");
        giftCode("Noël équipe", "Marc", "");
        click(gifts, "Mes bons");
        waitForText("Anniversaire Léa\nDisponible · Léa");
        assertTrue(screen().contains("Noël équipe\nDisponible · Marc"));
        // The search matches case-insensitively ("marc" finds Marc) and filters the loaded list
        // without a new request.
        fields().get(0).setText("marc");
        assertFalse(screen().contains("Anniversaire Léa"));
        assertTrue(screen().contains("Noël équipe"));
        fields().get(0).setText("personne");
        assertTrue(screen().contains("Aucun bon correspondant."));
        // A reply without the list is shown as an error, yet the next search still finds the gifts
        // loaded before it.
        stub.handle("/api/bons-cadeaux", exchange -> ApiClientTest.respond(exchange, 200, "application/json", "{}"));
        try {
            click(gifts, "Mes bons");
            waitForText("Erreur : Liste absente de la réponse serveur.");
            fields().get(0).setText("marc");
            assertTrue(screen().contains("Noël équipe"));
        } finally {
            stub.unhandle("/api/bons-cadeaux");
        }
    }

    @Test public void nonAdminSeesTheRefusalAndTheRetry() {
        signedIn("player");
        open(new Intent());
        waitForText("Échec : Accès réservé aux administrateurs du site.");
        assertNotNull(find(gifts.getWindow().getDecorView(), "Réessayer"));
        assertNull(find(gifts.getWindow().getDecorView(), "Créer"));
    }

    @Test public void createChecksTitleDateAndValueBeforeAnyRequest() throws Exception {
        admin();
        fields().get(0).setText("");
        click(gifts, "Créer le bon et son QR");
        assertTrue(screen().contains("Le titre et le cadeau sont obligatoires."));
        fields().get(0).setText("Bon");
        // A date that reads as AAAA-MM-JJ but does not exist, February 30, is refused like a
        // malformed one.
        fields().get(6).setText("2026-02-30");
        click(gifts, "Créer le bon et son QR");
        assertTrue(screen().contains("Date invalide : utilise AAAA-MM-JJ ou laisse vide."));
        fields().get(6).setText("");
        // 41 sits just above the 1 to 40 range stated by the message for this advantage.
        fields().get(7).setText("41");
        click(gifts, "Créer le bon et son QR");
        assertTrue(screen().contains("Valeur invalide pour cet avantage (1 à 40)."));
        // The empty server list and the absence of a pending-create entry show that no refused
        // form reached the network or was queued.
        assertEquals(0, ApiClient.get("/api/bons-cadeaux", cookie).getJSONArray("gifts").length());
        assertFalse(gifts.getSharedPreferences("up_gift_admin", 0).contains("pending_create"));
        fields().get(7).setText("2");
        click(gifts, "Créer le bon et son QR");
        waitForText("Bon créé et enregistré sur le site");
        JSONObject created = ApiClient.get("/api/bons-cadeaux", cookie).getJSONArray("gifts").getJSONObject(0);
        assertEquals("Bon", created.getString("title"));
        assertEquals(2, created.getJSONObject("effect").getInt("value"));
        assertTrue(screen().contains(created.getString("code")));
    }

    @Test public void failedCreateStaysPendingLockedAndIsResentWithTheSameRequestId() throws Exception {
        admin();
        List<String> requestIds = new ArrayList<>();
        stub.handle("/api/bons-cadeaux", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Keeps only the requestId value from the JSON body; if the body had no such key the
            // whole body would be stored and the length check below would fail.
            requestIds.add(body.replaceAll(".*\"requestId\":\"([^\"]+)\".*", "$1"));
            // The first attempt fails and every later one succeeds, so the pending creation has to
            // be confirmed exactly once.
            if (requestIds.size() == 1) ApiClientTest.respond(exchange, 503, "application/json", "{\"error\":\"Réseau indisponible\"}");
            else ApiClientTest.respond(exchange, 200, "application/json", "{\"gift\":{\"code\":\"UP-000000000000000000000001\",\"title\":\"Bon de Noël\",\"state\":\"active\"}}");
        });
        try {
            fields().get(0).setText("Bon de Noël");
            click(gifts, "Créer le bon et son QR");
            waitForText("Échec : Réseau indisponible");
            assertTrue(screen().contains("Création à confirmer"));
            // After the failure the form stays filled and locked, so the retried request cannot
            // differ from the first.
            assertFalse(fields().get(0).isEnabled());
            assertEquals("Bon de Noël", fields().get(0).getText().toString());
            click(gifts, "Confirmer cette création");
            waitForText("Bon créé et enregistré sur le site");
        } finally {
            stub.unhandle("/api/bons-cadeaux");
        }
        assertEquals(2, requestIds.size());
        // Both attempts carry the same 36-character id, which is what lets the server treat the
        // retry as the same creation.
        assertEquals(36, requestIds.get(0).length());
        assertEquals(requestIds.get(0), requestIds.get(1));
        // A confirmed creation removes the pending entry from the gift preferences.
        assertFalse(gifts.getSharedPreferences("up_gift_admin", 0).contains("pending_create"));
    }

    @Test public void lookupByCodeOrLinkAndInvalidCodesAreRefused() throws Exception {
        admin();
        String code = giftCode("Bon A", "Ana", "");
        // The code is given with surrounding spaces and a lowercased tail after its first three
        // characters, and is still found.
        lookUp("  UP-" + code.substring(3).toLowerCase() + " ");
        waitForText("Bon vérifié · aucune utilisation enregistrée par ce scan");
        assertTrue(screen().contains("Bon A\nDisponible\n"));
        click(gifts, "‹ Retour");
        lookUp("https://paintball-site.example/bon-cadeau?code=" + code);
        waitFor(() -> find(gifts.getWindow().getDecorView(), "‹ Retour") != null);
        assertTrue(screen().contains("Bon A\nDisponible\n"));
        click(gifts, "‹ Retour");
        lookUp("UP-123");
        assertTrue(screen().contains("Code ou lien de bon cadeau invalide."));
        // A gift link is accepted only from the site's own host; another host with a valid code is
        // refused like a short code.
        lookUp("https://elsewhere.example/bon-cadeau?code=" + code);
        assertTrue(screen().contains("Code ou lien de bon cadeau invalide."));
    }

    @Test public void scanResultOpensTheGiftAndCancelledScanDoesNothing() throws Exception {
        admin();
        String code = giftCode("Bon scanné", "Zoé", "");
        click(gifts, "Contrôler");
        click(gifts, "Scanner le QR");
        // The scan button starts an activity for a result with the scan action, and its result is
        // fed back by hand below.
        Intent scan = shadowOf(gifts).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A cancelled scan opens no gift.
        shadowOf(gifts).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertFalse(screen().contains("Bon scanné"));
        shadowOf(gifts).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://paintball-site.example/bon-cadeau?code=" + code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitForText("Bon scanné");
    }

    @Test public void giftShowsItsQrSharesAndCopiesItsLink() throws Exception {
        String code = shownGift("Bon QR", "");
        assertTrue(screen().contains("Bon QR\nDisponible\n"));
        ImageView qr = find(gifts.getWindow().getDecorView(), ImageView.class);
        assertEquals("QR code du bon cadeau " + code, qr.getContentDescription());
        // The QR image is a bitmap 640 pixels wide, and its description names the gift's code.
        assertEquals(640, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        String link = "https://paintball-site.example/bon-cadeau?code=" + code;
        click(gifts, "Partager le bon");
        Intent chooser = shadowOf(gifts).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped send intent carries a text ending with the gift
        // link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        click(gifts, "Copier le lien");
        assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void singleUseNeedsTheCheckboxAndTheDialog() throws Exception {
        String code = shownGift("Bon unique", "");
        click(gifts, "Valider l’utilisation unique");
        assertTrue(screen().contains("Confirme la remise et les conditions avant de valider."));
        // Without the confirmation box ticked no dialog opens and only the reminder is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        find(gifts.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        click(gifts, "Valider l’utilisation unique");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText("Utilisé");
        // Only after the dialog's positive button does the server mark the gift redeemed, and the
        // validate button then disappears.
        assertEquals("redeemed", serverGift(code).getString("state"));
        assertNull(find(gifts.getWindow().getDecorView(), "Valider l’utilisation unique"));
    }

    @Test public void cancelKeepsTheReason() throws Exception {
        String code = shownGift("Bon annulé", "");
        click(gifts, "Annuler ce bon");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The reason typed in the dialog's own field is what the server stores with the cancelled
        // gift.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Client remboursé");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText("Annulé");
        JSONObject gift = serverGift(code);
        assertEquals("cancelled", gift.getString("state"));
        assertEquals("Client remboursé", gift.getString("reason"));
    }

    @Test public void advantageChangeIsSavedAndTheGiftReloaded() throws Exception {
        String code = shownGift("Bon modifié", "");
        click(gifts, "Modifier l’avantage de réservation");
        // The test expects spinner position 2 to store an effect of kind amount, here with value
        // 35.
        find(gifts.getWindow().getDecorView(), Spinner.class).setSelection(2);
        fields().get(0).setText("35");
        click(gifts, "Enregistrer");
        waitForText("Bon vérifié");
        JSONObject effect = serverGift(code).getJSONObject("effect");
        assertEquals("amount", effect.getString("kind"));
        assertEquals(35, effect.getInt("value"));
        assertTrue(screen().contains("Bon modifié"));
    }

    @Test public void giftPastItsDateShowsExpiredWithNoAction() throws Exception {
        String code = shownGift("Bon ancien", "2020-01-31");
        assertTrue(screen().contains("Bon ancien\nExpiré\n"));
        // The expired label is shown while the server state is still active, and no redeem, edit
        // or cancel action is offered.
        assertEquals("active", serverGift(code).getString("state"));
        for (String action : new String[]{"Valider l’utilisation unique", "Modifier l’avantage de réservation", "Annuler ce bon"}) {
            assertNull(action, find(gifts.getWindow().getDecorView(), action));
        }
    }

    @Test public void giftCodeExtraOpensItsGiftOnce() throws Exception {
        cookie = signedIn("admin");
        String code = giftCode("Bon lien", "Ana", "");
        open(new Intent().putExtra("giftCode", code));
        waitForText("Bon vérifié · aucune utilisation enregistrée par ce scan");
        assertTrue(screen().contains("Bon lien"));
        // The extra is removed once used, so the gift is not opened again; after switching to the
        // list the lookup result is gone.
        assertFalse(gifts.getIntent().hasExtra("giftCode"));
        click(gifts, "Mes bons");
        waitForText("Bons synchronisés avec le site");
        assertFalse(screen().contains("Bon vérifié"));
    }
}
