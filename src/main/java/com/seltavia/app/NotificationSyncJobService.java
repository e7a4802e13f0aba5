package com.seltavia.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The job BackgroundSyncScheduler schedules: sends the offline queue, then shows the site's
 * notifications that were not shown yet (by push or an earlier run).
 */
public class NotificationSyncJobService extends JobService {
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override public boolean onStartJob(JobParameters params) {
        String token = new SessionStore(this).token();
        if (token.isEmpty()) return false;
        io.execute(() -> {
            boolean failed = false;
            try {
                SyncApi.flush(this, token, 20);
                if (NativeNotifications.canShow(this)) showNew(token);
            } catch (Exception error) {
                failed = true;
            }
            jobFinished(params, failed);
        });
        return true;
    }

    private void showNew(String token) throws Exception {
        SessionStore store = new SessionStore(this);
        Set<String> known = store.notificationIds();
        JSONArray list = ApiClient.get("/api/notifications", token).optJSONArray("notifications");
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            String id = item == null ? "" : item.optString("id", "");
            if (id.isEmpty() || known.contains(id) || shown.contains(id)) continue;
            // Same number as UniteFirebaseMessagingService gives the same id.
            NativeNotifications.show(this, id.hashCode() & 0x7fffffff, item.optString("title", "Unité Paintball"), item.optString("body", ""),
                    item.optString("category", "general"), item.optString("targetUrl", ""), item.optBoolean("urgent", false));
            shown.add(id);
        }
        if (!shown.isEmpty()) store.rememberNotificationIds(shown);
    }

    /** Asks for a reschedule: the work was cut short. */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    @Override public void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
