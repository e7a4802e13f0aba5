package com.seltavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The signed-in session (the site's cookie string), the ids of notifications already shown and
 * the time of the last complete sync, in private preferences.
 */
public final class SessionStore {
    private static final String PREFS = "up_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NOTIFICATION_IDS = "notification_ids";
    private static final String KEY_LAST_SUCCESS_SYNC = "last_success_sync";

    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String token() { return prefs.getString(KEY_TOKEN, ""); }

    public void saveToken(String token) { prefs.edit().putString(KEY_TOKEN, token == null ? "" : token).apply(); }

    public Set<String> notificationIds() { return new HashSet<>(prefs.getStringSet(KEY_NOTIFICATION_IDS, new HashSet<>())); }

    /** The push service and the background job both add ids, so the read and write go together. */
    public void rememberNotificationIds(List<String> ids) {
        synchronized (SessionStore.class) {
            Set<String> known = notificationIds();
            known.addAll(ids);
            prefs.edit().putStringSet(KEY_NOTIFICATION_IDS, known).apply();
        }
    }

    public long lastSuccessSync() { return prefs.getLong(KEY_LAST_SUCCESS_SYNC, 0L); }

    public void saveLastSuccessSync(long time) { prefs.edit().putLong(KEY_LAST_SUCCESS_SYNC, time).apply(); }
}
