/*
 * Shows and edits the signed-in player's avatar, using the account's avatar snapshot fetched from
 * "/api/avatar" on a single background thread. Each successful fetch is cached in
 * SharedPreferences under a per-token key, so a failed fetch can still show the last copy in
 * read-only mode. adopt stores the snapshot and its body and loadout objects, then render rebuilds
 * the whole screen; renderItems rebuilds only the catalog list from the current filter fields.
 * Item taps preview a copy of the loadout, equip and remove buttons change the loadout in place,
 * and post sends body, loadout and profile version back, adopting the reply. The working flag
 * makes every button() ignore clicks while a request is in flight.
 */
package com.seltavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AvatarActivity extends Activity {
    /**
     * SLOTS and NAMES are parallel arrays of 16 entries: the slot spinner shows NAMES[i] and
     * stores SLOTS[i], so both must change together.
     */
    private static final String[] SLOTS={"body","boots","pants","gloves","top","vest","outfit","face","hair","beard","eyes","mask","head","accessory","effect","crest"};
    private static final String[] NAMES={"Corps","Chaussures","Pantalon","Gants","Maillot","Protection","Tenue complète","Visage","Cheveux","Barbe","Yeux","Masque","Couvre-chef","Accessoire","Effet","Blason"};
    /**
     * Parallel to RARITY_NAMES; the empty string at index 0 means "no rarity filter" in
     * renderItems.
     */
    private static final String[] RARITIES={"","common","rare","epic","legendary","supreme"};
    private static final String[] RARITY_NAMES={"Toutes raretés","Commun","Rare","Épique","Légendaire","Suprême"};
    /**
     * Keys the cache by session token, so each token has its own cached snapshot; a token whose
     * hashCode is 255 gives "avatar-ff", and a hashCode of -1 gives "avatar-ffffffff".
     */
    private String cacheKey(){
        return "avatar-"+Integer.toHexString(session.token().hashCode());
    }
    /**
     * One thread runs fetches and saves in submission order; onDestroy shuts it down.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    private SessionStore session;
    private LinearLayout root,list;
    private TextView status,wallet;
    private WebView preview;
    /**
     * snapshot is the full server reply; body and loadout are its profile sub-objects, edited in
     * place and sent as-is by post.
     */
    private JSONObject snapshot,body,loadout;
    /**
     * Filter state lives in fields so render can restore each spinner's selection; empty rarity or
     * collection means no filter.
     */
    private String slot="top",rarity="",collection="";
    /**
     * offline is set when the last refresh failed and makes post refuse to send.
     */
    private boolean ownedOnly=false,newOnly=false,offline=false,working=false;

    /**
     * True once the preview page has been loaded into the current WebView.
     */
    private boolean previewHtmlLoaded=false;
    private int previewSeq=0;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        session=new SessionStore(this);
        ScrollView scroll=new ScrollView(this);
        root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28,28,28,42);
        root.setBackgroundColor(NeonPalette.BG);
        scroll.addView(root);
        setContentView(scroll);
        status=text("Chargement du dressing…",16);
        root.addView(status);


        // Until the first reply or cache fallback arrives, only the loading status is on screen.
        refresh();

    }
    private TextView text(String value,int size){TextView v=new TextView(this);v.setText(value);v.setTextSize(size);v.setTextColor(NeonPalette.TEXT);v.setPadding(4,12,4,12);return v;}
    /**
     * The click is dropped while working is true, so tapping again during a save or reload does
     * nothing.
     */
    private Button button(String label,Runnable action){Button b=new Button(this);b.setText(label);b.setTextSize(15);b.setAllCaps(false);b.setTextColor(NeonPalette.BG_DEEP);b.setPadding(18,14,18,14);GradientDrawable d=new GradientDrawable();d.setColor(NeonPalette.CYAN);d.setCornerRadius(24);d.setStroke(2,NeonPalette.CYAN_BRIGHT);b.setBackground(d);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,8,0,8);b.setLayoutParams(p);b.setOnClickListener(v->{if(!working)action.run();});return b;}
    /**
     * On success the raw reply is cached before adopting it. On any failure the cached copy is
     * adopted if present (a corrupt copy is ignored), and the status set afterwards replaces the
     * one render just wrote, showing the error message.
     */
    private void refresh(){working=true;io.execute(()->{try{JSONObject response=ApiClient.get("/api/avatar",session.token());getSharedPreferences("avatar-cache",MODE_PRIVATE).edit().putString(cacheKey(),response.toString()).apply();runOnUiThread(()->{offline=false;working=false;adopt(response);});}catch(Exception e){String cached=getSharedPreferences("avatar-cache",MODE_PRIVATE).getString(cacheKey(),"");runOnUiThread(()->{working=false;offline=true;try{if(!cached.isEmpty())adopt(new JSONObject(cached));}catch(Exception ignored){} status.setText("Hors ligne · lecture seule. "+e.getMessage());});}});}
    /**
     * A missing or null profile, body or loadout becomes an empty object, so later code can read
     * and put keys without null checks.
     */
    private void adopt(JSONObject value){snapshot=value;JSONObject p=value.optJSONObject("profile");body=p==null?new JSONObject():p.optJSONObject("body");loadout=p==null?new JSONObject():p.optJSONObject("loadout");if(body==null)body=new JSONObject();if(loadout==null)loadout=new JSONObject();render();}
    /**
     * Every render starts from an empty root and destroys the previous WebView before a new one is
     * created.
     */
    private void render(){root.removeAllViews();if(preview!=null){preview.destroy();preview=null;}root.addView(button("‹ Retour au profil",()->finish()));root.addView(text("MON AVATAR UNITÉ",28));root.addView(text("Personnalise ton joueur · objets et droits chargés depuis le compte",14));
root.addView(button("ARMURERIE 3D · COSTUMES",()->startActivity(new Intent(this,SoldierActivity.class))));
// Missing currency fields show as 0 through optInt; a missing wallet object shows a placeholder
// line instead.
status=text(offline?"Hors ligne · lecture seule":"Inventaire chargé depuis le compte",14);root.addView(status);JSONObject w=snapshot.optJSONObject("wallet");wallet=text(w==null?"Monnaies indisponibles":"Points Unité "+w.optInt("points")+" · Argent "+w.optInt("silver")+" · Or "+w.optInt("gold")+" · Diamants "+w.optInt("diamonds")+"\nMonnaies de jeu, sans valeur monétaire réelle.",14);root.addView(wallet);
 // Without a profile only the create button is shown and no preview or catalog is built.
 if(snapshot.isNull("profile")){root.addView(button("CRÉER · TENUE GRATUITE",()->post("create")));return;}
 // A fresh WebView needs its page loaded again.
 previewHtmlLoaded=false;
 // JavaScript is needed for the model viewer page; file and content URL access stay off.
 preview=new WebView(this);preview.getSettings().setJavaScriptEnabled(true);preview.getSettings().setAllowFileAccess(false);preview.getSettings().setAllowContentAccess(false);preview.setBackgroundColor(Color.TRANSPARENT);
 // Every page request passes through avatarAssetResponse; a null result lets the WebView load it
 // normally.
 preview.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView viewer,WebResourceRequest request){return avatarAssetResponse(request.getUrl());}});
 GradientDrawable previewBg=new GradientDrawable();previewBg.setColor(NeonPalette.SURFACE);previewBg.setCornerRadius(30);previewBg.setStroke(2,NeonPalette.STROKE);preview.setBackground(previewBg);LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,680);wp.setMargins(0,14,0,18);root.addView(preview,wp);requestPreview(loadout);
 if(!snapshot.optString("photoUrl","").isEmpty())root.addView(text("Votre photo personnelle reste prioritaire sur le profil.",13));
 root.addView(button("ENREGISTRER",()->post("save")));root.addView(button("RECHARGER DEPUIS LE SERVEUR",this::refresh));root.addView(text("Morphologie · réglages masqués jusqu’à prise en charge du modèle 3D",13));root.addView(text("Couleurs personnalisées · masquées jusqu’à leur rendu réel dans le modèle 3D",13));
 // index falls back to 0 for unknown values; with the default slot "top" the spinner opens on
 // index 4, "Maillot".
 Spinner slots=spinner(NAMES);slots.setSelection(index(SLOTS,slot));slots.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int i,long id){slot=SLOTS[i];renderItems();}public void onNothingSelected(AdapterView<?> a){} });root.addView(slots);
 Spinner rarities=spinner(RARITY_NAMES);rarities.setSelection(index(RARITIES,rarity));rarities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int i,long id){rarity=RARITIES[i];renderItems();}public void onNothingSelected(AdapterView<?> a){} });root.addView(rarities);
 // ids[0] is "" so the first entry means all collections and catalog entries sit one index higher;
 // a null collection entry gets an empty id, which also acts as no filter.
 JSONArray collections=snapshot.optJSONArray("collections");if(collections!=null){String[] ids=new String[collections.length()+1],names=new String[collections.length()+1];ids[0]="";names[0]="Toutes collections";for(int i=0;i<collections.length();i++){JSONObject o=collections.optJSONObject(i);ids[i+1]=o==null?"":o.optString("id");names[i+1]=o==null?"":o.optString("name");}Spinner s=spinner(names);s.setSelection(index(ids,collection));s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int i,long id){collection=ids[i];renderItems();}public void onNothingSelected(AdapterView<?> a){} });root.addView(s);}
 CheckBox n=new CheckBox(this);n.setText("Nouveaux objets");n.setTextColor(NeonPalette.TEXT);n.setChecked(newOnly);n.setOnCheckedChangeListener((a,b)->{newOnly=b;renderItems();});root.addView(n);
 CheckBox o=new CheckBox(this);o.setText("Objets possédés uniquement");o.setTextColor(NeonPalette.TEXT);o.setChecked(ownedOnly);o.setOnCheckedChangeListener((a,b)->{ownedOnly=b;renderItems();});root.addView(o);
 // Only changes the local loadout; nothing reaches the server until ENREGISTRER.
 root.addView(button("RETIRER CE SLOT",()->{loadout.remove(slot);requestPreview(loadout);renderItems();}));
 list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);root.addView(list);renderItems();
}
 /**
  * Returns 0, the first option, when the value is absent.
  */
 private int index(String[] a,String value){for(int i=0;i<a.length;i++)if(a[i].equals(value))return i;return 0;}
 private Spinner spinner(String[] values){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,values){@Override public View getDropDownView(int p,View c,android.view.ViewGroup parent){TextView tv=(TextView)super.getDropDownView(p,c,parent);tv.setTextColor(NeonPalette.TEXT);tv.setBackgroundColor(NeonPalette.SURFACE_ALT);return tv;}@Override public View getView(int p,View c,android.view.ViewGroup parent){TextView tv=(TextView)super.getView(p,c,parent);tv.setTextColor(NeonPalette.TEXT);tv.setBackgroundColor(NeonPalette.SURFACE_ALT);return tv;}});return s;}
 /**
  * An item is owned if any inventory entry with its itemId has revokedAt missing, null or 0.
  */
 private boolean owns(String id){JSONArray a=snapshot.optJSONArray("inventory");if(a==null)return false;for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x!=null&&id.equals(x.optString("itemId"))&&(x.isNull("revokedAt")||x.optLong("revokedAt",0)==0))return true;}return false;}
 /**
  * Unlike owns, a revokedAt of 0 here is not null, so such an entry is not counted as new.
  */
 private boolean isNew(String id){JSONArray a=snapshot.optJSONArray("inventory");if(a==null)return false;for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x!=null&&id.equals(x.optString("itemId"))&&x.isNull("seenAt")&&x.isNull("revokedAt"))return true;}return false;}
 /**
  * An item is listed only if its slot matches and it passes each active filter; an item with
  * "active" false is still listed when owned, and "active" counts as true when missing. Its label
  * reads equipped when the loadout holds its id for this slot, otherwise unlocked or locked by
  * ownership.
  */
 private void renderItems(){if(list==null)return;list.removeAllViews();JSONArray a=snapshot.optJSONArray("catalog");if(a==null)return;for(int i=0;i<a.length();i++){JSONObject it=a.optJSONObject(i);if(it==null)continue;String id=it.optString("id");if(!slot.equals(it.optString("slot"))||(!rarity.isEmpty()&&!rarity.equals(it.optString("rarity")))||(ownedOnly&&!owns(id))||(newOnly&&!isNew(id))||(!collection.isEmpty()&&!collection.equals(it.optString("collectionId")))||(!it.optBoolean("active",true)&&!owns(id)))continue;list.addView(button(it.optString("name")+" · "+(id.equals(loadout.optString(slot))?"Équipé":(owns(id)?"Débloqué":"Verrouillé")),()->{
 // The preview works on a copy made by a string round trip, so tapping never changes the real
 // loadout. An outfit clears the five clothing slots and any of those clears outfit: {top:a,
 // pants:b} plus outfit c gives {outfit:c}. Owned items get an equip button inserted at the top of
 // the list, which applies the same rule to the real loadout.
 try{JSONObject test=new JSONObject(loadout.toString());test.put(slot,id);if(slot.equals("outfit")){for(String s:new String[]{"boots","pants","gloves","top","vest"})test.remove(s);}else if(Arrays.asList(new String[]{"boots","pants","gloves","top","vest"}).contains(slot))test.remove("outfit");requestPreview(test);if(owns(id))list.addView(button("ÉQUIPER "+it.optString("name"),()->{try{loadout.put(slot,id);if(slot.equals("outfit"))for(String s:new String[]{"boots","pants","gloves","top","vest"})loadout.remove(s);else if(Arrays.asList(new String[]{"boots","pants","gloves","top","vest"}).contains(slot))loadout.remove("outfit");renderItems();requestPreview(loadout);}catch(Exception ignored){}}),0);else status.setText("Aperçu · déblocage : "+it.optString("unlockType")+" "+it.optString("unlockValue"));}catch(Exception e){status.setText(e.getMessage());}
 }));}}
 // Serves the bundled GLB model to the page loaded in the preview.
 private WebResourceResponse avatarAssetResponse(Uri url){
     // Only this exact asset host and GLB path are answered; any other URL returns null and loads
     // normally.
     if(url==null||!"appassets.androidplatform.net".equals(url.getHost()))return null;
     String path=url.getPath();if(path==null||!path.equals("/assets/avatar_costumes/soldat-modulaire.glb"))return null;
     // If the asset cannot be opened, null lets the request go to the network.
     try{return new WebResourceResponse("model/gltf-binary","binary",getAssets().open("avatar_costumes/soldat-modulaire.glb"));}catch(Exception e){return null;}
 }

 private void requestPreview(JSONObject config){
     // Only the first call after render loads the page; later calls from taps, equips or removals
     // return here.
     if(preview==null||previewHtmlLoaded)return;
     previewHtmlLoaded=true;previewSeq++;
     // The page loads the model-viewer script from a public CDN, points it at the intercepted GLB
     // URL, and shows a retry button if no load event arrives within 12 seconds or an error fires.
     String html="<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>"
        +"<script type='module' src='https://unpkg.com/@google/model-viewer@4.1.0/dist/model-viewer.min.js'></script>"
        +"<style>html,body{margin:0;width:100%;height:100%;background:#0d2029;color:#eafcff;font:15px sans-serif}body{display:flex;flex-direction:column;align-items:center;justify-content:center}model-viewer{width:100%;height:90%;background:transparent;--poster-color:transparent;touch-action:pan-y}#hint{padding:4px 12px 10px;color:#a9c5cc;text-align:center}#retry{display:none;border:1px solid #20e5f3;border-radius:18px;padding:10px 20px;background:#102a34;color:#eafcff}</style>"
        +"</head><body>"
        +"<model-viewer id='soldier' src='https://appassets.androidplatform.net/assets/avatar_costumes/soldat-modulaire.glb' alt='Soldat Unité Paintball en trois dimensions' camera-controls interaction-prompt='none' touch-action='pan-y' shadow-intensity='0.8' exposure='1.1' camera-orbit='0deg 75deg 3.5m' field-of-view='30deg'></model-viewer>"
        +"<div id='hint'>Aperçu du modèle 3D de base · fais glisser pour le faire tourner</div><button id='retry' onclick='location.reload()'>Réessayer l’aperçu 3D</button>"
        +"<script>const m=document.getElementById('soldier'),h=document.getElementById('hint'),r=document.getElementById('retry');let timer=setTimeout(fail,12000);function fail(){h.textContent='Aperçu 3D indisponible. Vérifie ta connexion et réessaie.';r.style.display='block'}m.addEventListener('load',()=>{clearTimeout(timer);h.textContent='Modèle 3D de base affiché · les pièces/couleurs équipées ne sont pas encore rendues ici.'});m.addEventListener('error',fail);</script></body></html>";
     // Using the asset host as base URL puts the page on the same origin as the GLB URL that
     // avatarAssetResponse serves.
     preview.loadDataWithBaseURL("https://appassets.androidplatform.net/",html,"text/html","UTF-8",null);
     status.setText(offline?"Hors ligne · lecture seule":"Aperçu GLB du modèle de base · tenue et droits restent validés par le serveur.");
 }
 /**
  * version is the profile's version, or 0 when there is no profile yet, as for "create". A
  * successful reply is adopted, fully re-rendering the screen, and working is cleared on every
  * path, including a failure to build the request.
  */
 private void post(String action){if(offline){status.setText("Reconnectez-vous pour enregistrer.");return;}working=true;status.setText("Enregistrement…");try{JSONObject b=new JSONObject().put("action",action).put("body",body).put("loadout",loadout).put("version",snapshot.optJSONObject("profile")==null?0:snapshot.optJSONObject("profile").optInt("version"));io.execute(()->{try{JSONObject r=ApiClient.post("/api/avatar",session.token(),b);runOnUiThread(()->{working=false;adopt(r);status.setText("Avatar enregistré.");});}catch(Exception e){runOnUiThread(()->{working=false;status.setText(e.getMessage());});}});}catch(Exception e){working=false;status.setText(e.getMessage());}}
 /**
  * shutdownNow interrupts any fetch or save still running.
  */
 @Override protected void onDestroy(){previewSeq++;if(preview!=null)preview.destroy();io.shutdownNow();super.onDestroy();}
}
