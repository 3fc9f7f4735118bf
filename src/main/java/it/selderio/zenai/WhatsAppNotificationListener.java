package it.selderio.zenai;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class WhatsAppNotificationListener extends NotificationListenerService {
    private static final String PREFERENCES = "izeno_whatsapp";
    private static final String WHATSAPP = "com.whatsapp";

    @Override
    public void onListenerConnected() {
        recount();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        recount();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        recount();
    }

    private void recount() {
        StatusBarNotification[] active;
        try {
            active = getActiveNotifications();
        } catch (RuntimeException notConnected) {
            return;
        }
        int messages = 0;
        int summaries = 0;
        for (StatusBarNotification item : active == null ? new StatusBarNotification[0] : active) {
            if (!WHATSAPP.equals(item.getPackageName())) {
                continue;
            }
            Notification notification = item.getNotification();
            int count = notification.number > 0 ? notification.number : 1;
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summaries += count;
            } else {
                messages += count;
            }
        }
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
            .putInt("unread", messages > 0 ? messages : summaries)
            .apply();
    }

    static int getUnreadCount(Context context) {
        if (!hasAccess(context)) {
            return 0;
        }
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt("unread", 0);
    }

    static boolean hasAccess(Context context) {
        ComponentName listener = new ComponentName(context, WhatsAppNotificationListener.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.isNotificationListenerAccessGranted(listener);
        }
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(listener.flattenToString());
    }
}
