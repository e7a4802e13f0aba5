/*
 * Runs an admin screen for gift certificates with three tabs (create, list, check) plus a detail
 * view, all rebuilt from scratch by render() whenever the tab, the selected gift or the data
 * changes. Every server call goes through request(), which runs the work on one background thread
 * and applies the result on the UI thread only if the call is still the latest one. The shared
 * flags busy, authorized, tab and selected decide what render() shows. A creation payload is saved
 * to private preferences before it is sent, so after a failed or interrupted send the same
 * payload, with the same requestId, is offered again instead of building a new one.
 */
package com.seltavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Administration des bons cadeaux depuis l’application Android.
 *
 * Les appels passent par /api/bons-cadeaux. La consultation par QR ne valide
 * jamais le bon : l’utilisation unique reste une action volontaire avec
 * confirmation explicite.
 */
public final class GiftCertificateActivity extends Activity {
    /**
     * Single-thread executor, so background calls run one after another in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Private preferences that hold the unsent creation payload under "pending_create".
     */
    private SharedPreferences drafts;
    private LinearLayout root;
    private LinearLayout tabs;
    private LinearLayout body;
    private TextView status;
    /**
     * Last list received from the server; filtered locally by listForm() without a new request.
     */
    private JSONArray gifts = new JSONArray();
    /**
     * Gift shown in the detail view; when non-null, render() shows it whatever the current tab.
     */
    private JSONObject selected;
    /**
     * Creation payload waiting for server confirmation, including its requestId; restored from
     * drafts on startup and cleared only after success or an explicit new draft.
     */
    private JSONObject pendingCreate;
    /**
     * Inputs of the form on screen, keyed by payload name; emptied on each rebuild, so a value
     * must be read before render() runs again.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Server codes for the benefit kind; their order must match the spinner labels in
     * effectForm(), because the selected position is used as the index into this array.
     */
    private final String[] kinds = {"free_players", "three_plus_one", "amount", "percent", "custom"};
    private Spinner kind;
    private CheckBox equipment;
    private int tab;
    /**
     * Incremented for each request and on destroy; a callback whose token no longer matches is
     * dropped.
     */
    private int generation;
    /**
     * True while a request is in flight; buttons ignore clicks and request() refuses new calls
     * until the callback runs.
     */
    private boolean busy;
    /**
     * Set only after the first successful list load; until then render() draws nothing.
     */
    private boolean authorized;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppUiPrefs.applyWindow(this);
        drafts = getSharedPreferences("up_gift_admin", MODE_PRIVATE);
        // A corrupt saved payload is ignored, which leaves pendingCreate null and gives an empty
        // draft.
        try { String raw = drafts.getString("pending_create", ""); if (!raw.isEmpty()) pendingCreate = new JSONObject(raw); }
        catch (Exception ignored) {}

        root = column();
        root.setPadding(dp(18), dp(14), dp(18), dp(12));
        root.setBackgroundColor(AppUiPrefs.bg(this));
        // Leaving is blocked while a request is in flight.
        root.addView(button("‹ Administration", () -> { if (!busy) finish(); }));
        root.addView(text("Bons cadeaux", 28, true));
        root.addView(text("Unité Paintball · Création, partage et contrôle", 14, false));
        status = text("Vérification de l’accès administrateur…", 14, false);
        root.addView(status);
        tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(tabs);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = column();
        scroll.addView(body);
        // Weight 1 with height 0 lets the scroll area take all the height left below the header
        // and tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        AppUiPrefs.applySafeArea(root);
        // The first load also acts as the access check: render() stays inert until it succeeds.
        loadList();
    }

    /**
     * Converts dp to pixels and rounds; with density 2.0, dp(18) gives 36.
     */
    private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column(){ LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, int sp, boolean strong){ TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(strong ? AppUiPrefs.text(this) : AppUiPrefs.muted(this)); view.setPadding(0, dp(6), 0, dp(8)); if (strong) view.setTypeface(null, android.graphics.Typeface.BOLD); return view; }
    /**
     * The click handler checks busy itself, so every button built here is inert while a request is
     * pending.
     */
    private Button button(String value, Runnable action){ Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(AppUiPrefs.primaryText(this)); GradientDrawable drawable = new GradientDrawable(); drawable.setColor(AppUiPrefs.primary(this)); drawable.setCornerRadius(dp(14)); button.setBackground(drawable); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(6), 0, dp(8)); button.setLayoutParams(params); button.setMinHeight(dp(48)); button.setOnClickListener(view -> { if (!busy) action.run(); }); return button; }
    /**
     * Adds itself to body as it is built, so callers only fill it.
     */
    private LinearLayout card(){ LinearLayout layout = column(); layout.setPadding(dp(16), dp(12), dp(16), dp(12)); GradientDrawable drawable = new GradientDrawable(); drawable.setColor(AppUiPrefs.card(this)); drawable.setCornerRadius(dp(20)); drawable.setStroke(dp(1), AppUiPrefs.stroke(this)); layout.setBackground(drawable); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, dp(12)); layout.setLayoutParams(params); body.addView(layout); return layout; }
    /**
     * A null key keeps the input out of fields; the search and code boxes are read directly
     * instead.
     */
    private EditText field(LinearLayout parent, String key, String label, String value, int limit){ parent.addView(text(label, 14, true)); EditText edit = new EditText(this); edit.setTextColor(AppUiPrefs.text(this)); edit.setHintTextColor(AppUiPrefs.muted(this)); edit.setTextSize(16); edit.setText(value); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); parent.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); if (key != null) fields.put(key, edit); return edit; }

    /**
     * The "Mes bons" tab reloads from the server, while the other tabs only redraw; each tab
     * clears the selection. Inactive tabs are dimmed to 0.65 alpha.
     */
    private void showTabs(){ tabs.removeAllViews(); String[] labels = {"Créer", "Mes bons", "Contrôler"}; for (int index = 0; index < labels.length; index++) { int current = index; Button button = button(labels[index], () -> { tab = current; selected = null; if (current == 1) loadList(); else render(); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(dp(2), dp(6), dp(2), dp(6)); button.setLayoutParams(params); button.setAlpha(tab == index ? 1f : 0.65f); tabs.addView(button); } }
    private void render(){ if (!authorized) return; showTabs(); body.removeAllViews(); fields.clear(); if (selected != null) showGift(selected); else if (tab == 0) createForm(); else if (tab == 1) listForm(); else controlForm(); }

    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void run(JSONObject data) throws Exception; }
    /**
     * Sets busy and takes a new token before starting the work. On the UI thread, busy is reset
     * before done runs, which lets a callback start the next request itself, as lookup() does
     * after a save. An exception from the work shows "Échec", and one from the callback shows
     * "Erreur". A stale or late result returns before busy is touched.
     */
    private void request(String message, Work work, Done done){ if (busy) return; busy = true; status.setText(message); int token = ++generation; io.execute(() -> { JSONObject data = null; Exception error = null; try { data = work.run(); } catch (Exception exception) { error = exception; } JSONObject finalData = data; Exception finalError = error; runOnUiThread(() -> { if (isFinishing() || isDestroyed() || token != generation) return; busy = false; if (finalError != null) status.setText("Échec : " + finalError.getMessage()); else try { done.run(finalData); } catch (Exception exception) { status.setText("Erreur : " + exception.getMessage()); } }); }); }
    /**
     * Called inside the work lambdas, so the session token is read on the background thread when
     * each call runs.
     */
    private String token(){ return new SessionStore(this).token(); }

    /**
     * A reply without "gifts" is treated as a failure, so authorized stays false. A giftCode extra
     * is removed before the lookup so that later reloads do not open it again. The "Réessayer"
     * button is drawn right away while the call is pending; a successful render() replaces it, and
     * after a failure it stays for a manual retry.
     */
    private void loadList(){ request("Chargement des bons…", () -> ApiClient.get("/api/bons-cadeaux", token()), data -> { JSONArray list = data.optJSONArray("gifts"); if (list == null) throw new IllegalStateException("Liste absente de la réponse serveur."); gifts = list; authorized = true; status.setText("Bons synchronisés avec le site"); render(); String code = getIntent().getStringExtra("giftCode"); if (code != null) { getIntent().removeExtra("giftCode"); tab = 2; lookup(code); } }); if (!authorized) { body.removeAllViews(); body.addView(button("Réessayer", this::loadList)); } }

    /**
     * Without a pending payload, an empty object makes every field fall back to its default.
     */
    private JSONObject draft(){ return pendingCreate == null ? new JSONObject() : pendingCreate; }
    /**
     * When a payload is pending, the form is filled from it and locked, so the confirm button
     * resends exactly what was saved. Starting over requires confirming a dialog, because the
     * earlier send may have reached the server.
     */
    private void createForm(){ LinearLayout card = card(); card.addView(text("Créer un bon personnalisé", 21, true)); if (pendingCreate != null) card.addView(text("Création à confirmer : les mêmes données seront renvoyées pour éviter un doublon. Consulte aussi Mes bons.", 14, false)); JSONObject values = draft(); field(card, "title", "Titre *", values.optString("title", "Une partie offerte"), 120); field(card, "benefit", "Cadeau / avantage *", values.optString("benefit", "Une partie de paintball pour 1 personne"), 1200); field(card, "recipient", "Destinataire", values.optString("recipient"), 120); field(card, "sender", "Offert par", values.optString("sender"), 120); field(card, "message", "Message personnel", values.optString("message"), 600); field(card, "conditions", "Conditions d’utilisation", values.optString("conditions", "Sur réservation, selon disponibilités. Bon à usage unique."), 1200); field(card, "expires_at", "Valable jusqu’au (AAAA-MM-JJ, vide = sans expiration)", values.optString("expires_at"), 10); effectForm(card, values.optJSONObject("effect")); card.addView(text("Le QR ouvre le bon sur le site et permet au bénéficiaire de réserver avec son avantage. Un scan de contrôle ne consomme pas le bon.", 14, false)); if (pendingCreate != null) setEditable(card, false); card.addView(button(pendingCreate == null ? "Créer le bon et son QR" : "Confirmer cette création", this::createGift)); if (pendingCreate != null) card.addView(button("Nouveau brouillon", () -> new AlertDialog.Builder(this).setTitle("Vérifier avant de recommencer").setMessage("Le bon précédent a peut-être été créé malgré l’erreur réseau. Consulte Mes bons pour éviter de créer deux cadeaux.").setNegativeButton("Retour", null).setPositiveButton("Nouveau brouillon", (dialog, ignored) -> { clearPending(); render(); }).show())); }
    /**
     * Only direct children are checked; effectForm() adds its spinner, checkbox and inputs
     * straight into the same card, so they are locked too, while buttons stay active.
     */
    private void setEditable(LinearLayout layout, boolean editable){ for (int index = 0; index < layout.getChildCount(); index++) { View child = layout.getChildAt(index); if (child instanceof EditText || child instanceof Spinner || child instanceof CheckBox) child.setEnabled(editable); } }
    /**
     * An unknown or missing kind gives indexOf -1, which Math.max turns into position 0
     * (free_players). The value defaults to 1 and is limited to six digits.
     */
    private void effectForm(LinearLayout layout, JSONObject active){ JSONObject source = active == null ? new JSONObject() : active; layout.addView(text("Avantage appliqué à la réservation", 16, true)); kind = new Spinner(this); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Personne(s) offerte(s)", "3 parties achetées, 1 offerte (4 personnes)", "Réduction en euros", "Réduction en %", "Cadeau personnalisé (contrôle manuel)"}); kind.setAdapter(adapter); int selection = Arrays.asList(kinds).indexOf(source.optString("kind", "free_players")); kind.setSelection(Math.max(0, selection)); layout.addView(kind); EditText value = field(layout, "value", "Valeur : personnes, euros ou pourcentage", String.valueOf(source.optInt("value", 1)), 6); value.setInputType(InputType.TYPE_CLASS_NUMBER); equipment = new CheckBox(this); equipment.setText("Équipement inclus pour la personne offerte"); equipment.setTextColor(AppUiPrefs.text(this)); equipment.setChecked(source.optBoolean("equipment")); layout.addView(equipment); field(layout, "offerCode", "Code de formule concernée (facultatif)", source.optString("offerCode"), 80); layout.addView(text("Sans code de formule, toutes les formules compatibles sont acceptées. L’offre 3 + 1 nécessite une réservation de 4 personnes minimum.", 13, false)); }
    /**
     * For custom and three_plus_one the typed value is ignored and 0 is sent. Otherwise the text
     * is parsed, so "15" with "amount" gives value 15, and an empty box throws
     * NumberFormatException, whose message createGift() or editEffect() shows. Any exception from
     * validateEffect stops the save in the same way.
     */
    private JSONObject effect() throws Exception { String value = kinds[kind.getSelectedItemPosition()]; int amount = 0; if (!"custom".equals(value) && !"three_plus_one".equals(value)) amount = Integer.parseInt(fields.get("value").getText().toString().trim()); GiftCertificatePolicy.validateEffect(value, amount); return new JSONObject().put("kind", value).put("value", amount).put("equipment", equipment.isChecked()).put("offerCode", fields.get("offerCode").getText().toString().trim()); }
    /**
     * Reads every input and validates before pendingCreate is set, so a rejected form leaves no
     * pending payload. commit() writes synchronously, so the requestId is stored before the post.
     * render() then redraws the locked form, which is why the inputs are read first. The payload
     * is copied so the request carries a fixed snapshot. On success the server's "gift" becomes
     * the detail view.
     */
    private void createGift(){ try { if (pendingCreate == null) { JSONObject value = new JSONObject().put("action", "create").put("requestId", UUID.randomUUID().toString()); String[] keys = {"title", "benefit", "recipient", "sender", "message", "conditions", "expires_at"}; for (String key : keys) value.put(key, fields.get(key).getText().toString().trim()); if (value.getString("title").isEmpty() || value.getString("benefit").isEmpty()) throw new IllegalArgumentException("Le titre et le cadeau sont obligatoires."); GiftCertificatePolicy.validateDate(value.getString("expires_at")); value.put("effect", effect()); pendingCreate = value; drafts.edit().putString("pending_create", value.toString()).commit(); render(); } JSONObject payload = new JSONObject(pendingCreate.toString()); request("Création du bon…", () -> ApiClient.post("/api/bons-cadeaux", token(), payload), data -> { selected = data.getJSONObject("gift"); clearPending(); status.setText("Bon créé et enregistré sur le site"); render(); }); } catch (Exception exception) { status.setText(exception.getMessage()); } }
    private void clearPending(){ pendingCreate = null; drafts.edit().remove("pending_create").commit(); }

    /**
     * Matching is a lowercase substring test on title, code and recipient joined by spaces; an
     * empty search matches every gift. Each keystroke rebuilds the result list, and each button
     * captures its own gift object for the detail view.
     */
    private void listForm(){ LinearLayout card = card(); card.addView(text("Mes bons cadeaux", 21, true)); EditText search = field(card, null, "Rechercher (titre, code, destinataire)", "", 120); LinearLayout result = column(); card.addView(result); Runnable filter = () -> { result.removeAllViews(); String needle = search.getText().toString().toLowerCase(Locale.ROOT); int count = 0; for (int index = 0; index < gifts.length(); index++) { JSONObject gift = gifts.optJSONObject(index); if (gift == null) continue; String blob = (gift.optString("title") + " " + gift.optString("code") + " " + gift.optString("recipient")).toLowerCase(Locale.ROOT); if (!blob.contains(needle)) continue; count++; result.addView(button(gift.optString("title") + "\n" + stateLabel(gift) + " · " + gift.optString("recipient"), () -> { selected = gift; render(); })); } if (count == 0) result.addView(text("Aucun bon correspondant.", 15, false)); }; search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s, int a, int b, int c){} public void onTextChanged(CharSequence s, int a, int b, int c){ filter.run(); } public void afterTextChanged(Editable s){} }); filter.run(); card.addView(button("Actualiser", this::loadList)); }

    /**
     * Last accepted code, used to prefill the control form after a redraw.
     */
    private String scanInput = "";
    /**
     * Both paths end in lookup(); the scan result comes back through onActivityResult().
     */
    private void controlForm(){ LinearLayout card = card(); card.addView(text("Contrôler un bon", 21, true)); card.addView(text("Scanne le QR ou colle le code. La consultation n’utilise pas le bon.", 15, false)); EditText manual = field(card, null, "Code ou lien du bon", scanInput, 500); manual.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); card.addView(button("Consulter", () -> lookup(manual.getText().toString()))); card.addView(button("Scanner le QR", () -> { IntentIntegrator integrator = new IntentIntegrator(this); integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE); integrator.setPrompt("Scanner un bon cadeau Unité Paintball"); integrator.setBeepEnabled(true); integrator.setOrientationLocked(true); integrator.initiateScan(); })); }
    /**
     * An input from which no code can be extracted is rejected before any request. The code is
     * URL-encoded into the query. Unlike creation, the whole reply becomes the selected gift.
     */
    private void lookup(String raw){ String code = GiftCertificatePolicy.code(raw, "https://paintball-site.example"); if (code.isEmpty()) { status.setText("Code ou lien de bon cadeau invalide."); return; } scanInput = code; request("Vérification du bon…", () -> ApiClient.get("/api/bons-cadeaux?code=" + URLEncoder.encode(code, "UTF-8"), token()), data -> { selected = data; status.setText("Bon vérifié · aucune utilisation enregistrée par ce scan"); render(); }); }

    /**
     * Falls back from "state" to "status". Expiry is checked only for active gifts: ISO yyyy-MM-dd
     * strings sort in date order, so a date earlier than today in the Europe/Paris zone compares
     * below it and gives "expired". A reserved gift past its date keeps "reserved".
     */
    private String state(JSONObject gift){ String value = gift.optString("state", gift.optString("status")); String expires = gift.optString("expires_at", ""); if ("active".equals(value) && !expires.isEmpty()) { String today = LocalDate.now(ZoneId.of("Europe/Paris")).toString(); if (expires.compareTo(today) < 0) return "expired"; } return value; }
    /**
     * Any state outside the five known ones, including an empty one, shows "À vérifier".
     */
    private String stateLabel(JSONObject gift){ switch(state(gift)){case "active":return "Disponible"; case "reserved":return "Réservé"; case "redeemed":return "Utilisé"; case "cancelled":return "Annulé"; case "expired":return "Expiré"; default:return "À vérifier";} }
    /**
     * Only non-empty detail fields are listed. The QR is a 640×640 matrix with a 4-module margin,
     * copied row by row into a pixel array at index y*640+x. If encoding fails, a message takes
     * the place of the image. Redemption is offered for active or reserved gifts and needs both
     * the checkbox and a dialog. Editing and cancelling are offered only for active gifts.
     */
    private void showGift(JSONObject gift){ LinearLayout card = card(); card.addView(button("‹ Retour", () -> { selected = null; render(); })); card.addView(text(gift.optString("title"), 25, true)); card.addView(text(stateLabel(gift), 18, true)); card.addView(text(gift.optString("benefit"), 18, false)); String[][] fieldsToShow = {{"recipient","Pour"},{"sender","Offert par"},{"message","Message"},{"conditions","Conditions"},{"expires_at","Expiration"}}; for(String[] item:fieldsToShow){ String value=gift.optString(item[0],""); if(!value.isEmpty()) card.addView(text(item[1]+" : "+value,15,false)); } String code=gift.optString("code"); String url="https://paintball-site.example/bon-cadeau?code="+code; card.addView(text(code,16,true)); try{Map<EncodeHintType,Object> hints=new EnumMap<>(EncodeHintType.class);hints.put(EncodeHintType.MARGIN,4);BitMatrix matrix=new MultiFormatWriter().encode(url,BarcodeFormat.QR_CODE,640,640,hints);Bitmap bitmap=Bitmap.createBitmap(640,640,Bitmap.Config.RGB_565);int[] pixels=new int[640*640];for(int y=0;y<640;y++)for(int x=0;x<640;x++)pixels[y*640+x]=matrix.get(x,y)?Color.BLACK:Color.WHITE;bitmap.setPixels(pixels,0,640,0,0,640,640);ImageView image=new ImageView(this);image.setImageBitmap(bitmap);image.setContentDescription("QR code du bon cadeau "+code);image.setAdjustViewBounds(true);card.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(280)));}catch(Exception exception){card.addView(text("QR indisponible : "+exception.getMessage(),14,false));} card.addView(button("Partager le bon", () -> { Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT, gift.optString("title")+"\n"+gift.optString("benefit")+"\n"+url); startActivity(Intent.createChooser(share,"Partager le bon cadeau")); })); card.addView(button("Copier le lien", () -> { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Bon cadeau",url)); status.setText("Lien copié"); })); String giftState=state(gift); if("active".equals(giftState)||"reserved".equals(giftState)){ CheckBox confirm=new CheckBox(this); confirm.setText("J’ai remis le cadeau et vérifié toutes les conditions."); confirm.setTextColor(AppUiPrefs.text(this)); card.addView(confirm); card.addView(button("Valider l’utilisation unique", () -> { if(!confirm.isChecked()){status.setText("Confirme la remise et les conditions avant de valider.");return;} new AlertDialog.Builder(this).setTitle("Utiliser ce bon ?").setMessage("Cette validation est définitive. Le bon ne pourra plus être utilisé.").setNegativeButton("Retour",null).setPositiveButton("Valider",(ignored,value)->mutate("redeem",code,"")).show(); })); } if("active".equals(giftState)){ card.addView(button("Modifier l’avantage de réservation", () -> editEffect(gift))); card.addView(button("Annuler ce bon", () -> { EditText reason=new EditText(this); reason.setHint("Motif de l’annulation"); new AlertDialog.Builder(this).setTitle("Annuler définitivement ce bon ?").setView(reason).setNegativeButton("Retour",null).setPositiveButton("Annuler le bon",(ignored,value)->mutate("cancel",code,reason.getText().toString())).show(); })); } card.addView(button("Actualiser ce bon", () -> lookup(code))); }
    /**
     * Builds its card directly instead of through render(), after clearing fields so effect()
     * reads only this form. "Retour" calls render(), which shows the still-selected gift again. A
     * successful save refetches the gift with lookup().
     */
    private void editEffect(JSONObject gift){ body.removeAllViews(); fields.clear(); LinearLayout card=card(); card.addView(text("Modifier l’avantage",22,true)); effectForm(card,gift.optJSONObject("effect")); card.addView(button("Enregistrer", () -> { try{JSONObject payload=new JSONObject().put("action","configure").put("code",gift.getString("code")).put("effect",effect()); request("Enregistrement…", () -> ApiClient.post("/api/bons-cadeaux", token(), payload), data -> { status.setText("Avantage enregistré"); lookup(gift.getString("code")); });}catch(Exception exception){status.setText(exception.getMessage());}})); card.addView(button("Retour", this::render)); }
    /**
     * Always sends confirm=true; redemption passes an empty reason. After success the gift is
     * refetched so the new state is shown.
     */
    private void mutate(String action,String code,String reason){ try{JSONObject payload=new JSONObject().put("action",action).put("code",code).put("confirm",true).put("reason",reason); request("Validation sur le serveur…", () -> ApiClient.post("/api/bons-cadeaux", token(), payload), data -> { status.setText("Action enregistrée"); lookup(code); });}catch(Exception exception){status.setText(exception.getMessage());}}

    /**
     * A null result means the request was not the scanner's and goes to super. Null contents mean
     * the scan was cancelled, so nothing happens. Otherwise the control tab is set so that
     * "Retour" from the details leads back to it.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){ IntentResult result=IntentIntegrator.parseActivityResult(requestCode,resultCode,data); if(result!=null){ if(result.getContents()!=null){tab=2;lookup(result.getContents());} return;} super.onActivityResult(requestCode,resultCode,data);} 
    /**
     * Bumping generation makes any pending callback stop early. shutdownNow stops the executor
     * from accepting work and interrupts the running task.
     */
    @Override protected void onDestroy(){ generation++; io.shutdownNow(); super.onDestroy(); }
}
