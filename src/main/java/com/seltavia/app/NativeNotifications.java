package com.seltavia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Shows the site's notifications as Android notifications, one channel per category. A tap opens
 * LauncherActivity with the notification's target, which hands it on to MainActivity.
 */
public final class NativeNotifications {
    private NativeNotifications() {}

    /** Notifications are on for the app and, from API 33, POST_NOTIFICATIONS is granted. */
    public static boolean canShow(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void show(Context context, int id, String title, String body, String category, String targetUrl, boolean urgent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // A channel's importance is fixed once created, so urgent messages get their own channel.
        String channelId = "up-" + category + (urgent ? "-urgent" : "");
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, AppUiPrefs.t(context, "Notifications") + " · " + category + (urgent ? " !" : ""),
                    urgent ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("target_url", targetUrl)
                .putExtra("notification_category", category);
        PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.unite_paintball_logo)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(urgent ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
