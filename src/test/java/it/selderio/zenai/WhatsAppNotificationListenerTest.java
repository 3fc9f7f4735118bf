package it.selderio.zenai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppNotificationListenerTest {
    private Application app;

    private Notification message(int number, boolean summary) {
        return new Notification.Builder(app, "chat").setNumber(number).setGroup("chats").setGroupSummary(summary).build();
    }

    @Test
    public void thePageReadsTheUnreadWhatsAppMessagesOnceAccessIsGranted() throws Exception {
        app = AppStart.boot();
        MainActivity activity = AppStart.launch(null);
        IZenoNativeBridge bridge = AppStart.bridge(activity);
        WhatsAppNotificationListener listener = Robolectric.setupService(WhatsAppNotificationListener.class);
        shadowOf(listener).addActiveNotification("com.whatsapp", 1, message(3, false));
        shadowOf(listener).addActiveNotification("com.whatsapp", 2, message(0, false));
        shadowOf(listener).addActiveNotification("com.whatsapp", 3, message(4, true));
        shadowOf(listener).addActiveNotification("com.example.mail", 4, message(9, false));
        listener.onNotificationPosted(null);

        assertFalse(bridge.hasWhatsAppNotificationAccess());
        assertEquals(0, bridge.getWhatsAppUnreadCount());
        shadowOf(app.getSystemService(NotificationManager.class))
            .setNotificationListenerAccessGranted(new ComponentName(app, WhatsAppNotificationListener.class), true);
        assertTrue(bridge.hasWhatsAppNotificationAccess());
        assertEquals(4, bridge.getWhatsAppUnreadCount());

        shadowOf(activity).getNextStartedActivity(); // the permission request
        bridge.openWhatsAppNotificationAccess();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openWhatsApp();
        assertEquals("https://web.whatsapp.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
