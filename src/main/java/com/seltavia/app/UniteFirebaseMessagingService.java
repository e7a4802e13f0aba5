/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is handed to FirebasePushManager,
 * and an incoming message becomes a native notification through NativeNotifications, shown only
 * while the session holds a non-empty token and notifications may be shown. Fields missing from
 * the data payload come from the notification payload or from defaults. A message id, when
 * present, is passed to SessionStore.rememberNotificationIds.
 */
package com.seltavia.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class UniteFirebaseMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        FirebasePushManager.onNewToken(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        SessionStore session = new SessionStore(this);
        if (session.token().isEmpty() || !NativeNotifications.canShow(this)) return;
        Map<String, String> data = message.getData();
        String id = data.get("id");
        String title = data.get("title");
        String body = data.get("body");
        String category = data.get("category");
        String target = data.get("targetUrl");
        // Only the text true, in any letter case, marks the message urgent; a missing key means
        // not urgent.
        boolean urgent = "true".equalsIgnoreCase(data.get("urgent"));
        // The notification payload is used only for a title or body that the data payload left
        // null or empty.
        RemoteMessage.Notification fallback = message.getNotification();
        if ((title == null || title.isEmpty()) && fallback != null) title = fallback.getTitle();
        if ((body == null || body.isEmpty()) && fallback != null) body = fallback.getBody();
        if (title == null || title.isEmpty()) title = "Unité Paintball";
        if (body == null) body = "";
        if (category == null) category = "general";
        if (target == null) target = "";
        // A message id maps to a non-negative notification id by masking the sign bit of its hash,
        // so repeated deliveries of one id reuse the same notification id. Without an id, the low
        // 31 bits of the current time are used.
        int notificationId = id == null || id.isEmpty()
                ? (int) (System.currentTimeMillis() & 0x7fffffffL)
                : (id.hashCode() & 0x7fffffff);
        NativeNotifications.show(this, notificationId, title, body, category, target, urgent);
        if (id != null && !id.isEmpty()) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(id);
            new SessionStore(this).rememberNotificationIds(ids);
        }
    }
}
