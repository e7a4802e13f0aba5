/*
 * Shows the site's /mon-espace page in a WebView under a themed header and switches to
 * MainActivity once the site session is recognized. After each finished page load, it flushes
 * cookies and probes /api/platform on a single-thread executor using the WebView's cookie for
 * BASE_URL. A recognized profile stores that cookie through SessionStore, schedules background
 * sync, and starts MainActivity with the target URL and notification category taken from the
 * launching intent. Main-frame load errors and server errors of 500 or more replace the WebView
 * with a retry button. Back walks the WebView history before closing the screen.
 */
package com.seltavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Accès au compte via le parcours existant du site ; l'application s'ouvre dès que la session est reconnue. */
public class AuthActivity extends Activity {
    /**
     * Created in buildUi; every method touching them runs after onCreate has built the UI.
     */
    private WebView web; private ProgressBar progress; private TextView status;
    /**
     * A single thread runs one probe at a time off the UI thread. onDestroy shuts it down.
     */
    private Button connectionRetry; private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * checking and completed are written on the executor thread and read on the UI thread.
     * checking blocks overlapping probes, and completed blocks any probe after the handoff. The
     * pending extras default to "" so only non-empty values are forwarded to MainActivity.
     */
    private volatile boolean checking=false, completed=false; private String pendingTargetUrl=""; private String pendingNotificationCategory="";
    /**
     * Set by showConnectionFailure and cleared by the retry button. While true, onPageFinished
     * neither resets the status nor probes.
     */
    private boolean pageFailed=false;

    /**
     * These start from NeonPalette and are replaced from AppUiPrefs in onCreate. Being static,
     * they are shared by every instance.
     */
    private static int BG = NeonPalette.BG;
    private static int LIME = NeonPalette.GREEN;
    private static int TEXT = NeonPalette.TEXT;
    private static int SURFACE = NeonPalette.SURFACE;

    private static int MUTED = NeonPalette.MUTED;
    private OnBackInvokedCallback systemBackCallback;

    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        // The preference migration and cached theme are applied before the colours are read, and
        // the colours are read before buildUi, because each view takes its colour when it is
        // created.
        AppUiPrefs.migrateToSiteThemeSync(this);
        SiteThemeManager.applyCached(this);
        BG=AppUiPrefs.bg(this); LIME=AppUiPrefs.primary(this); TEXT=AppUiPrefs.text(this); SURFACE=AppUiPrefs.card(this); MUTED=AppUiPrefs.muted(this);
        AppUiPrefs.applyWindow(this);
        Intent opened=getIntent(); if(opened!=null){String target=opened.getStringExtra("target_url"); String category=opened.getStringExtra("notification_category"); pendingTargetUrl=target==null?"":target; pendingNotificationCategory=category==null?"":category;}
        // buildUi must run first: both the back handler and openExistingSiteAuthentication use
        // web.
        buildUi(); registerSystemBackHandler(); openExistingSiteAuthentication();
    }

    private void buildUi(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout header=new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setGravity(Gravity.CENTER_HORIZONTAL); header.setPadding(dp(18),dp(10),dp(18),dp(12)); header.setBackground(bg(BG,0,Color.argb(28,255,255,255)));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.unite_paintball_logo); logo.setScaleType(ImageView.ScaleType.CENTER); header.addView(logo,new LinearLayout.LayoutParams(dp(132),dp(64)));
        TextView eyebrow=new TextView(this); eyebrow.setText(AppUiPrefs.t(this,"Espace joueur").toUpperCase(AppUiPrefs.locale(this))); eyebrow.setTextColor(LIME); eyebrow.setTextSize(10); eyebrow.setTypeface(null,Typeface.BOLD); eyebrow.setLetterSpacing(.10f); eyebrow.setGravity(Gravity.CENTER); header.addView(eyebrow);
        TextView title=new TextView(this); title.setText(AppUiPrefs.t(this,"Connexion / inscription")); title.setTextColor(TEXT); title.setTextSize(21); title.setTypeface(null,Typeface.BOLD); title.setGravity(Gravity.CENTER); title.setPadding(0,dp(4),0,0); header.addView(title);
        status=new TextView(this); status.setText(AppUiPrefs.t(this,"Crée ton compte sur le site puis l'application prendra automatiquement le relais.")); status.setTextColor(MUTED); status.setTextSize(12); status.setGravity(Gravity.CENTER); status.setPadding(dp(8),dp(6),dp(8),0); header.addView(status);
        // A corner radius of 999 dp is far more than half the badge's height, which gives the
        // badge a pill shape.
        TextView secure=new TextView(this); secure.setText(AppUiPrefs.t(this,"●  Connexion sécurisée au site Unité Paintball")); secure.setTextColor(LIME); secure.setTextSize(11); secure.setTypeface(null,Typeface.BOLD); secure.setGravity(Gravity.CENTER); secure.setPadding(dp(10),dp(6),dp(10),dp(6)); secure.setBackground(bg(Color.argb(16,157,255,53),999,Color.argb(70,32,229,243))); LinearLayout.LayoutParams secureParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); secureParams.setMargins(0,dp(10),0,0); header.addView(secure,secureParams); root.addView(header);
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(3)));
        web=new WebView(this);
        web.setBackgroundColor(BG);
        // JavaScript, DOM storage and cookies are enabled for the site's own sign-in pages. Mixed
        // content is refused. The User-Agent suffix matches the value ApiClient sends, so web and
        // API calls carry the same app marker.
        WebSettings settings=web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setDatabaseEnabled(true); settings.setLoadsImagesAutomatically(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setUserAgentString(settings.getUserAgentString()+" SeltaVia-Android/"+AppConfig.APP_VERSION); CookieManager cookies=CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(web,true);
        // Retry clears pageFailed before reloading; otherwise the next onPageFinished would still
        // be ignored.
        connectionRetry=new Button(this); connectionRetry.setText("Réessayer la connexion"); connectionRetry.setAllCaps(false); connectionRetry.setTextColor(TEXT); connectionRetry.setBackground(bg(SURFACE,14,LIME)); connectionRetry.setVisibility(View.GONE); connectionRetry.setOnClickListener(ignored->{pageFailed=false; connectionRetry.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); openExistingSiteAuthentication();}); root.addView(connectionRetry);
        // The cookie flush comes before probeExistingSession so the session cookie set by the page
        // has been persisted. Only main-frame failures count, and HTTP errors only from 500 up, so
        // a 4xx page stays visible in the WebView.
        web.setWebChromeClient(new WebChromeClient()); web.setWebViewClient(new WebViewClient(){@Override public void onPageStarted(WebView v,String url,Bitmap icon){progress.setIndeterminate(true); status.setText(AppUiPrefs.t(AuthActivity.this,"Chargement de l'inscription / connexion…"));} @Override public void onPageFinished(WebView v,String url){if(pageFailed)return; progress.setIndeterminate(false); CookieManager.getInstance().flush(); status.setText(AppUiPrefs.t(AuthActivity.this,"Une fois ton compte créé ou connecté, l'application s'ouvrira automatiquement.")); probeExistingSession();} @Override public void onReceivedHttpError(WebView v,WebResourceRequest request,WebResourceResponse response){if(request.isForMainFrame()&&response.getStatusCode()>=500)showConnectionFailure();} @Override public void onReceivedError(WebView v,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame())showConnectionFailure();}});
        LinearLayout surface=new LinearLayout(this); surface.setOrientation(LinearLayout.VERTICAL); surface.setPadding(dp(6),dp(6),dp(6),dp(6)); surface.setBackground(bg(SURFACE,18,AppUiPrefs.stroke(this)));
        surface.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // A height of 0 with weight 1 makes the web surface fill the space left below the header
        // and progress bar.
        LinearLayout.LayoutParams surfaceParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);surfaceParams.setMargins(dp(8),dp(8),dp(8),dp(8));root.addView(surface,surfaceParams);
        setContentView(root);
        AppUiPrefs.applySafeArea(root);
    }
    /**
     * Radius is in dp and the border is always 1 dp. A stroke of 0, which is also fully
     * transparent black, means no border. For example, bg(BG, 0, argb(28,255,255,255)) gives
     * square corners and a faint 1 dp outline.
     */
    private GradientDrawable bg(int color,int radius,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}

    /**
     * Hides the WebView instead of letting it show its error page. The flag it sets keeps a later
     * onPageFinished from undoing this state.
     */
    private void showConnectionFailure(){pageFailed=true;progress.setIndeterminate(false);status.setText("Connexion momentanément indisponible. Réessaie pour reprendre la connexion à ton compte.");web.setVisibility(View.GONE);connectionRetry.setVisibility(View.VISIBLE);}

    private void openExistingSiteAuthentication(){web.loadUrl(AppConfig.BASE_URL+"/mon-espace");}

    /**
     * Skipped while a probe runs, after completion, or with no cookie for the site. The session
     * counts only when the user and profile exist and onboardingCompletedAt is non-null and
     * non-empty. Otherwise the page stays open and the next load probes again; a network failure
     * shows the retry. The raw cookie string is saved as the token and sync is scheduled before
     * MainActivity opens.
     */
    private void probeExistingSession(){if(checking||completed)return;String cookie=CookieManager.getInstance().getCookie(AppConfig.BASE_URL);if(cookie==null||cookie.trim().isEmpty())return;checking=true;io.execute(()->{try{JSONObject platform=ApiClient.get("/api/platform",cookie);JSONObject profile=platform.optJSONObject("profile");if(platform.optJSONObject("user")!=null&&profile!=null&&!profile.isNull("onboardingCompletedAt")&&!profile.optString("onboardingCompletedAt","").isEmpty()){completed=true;new SessionStore(this).saveToken(cookie);BackgroundSyncScheduler.ensureScheduled(this);BackgroundSyncScheduler.scheduleSoon(this);runOnUiThread(()->{status.setText(AppUiPrefs.t(this,"Compte reconnu. Ouverture de l'application…"));Intent home=new Intent(this,MainActivity.class);if(!pendingTargetUrl.isEmpty())home.putExtra("target_url",pendingTargetUrl);if(!pendingNotificationCategory.isEmpty())home.putExtra("notification_category",pendingNotificationCategory);startActivity(home);finish();});}}catch(Exception error){completed=false;if(error instanceof IOException)runOnUiThread(this::showConnectionFailure);}finally{checking=false;}});}

    /**
     * Leaves the activity only when the WebView has no earlier page, or when web does not exist
     * yet.
     */
    private void handleBackNavigation(){if(web!=null&&web.canGoBack())web.goBack();else finish();}

    /**
     * From API 33 back goes through OnBackInvokedDispatcher at the default priority. Older
     * versions rely on onBackPressed.
     */
    private void registerSystemBackHandler(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&systemBackCallback==null){systemBackCallback=this::handleBackNavigation;getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,systemBackCallback);}}

    /**
     * Any exception from unregistering is ignored. Clearing the field lets
     * registerSystemBackHandler register again.
     */
    private void unregisterSystemBackHandler(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&systemBackCallback!=null){try{getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackCallback);}catch(Exception ignored){}systemBackCallback=null;}}

    /**
     * Used below API 33; from API 33 the callback registered with the dispatcher handles back
     * instead.
     */
    @Override public void onBackPressed(){handleBackNavigation();}
    /**
     * shutdownNow drops queued probes and interrupts a running one before the activity goes away.
     */
    @Override protected void onDestroy(){unregisterSystemBackHandler();if(web!=null){web.stopLoading();web.destroy();} io.shutdownNow(); super.onDestroy();}
    /**
     * Rounds dp to pixels; for example, 18 dp at density 2.0 gives 36 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} 
}
