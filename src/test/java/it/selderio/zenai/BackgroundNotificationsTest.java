package it.selderio.zenai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationsTest {
    private static final String SESSION = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String FEED = "{\"cursor\": 9, \"notifications\": ["
        + "{\"tag\": \"a\", \"title\": \"Allarme\", \"url\": \"./alerts/1\", \"tool\": \"alerts\"},"
        + "{\"tag\": \"b\", \"url\": \"https://elsewhere.example/x\"}]}";

    private Application app;
    private NotificationManager notifications;
    private SharedPreferences preferences;

    @Before
    public void boot() throws Exception {
        app = AppStart.boot();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
        preferences = app.getSharedPreferences(BackgroundNotificationScheduler.PREFERENCES, Context.MODE_PRIVATE);
    }

    private void answer(int status, String body) {
        FakePortal.answer(status, body.getBytes(StandardCharsets.UTF_8));
    }

    private String target(String tag) {
        Notification notification = shadowOf(notifications).getNotification(tag, tag.hashCode());
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("izeno_notification_url");
    }

    @Test
    public void enablingFromThePagePollsTheFeedAndPostsItsNewItems() throws Exception {
        MainActivity activity = AppStart.launch(null);
        CookieManager.getInstance().setCookie("https://portal.example/", "PHPSESSID=abc");
        answer(200, "{\"cursor\": 7, \"notifications\": []}");

        AppStart.bridge(activity).enableBackgroundNotifications(SESSION, "token");
        WorkManager workManager = WorkManager.getInstance(app);
        assertEquals(1, workManager.getWorkInfosForUniqueWork("izeno-background-notifications").get().size());
        assertEquals(2, workManager.getWorkInfosByTag(BackgroundNotificationWorker.class.getName()).get().size());
        assertTrue(AppStart.await(() -> AppStart.workDone(app, null)));
        assertEquals(2, FakePortal.requests.size());

        answer(200, FEED);
        assertEquals(WorkInfo.State.SUCCEEDED, AppStart.runWorker(app));
        HttpURLConnection request = FakePortal.requests.get(0);
        assertTrue(request.getURL().toString().endsWith("native_notification_feed&session=" + SESSION + "&after=7"));
        assertEquals("token", request.getRequestProperty("X-CSRF-Token"));
        assertTrue(request.getRequestProperty("Cookie").contains("PHPSESSID=abc"));
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void theFirstPollStoresTheCursorAndLaterOnesPostEachItemWithItsIconAndAPortalTarget() throws Exception {
        preferences.edit().putString("session", SESSION).commit();
        answer(200, FEED);
        AppStart.runWorker(app);
        assertEquals(9, preferences.getLong("cursor", 0));
        assertEquals(0, shadowOf(notifications).size());

        AppStart.runWorker(app);
        Notification alert = shadowOf(notifications).getNotification("a", "a".hashCode());
        assertEquals("izeno_updates", alert.getChannelId());
        assertEquals(R.drawable.ic_alert_notification, alert.getSmallIcon().getResId());
        assertEquals("https://portal.example/izeno-lab/zeno-app-demo/alerts/1", target("a"));
        Notification other = shadowOf(notifications).getNotification("b", "b".hashCode());
        assertEquals(R.drawable.ic_izeno_notification, other.getSmallIcon().getResId());
        assertEquals(R.drawable.ic_launcher, other.getLargeIcon().getResId());
        assertEquals("https://portal.example/izeno-lab/zeno-app-demo/", target("b"));
    }

    @Test
    public void aRefusedSessionEndsTheWorkAndOtherFailuresRetry() throws Exception {
        preferences.edit().putString("session", SESSION).putBoolean("initialized", true).commit();
        for (int status : new int[] {401, 403}) {
            answer(status, FEED);
            assertEquals(WorkInfo.State.SUCCEEDED, AppStart.runWorker(app));
        }
        answer(500, FEED);
        assertEquals(WorkInfo.State.ENQUEUED, AppStart.runWorker(app));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aSessionThatIsNotSixtyFourHexCharactersSchedulesNothing() throws Exception {
        BackgroundNotificationScheduler.configure(app, SESSION.toUpperCase(), "token", "");
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(BackgroundNotificationWorker.class.getName()).get().isEmpty());
    }
}
