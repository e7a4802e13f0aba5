// The start (stubs/, see README): runs the app as Android would, under Robolectric, against the
// stub backend. Not part of the test suite: `mvn -q test -Dtest=AppStart` runs it alone.
package com.seltavia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltavia.app.AppConfig;
import com.seltavia.app.AuthActivity;
import com.seltavia.app.AvatarActivity;
import com.seltavia.app.CostumeCatalogActivity;
import com.seltavia.app.GiftCertificateActivity;
import com.seltavia.app.LauncherActivity;
import com.seltavia.app.MainActivity;
import com.seltavia.app.SharedFeatureActivity;
import com.seltavia.app.SoldierActivity;
import com.seltavia.app.StudioActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    private int screen = 0;

    @Test public void start() throws Exception {
        StubBackend stub = StubBackend.shared();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle(300);
        show("launcher", launcher);
        Intent next = waitForStart(launcher);

        Activity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        show("sign-in", auth);
        // The site's page: the sign-in form posted, its cookie kept by the WebView, the page finished.
        String cookie = submitSignInForm("Alex Martin", "admin");
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, cookie);
        WebView page = find(auth.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, AppConfig.BASE_URL + "/mon-espace");
        next = waitForStart(auth);
        stub.addNotification(cookie, "Partie confirmée", "Ta partie de samedi est confirmée.", "booking", "/reservations", false);

        if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) throw new IllegalStateException("Signed in, but opened " + next);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(1500);
        show("main", main);
        for (Class<? extends Activity> other : List.of(AvatarActivity.class, SoldierActivity.class, CostumeCatalogActivity.class, GiftCertificateActivity.class, SharedFeatureActivity.class, StudioActivity.class)) {
            Activity activity = Robolectric.buildActivity(other, new Intent()).setup().get();
            settle(1500);
            show(other.getSimpleName(), activity);
        }
    }

    private static String submitSignInForm(String name, String role) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.BASE_URL + "/mon-espace").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("name=" + java.net.URLEncoder.encode(name, "UTF-8") + "&role=" + role + "&onboarded=1").getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException("Sign-in refused: HTTP " + c.getResponseCode());
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    private static Intent waitForStart(Activity from) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) return next;
            settle(50);
        }
        throw new IllegalStateException(from.getClass().getSimpleName() + " opened nothing");
    }

    /** Lets the clock and the background calls move on. */
    private static void settle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : texts) System.out.println("  " + text.replace("\n", " ⏎ "));
        int width = 1080, height = 2400;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screen, name));
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  → " + file.getPath());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
