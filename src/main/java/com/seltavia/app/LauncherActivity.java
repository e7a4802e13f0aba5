/*
 * Shows an animated splash screen built entirely in code, plays startup audio, and then picks the
 * next screen. After MIN_SPLASH_MS, openApp checks for a stored session token. With no token it
 * opens the sign-in screen at once. With a token it calls four API endpoints in sequence on a
 * single background thread and opens the main screen only if all of them succeed, retrying every 3
 * seconds otherwise. The flags launched, resumed and preflightRunning are read and written only on
 * the main thread and decide whether a call to openApp proceeds, waits or does nothing. onDestroy
 * stops the background thread and removes every pending handler task.
 */
package com.seltavia.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherActivity extends Activity {
    /**
     * Sets the delay before the first openApp call and also the progress bar's length: 2200 − 180
     * = 2020 ms, so the bar finishes before the first launch attempt.
     */
    private static final long MIN_SPLASH_MS = 2200;

    /**
     * Every timed task (flashes, loading messages, openApp retries) is posted here, so one
     * removeCallbacksAndMessages(null) call in onDestroy cancels them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private boolean soundEnabled = true;
    /**
     * Set only just before launchTarget runs. Later openApp calls then return at once, and
     * onResume and onDestroy no longer touch the audio.
     */
    private boolean launched = false;
    /**
     * True between onResume and onPause; while it is false, openApp reposts itself instead of
     * starting a new screen.
     */
    private boolean resumed = false;
    /**
     * Stops a second sync from starting while one is in flight; reset on the main thread when the
     * sync's result arrives.
     */
    private boolean preflightRunning = false;
    /**
     * A single thread, so the endpoints run one after another and queued syncs never overlap;
     * shutdownNow in onDestroy interrupts a running one.
     */
    private final ExecutorService preflightIo = Executors.newSingleThreadExecutor();

    private TextView soundToggle;
    private TextView loadingText;
    private TextView percentText;
    private View progressFill;

    /**
     * Read by the brand label, the sound toggle and ImpactBurstView's starting colour; onCreate
     * assigns it before buildSplash reads it.
     */
    private static int ACCENT = NeonPalette.GREEN;

    /**
     * The order matters here. soundEnabled must be loaded before buildSplash, because the toggle
     * label depends on it. startAnimations must follow setContentView, because it uses
     * progressFill, which buildSplash assigns.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUiPrefs.migrateToSiteThemeSync(this);
        SiteThemeManager.applyCached(this);
        ACCENT = NeonPalette.GREEN;
        startedAt = System.currentTimeMillis();
        // Same file and key that toggleSound writes; sound is on when nothing has been saved yet.
        soundEnabled = getSharedPreferences("launcher_prefs", MODE_PRIVATE).getBoolean("sound_enabled", true);
        BackgroundSyncScheduler.ensureScheduled(this);
        configureWindow();
        setContentView(buildSplash());
        startMusic();
        startAnimations();
        scheduleLoadingMessages();
        handler.postDelayed(this::openApp, MIN_SPLASH_MS);
    }

    /**
     * Makes both system bars transparent; the flag lets the window paint their backgrounds so
     * content shows through.
     */
    private void configureWindow(){
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Draw edge to edge behind the transparent system bars
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Children of root are drawn in the order they are added: particles, splats, lightning,
     * bursts, white flash, halo, then the content column. Later, bringToFront lifts the effect
     * layers and the flash above the content. The effect views are not clickable and have no
     * listeners, so touches fall through them to the sound toggle. This method also assigns
     * loadingText, progressFill, percentText and soundToggle.
     */
    private View buildSplash(){
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(NeonPalette.BG_DEEP);

        ParticleView particles = new ParticleView();
        root.addView(particles, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        PaintballFxView fx = new PaintballFxView();
        root.addView(fx, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        LightningView lightning = new LightningView();
        root.addView(lightning, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        ImpactBurstView bursts = new ImpactBurstView();
        root.addView(bursts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        View flash = new View(this);
        flash.setBackgroundColor(Color.WHITE);
        flash.setAlpha(0f);
        flash.setClickable(false);
        root.addView(flash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        View halo = new View(this);
        halo.setBackground(new GradientDrawable(){{
            setShape(GradientDrawable.OVAL);
            setGradientType(GradientDrawable.RADIAL_GRADIENT);
            setGradientRadius(dp(210));
            setColors(new int[]{Color.argb(70,157,255,53),Color.argb(10,32,229,243),Color.TRANSPARENT});
        }});
        // The negative top margin moves the centred halo 80 dp above the screen's vertical centre.
        FrameLayout.LayoutParams haloLp = new FrameLayout.LayoutParams(dp(430), dp(430), Gravity.CENTER);
        haloLp.topMargin = -dp(80);
        root.addView(halo, haloLp);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(28), dp(70), dp(28), dp(42));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        TextView brand = label("ÉQUIPE ÉCLAT", 14, ACCENT, true);
        brand.setLetterSpacing(0.23f);
        LinearLayout.LayoutParams brandLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        brandLp.bottomMargin = dp(18);
        content.addView(brand, brandLp);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.unite_paintball_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The outline uses the same 28 dp radius as the background, so the centre-cropped image is
        // clipped to the same rounded corners.
        logo.setClipToOutline(true);
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setColor(Color.BLACK);
        logoBg.setCornerRadius(dp(28));
        logo.setBackground(logoBg);
        logo.setOutlineProvider(new ViewOutlineProvider(){
            @Override public void getOutline(View view, Outline outline){
                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),dp(28));
            }
        });
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(210), dp(210));
        logoLp.bottomMargin = dp(26);
        content.addView(logo, logoLp);

        TextView title = label("PRÊT À ENTRER SUR LE TERRAIN ?", 23, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp(8);
        content.addView(title, titleLp);

        TextView sub = label("⚡ IMPACT • ACTION • PAINTBALL ⚡\nVal-des-Pins • Massif", 15, NeonPalette.MUTED, true);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.bottomMargin = dp(34);
        content.addView(sub, subLp);

        loadingText = label("Préparation du terrain…", 16, Color.WHITE, true);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLp.bottomMargin = dp(14);
        content.addView(loadingText, loadingLp);

        FrameLayout progressTrack = new FrameLayout(this);
        GradientDrawable track = new GradientDrawable();
        track.setColor(NeonPalette.SURFACE_ALT);
        track.setCornerRadius(dp(8));
        progressTrack.setBackground(track);
        LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(8));
        trackLp.setMargins(dp(18),0,dp(18),dp(10));
        content.addView(progressTrack, trackLp);

        progressFill = new View(this);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{NeonPalette.GREEN, NeonPalette.CYAN, NeonPalette.ORANGE});
        fill.setCornerRadius(dp(8));
        progressFill.setBackground(fill);
        // Starts at 1 px wide; startAnimations widens it to the track's measured width.
        FrameLayout.LayoutParams fillLp = new FrameLayout.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
        progressTrack.addView(progressFill, fillLp);

        percentText = label("0 %", 13, NeonPalette.MUTED, true);
        percentText.setGravity(Gravity.CENTER);
        content.addView(percentText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // A zero-height spacer with weight 1 takes up the leftover height, pushing the sound
        // toggle to the bottom of the column.
        content.addView(new View(this), new LinearLayout.LayoutParams(1,0,1));

        soundToggle = label("SON • ON", 12, ACCENT, true);
        soundToggle.setGravity(Gravity.CENTER);
        soundToggle.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable toggleBg = new GradientDrawable();
        toggleBg.setColor(Color.argb(120,8,23,16));
        toggleBg.setStroke(dp(1), Color.argb(150,32,229,243));
        toggleBg.setCornerRadius(dp(30));
        soundToggle.setBackground(toggleBg);
        soundToggle.setText(soundEnabled ? "SON • ON" : "SON • OFF");
        soundToggle.setOnClickListener(v -> toggleSound());
        content.addView(soundToggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Moves the effect layers and the flash to the top of root's drawing order, above the
        // content column added earlier.
        fx.bringToFront();
        lightning.bringToFront();
        bursts.bringToFront();
        flash.bringToFront();
        soundToggle.bringToFront();
        scheduleImpactFlashes(flash, lightning, bursts);
        animateLogoAndHalo(logo, halo, brand);
        return root;
    }

    /**
     * The logo and brand fade and scale in once over 800 ms. The halo's three animators reverse
     * every 1700 ms and repeat forever, so one grow-and-shrink pulse takes 3400 ms.
     */
    private void animateLogoAndHalo(View logo, View halo, View brand){
        logo.setScaleX(0.82f); logo.setScaleY(0.82f); logo.setAlpha(0f); brand.setAlpha(0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.82f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.82f, 1f),
                ObjectAnimator.ofFloat(brand, View.ALPHA, 0f, 1f));
        set.setDuration(800);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
        ObjectAnimator[] anims = {
                ObjectAnimator.ofFloat(halo, View.SCALE_X, 0.88f, 1.12f),
                ObjectAnimator.ofFloat(halo, View.SCALE_Y, 0.88f, 1.12f),
                ObjectAnimator.ofFloat(halo, View.ALPHA, 0.45f, 1f)
        };
        for(ObjectAnimator a : anims){
            a.setDuration(1700);
            a.setRepeatMode(ValueAnimator.REVERSE);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.start();
        }
    }

    /**
     * Schedules seven hits; each hit's index picks the lightning colours and the burst's position.
     * Indices 0, 3 and 6 flash at 0.34 alpha and fade over 210 ms; the others flash at 0.20 and
     * fade over 150 ms. Cancelling first stops an earlier fade from overriding the new alpha. The
     * last hit, at 2050 ms, still falls before MIN_SPLASH_MS.
     */
    private void scheduleImpactFlashes(View flash, LightningView lightning, ImpactBurstView bursts){
        long[] delays = {180,430,720,1040,1390,1780,2050};
        for(int i=0;i<delays.length;i++){
            final int idx = i;
            handler.postDelayed(() -> {
                if(isFinishing()) return;
                lightning.burst(idx);
                bursts.impact(idx);
                flash.animate().cancel();
                flash.setAlpha(idx % 3 == 0 ? 0.34f : 0.20f);
                flash.animate().alpha(0f).setDuration(idx % 3 == 0 ? 210 : 150).start();
            }, delays[i]);
        }
    }

    /**
     * post waits until layout, when the track's width is known. Each frame sets the fill's width
     * and derives the percentage from it: with an 800 px track, a value of 400 shows "50 %".
     * Math.max(1, max) keeps the division valid when the width is 0.
     */
    private void startAnimations(){
        progressFill.post(() -> {
            final int max = ((View)progressFill.getParent()).getWidth();
            ValueAnimator anim = ValueAnimator.ofInt(1,max);
            anim.setDuration(MIN_SPLASH_MS-180);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(a -> {
                int value = (Integer)a.getAnimatedValue();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)progressFill.getLayoutParams();
                lp.width = Math.max(1, value);
                progressFill.setLayoutParams(lp);
                int pct = Math.min(100, Math.round(value*100f/Math.max(1,max)));
                percentText.setText(pct + " %");
            });
            anim.start();
        });
    }

    /**
     * All four messages fall before the first openApp call at 2200 ms, which replaces the text
     * once a sync starts.
     */
    private void scheduleLoadingMessages(){
        handler.postDelayed(() -> setLoading("Chargement de votre espace…"), 320);
        handler.postDelayed(() -> setLoading("Lecture de la copie locale…"), 760);
        handler.postDelayed(() -> setLoading("Préparation de l'accueil…"), 1260);
        handler.postDelayed(() -> setLoading("⚡ C'est parti !"), 1840);
    }

    /**
     * Ignores messages that fire after the screen has started finishing.
     */
    private void setLoading(String value){
        if(isFinishing() || loadingText==null) return;
        loadingText.setText(value);
    }

    /**
     * While this screen is shown, the volume keys adjust the music stream.
     */
    private void startMusic(){
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        StartupAudioController.startOrContinue(this, soundEnabled);
    }

    /**
     * Flips the setting and saves it asynchronously with apply. It then tells the audio controller
     * and relabels the toggle to match.
     */
    private void toggleSound(){
        soundEnabled = !soundEnabled;
        getSharedPreferences("launcher_prefs", MODE_PRIVATE).edit().putBoolean("sound_enabled", soundEnabled).apply();
        StartupAudioController.setEnabled(soundEnabled);
        if(soundToggle!=null) soundToggle.setText(soundEnabled ? "SON • ON" : "SON • OFF");
    }

    /**
     * While paused, it retries every 250 ms until onResume sets resumed. With no token it marks
     * the launch, releases the audio and opens the sign-in screen. With a token it starts at most
     * one background sync; percentText serves as a status line while the sync runs.
     */
    private void openApp() {
        if(launched || isFinishing()) return;
        if(!resumed) {
            handler.postDelayed(this::openApp, 250);
            return;
        }
        SessionStore session = new SessionStore(this);
        if(session.token().isEmpty()) {
            launched = true;
            StartupAudioController.release();
            launchTarget(AuthActivity.class);
            return;
        }
        if(preflightRunning) return;
        preflightRunning = true;
        if(loadingText != null) loadingText.setText("Synchronisation du compte…");
        if(percentText != null) percentText.setText("Connexion à l’API Équipe Éclat");
        preflightIo.execute(() -> {
            String finalError = null;
            try {
                // Each call must return without throwing. The first exception skips the remaining
                // endpoints and the saved timestamp.
                String[] endpoints = new String[]{"/api/platform", "/api/avatar/soldier", "/api/avatar", "/api/gamification?scope=profile"};
                for(int i = 0; i < endpoints.length; i++) {
                    ApiClient.get(endpoints[i], session.token());
                    // After the third endpoint, for example, done is 3, so the screen shows "3/4"
                    // and "75 %".
                    final int done = i + 1 ;
                    runOnUiThread(() -> {
                        if(loadingText != null) loadingText.setText("Synchronisation obligatoire… " + done + "/4");
                        if(percentText != null) percentText.setText((done*25) + " %");
                    });
                }
                // Reached only when all four calls succeeded.
                session.saveLastSuccessSync(System.currentTimeMillis());
            } catch(Exception e) {
                // An exception with no message is shown as a generic connection error.
                finalError = e.getMessage() == null ? "Connexion impossible" : e.getMessage();
            }
            final String error = finalError;
            // Handles the result on the main thread, where the flags live. On failure it shows the
            // error and calls openApp again after 3 s, which still honours the resumed and
            // launched checks. On success it marks the launch and opens the main screen.
            runOnUiThread(() -> {
                preflightRunning = false;
                // A splash closed or recreated while the sync ran opens nothing.
                if(isFinishing() || isDestroyed()) return;
                if(error != null){
                    if(loadingText != null) loadingText.setText("Synchronisation incomplète · nouvelle tentative…");
                    if(percentText != null) percentText.setText(error);
                    handler.postDelayed(this::openApp, 3000);
                    return;
                }
                launched = true;
                launchTarget(MainActivity.class);
            });
        });
    }

    /**
     * Copies two extras from the intent that started this screen; each is null when absent. finish
     * removes the splash so Back does not return to it.
     */
    private void launchTarget(Class<?> cls){
        Intent launch = new Intent(this, cls);
        Intent source = getIntent();
        if(source != null) {
            launch.putExtra("target_url", source.getStringExtra("target_url"));
            launch.putExtra("notification_category", source.getStringExtra("notification_category"));
        }
        startActivity(launch);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void stopMusic(){
        StartupAudioController.release();
    }
    /**
     * Unblocks a waiting openApp and restarts or continues the audio, unless a launch has already
     * happened.
     */
    @Override protected void onResume(){
        super.onResume();
        resumed = true;
        if(!launched) StartupAudioController.startOrContinue(this, soundEnabled);
    }
    /**
     * Cleared before super so openApp stops launching as soon as the screen leaves the foreground.
     */
    @Override protected void onPause(){
        resumed = false;
        super.onPause();
    }
    /**
     * Interrupts any running sync. Its UI callback then sees isDestroyed and opens nothing. Audio
     * is released here only when no launch took place.
     */
    @Override protected void onDestroy(){
        preflightIo.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        if(!launched) stopMusic();
        super.onDestroy();
    }

    /**
     * Draws 26 particles from a fixed seed. They are placed lazily in the first onDraw, because
     * the view has no size before layout. Each frame paints a radial glow and moves each particle
     * up by its speed in pixels. A particle past 10 px above the top wraps to 10 px below the
     * bottom. Every fifth particle (6 of the 26) is orange. The 28 ms redraw keeps the loop
     * running.
     */
    private class ParticleView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] x = new float[26];
        private final float[] y = new float[26];
        private final float[] r = new float[26];
        private final float[] speed = new float[26];
        private boolean ready;
        ParticleView(){ super(LauncherActivity.this); p.setColor(Color.argb(90,157,255,53)); }
        private void init(){ Random rnd = new Random(39); for(int i=0;i<x.length;i++){x[i]=rnd.nextFloat()*Math.max(1,getWidth()); y[i]=rnd.nextFloat()*Math.max(1,getHeight()); r[i]=dp(1)+rnd.nextFloat()*dp(2.2f); speed[i]=dp(.25f)+rnd.nextFloat()*dp(.7f);} ready=true; }
        @Override protected void onDraw(Canvas c){
            super.onDraw(c); if(!ready) init();
            p.setShader(new android.graphics.RadialGradient(getWidth()*.5f,getHeight()*.36f,Math.max(getWidth(),getHeight())*.65f,new int[]{Color.argb(105,157,255,53),Color.argb(32,255,115,35),Color.TRANSPARENT},null,android.graphics.Shader.TileMode.CLAMP));
            c.drawCircle(getWidth()*.5f,getHeight()*.36f,Math.max(getWidth(),getHeight())*.65f,p); p.setShader(null);
            for(int i=0;i<x.length;i++){ p.setColor(i%5==0?Color.argb(110,255,116,35):Color.argb(95,157,255,53)); c.drawCircle(x[i],y[i],r[i],p); y[i]-=speed[i]; if(y[i]<-10)y[i]=getHeight()+10; }
            postInvalidateDelayed(28);
        }
    }

    /**
     * Draws 14 coloured splats, cycling cyan, orange and green by index. Every third splat uses
     * alpha 82 and the rest use 52. Each splat gets five droplets spaced about 1.256 rad apart, at
     * 1.25 to 2.17 times its radius. Nothing here schedules a redraw, so it repaints only when the
     * system redraws it.
     */
    private class PaintballFxView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final Random rnd=new Random(39300); private boolean initialized=false;
        private final float[] sx=new float[14], sy=new float[14], sr=new float[14]; private final int[] sc=new int[14];
        PaintballFxView(){ super(LauncherActivity.this); setAlpha(.95f); setClickable(false); }
        private void init(){ int w=Math.max(1,getWidth()),h=Math.max(1,getHeight()); int[] pal=new int[]{NeonPalette.CYAN,NeonPalette.ORANGE,NeonPalette.GREEN}; for(int i=0;i<sx.length;i++){sx[i]=rnd.nextFloat()*w; sy[i]=h*(.08f+rnd.nextFloat()*.76f); sr[i]=dp(8)+rnd.nextFloat()*dp(22); sc[i]=pal[i%pal.length];} initialized=true; }
        @Override protected void onDraw(Canvas c){ super.onDraw(c); if(!initialized) init(); for(int i=0;i<sx.length;i++){ p.setColor(Color.argb(i%3==0?82:52,Color.red(sc[i]),Color.green(sc[i]),Color.blue(sc[i]))); c.drawCircle(sx[i],sy[i],sr[i],p); for(int k=0;k<5;k++){ float d=sr[i]*(1.25f+k*.23f); float a=(float)(k*1.256+i*.7); c.drawCircle(sx[i]+(float)Math.cos(a)*d,sy[i]+(float)Math.sin(a)*d,Math.max(dp(1.2f),sr[i]*.13f),p); } } }
    }

    /**
     * Each burst lights the view for 430 ms. t falls from 1 to 0 over that time, so the core alpha
     * drops from 255 to about 89. The four bolts start at fixed horizontal fractions and run from
     * 8% above the top to 8% below the bottom in 14 steps, each jittered by up to ±24 dp. The
     * unseeded Random makes each frame's path new, so the bolts flicker. Each bolt is stroked
     * three times: a wide faint white glow, a cyan or orange core chosen by the parity of
     * burstIndex + bolt, and a thin bright centre. Once the burst has expired, onDraw returns
     * before reposting, which ends the redraw loop.
     */
    private class LightningView extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private final Random rnd=new Random(); private long activeUntil=0; private int burstIndex=0;
        LightningView(){ super(LauncherActivity.this); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); setClickable(false); }
        void burst(int index){ burstIndex=index; activeUntil=System.currentTimeMillis()+430; invalidate(); }
        @Override protected void onDraw(Canvas c){ super.onDraw(c); long now=System.currentTimeMillis(); if(now>activeUntil) return; float t=Math.max(0f,Math.min(1f,(activeUntil-now)/430f)); int alpha=(int)(255*(.35f+.65f*t)); for(int bolt=0;bolt<4;bolt++){ float sx=(bolt==0?.08f:bolt==1?.92f:bolt==2?.20f:.80f)*getWidth(); float sy=-getHeight()*.08f, ey=getHeight()*1.08f; Path path=new Path(); path.moveTo(sx,sy); float x=sx; int parts=14; for(int i=1;i<=parts;i++){ x += (rnd.nextFloat()-.5f)*dp(48); float y=sy+(ey-sy)*(i/(float)parts); path.lineTo(x,y); }
            p.setStrokeWidth(dp(8f)); p.setColor(Color.argb((int)(65*t),255,255,255)); c.drawPath(path,p);
            p.setStrokeWidth(dp(3.2f)); p.setColor(Color.argb(alpha,Color.red(((burstIndex+bolt)%2==0)?NeonPalette.CYAN:NeonPalette.ORANGE),Color.green(((burstIndex+bolt)%2==0)?NeonPalette.CYAN:NeonPalette.ORANGE),Color.blue(((burstIndex+bolt)%2==0)?NeonPalette.CYAN:NeonPalette.ORANGE))); c.drawPath(path,p);
            p.setStrokeWidth(dp(1.15f)); p.setColor(Color.argb(Math.min(255,alpha+40),255,255,255)); c.drawPath(path,p);
            } postInvalidateDelayed(24); }
    }

    private class ImpactBurstView extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private final Random rnd=new Random(20261002); private long activeUntil=0, started=0; private float cx,cy; private int color=ACCENT; private int seedIndex=0;
        ImpactBurstView(){ super(LauncherActivity.this); setClickable(false); }
        /**
         * The index picks one of seven fixed screen positions and alternates cyan and orange; the
         * effect lasts 720 ms.
         */
        void impact(int i){ seedIndex=i; float w=getWidth(); float h=getHeight(); float[] xs={.14f,.82f,.22f,.76f,.12f,.88f,.50f}; float[] ys={.22f,.30f,.68f,.62f,.46f,.76f,.18f}; cx=w*xs[i%xs.length]; cy=h*ys[i%ys.length]; color=(i%2==0)?NeonPalette.CYAN:NeonPalette.ORANGE; started=System.currentTimeMillis(); activeUntil=started+720; invalidate(); }
        /**
         * t runs from 0 to 1 over the effect. The ring's radius grows from 22 to 114 dp while its
         * stroke thins from 7 to 2 dp. The filled centre shrinks from 35 to 15 dp. Sixteen
         * droplets move out from 34 dp to 146 dp, plus 0 to 14 dp by index. Their angles are
         * offset by 0.37 rad per hit. At t = 0.5 the ring's radius is 68 dp.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); long now=System.currentTimeMillis(); if(now>activeUntil) return; float t=Math.min(1f,(now-started)/720f); float inv=1f-t; float r=dp(22)+dp(92)*t; p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(5f)*(0.4f+inv)); p.setColor(Color.argb((int)(210*inv),Color.red(color),Color.green(color),Color.blue(color))); c.drawCircle(cx,cy,r,p);
            p.setStyle(Paint.Style.FILL); p.setColor(Color.argb((int)(185*inv),Color.red(color),Color.green(color),Color.blue(color))); c.drawCircle(cx,cy,dp(15)+dp(20)*inv,p);
            for(int i=0;i<16;i++){ double a=i*(Math.PI*2/16)+seedIndex*.37; float d=dp(34)+dp(112)*t+(i%3)*dp(7); float size=dp(2.8f)+(i%4)*dp(1.1f); c.drawCircle(cx+(float)Math.cos(a)*d,cy+(float)Math.sin(a)*d,size,p); }
            postInvalidateDelayed(24); }
    }

    private TextView label(String text,int sp,int color,boolean bold){ TextView v=new TextView(this); v.setText(text); v.setTextSize(sp); v.setTextColor(color); v.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL); return v; }
    /**
     * Rounds to whole pixels; at a density of 2.75, dp(8) is 22.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Unrounded, for strokes and radii; at a density of 2.75, dp(2.2f) is 6.05.
     */
    private float dp(float v){ return v*getResources().getDisplayMetrics().density; }
}
