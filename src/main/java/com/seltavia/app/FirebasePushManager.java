/*
 * Registers this device's Firebase Cloud Messaging token with the backend's "/api/mobile-push"
 * endpoint and withdraws it, tied to the session token from SessionStore. ensureRegistered and
 * onNewToken both lead to registerTokenAsync, which posts on a new thread and records the last
 * token and session hash in the "unite_paintball_push" preferences so an unchanged pair is not
 * sent again. unregisterBestEffort posts the removal and clears that record, while the
 * installation id in the same preferences is kept. Firebase is initialised from resources when
 * possible, else from AppConfig values.
 */
package com.seltavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;

public final class FirebasePushManager {
    private static final String PREFS = "unite_paintball_push";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String LAST_REGISTERED_TOKEN = "last_registered_token";
    private static final String LAST_REGISTERED_SESSION = "last_registered_session";

    private FirebasePushManager() {}

    /**
     * A non-null initializeApp result means a default app is available; otherwise getInstance
     * throws when none exists, and the answer falls back to whether the three AppConfig values are
     * non-empty.
     */
    public static boolean isConfigured(Context context) {
        try {
            if (FirebaseApp.initializeApp(context) != null) return true;
            FirebaseApp.getInstance();
            return true;
        } catch (Exception ignored) {
            return !AppConfig.FIREBASE_API_KEY.isEmpty()
                    && !AppConfig.FIREBASE_APPLICATION_ID.isEmpty()
                    && !AppConfig.FIREBASE_PROJECT_ID.isEmpty();
        }
    }

    /**
     * Returns null when neither resource-based setup nor options built from AppConfig yield an
     * app, and ensureRegistered stops on null; the isConfigured call repeats the initializeApp
     * attempt.
     */
    private static FirebaseApp ensureFirebase(Context context) {
        try {
            FirebaseApp app = FirebaseApp.initializeApp(context);
            if (app != null) return app;
            return FirebaseApp.getInstance();
        } catch (Exception ignored) {
            if (!isConfigured(context)) return null;
            try {
                return FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId(AppConfig.FIREBASE_APPLICATION_ID)
                        .setProjectId(AppConfig.FIREBASE_PROJECT_ID)
                        .setApiKey(AppConfig.FIREBASE_API_KEY)
                        .setGcmSenderId(AppConfig.FIREBASE_SENDER_ID)
                        .build());
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    public static void ensureRegistered(Context context) {
        String sessionToken = new SessionStore(context).token();
        if (sessionToken.isEmpty()) return;
        if (ensureFirebase(context) == null) return;
        try {
            // The token arrives asynchronously and the listener uses the session token read above,
            // so a session change before completion still registers under the earlier one.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) return;
                String token = task.getResult();
                if (token == null || token.isEmpty()) return;
                registerTokenAsync(context.getApplicationContext(), sessionToken, token);
            });
        } catch (Exception ignored) { }
    }

    public static void onNewToken(Context context, String token) {
        if (token == null || token.isEmpty()) return;
        String sessionToken = new SessionStore(context).token();
        if (sessionToken.isEmpty()) return;
        registerTokenAsync(context.getApplicationContext(), sessionToken, token);
    }

    private static void registerTokenAsync(Context context, String sessionToken, String fcmToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only the hex hashCode of the session token is stored, e.g. "abc" hashes to 96354, stored
        // as "17862"; the post is skipped only when both the FCM token and this key equal the
        // stored pair.
        String sessionKey = Integer.toHexString(sessionToken.hashCode());
        if (fcmToken.equals(prefs.getString(LAST_REGISTERED_TOKEN, ""))
                && sessionKey.equals(prefs.getString(LAST_REGISTERED_SESSION, ""))) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("action", "register")
                        .put("token", fcmToken)
                        .put("installationId", installationId(context))
                        .put("platform", "android")
                        .put("appVersion", AppConfig.APP_VERSION);
                ApiClient.post("/api/mobile-push", sessionToken, body);
                // The record is written only after ApiClient.post returns; an exception skips it,
                // so the next call tries again.
                prefs.edit().putString(LAST_REGISTERED_TOKEN, fcmToken)
                        .putString(LAST_REGISTERED_SESSION, sessionKey).apply();
            } catch (Exception ignored) { }
        }, "UP-PushRegister").start();
    }

    public static void unregisterBestEffort(Context context) {
        String sessionToken = new SessionStore(context).token();
        if (sessionToken.isEmpty()) {
            clearLocalRegistration(context);
            return;
        }
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("action", "unregister")
                        .put("installationId", installationId(appContext));
                ApiClient.post("/api/mobile-push", sessionToken, body);
            } catch (Exception ignored) { } finally {
                // Cleared in finally even when the request fails, so the next registration posts
                // again.
                clearLocalRegistration(appContext);
            }
        }, "UP-PushUnregister").start();
    }

    private static void clearLocalRegistration(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(LAST_REGISTERED_TOKEN).remove(LAST_REGISTERED_SESSION).apply();
    }

    /**
     * Created once as a random UUID and reused for each register and unregister body after that.
     */
    public static String installationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(INSTALLATION_ID, "");
        if (!id.isEmpty()) return id;
        id = UUID.randomUUID().toString();
        prefs.edit().putString(INSTALLATION_ID, id).apply();
        return id;
    }
}
