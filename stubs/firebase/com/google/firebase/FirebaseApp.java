// Stand-in for Firebase's FirebaseApp (stubs/, see README): push needs Google's servers and a
// configuration this project does not ship. Only the members the app calls.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** The default app, else one built from the google_app_id string resources, else null. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp != null) return defaultApp;
        String appId = string(context, "google_app_id");
        if (appId.isEmpty()) return null;
        return initializeApp(context, new FirebaseOptions.Builder().setApplicationId(appId)
                .setApiKey(string(context, "google_api_key")).setProjectId(string(context, "project_id"))
                .setGcmSenderId(string(context, "gcm_defaultSenderId")).build());
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        defaultApp = new FirebaseApp(context);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() { return context; }

    public void delete() {
        synchronized (FirebaseApp.class) { if (defaultApp == this) defaultApp = null; }
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
