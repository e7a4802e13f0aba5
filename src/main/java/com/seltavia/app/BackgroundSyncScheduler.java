/*
 * Keeps a periodic background sync job and an optional one-shot sync job registered with the
 * Android JobScheduler, both running NotificationSyncJobService. ensureScheduled and scheduleSoon
 * first read the "background_sync" flag from the "up_settings" preferences, which defaults to
 * enabled, and do nothing when it is off. setEnabled either cancels both jobs by their fixed ids
 * or delegates to ensureScheduled, so the flag must already be stored as true for re-enabling to
 * schedule anything.
 */
package com.seltavia.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public final class BackgroundSyncScheduler {
    private static final int JOB_ID = 3930015;
    private static final int JOB_ID_SOON = 3930016;
    private static final long INTERVAL_MS = 15L * 60L * 1000L;
    private BackgroundSyncScheduler() {}
    public static void ensureScheduled(Context context) {
        if (!context.getSharedPreferences("up_settings", Context.MODE_PRIVATE).getBoolean("background_sync", true)) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // A periodic job that is already pending is left alone, so repeated calls never restart
        // its 15-minute (900000 ms) period.
        for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == JOB_ID) return;
        ComponentName component = new ComponentName(context, NotificationSyncJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPeriodic(INTERVAL_MS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setExpedited(false);
        // Any SecurityException from scheduling is swallowed, so the call can silently leave no
        // periodic job.
        try { scheduler.schedule(builder.build()); } catch (SecurityException ignored) { }
    }
    public static void setEnabled(Context context, boolean enabled) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (!enabled) {
            scheduler.cancel(JOB_ID);
            scheduler.cancel(JOB_ID_SOON);
        } else {
            ensureScheduled(context);
        }
    }

    // Synchronisation ponctuelle, lancée entre 10 s et 60 s après l'appel.
    public static void scheduleSoon(Context context) {
        if (!context.getSharedPreferences("up_settings", Context.MODE_PRIVATE).getBoolean("background_sync", true)) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        try {
            ComponentName component = new ComponentName(context, NotificationSyncJobService.class);
            // Scheduling again under JOB_ID_SOON replaces a pending one-shot job, so a burst of
            // calls collapses into one run; a failed run retries after 30 s, then 60 s, 120 s and
            // so on.
            scheduler.schedule(new JobInfo.Builder(JOB_ID_SOON, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(10_000L)
                    .setOverrideDeadline(60_000L)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (Exception ignored) { }
    }
}
