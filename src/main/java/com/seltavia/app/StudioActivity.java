/*
 * Provides a visual editor for admin workflows. Each studio mode holds a graph of blocks and
 * links, drawn on a custom canvas. The activity keeps one snapshot per mode in modeStates and
 * swaps the live canvas content in and out when the user changes mode. Saving packs all stored
 * snapshots into one JSON document (a meta heading plus Base64 chunks) and sends it on a single
 * background thread to /api/studio, using create, save, test and publish actions while tracking
 * the server page id and a revision counter. Loading reverses this and merges in default blocks
 * from a bundled registry asset. A WebView dialog turns tapped site elements into content blocks
 * of the Pages mode.
 */
package com.seltavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the UI, the per-mode graph states and the server sync. serverPageId and serverRevision are
 * written from the io thread by load, save and publish; the canvas and modeStates are read for
 * saving only through onUi.
 */
public class StudioActivity extends Activity {

    /**
     * Static, non-final colour defaults taken from NeonPalette. onCreate overwrites them from
     * AppUiPrefs before build(), so every view and Paint created afterwards uses those values.
     * Because they are static, the new values persist for any later instance in the same process.
     */
    private static int BG=NeonPalette.BG, CARD=NeonPalette.SURFACE, LIME=NeonPalette.GREEN, PRIMARY_TEXT=NeonPalette.PRIMARY_TEXT, ACCENT=NeonPalette.CYAN, TEXT=NeonPalette.TEXT, MUTED=NeonPalette.MUTED;

    /**
     * Sets the order of the mode chips and the order in which snapshots are written to the save
     * document and seeded. The same literal strings are keys of modeStates and are compared in
     * configHelp, configLabel1-3, refreshModeLabel and restoreWorkspace, so renaming one means
     * changing all of those.
     */
    private static final String[] STUDIO_MODES=new String[]{"Site complet","Automatisations","Gamification","Gameplay Arena","Pages","API / Actions","Menus","Formulaires","Scénarios","Tarifs","Notifications","Live Game","Tournois","Variables","Historique"};

    /**
     * Slug of the single server page that stores the whole workspace. loadServerWorkspace takes
     * the first listed page with this slug.
     */
    private static final String WORKSPACE_SLUG="android-studio-workspace";
    /**
     * Marker values are stored in a node's config2. nodeKey includes them so that route, module
     * and API-action blocks are deduplicated apart from plain blocks with the same label.
     */
    private static final String SITE_ROUTE_MARKER="__UP_SITE_ROUTE__";
    private static final String SITE_MODULE_MARKER="__UP_SITE_MODULE__";
    private static final String API_ACTION_MARKER="__UP_API_ACTION__";
    /**
     * Route patterns of the site. Bracketed segments such as [token] are parameters;
     * showVisualSiteEditor falls back to "/" for any start route containing "[".
     */
    private static final String[] COMPLETE_SITE_ROUTES=new String[]{"/","/adhesions","/aide","/ajouter-photo","/amis","/assistant","/attente/[token]","/briefing/[token]","/charte","/communication","/confirmation/[token]","/dossier-mineur/[token]","/evenements","/faq","/galerie","/galerie-privee","/groupes","/informations","/informations-legales","/installer","/invitation/[token]","/jeux","/langues","/mes-qr","/messages-app","/mon-espace","/mon-espace/avant-de-venir","/mon-espace/equipe","/mon-espace/notifications","/mon-espace/paiements","/mon-espace/paiements/recu/[id]","/mon-espace/prochaine-partie","/mon-espace/profil","/mon-espace/tournois","/notifications","/parametres","/parties","/parties/ecran","/plateforme","/profil","/qr","/reservations","/securite","/studio-p/[slug]","/tarifs","/admin","/admin/a-valider","/admin/absences","/admin/adhesions","/admin/administrateurs","/admin/apparence","/admin/audit","/admin/automatisations","/admin/commercial","/admin/communications","/admin/comptabilite","/admin/comptabilite/fonds-a-reverser","/admin/confidentialite","/admin/confirmations","/admin/dossiers-mineurs","/admin/editeur","/admin/editeur/pages-libres","/admin/editeur/apercu/[slug]","/admin/editeur/partage","/admin/editeur/sauvegardes","/admin/fiabilite","/admin/galerie","/admin/gestion","/admin/grades-tarifs","/admin/groupes","/admin/historique","/admin/informations","/admin/joueurs","/admin/modifications","/admin/notifications","/admin/nouveaux-arrivants","/admin/nouvelles-reservations","/admin/operations","/admin/outils","/admin/parametres","/admin/parametres/espace-joueur","/admin/participations","/admin/partie-du-jour","/admin/parties","/admin/points","/admin/publications","/admin/recu/[id]","/admin/reservations","/admin/securite","/admin/sessions","/admin/statistiques","/admin/stocks","/admin/support","/admin/tournois"};

    /**
     * Source of the session token. An empty token makes load return early and makes save and
     * publish stop with a "Connexion requise" toast.
     */
    private SessionStore store;
    /**
     * A single thread runs saves and publishes one at a time in submission order, so each revision
     * increment follows the previous request. onDestroy shuts it down after queued tasks.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * An empty id means the workspace page does not exist on the server yet, so the next save or
     * publish sends "create" instead of "save".
     */
    private String serverPageId="";
    /**
     * Sent with every save, test and publish. It is set to 1 after a create, read from the server
     * on load (default 1), and incremented only after a save call returns without throwing.
     */
    private int serverRevision=0;
    /**
     * Filled by build(). updateInspector and refreshModeLabel null-check these fields because the
     * canvas constructor can trigger them before build has assigned them.
     */
    private TextView modeLabel, inspectorTitle, inspectorBody;
    private Button targetButton, environmentButton;
    private LinearLayout inspectorActions;
    /**
     * Holds only the current mode's graph; the other modes live in modeStates.
     */
    private StudioCanvas canvas;
    /**
     * Each value cycles through fixed strings. All three are written into the meta heading and
     * read back by restoreWorkspace.
     */
    private String mode="Site complet", target="Les deux", environment="Brouillon";
    /**
     * Registry version the stored states were last merged with; empty means unknown.
     * workspaceDocument then writes the current registry version, and restoreWorkspace re-merges
     * the defaults whenever the saved value differs from registryVersion().
     */
    private String registryVersion="";
    /**
     * Parsed registry asset, loaded once. It is an empty object when the asset cannot be read, so
     * the failure is not retried on each call.
     */
    private JSONObject registryCache;
    /**
     * Insertion-ordered map from mode name to stored graph. The entry for the current mode goes
     * stale while the user edits, so workspaceDocument, switchStudioMode and
     * upsertPageVisualOverride first store canvas.snapshot() before reading it.
     */
    private final Map<String,Snapshot> modeStates=new LinkedHashMap<>();

    @Override protected void onCreate(Bundle b){
        // Colours must be set before build(), because build and the StudioCanvas constructor read
        // the static colour fields when creating views and paints.
        super.onCreate(b); BG=AppUiPrefs.bg(this); CARD=AppUiPrefs.card(this); LIME=AppUiPrefs.primary(this); PRIMARY_TEXT=AppUiPrefs.primaryText(this); ACCENT=AppUiPrefs.accent(this); TEXT=AppUiPrefs.text(this); MUTED=AppUiPrefs.muted(this); AppUiPrefs.applyWindow(this); store=new SessionStore(this); build();
        // The canvas constructor has already seeded the current mode. Here every mode is reset to
        // its registry or built-in defaults, and the current mode's state is shown with no
        // selection.
        if(canvas!=null){modeStates.clear();ensureComprehensiveModeStates();Snapshot s=modeStates.get(mode);if(s!=null)canvas.restore(s);canvas.selected=-1;updateInspector(-1);refreshModeLabel();}
        // Runs asynchronously. The defaults shown above stay until a server draft arrives, and
        // restoreWorkspace then replaces them all.
        loadServerWorkspace();}
    /** Queued saves and publishes still finish, then the io thread ends. */
    @Override protected void onDestroy(){io.shutdown();super.onDestroy();}

    /**
     * Builds, top to bottom: header, mode chips, target filter, canvas, inspector, action bar and
     * block palette, all inside one vertical ScrollView. The canvas starts at 300 dp;
     * ensureCanvasHeight later resizes it through its layout params.
     */
    private void build(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(12),dp(10),dp(12),dp(10));
        // Closes the activity without saving; unsaved canvas edits are lost.
        Button back=ghost("‹"); back.setTextSize(30); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout copy=new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL); copy.setPadding(dp(8),0,0,0); TextView small=text("STUDIO · SUPER ADMIN",10,true,LIME); small.setLetterSpacing(.08f); copy.addView(small); copy.addView(text("Éditeur visuel",25,true,TEXT)); top.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button save=primary("Enregistrer"); save.setOnClickListener(v->saveServerWorkspace(false)); top.addView(save,new LinearLayout.LayoutParams(dp(110),dp(46))); root.addView(top);

        HorizontalScrollView modeScroll=new HorizontalScrollView(this); modeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout modes=new LinearLayout(this); modes.setPadding(dp(10),0,dp(10),dp(8));
        // Each chip captures its own mode string. switchStudioMode ignores the chip of the mode
        // already shown.
        for(final String m:STUDIO_MODES){Button b=chip(m); b.setOnClickListener(v->switchStudioMode(m)); modes.addView(b);} modeScroll.addView(modes); root.addView(modeScroll);

        LinearLayout filters=new LinearLayout(this); filters.setGravity(Gravity.CENTER_VERTICAL); filters.setPadding(dp(14),dp(6),dp(14),dp(8));
        modeLabel=text("Site complet · Les deux · Brouillon",12,true,TEXT); filters.addView(modeLabel,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Opens the WebView editor at the site root. Elements picked there are stored as Pages
        // blocks even while another mode is shown.
        Button site=chip("🌐 Site complet"); site.setOnClickListener(v->showVisualSiteEditor("/")); filters.addView(site,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(38)));
        // Cycles Application → Site → Les deux → Application; any other stored value goes to
        // Application. Only the labels change here; the value is sent with the next save or
        // publish.
        targetButton=chip("Cible : "+target); targetButton.setOnClickListener(v->{target=target.equals("Application")?"Site":target.equals("Site")?"Les deux":"Application"; refreshModeLabel();}); filters.addView(targetButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(38))); root.addView(filters);

        // Must be created before onCreate restores mode states, because restore and
        // updateInspector act on this instance.
        canvas=new StudioCanvas(); root.addView(canvas,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(300)));

        LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(14),dp(10),dp(14),dp(10)); panel.setBackgroundColor(CARD);
        LinearLayout inspectorHead=new LinearLayout(this); inspectorHead.setGravity(Gravity.CENTER_VERTICAL); inspectorTitle=text("Aucun bloc sélectionné",15,true,TEXT); inspectorHead.addView(inspectorTitle,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); inspectorHead.addView(text("Touchez un bloc pour le régler",10,false,MUTED)); panel.addView(inspectorHead);
        inspectorBody=text("Nom, type, sorties et actions du bloc apparaîtront ici.",11,false,MUTED); inspectorBody.setPadding(0,dp(5),0,dp(7)); panel.addView(inspectorBody);
        // Row of action buttons that updateInspector clears and refills for each selection.
        inspectorActions=new LinearLayout(this); inspectorActions.setGravity(Gravity.CENTER_VERTICAL); panel.addView(inspectorActions); root.addView(panel);

        LinearLayout actions=new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(dp(10),dp(7),dp(10),dp(7)); actions.setBackgroundColor(CARD);
        Button undo=ghost("↶"); undo.setOnClickListener(v->canvas.undo()); actions.addView(undo,new LinearLayout.LayoutParams(dp(44),dp(44)));
        Button redo=ghost("↷"); redo.setOnClickListener(v->canvas.redo()); actions.addView(redo,new LinearLayout.LayoutParams(dp(44),dp(44)));
        // Flashes the links in the accent colour for 1.8 s on the device, then saves with
        // test=true, so the server test runs on the newly saved revision.
        Button test=ghost("▶ Tester"); test.setOnClickListener(v->{canvas.testFlow(); saveServerWorkspace(true);}); actions.addView(test,new LinearLayout.LayoutParams(0,dp(44),1));
        // Cycles Brouillon → Test → Production → Brouillon. Publishing ignores this value and
        // always writes Production into the document.
        environmentButton=ghost(environment); environmentButton.setOnClickListener(v->{environment=environment.equals("Brouillon")?"Test":environment.equals("Test")?"Production":"Brouillon"; refreshModeLabel();}); actions.addView(environmentButton,new LinearLayout.LayoutParams(dp(100),dp(44)));
        // Asks for confirmation before anything is sent.
        Button publish=primary("Publier"); publish.setOnClickListener(v->publishServerWorkspace()); actions.addView(publish,new LinearLayout.LayoutParams(dp(96),dp(44))); root.addView(actions);

        HorizontalScrollView palette=new HorizontalScrollView(this); palette.setHorizontalScrollBarEnabled(false); palette.setBackgroundColor(BG);
        LinearLayout palBar=new LinearLayout(this); palBar.setPadding(dp(8),dp(8),dp(8),dp(12));
        // The integer picks the node type through typeName (0 DÉCLENCHEUR up to 7 VARIABLE).
        // Entries from Notification on are all type 2 (ACTION) with their own label, and the
        // config hints recognise them by label keywords. The "Action" entry opens the action
        // catalog instead of adding a block.
        addPalette(palBar,"Déclencheur",0); addPalette(palBar,"Condition",1); addPalette(palBar,"Action",2); addPalette(palBar,"Attente",3); addPalette(palBar,"Validation admin",4); addPalette(palBar,"Boucle",5); addPalette(palBar,"Sous-flux",6); addPalette(palBar,"Variable",7); addPalette(palBar,"Notification",2); addPalette(palBar,"QR Code",2); addPalette(palBar,"Réservation",2); addPalette(palBar,"Message",2); addPalette(palBar,"Points / Badge",2); addPalette(palBar,"Webhook/API",2);
        palette.addView(palBar); root.addView(palette);
        // The canvas calls requestDisallowInterceptTouchEvent while dragging so this ScrollView
        // does not steal the gesture.
        ScrollView outer=new ScrollView(this); outer.setFillViewport(true); outer.setBackgroundColor(BG); outer.addView(root,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(outer); AppUiPrefs.applySafeArea(outer);
    }

    /**
     * Save path: uses the environment chosen on screen. Publish calls the overload with
     * "Production". It must run on the UI thread, so the io thread calls it through onUi.
     */
    private JSONObject workspaceDocument() throws Exception{return workspaceDocument(environment);}
    /**
     * Runs work on the UI thread and waits for its result, so the io thread never reads the canvas
     * or the mode states while the user edits them. A failure is rethrown as it was thrown.
     */
    private <T> T onUi(Callable<T> work) throws Exception{FutureTask<T> task=new FutureTask<>(work);runOnUiThread(task);try{return task.get();}catch(ExecutionException e){throw e.getCause() instanceof Exception?(Exception)e.getCause():e;}}

    // Each mode snapshot is stored as Base64 JSON split into text blocks of at most 1450 characters.
    private JSONObject workspaceDocument(String env) throws Exception{
        // Stores the live canvas under the current mode first, so unsaved edits are included in
        // the document.
        if(canvas!=null)modeStates.put(mode,canvas.snapshot());
        JSONObject doc=new JSONObject(); doc.put("title","Android Studio · espace complet"); doc.put("description","Espace Android Studio · cible "+target+" · environnement "+env);
        // Meta heading, with fields joined by "|": mode, target, environment and registry version.
        // When no version is recorded, the current registry version is written.
        JSONArray blocks=new JSONArray(); blocks.put(new JSONObject().put("id","meta").put("kind","heading").put("text","UPSTUDIO2|"+mode+"|"+target+"|"+env+"|"+(registryVersion.isEmpty()?registryVersion():registryVersion)));
        // Numbers the state blocks across all modes ("state-0", "state-1", …) so every block id in
        // the document is unique.
        int field=0;
        // Modes without a snapshot are skipped. Links are stored as [from,to] index pairs.
        // Example: a 3000-character encoding gives parts=(3000+1449)/1450=3, chunks 0-1449,
        // 1450-2899 and 2900-2999, each stored as "UPSTUDIO2STATE|mode|i|3|chunk". The 500-block
        // check counts the meta block too. The exception aborts the whole save, and its message is
        // shown by the caller's toast.
        for(String m:STUDIO_MODES){Snapshot s=modeStates.get(m);if(s==null)continue;JSONObject sn=new JSONObject();JSONArray nodes=new JSONArray();JSONArray links=new JSONArray();for(Node n:s.nodes)nodes.put(new JSONObject().put("label",n.label).put("nodeKind",n.kind).put("x",n.x).put("y",n.y).put("type",n.type).put("config1",n.config1).put("config2",n.config2).put("config3",n.config3));for(int[] l:s.links)links.put(new JSONArray().put(l[0]).put(l[1]));sn.put("nodes",nodes).put("links",links);String encoded=Base64.encodeToString(sn.toString().getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);int max=1450;int parts=Math.max(1,(encoded.length()+max-1)/max);for(int i=0;i<parts;i++){if(blocks.length()>=500)throw new IllegalStateException("Le Studio contient trop de blocs pour une seule sauvegarde. Supprimez quelques blocs inutiles.");String part=encoded.substring(i*max,Math.min(encoded.length(),(i+1)*max));blocks.put(new JSONObject().put("id","state-"+field++).put("kind","text").put("text","UPSTUDIO2STATE|"+m+"|"+i+"|"+parts+"|"+part));}}
        doc.put("blocks",blocks);
        return doc;
    }

    /**
     * Fetches the page list on the io thread, keeps the first page with the workspace slug, and
     * records its id and revision (default 1). A non-empty draft is restored on the UI thread. Any
     * exception is dropped, leaving the local defaults and an empty page id, so the next save
     * creates a new page.
     */
    private void loadServerWorkspace(){if(store==null||store.token().isEmpty())return;io.execute(()->{try{JSONObject r=ApiClient.get("/api/studio",store.token());JSONArray pages=r.optJSONArray("pages");JSONObject ws=null;if(pages!=null)for(int i=0;i<pages.length();i++){JSONObject p=pages.optJSONObject(i);if(p!=null&&WORKSPACE_SLUG.equals(p.optString("slug"))){ws=p;break;}}if(ws!=null){serverPageId=ws.optString("id","");serverRevision=ws.optInt("revision",1);String draft=ws.optString("draft","");if(!draft.isEmpty())runOnUiThread(()->restoreWorkspace(draft));}}catch(Exception ignored){}});}

    // Reads the chunked UPSTUDIO2 format as well as the older UPSTUDIO meta line with one JSON block per node or link.
    private void restoreWorkspace(String raw){try{JSONObject doc=new JSONObject(raw);JSONArray blocks=doc.optJSONArray("blocks");if(blocks==null||canvas==null)return;modeStates.clear();registryVersion="";ArrayList<Node> nodes=new ArrayList<>();ArrayList<int[]> links=new ArrayList<>();Map<String,Map<Integer,String>> chunkParts=new LinkedHashMap<>();Map<String,Integer> chunkTotals=new LinkedHashMap<>();String firstMode="Automatisations";for(int i=0;i<blocks.length();i++){JSONObject b=blocks.optJSONObject(i);if(b==null)continue;String text=b.optString("text","");if("meta".equals(b.optString("id"))&&text.startsWith("UPSTUDIO2|")){String[] p=text.split("\\|",-1);if(p.length>1)mode=p[1];if(p.length>2)target=p[2];if(p.length>3)environment=p[3];if(p.length>4)registryVersion=p[4];}else if("meta".equals(b.optString("id"))&&text.startsWith("UPSTUDIO|")){String[] p=text.split("\\|",-1);if(p.length>1)mode=firstMode=p[1];if(p.length>2)target=p[2];if(p.length>3)environment=p[3];}else if(text.startsWith("UPSTUDIO2STATE|")){String[] p=text.split("\\|",5);if(p.length==5){String m=p[1];int idx=Integer.parseInt(p[2]);int total=Integer.parseInt(p[3]);chunkParts.computeIfAbsent(m,k->new LinkedHashMap<>()).put(idx,p[4]);chunkTotals.put(m,total);}} else if(text.startsWith("{")){JSONObject b2=new JSONObject(text);String entity=b2.optString("entity");if("node".equals(entity)){Node n=new Node(b2.optString("label","Bloc"),b2.optString("nodeKind","ACTION"),(float)b2.optDouble("x",30),(float)b2.optDouble("y",20),b2.optInt("type",2));n.config1=b2.optString("config1","");n.config2=b2.optString("config2","");n.config3=b2.optString("config3","");nodes.add(n);}else if("link".equals(entity))links.add(new int[]{b2.optInt("from"),b2.optInt("to")});}}for(Map.Entry<String,Map<Integer,String>> entry:chunkParts.entrySet()){int total=chunkTotals.containsKey(entry.getKey())?chunkTotals.get(entry.getKey()):entry.getValue().size();StringBuilder encoded=new StringBuilder();boolean complete=true;for(int i=0;i<total;i++){String part=entry.getValue().get(i);if(part==null){complete=false;break;}encoded.append(part);}if(!complete)continue;String decoded=new String(Base64.decode(encoded.toString(),Base64.DEFAULT),StandardCharsets.UTF_8);modeStates.put(entry.getKey(),snapshotFromJson(new JSONObject(decoded)));}if(modeStates.isEmpty()&&!nodes.isEmpty())modeStates.put(firstMode,new Snapshot(nodes,links));int savedAutomationNodes=modeStates.containsKey("Automatisations")?modeStates.get("Automatisations").nodes.size():0;boolean registryChanged=!registryVersion().equals(registryVersion);if(registryChanged)ensureComprehensiveModeStates();if(registryChanged&&savedAutomationNodes>0&&savedAutomationNodes<=4&&"Automatisations".equals(mode))mode="Site complet";Snapshot found=modeStates.get(mode);if(found!=null)canvas.restore(found);else{canvas.createDefaultForMode(mode);modeStates.put(mode,canvas.snapshot());}canvas.selected=-1;canvas.undo.clear();canvas.redo.clear();updateInspector(-1);refreshModeLabel();canvas.ensureCanvasHeight();Toast.makeText(StudioActivity.this,"Brouillon Studio chargé depuis le serveur",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(StudioActivity.this,"Studio : brouillon illisible, espace local conservé",Toast.LENGTH_LONG).show();}}

    /**
     * Missing fields default to label "Bloc", kind ACTION, position (30,20), type 2 and empty
     * config. A missing array yields an empty list. A link is kept only when both indexes fall
     * inside the node list: with three nodes [0,2] stays, while [2,3] and a missing index (read as
     * -1) are dropped.
     */
    private Snapshot snapshotFromJson(JSONObject sn)throws Exception{ArrayList<Node> nodes=new ArrayList<>();ArrayList<int[]> links=new ArrayList<>();JSONArray ns=sn.optJSONArray("nodes");JSONArray ls=sn.optJSONArray("links");if(ns!=null)for(int j=0;j<ns.length();j++){JSONObject nb=ns.optJSONObject(j);if(nb!=null){Node n=new Node(nb.optString("label","Bloc"),nb.optString("nodeKind","ACTION"),(float)nb.optDouble("x",30),(float)nb.optDouble("y",20),nb.optInt("type",2));n.config1=nb.optString("config1","");n.config2=nb.optString("config2","");n.config3=nb.optString("config3","");nodes.add(n);}}if(ls!=null)for(int j=0;j<ls.length();j++){JSONArray lb=ls.optJSONArray(j);if(lb!=null&&lb.length()>=2){int from=lb.optInt(0,-1),to=lb.optInt(1,-1);if(from>=0&&to>=0&&from<nodes.size()&&to<nodes.size())links.add(new int[]{from,to});}}return new Snapshot(nodes,links);}

    /**
     * The outgoing mode is stored before mode changes, otherwise its edits would be lost. The
     * selection is cleared before the graph is replaced so the inspector never indexes into the
     * new one. Undo and redo are cleared because their snapshots belong to the previous mode. A
     * mode seen for the first time gets its defaults, which are stored at once.
     */
    private void switchStudioMode(String next){if(canvas==null||next==null||next.equals(mode))return;modeStates.put(mode,canvas.snapshot());mode=next;canvas.selected=-1;updateInspector(-1);canvas.undo.clear();canvas.redo.clear();Snapshot s=modeStates.get(next);if(s!=null)canvas.restore(s);else{canvas.createDefaultForMode(next);modeStates.put(next,canvas.snapshot());}refreshModeLabel();canvas.ensureCanvasHeight();}

    /**
     * The document is built on the UI thread through onUi, and the requests run on io. The first
     * save creates the page, takes its id and sets revision 1; later saves send the current
     * revision and increment it only if the call does not throw. With test=true, a test action
     * follows on that revision and the toast shows the number of warnings. Any exception,
     * including the 500-block limit, ends the sequence with its message in a toast.
     */
    private void saveServerWorkspace(final boolean test){if(store==null||store.token().isEmpty()){Toast.makeText(this,"Connexion requise",Toast.LENGTH_LONG).show();return;}Toast.makeText(this,"Enregistrement du Studio…",Toast.LENGTH_SHORT).show();io.execute(()->{try{JSONObject doc=onUi(this::workspaceDocument);if(serverPageId.isEmpty()){JSONObject b=new JSONObject().put("action","create").put("slug",WORKSPACE_SLUG).put("document",doc);JSONObject r=ApiClient.post("/api/studio",store.token(),b);serverPageId=r.optString("id","");serverRevision=1;}else{JSONObject b=new JSONObject().put("action","save").put("id",serverPageId).put("revision",serverRevision).put("document",doc);ApiClient.post("/api/studio",store.token(),b);serverRevision++;}if(test){JSONObject b=new JSONObject().put("action","test").put("id",serverPageId).put("revision",serverRevision);JSONObject r=ApiClient.post("/api/studio",store.token(),b);JSONObject rep=r.optJSONObject("report");runOnUiThread(()->Toast.makeText(this,rep==null?"Brouillon enregistré et testé":"Test serveur OK · "+((rep.optJSONArray("warnings")==null)?0:rep.optJSONArray("warnings").length())+" avertissement(s)",Toast.LENGTH_LONG).show());}else runOnUiThread(()->Toast.makeText(this,"Brouillon Studio enregistré sur le serveur",Toast.LENGTH_LONG).show());}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Studio : "+e.getMessage(),Toast.LENGTH_LONG).show());}});}

    /**
     * Shows the target in the confirmation. The actual work runs only after "Publier" is pressed.
     */
    private void publishServerWorkspace(){if(store==null||store.token().isEmpty()){Toast.makeText(this,"Connexion requise",Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(this).setTitle("Publier le Studio").setMessage("Cible : "+target+"\n\nLe brouillon actuel sera enregistré, testé puis publié. La version de production précédente restera disponible pour retour arrière.").setNegativeButton("Annuler",null).setPositiveButton("Publier",(d,w)-> publishCurrentWorkspaceNow()).show();}

    /**
     * Runs save, test and publish in that order on one revision, with the document marked
     * Production. If the test report has blockingErrors above 0, the exception stops the sequence
     * before publish, but the save has already been applied. publish sends confirmed=true. The
     * environment switches to Production only after every call returns. Any failure is shown in a
     * dialog with the exception message.
     */
    private void publishCurrentWorkspaceNow(){Toast.makeText(this,"Publication du Studio…",Toast.LENGTH_LONG).show();io.execute(()->{try{JSONObject doc=onUi(()->workspaceDocument("Production"));if(serverPageId.isEmpty()){JSONObject b=new JSONObject().put("action","create").put("slug",WORKSPACE_SLUG).put("document",doc);serverPageId=ApiClient.post("/api/studio",store.token(),b).optString("id","");serverRevision=1;}else{JSONObject b=new JSONObject().put("action","save").put("id",serverPageId).put("revision",serverRevision).put("document",doc);ApiClient.post("/api/studio",store.token(),b);serverRevision++;}JSONObject test=new JSONObject().put("action","test").put("id",serverPageId).put("revision",serverRevision);JSONObject report=ApiClient.post("/api/studio",store.token(),test).optJSONObject("report");if(report!=null&&report.optInt("blockingErrors",0)>0)throw new IllegalStateException("Le test Studio contient des erreurs bloquantes.");JSONObject publish=new JSONObject().put("action","publish").put("id",serverPageId).put("revision",serverRevision).put("confirmed",true);ApiClient.post("/api/studio",store.token(),publish);environment="Production";runOnUiThread(()->{refreshModeLabel();Toast.makeText(this,"Publié · cible "+target+" · site et application synchronisés selon la cible",Toast.LENGTH_LONG).show();});}catch(Exception e){runOnUiThread(()->new AlertDialog.Builder(this).setTitle("Publication impossible").setMessage(e.getMessage()+"\n\nLe brouillon reste enregistré. Corrige le point indiqué puis relance Tester / Publier.").setPositiveButton("OK",null).show());}});}

    /**
     * Routes that are empty or contain "[" open at "/". One-element arrays let the listeners
     * change the select mode and the zoom. Navigation to any host other than the site's is
     * cancelled with a toast. A main-frame load error, or an HTTP status of 500 or more, hides the
     * WebView until the next page start. Each finished load re-applies zoom and the selector
     * script, because a new page resets both. Zoom moves in steps of 10 between 40 and 160. The
     * WebView is destroyed when the dialog closes.
     */
    private void showVisualSiteEditor(String startRoute){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(10),dp(8),dp(10),dp(8));box.setBackgroundColor(BG);LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);EditText address=new EditText(this);address.setText(startRoute==null||startRoute.isEmpty()||startRoute.contains("[")?"/":startRoute);address.setSingleLine(true);address.setHint("/reservations");address.setTextColor(TEXT);address.setHintTextColor(MUTED);bar.addView(address,new LinearLayout.LayoutParams(0,dp(44),1));Button go=ghost("Ouvrir");bar.addView(go,new LinearLayout.LayoutParams(dp(92),dp(44)));Button minus=ghost("−");bar.addView(minus,new LinearLayout.LayoutParams(dp(48),dp(44)));TextView zoom=text("100%",12,true,TEXT);zoom.setGravity(Gravity.CENTER);bar.addView(zoom,new LinearLayout.LayoutParams(dp(62),dp(44)));Button plus=ghost("+");bar.addView(plus,new LinearLayout.LayoutParams(dp(48),dp(44)));Button pick=primary("Sélection");bar.addView(pick,new LinearLayout.LayoutParams(dp(105),dp(44)));box.addView(bar);TextView hint=text("Sélection : touchez un texte, un lien ou une image pour le modifier. Navigation : utilisez normalement la page. Les changements restent dans le brouillon Pages jusqu’à publication.",11,false,MUTED);hint.setPadding(dp(4),dp(6),dp(4),dp(8));box.addView(hint);WebView web=new WebView(this);WebSettings ws=web.getSettings();ws.setJavaScriptEnabled(true);ws.setDomStorageEnabled(true);ws.setSupportZoom(true);ws.setBuiltInZoomControls(false);ws.setDisplayZoomControls(false);ws.setLoadWithOverviewMode(false);ws.setUseWideViewPort(true);CookieManager.getInstance().setAcceptCookie(true);if(store!=null&&!store.token().isEmpty())CookieManager.getInstance().setCookie("https://site.example",store.token()+"; HttpOnly");boolean[] selectMode={true};int[] zoomValue={100};web.addJavascriptInterface(new SiteEditorBridge(),"StudioBridge");final String allowedHost=Uri.parse("https://site.example").getHost();web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){Uri u=request.getUrl();String host=u==null?null:u.getHost();if(host!=null&&host.equalsIgnoreCase(allowedHost))return false;Toast.makeText(StudioActivity.this,"Le Studio visuel reste limité au site Unité Paintball.",Toast.LENGTH_LONG).show();return true;}@Override public void onPageStarted(WebView view,String url,Bitmap favicon){view.setVisibility(View.VISIBLE);}@Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame()){view.setVisibility(View.GONE);hint.setText("Connexion momentanément indisponible. Appuie sur Ouvrir pour réessayer la page. Les modifications non confirmées ne sont pas publiées.");}}@Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){if(request.isForMainFrame()&&response.getStatusCode()>=500){view.setVisibility(View.GONE);hint.setText("Site momentanément indisponible. Appuie sur Ouvrir pour réessayer.");}}@Override public void onPageFinished(WebView v,String u){super.onPageFinished(v,u);applySiteZoom(v,zoomValue[0]);injectSiteSelector(v,selectMode[0]);}});box.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(500)));Runnable load=()->{String route=address.getText().toString().trim();if(route.isEmpty())route="/";if(!route.startsWith("/"))route="/"+route;if(route.startsWith("//")||route.startsWith("/api")||route.startsWith("/_next")||route.startsWith("/studio-p")||route.startsWith("/admin/editeur")){Toast.makeText(this,"Cette route est protégée dans le Studio visuel.",Toast.LENGTH_LONG).show();return;}web.loadUrl("https://site.example"+route);};go.setOnClickListener(v->load.run());minus.setOnClickListener(v->{zoomValue[0]=Math.max(40,zoomValue[0]-10);applySiteZoom(web,zoomValue[0]);zoom.setText(zoomValue[0]+"%");});plus.setOnClickListener(v->{zoomValue[0]=Math.min(160,zoomValue[0]+10);applySiteZoom(web,zoomValue[0]);zoom.setText(zoomValue[0]+"%");});pick.setOnClickListener(v->{selectMode[0]=!selectMode[0];pick.setText(selectMode[0]?"Sélection":"Navigation");web.evaluateJavascript("window.__upStudioSelect="+(selectMode[0]?"true":"false"),null);});load.run();AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Site complet · éditeur visuel").setView(box).setNegativeButton("Fermer",null).create();dialog.setOnDismissListener(d->web.destroy());dialog.show();}

    /**
     * Clamps the value again so direct callers stay within 40-160. Applies it both as the WebView
     * initial scale and as CSS zoom on the root element; for example, 130 gives
     * setInitialScale(130) and zoom '130%'.
     */
    private void applySiteZoom(WebView web,int percent){int safe=Math.max(40,Math.min(160,percent));web.setInitialScale(safe);web.evaluateJavascript("document.documentElement.style.zoom='"+safe+"%'",null);}

    // Installs a click handler once per page that outlines the picked element and reports it to StudioBridge.pick.
    private void injectSiteSelector(WebView web,boolean enabled){String script="(function(){window.__upStudioSelect="+(enabled?"true":"false")+";if(window.__upStudioInstalled)return;window.__upStudioInstalled=true;function path(el){var parts=[];while(el&&el!==document.body&&parts.length<12){var tag=el.tagName.toLowerCase(),p=el.parentElement;if(!p)break;var same=[].filter.call(p.children,function(c){return c.tagName===el.tagName});var idx=same.indexOf(el)+1;parts.unshift(tag+':nth-of-type('+Math.max(1,idx)+')');el=p;}return 'body > '+parts.join(' > ');}document.addEventListener('click',function(e){if(!window.__upStudioSelect)return;var el=e.target;if(!el||!el.closest)return;var img=el.closest('img'),a=el.closest('a');if(img)el=img;else if(a)el=a;var tag=(el.tagName||'').toLowerCase();if(['html','body','head','script','style','iframe'].indexOf(tag)>=0)return;e.preventDefault();e.stopPropagation();e.stopImmediatePropagation();if(window.__upStudioLast)window.__upStudioLast.style.outline='';window.__upStudioLast=el;el.style.outline='3px solid #20e5f3';el.style.outlineOffset='2px';StudioBridge.pick(location.pathname,path(el),tag,(el.textContent||'').trim(),a?a.getAttribute('href')||'':'',img?img.getAttribute('src')||'':'',img?img.getAttribute('alt')||'':'');},true);})();";web.evaluateJavascript(script,null);}

    /**
     * The fields depend on the tag: img edits src and alt, a edits text and href, and any other
     * tag edits only its text. Image fields and href are trimmed, but text is kept exactly as
     * typed. The result is a JSON object with kind image, link or text, passed to
     * upsertPageVisualOverride.
     */
    private void showVisualElementEditor(String route,String selector,String tag,String text,String href,String src,String alt){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(18),dp(8),dp(18),0);TextView sel=text(route+"\n"+selector,10,false,MUTED);sel.setPadding(0,0,0,dp(8));box.addView(sel);EditText a=new EditText(this);a.setTextColor(TEXT);a.setHintTextColor(MUTED);a.setSingleLine(false);EditText b=null;if("img".equals(tag)){a.setHint("URL de l’image");a.setText(src);b=new EditText(this);b.setHint("Texte alternatif");b.setText(alt);}else if("a".equals(tag)){a.setHint("Texte du lien");a.setText(text);b=new EditText(this);b.setHint("Destination /... ou https://...");b.setText(href);}else{a.setHint("Texte affiché");a.setText(text);}box.addView(a);if(b!=null){b.setTextColor(TEXT);b.setHintTextColor(MUTED);box.addView(b);}final EditText second=b;new AlertDialog.Builder(this).setTitle("Modifier l’élément du site").setView(box).setNegativeButton("Annuler",null).setPositiveButton("Ajouter au brouillon",(d,w)->{try{JSONObject json=new JSONObject();if("img".equals(tag))json.put("kind","image").put("src",a.getText().toString().trim()).put("alt",second==null?"":second.getText().toString().trim());else if("a".equals(tag))json.put("kind","link").put("text",a.getText().toString()).put("href",second==null?"":second.getText().toString().trim());else json.put("kind","text").put("text",a.getText().toString());upsertPageVisualOverride(route,selector,tag,json.toString());}catch(Exception e){Toast.makeText(this,"Modification impossible : "+e.getMessage(),Toast.LENGTH_LONG).show();}}).show();}

    /**
     * Applies the same route rules as the site editor's loader and requires a non-blank selector.
     * A Pages block is matched by route (config1) plus selector (config2), so editing the same
     * element again replaces its JSON instead of adding a block. New blocks fill a three-column
     * grid; the fifth (index 4) goes to x=24+1*196=220, y=18+1*104=122. If Pages is on screen, the
     * canvas is reloaded without an undo entry.
     */
    private void upsertPageVisualOverride(String route,String selector,String tag,String json){if(route==null||!route.startsWith("/")||route.startsWith("//")||route.startsWith("/api")||route.startsWith("/_next")||route.startsWith("/studio-p")||route.startsWith("/admin/editeur")||selector==null||selector.trim().isEmpty()){Toast.makeText(this,"Page ou élément invalide.",Toast.LENGTH_LONG).show();return;}if(canvas!=null)modeStates.put(mode,canvas.snapshot());Snapshot target=modeStates.get("Pages");if(target==null)target=new Snapshot(new ArrayList<>(),new ArrayList<>());Node found=null;for(Node n:target.nodes){if(route.equals(n.config1)&&selector.equals(n.config2)){found=n;break;}}String kind="img".equals(tag)?"Image":"a".equals(tag)?"Lien":"Texte";String label=kind+" · "+route;if(found==null){found=new Node(label,"CONTENU",24+(target.nodes.size()%3)*196,18+(target.nodes.size()/3)*104,2);target.nodes.add(found);}found.label=label;found.kind="CONTENU";found.config1=route;found.config2=selector;found.config3=json;modeStates.put("Pages",target);if("Pages".equals(mode)&&canvas!=null){canvas.restore(target);canvas.selected=target.nodes.indexOf(found);updateInspector(canvas.selected);}Toast.makeText(this,"Modification ajoutée à Pages · Enregistrer, Tester puis Publier pour l’appliquer.",Toast.LENGTH_LONG).show();}

    private boolean isSiteRouteNode(Node n){return n!=null&&SITE_ROUTE_MARKER.equals(n.config2);}

    /**
     * Title-cases the last path segment after dropping brackets and turning hyphens into spaces.
     * "/" gives "Accueil", "/mon-espace/avant-de-venir" gives "Avant De Venir",
     * "/invitation/[token]" gives "Token", and "" gives "Page". Only letters at the start or after
     * a space are upper-cased.
     */
    private String siteRouteLabel(String route){if("/".equals(route))return "Accueil";String[] parts=route.split("/");String raw=parts.length==0?"Page":parts[parts.length-1];if(raw==null||raw.isEmpty())raw="Page";raw=raw.replace("[","").replace("]","").replace("-"," ");StringBuilder out=new StringBuilder();boolean up=true;for(char c:raw.toCharArray()){out.append(up&&Character.isLetter(c)?Character.toUpperCase(c):c);up=c==' ';}return out.toString();}

    /**
     * Reads the asset in 8 KB pieces and parses it as UTF-8 JSON. A missing or malformed asset
     * caches an empty object, so counts read 0 and defaults fall back to the built-in graphs.
     */
    private JSONObject studioRegistry(){if(registryCache!=null)return registryCache;try(InputStream in=getAssets().open("studio-registry.json");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int read;while((read=in.read(buffer))!=-1)out.write(buffer,0,read);registryCache=new JSONObject(out.toString("UTF-8"));}catch(Exception e){registryCache=new JSONObject();}return registryCache;}
    /**
     * Looks up states.<mode>, which has the same nodes/links shape as saved snapshots. Each call
     * builds new Node objects, so callers can change the result without touching the cache.
     * Returns an empty snapshot when the state is missing or unreadable.
     */
    private Snapshot registrySnapshot(String mode){try{JSONObject states=studioRegistry().optJSONObject("states");JSONObject source=states==null?null:states.optJSONObject(mode);if(source!=null)return snapshotFromJson(source);}catch(Exception ignored){}return new Snapshot(new ArrayList<>(),new ArrayList<>());}
    /**
     * Reads counts.<key>, or 0 when missing; refreshModeLabel shows these numbers.
     */
    private int registryCount(String key){JSONObject counts=studioRegistry().optJSONObject("counts");return counts==null?0:counts.optInt(key,0);}
    /**
     * Returns a fixed fallback string when the registry has no version, so a missing asset still
     * compares as a stable version.
     */
    private String registryVersion(){return studioRegistry().optString("version","2.2.24");}

    private Snapshot buildCompleteSiteMapSnapshot(){return registrySnapshot("Pages");}

    /**
     * The registry graph wins when it has nodes. Otherwise Automatisations gets a four-block chain
     * linked 0→1→2→3, and every other mode gets an editor block linked to an "Ajouter un bloc"
     * block. The result is never empty.
     */
    private Snapshot defaultSnapshotForMode(String targetMode){Snapshot official=registrySnapshot(targetMode);if(official!=null&&!official.nodes.isEmpty())return official;ArrayList<Node> n=new ArrayList<>();ArrayList<int[]> l=new ArrayList<>();if("Automatisations".equals(targetMode)){n.add(new Node("Nouvelle réservation","DÉCLENCHEUR",24,18,0));n.add(new Node("Places disponibles ?","CONDITION",220,18,1));n.add(new Node("Calculer tarif","ACTION",220,118,2));n.add(new Node("Créer QR Code","ACTION",24,118,2));l.add(new int[]{0,1});l.add(new int[]{1,2});l.add(new int[]{2,3});}else{n.add(new Node(targetMode,"ÉDITEUR",24,18,2));n.add(new Node("Ajouter un bloc","CONTENU",220,18,2));l.add(new int[]{0,1});}return new Snapshot(n,l);}

    /**
     * Identity used when merging defaults: marker (only for the three known markers), trimmed
     * lower-cased label, and trimmed config1. Example: a route block "Accueil" with config1 "/"
     * gives "__UP_SITE_ROUTE__|accueil|/", while a plain "Calculer tarif" block gives "|calculer
     * tarif|".
     */
    private String nodeKey(Node node){String label=node==null||node.label==null?"":node.label.trim().toLowerCase(Locale.FRANCE);String config1=node==null||node.config1==null?"":node.config1.trim();String marker=node==null||node.config2==null?"":node.config2;return((SITE_ROUTE_MARKER.equals(marker)||SITE_MODULE_MARKER.equals(marker)||API_ACTION_MARKER.equals(marker))?marker:"")+"|"+label+"|"+config1;}
    /**
     * Looser second match by label alone, so a default block is not added again when the user
     * changed only its config1 or marker.
     */
    private String nodeLabelKey(Node node){return node==null||node.label==null?"":node.label.trim().toLowerCase(Locale.FRANCE);}
    // Merges the default blocks and links of every mode into the saved states without duplicating existing blocks.
    private void ensureComprehensiveModeStates(){for(String m:STUDIO_MODES){Snapshot seed=defaultSnapshotForMode(m);Snapshot current=modeStates.get(m);if(current==null){modeStates.put(m,seed);continue;}Map<String,Integer> keyToIndex=new HashMap<>();Map<String,Integer> labelToIndex=new HashMap<>();for(int i=0;i<current.nodes.size();i++){Node existing=current.nodes.get(i);keyToIndex.put(nodeKey(existing),i);labelToIndex.put(nodeLabelKey(existing),i);}Map<Integer,Integer> seedToCurrent=new HashMap<>();for(int i=0;i<seed.nodes.size();i++){Node source=seed.nodes.get(i);Integer idx=keyToIndex.get(nodeKey(source));if(idx==null)idx=labelToIndex.get(nodeLabelKey(source));if(idx==null){Node added=new Node(source.label,source.kind,source.x,source.y,source.type);added.config1=source.config1;added.config2=source.config2;added.config3=source.config3;current.nodes.add(added);idx=current.nodes.size()-1;keyToIndex.put(nodeKey(added),idx);labelToIndex.put(nodeLabelKey(added),idx);}seedToCurrent.put(i,idx);}Set<String> links=new HashSet<>();for(int[] l:current.links)links.add(l[0]+":"+l[1]);for(int[] sl:seed.links){Integer from=seedToCurrent.get(sl[0]),to=seedToCurrent.get(sl[1]);if(from!=null&&to!=null&&links.add(from+":"+to))current.links.add(new int[]{from,to});}modeStates.put(m,current);}registryVersion=registryVersion();}

    /**
     * Same as ensureComprehensiveModeStates.
     */
    private void ensureDefaultModeStates(){ensureComprehensiveModeStates();}

    /**
     * Same as ensureComprehensiveModeStates.
     */
    private void ensureCompleteSiteMapState(){ensureComprehensiveModeStates();}

    private boolean isSiteModuleNode(Node n){return n!=null&&SITE_MODULE_MARKER.equals(n.config2);}

    /**
     * A route or module block can open the site editor unless its page is under /admin/editeur, a
     * prefix the site editor's loader also refuses.
     */
    private boolean isOpenableStudioNode(Node n){return n!=null&&(isSiteRouteNode(n)||isSiteModuleNode(n))&&n.config1!=null&&!n.config1.startsWith("/admin/editeur");}

    /**
     * Rebuilds the action buttons on every call. Each button captures the index it was built for,
     * which stays correct because every canvas operation that adds, removes or reorders blocks
     * calls this again with the new selection. Condition blocks (type 1) show OUI / NON outputs.
     * The Open button appears only for blocks accepted by isOpenableStudioNode.
     */
    private void updateInspector(int index){if(inspectorTitle==null||inspectorBody==null||inspectorActions==null)return;inspectorActions.removeAllViews();if(canvas==null||index<0||index>=canvas.nodes.size()){inspectorTitle.setText("Aucun bloc sélectionné");inspectorBody.setText("Touchez un bloc du canvas pour modifier son nom, le dupliquer, le supprimer ou gérer ses sorties.");return;}Node n=canvas.nodes.get(index);inspectorTitle.setText(n.label);String output=n.type==1?"Sorties : OUI / NON":"Sortie principale →";String summary=n.summary();inspectorBody.setText(n.kind+" · "+output+" · Cible : "+target+" · "+environment+(summary.isEmpty()?"":"\n"+summary));if(isOpenableStudioNode(n)){Button open=primary("🌐 Ouvrir");open.setOnClickListener(v->showVisualSiteEditor(n.config1));inspectorActions.addView(open,new LinearLayout.LayoutParams(0,dp(40),1));}Button rename=ghost("✎ Nom");rename.setOnClickListener(v->renameNode(index));inspectorActions.addView(rename,new LinearLayout.LayoutParams(0,dp(40),1));Button config=ghost("⚙ Régler");config.setOnClickListener(v->configureNode(index));inspectorActions.addView(config,new LinearLayout.LayoutParams(0,dp(40),1));Button duplicate=ghost("⧉ Dupliquer");duplicate.setOnClickListener(v->canvas.duplicateNode(index));inspectorActions.addView(duplicate,new LinearLayout.LayoutParams(0,dp(40),1));Button addOutput=ghost("＋ Sortie");addOutput.setOnClickListener(v->canvas.addOutputNode(index));inspectorActions.addView(addOutput,new LinearLayout.LayoutParams(0,dp(40),1));Button delete=ghost("Supprimer");delete.setTextColor(ACCENT);delete.setOnClickListener(v->canvas.deleteNode(index));inspectorActions.addView(delete,new LinearLayout.LayoutParams(0,dp(40),1));}

    /**
     * A blank name is ignored. push() runs before the change so undo restores the old label.
     */
    private void renameNode(int index){if(canvas==null||index<0||index>=canvas.nodes.size())return;Node n=canvas.nodes.get(index);EditText input=new EditText(this);input.setText(n.label);input.setSelectAllOnFocus(true);input.setTextColor(TEXT);input.setHintTextColor(MUTED);input.setPadding(dp(14),dp(12),dp(14),dp(12));new AlertDialog.Builder(this).setTitle("Nom du bloc").setView(input).setNegativeButton("Annuler",null).setPositiveButton("Enregistrer",(d,w)->{String value=input.getText().toString().trim();if(value.isEmpty())return;canvas.push();n.label=value;canvas.invalidate();updateInspector(index);}).show();}

    /**
     * All three fields are trimmed and overwritten together after an undo snapshot. For route or
     * module blocks, config2 keeps its marker only if left unchanged, and isSiteRouteNode,
     * isSiteModuleNode and nodeKey depend on that marker.
     */
    private void configureNode(int index){if(canvas==null||index<0||index>=canvas.nodes.size())return;Node n=canvas.nodes.get(index);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(18),dp(8),dp(18),0);TextView help=text(configHelp(n),11,false,MUTED);help.setPadding(0,0,0,dp(8));box.addView(help);EditText first=configField(configLabel1(n),n.config1);box.addView(first);EditText second=configField(configLabel2(n),n.config2);box.addView(second);EditText third=configField(configLabel3(n),n.config3);box.addView(third);new AlertDialog.Builder(this).setTitle("Réglages · "+n.label).setView(box).setNegativeButton("Annuler",null).setPositiveButton("Enregistrer",(d,w)->{canvas.push();n.config1=first.getText().toString().trim();n.config2=second.getText().toString().trim();n.config3=third.getText().toString().trim();canvas.invalidate();updateInspector(index);}).show();}

    /**
     * A null value becomes an empty field, so saving writes "" rather than null.
     */
    private EditText configField(String hint,String value){EditText input=new EditText(this);input.setHint(hint);input.setText(value==null?"":value);input.setTextColor(TEXT);input.setHintTextColor(MUTED);input.setSingleLine(false);input.setPadding(dp(12),dp(10),dp(12),dp(10));return input;}

    /**
     * Mode-specific help wins first, then condition blocks (type 1), then keywords in the
     * lower-cased label in a fixed order, where the first match wins. A label containing both
     * "notification" and "message" gets the notification help. Type 0 or the word "déclencheur"
     * gives trigger help, and everything else gets the generic action text.
     */
    private String configHelp(Node n){if("Menus".equals(mode))return "Menu partagé : destination (ex. /reservations), description et catégorie. Après publication, la cible Site/Application/Les deux décide où le changement est appliqué.";if("Site complet".equals(mode))return "Module du site complet : la première valeur pointe vers sa page. Utilisez le bouton Ouvrir pour afficher et modifier la page quand elle est éditable.";if("Gamification".equals(mode))return "Règles de progression partagées : XP, Points Unité, rangs, missions, badges, roulette, coffres et récompenses. Les valeurs publiées sont appliquées côté serveur.";if("Pages".equals(mode))return "Modification visuelle du site : page publique, sélecteur de l’élément et JSON sécurisé (texte, lien ou image). Utilisez de préférence le bouton Site complet pour créer ces réglages automatiquement.";if(n.type==1)return "Condition : variable + opérateur + valeur. Ex. reservation.nombre_joueurs | supérieur à | 10";String label=n.label.toLowerCase();if(label.contains("attente"))return "Temporisation : durée, unité ou date cible. Ex. 72 | heures | avant reservation.date";if(label.contains("notification"))return "Notification : canal, destinataire et contenu. Les variables {{...}} sont autorisées.";if(label.contains("message"))return "Message : conversation/cible, texte et éventuellement modèle.";if(label.contains("qr"))return "QR Code : type d'objet, identifiant source et action au scan.";if(label.contains("points")||label.contains("badge"))return "Récompense : nombre de points ou badge, destinataire et motif.";if(label.contains("webhook")||label.contains("api"))return "API/Webhook : URL HTTPS, méthode et corps JSON.";if(label.contains("variable"))return "Variable : nom, valeur ou expression et portée.";if(label.contains("validation"))return "Validation admin : rôle autorisé, délai et comportement si refus.";if(label.contains("boucle"))return "Boucle : collection, alias de l'élément et limite de sécurité.";if(label.contains("sous-flux"))return "Sous-flux : nom du workflow réutilisable et paramètres transmis.";if(label.contains("déclencheur")||n.type==0)return "Déclencheur : événement, filtre facultatif et source.";return "Action : renseignez la cible, l'opération et les paramètres nécessaires.";}

    /**
     * Follows the same precedence as configHelp, but Site complet has no branch here, so its
     * blocks get the type- or keyword-based hints.
     */
    private String configLabel1(Node n){if("Menus".equals(mode))return "Destination : /reservations, /qr, /galerie…";if("Pages".equals(mode))return "Page publique : /, /reservations…";if(n.type==1)return "Variable (ex. joueur.age)";String label=n.label.toLowerCase();if(label.contains("attente"))return "Durée / date";if(label.contains("notification"))return "Canal : push, email, SMS...";if(label.contains("message"))return "Destinataire / groupe";if(label.contains("qr"))return "Type : joueur, réservation, partie...";if(label.contains("points")||label.contains("badge"))return "Points ou badge";if(label.contains("webhook")||label.contains("api"))return "URL HTTPS";if(label.contains("variable"))return "Nom de variable";if(label.contains("validation"))return "Rôle validateur";if(label.contains("boucle"))return "Collection (ex. reservation.joueurs)";if(label.contains("sous-flux"))return "Nom du sous-flux";if(label.contains("déclencheur")||n.type==0)return "Événement (ex. reservation.created)";return "Cible / ressource";}

    /**
     * Hint for config2. For Pages blocks this field holds the CSS selector used to match an
     * element in upsertPageVisualOverride.
     */
    private String configLabel2(Node n){if("Menus".equals(mode))return "Description affichée dans le menu";if("Pages".equals(mode))return "Sélecteur CSS de l’élément";if(n.type==1)return "Opérateur : =, ≠, >, <, contient, vide...";String label=n.label.toLowerCase();if(label.contains("attente"))return "Unité / référence temporelle";if(label.contains("notification"))return "Destinataire (ex. joueur, admin)";if(label.contains("message"))return "Contenu du message";if(label.contains("qr"))return "Identifiant source / variable";if(label.contains("points")||label.contains("badge"))return "Destinataire";if(label.contains("webhook")||label.contains("api"))return "Méthode : GET, POST, PATCH...";if(label.contains("variable"))return "Valeur / expression";if(label.contains("validation"))return "Délai maximum";if(label.contains("boucle"))return "Alias élément (ex. joueur)";if(label.contains("sous-flux"))return "Paramètres transmis";if(label.contains("déclencheur")||n.type==0)return "Filtre facultatif";return "Action / opération";}

    /**
     * Hint for config3. For Pages blocks this field holds the JSON produced by
     * showVisualElementEditor.
     */
    private String configLabel3(Node n){if("Menus".equals(mode))return "Catégorie (ex. Réserver & venir)";if("Pages".equals(mode))return "JSON : {\"kind\":\"text\",\"text\":\"...\"}";if(n.type==1)return "Valeur comparée";String label=n.label.toLowerCase();if(label.contains("attente"))return "Action si délai dépassé";if(label.contains("notification"))return "Texte : Bonjour {{joueur.prenom}}...";if(label.contains("message"))return "Modèle / options";if(label.contains("qr"))return "Action au scan";if(label.contains("points")||label.contains("badge"))return "Motif";if(label.contains("webhook")||label.contains("api"))return "Corps JSON / paramètres";if(label.contains("variable"))return "Portée : workflow, joueur, globale";if(label.contains("validation"))return "Si refus / expiration";if(label.contains("boucle"))return "Limite max";if(label.contains("sous-flux"))return "Résultat attendu";if(label.contains("déclencheur")||n.type==0)return "Source / portée";return "Paramètres / valeur";}

    /**
     * Adds a registry count for three modes only, for example "Pages · 12 pages · Les deux ·
     * Brouillon". It also refreshes the target and environment button texts so they match the
     * fields after a restore or publish.
     */
    private void refreshModeLabel(){String detail=("Site complet".equals(mode)) ? (" · "+registryCount("modules")+" modules") : ("Pages".equals(mode)) ? (" · "+registryCount("pages")+" pages") : ("API / Actions".equals(mode)) ? (" · "+registryCount("apiActions")+" actions") : ""; if(modeLabel!=null)modeLabel.setText(mode+detail+" · "+target+" · "+environment); if(targetButton!=null)targetButton.setText("Cible : "+target); if(environmentButton!=null)environmentButton.setText(environment);}

    /**
     * The button text gets a "＋ " prefix, but the title is passed to addNode unchanged.
     */
    private void addPalette(LinearLayout row,String title,int type){Button button=chip("＋ "+title);button.setOnClickListener(v->{if("Action".equals(title))showActionCatalog();else canvas.addNode(title,type);});row.addView(button);}

    /**
     * A pick adds an ACTION block through addActionTemplate, which fills config for known names;
     * "Action personnalisée" matches none and stays empty.
     */
    private void showActionCatalog(){if(canvas==null)return;String[] actions=new String[]{"Action personnalisée","Vérifier disponibilité","Calculer tarif","Créer réservation","Créer QR Code","Check-in joueur","Envoyer notification","Envoyer message","Ajouter points / badge","Inscrire participation","Valider adhésion","Mettre en liste d’attente","Mettre à jour stock","Créer incident","Webhook / API"};new AlertDialog.Builder(this).setTitle("Bibliothèque d’actions existantes").setItems(actions,(d,w)->canvas.addActionTemplate(actions[w])).setNegativeButton("Annuler",null).show();}

    private TextView text(String s,int sp,boolean bold,int color){TextView tv=new TextView(this);tv.setText(AppUiPrefs.t(this,s));tv.setTextSize(sp);tv.setTextColor(color);if(bold)tv.setTypeface(null,Typeface.BOLD);return tv;}
    /**
     * Sets its own 42 dp layout params with side margins. A later addView call that passes params
     * replaces them.
     */
    private Button chip(String s){Button b=new Button(this);b.setText(AppUiPrefs.t(this,s));b.setAllCaps(false);b.setTextColor(TEXT);b.setTextSize(12);b.setBackgroundColor(CARD);b.setPadding(dp(12),0,dp(12),0);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(42));lp.setMargins(dp(4),0,dp(4),0);b.setLayoutParams(lp);return b;}
    private Button ghost(String s){Button b=chip(s);b.setTextColor(LIME);return b;}
    /**
     * Unlike chip, sets no layout params, so the caller's addView params decide the size.
     */
    private Button primary(String s){Button b=new Button(this);b.setText(AppUiPrefs.t(this,s));b.setAllCaps(false);b.setTypeface(null,Typeface.BOLD);b.setTextColor(PRIMARY_TEXT);b.setTextSize(12);b.setBackgroundColor(LIME);return b;}
    /**
     * Rounded pixels for view sizes. dpF keeps fractions for canvas drawing, where rounding would
     * shift lines.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private float dpF(float v){return v*getResources().getDisplayMetrics().density;}

    /**
     * Holds its lists by reference. The canvas copies nodes in snapshot() and restore(), but
     * ensureComprehensiveModeStates and upsertPageVisualOverride change modeStates entries in
     * place.
     */
    private static class Snapshot{List<Node> nodes;List<int[]> links;Snapshot(List<Node> n,List<int[]> l){nodes=n;links=l;}}

    /**
     * x and y are in dp, not pixels: drawing multiplies them by density and touch handling divides
     * by it. type indexes typeName, and 1 marks a condition with two outputs. The config fields
     * start empty because drawNode calls config1.isEmpty().
     */
    private static class Node{String label,kind;float x,y; int type; String config1="",config2="",config3="";Node(String label,String kind,float x,float y,int type){this.label=label;this.kind=kind;this.x=x;this.y=y;this.type=type;}
        /**
         * Joins the non-empty config values with " · ", for example "push · joueur".
         */
        String summary(){StringBuilder b=new StringBuilder();if(config1!=null&&!config1.isEmpty())b.append(config1);if(config2!=null&&!config2.isEmpty())b.append(b.length()>0?" · ":"").append(config2);if(config3!=null&&!config3.isEmpty())b.append(b.length()>0?" · ":"").append(config3);return b.toString();}
    }

    /**
     * Custom view that draws the current mode's graph and edits it by touch and by the inspector
     * buttons. Every change goes through push() first so undo can return to the previous state.
     */
    private class StudioCanvas extends View{
        private final Paint grid=new Paint(Paint.ANTI_ALIAS_FLAG), line=new Paint(Paint.ANTI_ALIAS_FLAG), title=new Paint(Paint.ANTI_ALIAS_FLAG), sub=new Paint(Paint.ANTI_ALIAS_FLAG), border=new Paint(Paint.ANTI_ALIAS_FLAG), fill=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * selected is an index into nodes, or -1 for none. dx and dy hold the offset from the
         * touch point to the block's top-left corner during a drag. testing switches the link
         * colour.
         */
        private final List<Node> nodes=new ArrayList<>(); private final List<int[]> links=new ArrayList<>(); private int selected=-1; private float dx,dy; private boolean testing=false;
        /**
         * Stacks of full graph copies, newest last; push() keeps at most 30 undo entries.
         */
        final List<Snapshot> undo=new ArrayList<>(), redo=new ArrayList<>();
        /**
         * Seeds the current mode at once, so the canvas is never empty when first shown.
         */
        StudioCanvas(){super(StudioActivity.this); setBackgroundColor(BG); grid.setColor(Color.argb(20,255,255,255)); grid.setStrokeWidth(dpF(1)); line.setColor(Color.argb(150,157,255,53)); line.setStrokeWidth(dpF(2)); border.setStyle(Paint.Style.STROKE); border.setStrokeWidth(dpF(1.4f)); title.setTextSize(dpF(14)); title.setTypeface(Typeface.DEFAULT_BOLD); title.setColor(TEXT); sub.setTextSize(dpF(10)); sub.setColor(MUTED); seed();}
        /**
         * Copies each default node and link so later edits do not change the default snapshot.
         */
        void seed(){nodes.clear();links.clear();Snapshot s=defaultSnapshotForMode(mode);for(Node n:s.nodes){Node copy=new Node(n.label,n.kind,n.x,n.y,n.type);copy.config1=n.config1;copy.config2=n.config2;copy.config3=n.config3;nodes.add(copy);}for(int[] l:s.links)links.add(new int[]{l[0],l[1]});invalidate();ensureCanvasHeight();}
        void createDefaultForMode(String targetMode){selected=-1;updateInspector(-1);restore(defaultSnapshotForMode(targetMode));undo.clear();redo.clear();}
        /**
         * Places blocks in two columns 196 dp apart and rows 104 dp apart; with 3 existing blocks
         * the new one goes to x=24+1*196=220, y=18+1*104=122. Each new block is linked from the
         * block that was last before it, so palette additions form a chain.
         */
        void addNode(String name,int type){push();float x=24+(nodes.size()%2)*196,y=18+(nodes.size()/2)*104;nodes.add(new Node(name,typeName(type),x,y,type));if(nodes.size()>1)links.add(new int[]{nodes.size()-2,nodes.size()-1});selected=nodes.size()-1;invalidate();ensureCanvasHeight();updateInspector(selected);}
        /**
         * The template config is set after addNode's push(), so a single undo removes the whole
         * block rather than only its config.
         */
        void addActionTemplate(String name){addNode(name,2);if(selected>=0&&selected<nodes.size()){Node n=nodes.get(selected);if("Vérifier disponibilité".equals(name)){n.config1="réservation";n.config2="vérifier disponibilité";n.config3="date · heure · joueurs";}else if("Calculer tarif".equals(name)){n.config1="réservation";n.config2="calculer tarif";n.config3="formule · joueurs · durée";}else if("Créer réservation".equals(name)){n.config1="réservation";n.config2="créer";n.config3="joueur · créneau · formule";}else if("Créer QR Code".equals(name)){n.config1="réservation";n.config2="reservation.id";n.config3="check-in";}else if("Check-in joueur".equals(name)){n.config1="joueur / réservation";n.config2="enregistrer arrivée";n.config3="QR ou identifiant";}else if("Envoyer notification".equals(name)){n.config1="push";n.config2="joueur";n.config3="Message de notification";}else if("Envoyer message".equals(name)){n.config1="joueur / groupe";n.config2="Message";n.config3="conversation";}else if("Ajouter points / badge".equals(name)){n.config1="points / badge";n.config2="joueur";n.config3="motif";}else if("Inscrire participation".equals(name)){n.config1="partie / événement";n.config2="ajouter participation";n.config3="joueur";}else if("Valider adhésion".equals(name)){n.config1="adhésion";n.config2="valider";n.config3="membre";}else if("Mettre en liste d’attente".equals(name)){n.config1="réservation";n.config2="liste d’attente";n.config3="joueur";}else if("Mettre à jour stock".equals(name)){n.config1="stock / matériel";n.config2="mettre à jour";n.config3="quantité";}else if("Créer incident".equals(name)){n.config1="incident";n.config2="créer";n.config3="joueur / partie";}else if("Webhook / API".equals(name)){n.config1="https://";n.config2="POST";n.config3="{}";}invalidate();updateInspector(selected);}}
        /**
         * The copy is offset 24 dp down and right. No links are copied, so it starts unconnected.
         */
        void duplicateNode(int index){if(index<0||index>=nodes.size())return;push();Node source=nodes.get(index);Node copy=new Node(source.label+" (copie)",source.kind,source.x+24,source.y+24,source.type);copy.config1=source.config1;copy.config2=source.config2;copy.config3=source.config3;nodes.add(copy);selected=nodes.size()-1;invalidate();ensureCanvasHeight();updateInspector(selected);}
        /**
         * Walks the links backwards so removal does not skip entries. Links touching the deleted
         * block are dropped and higher indexes shift down by one. Example: deleting 1 from
         * [0,1],[1,2],[2,3] leaves [1,2], which was [2,3].
         */
        void deleteNode(int index){if(index<0||index>=nodes.size())return;push();nodes.remove(index);for(int i=links.size()-1;i>=0;i--){int[]l=links.get(i);if(l[0]==index||l[1]==index)links.remove(i);else{if(l[0]>index)l[0]--;if(l[1]>index)l[1]--;}}selected=-1;invalidate();ensureCanvasHeight();updateInspector(-1);}
        /**
         * Adds an ACTION block 190 dp right of and 105 dp below the source and links it from the
         * source. A condition source labels it as a branch.
         */
        void addOutputNode(int index){if(index<0||index>=nodes.size())return;push();Node source=nodes.get(index);String label=source.type==1?"Branche condition":"Action suivante";Node out=new Node(label,typeName(2),source.x+190,source.y+105,2);nodes.add(out);links.add(new int[]{index,nodes.size()-1});selected=nodes.size()-1;invalidate();ensureCanvasHeight();updateInspector(selected);}
        /**
         * Clamps out-of-range types, so -3 gives DÉCLENCHEUR and 9 gives VARIABLE.
         */
        String typeName(int t){String[] names=new String[]{"DÉCLENCHEUR","CONDITION","ACTION","ATTENTE","VALIDATION","BOUCLE","SOUS-FLUX","VARIABLE"};return names[Math.max(0,Math.min(7,t))];}
        /**
         * Links are drawn before blocks so blocks cover line ends. Later blocks are drawn on top,
         * which matches find() searching from the end.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);drawGrid(c);for(int[]l:links)drawLink(c,l);for(int i=0;i<nodes.size();i++)drawNode(c,nodes.get(i),i);}
        void drawGrid(Canvas c){int step=dp(24);for(int x=0;x<getWidth();x+=step)c.drawLine(x,0,x,getHeight(),grid);for(int y=0;y<getHeight();y+=step)c.drawLine(0,y,getWidth(),y,grid);}
        /**
         * Connects the middle of the source block's right edge (x+150, y+38) to the middle of the
         * target's left edge. Pairs pointing past the list are skipped.
         */
        void drawLink(Canvas c,int[]pair){if(pair[0]>=nodes.size()||pair[1]>=nodes.size())return;Node a=nodes.get(pair[0]),b=nodes.get(pair[1]);line.setColor(testing?ACCENT:Color.argb(150,157,255,53));float ax=dpF(a.x+150),ay=dpF(a.y+38),bx=dpF(b.x),by=dpF(b.y+38);c.drawLine(ax,ay,bx,by,line);c.drawCircle(ax,ay,dpF(4),line);c.drawCircle(bx,by,dpF(4),line);}
        /**
         * Each block is a 150×78 dp rounded card; the selected one gets the primary-colour border.
         * The bottom line shows config1 when set, otherwise the output hint for its type.
         */
        void drawNode(Canvas c,Node n,int index){float x=dpF(n.x),y=dpF(n.y),w=dpF(150),h=dpF(78);RectF r=new RectF(x,y,x+w,y+h);fill.setStyle(Paint.Style.FILL);fill.setColor(CARD);c.drawRoundRect(r,dpF(14),dpF(14),fill);border.setColor(index==selected?LIME:Color.argb(55,255,255,255));c.drawRoundRect(r,dpF(14),dpF(14),border);Paint dot=new Paint(Paint.ANTI_ALIAS_FLAG);dot.setColor(n.type==1?ACCENT:LIME);c.drawCircle(x+dpF(17),y+dpF(17),dpF(5),dot);c.drawText(n.kind,x+dpF(28),y+dpF(21),sub);c.drawText(trim(n.label,20),x+dpF(12),y+dpF(49),title);String out=n.type==1?"OUI  /  NON":"Sortie →";c.drawText(n.config1.isEmpty()?out:trim(n.config1,18),x+dpF(12),y+dpF(68),sub);}
        /**
         * Shortens a string to max characters including the ellipsis: a 25-character label with
         * max 20 becomes its first 19 characters plus "…".
         */
        String trim(String s,int max){return s.length()>max?s.substring(0,max-1)+"…":s;}
        /**
         * Touch coordinates are converted to dp to match the block positions. ACTION_DOWN selects
         * the topmost block under the finger and records an undo entry before any movement, so
         * even a plain tap on a block adds one and clears redo. A drag keeps the grab offset and
         * clamps positions at 0. A touch on empty space clears the selection.
         */
        @Override public boolean onTouchEvent(MotionEvent e){float px=e.getX()/getResources().getDisplayMetrics().density,py=e.getY()/getResources().getDisplayMetrics().density;if(e.getAction()==MotionEvent.ACTION_DOWN){selected=find(px,py);updateInspector(selected);if(selected>=0){getParent().requestDisallowInterceptTouchEvent(true);push();Node n=nodes.get(selected);dx=px-n.x;dy=py-n.y;invalidate();return true;}invalidate();return true;}if(e.getAction()==MotionEvent.ACTION_MOVE&&selected>=0){Node n=nodes.get(selected);n.x=Math.max(0,px-dx);n.y=Math.max(0,py-dy);invalidate();ensureCanvasHeight();return true;}if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){getParent().requestDisallowInterceptTouchEvent(false);invalidate();ensureCanvasHeight();return true;}return true;}
        /**
         * Searches from the last block so the one drawn on top wins where cards overlap.
         */
        int find(float px,float py){for(int i=nodes.size()-1;i>=0;i--){Node n=nodes.get(i);if(px>=n.x&&px<=n.x+150&&py>=n.y&&py<=n.y+78)return i;}return -1;}
        /**
         * Only recolours the links for 1800 ms; the flow is not run on the device.
         */
        void testFlow(){testing=true;invalidate();postDelayed(()->{testing=false;invalidate();},1800);}
        /**
         * Drops the oldest entry beyond 30. Any new edit clears redo.
         */
        void push(){undo.add(snapshot());if(undo.size()>30)undo.remove(0);redo.clear();}
        /**
         * Deep copy of nodes and link pairs, so the snapshot is not affected by later dragging or
         * config edits.
         */
        Snapshot snapshot(){List<Node> ns=new ArrayList<>();for(Node n:nodes){Node copy=new Node(n.label,n.kind,n.x,n.y,n.type);copy.config1=n.config1;copy.config2=n.config2;copy.config3=n.config3;ns.add(copy);}List<int[]> ls=new ArrayList<>();for(int[] l:links)ls.add(new int[]{l[0],l[1]});return new Snapshot(ns,ls);}
        /**
         * Copies again on restore, so editing the canvas never changes the snapshot held in
         * modeStates or in the undo stacks.
         */
        void restore(Snapshot s){nodes.clear();for(Node n:s.nodes){Node copy=new Node(n.label,n.kind,n.x,n.y,n.type);copy.config1=n.config1;copy.config2=n.config2;copy.config3=n.config3;nodes.add(copy);}links.clear();for(int[]l:s.links)links.add(new int[]{l[0],l[1]});invalidate();ensureCanvasHeight();}
        /**
         * The height is the larger of 260 and the lowest block bottom (y+100), in dp. Blocks at y
         * 18 and 330 give 430 dp.
         */
        void ensureCanvasHeight(){float max=0;for(Node n:nodes)max=Math.max(max,n.y+100);int target=dp(Math.max(260,max));ViewGroup.LayoutParams lp=getLayoutParams();if(lp!=null&&lp.height!=target){lp.height=target;setLayoutParams(lp);}requestLayout();}
        /**
         * Moves the current graph to redo, then restores the newest undo entry. The selection is
         * not reset.
         */
        void undo(){if(undo.isEmpty())return;redo.add(snapshot());restore(undo.remove(undo.size()-1));}
        /**
         * Mirror of undo: moves the current graph back to undo before restoring.
         */
        void redo(){if(redo.isEmpty())return;undo.add(snapshot());restore(redo.remove(redo.size()-1));}
    }

    /**
     * Exposed to page script as the StudioBridge object by showVisualSiteEditor.
     */
    private class SiteEditorBridge{
        /**
         * WebView calls JavascriptInterface methods on a background thread, so the dialog is
         * opened on the UI thread. Every argument comes from the page script.
         */
        @JavascriptInterface public void pick(String route,String selector,String tag,String text,String href,String src,String alt){runOnUiThread(()->showVisualElementEditor(route,selector,tag,text,href,src,alt));}
    }
}
