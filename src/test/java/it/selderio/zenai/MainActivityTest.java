package it.selderio.zenai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity activity;
    private IZenoNativeBridge bridge;

    @Before
    public void start() throws Exception {
        app = AppStart.boot();
        activity = AppStart.launch(null);
        bridge = AppStart.bridge(activity);
        shadowOf(activity).getNextStartedActivity(); // the permission request
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void startShowsThePortalWithTheBridgeAndAsksForPermissions() {
        assertEquals(MainActivity.HOME_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(bridge.isNativeApp());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("izeno_updates"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
    }

    @Test
    public void aNotificationsTapLoadsItsUrlInANewOrRunningActivity() {
        assertEquals("https://portal.example/a", shadowOf(AppStart.launch("https://portal.example/a").webView).getLastLoadedUrl());
        activity.onNewIntent(new Intent(app, MainActivity.class)
            .putExtra("izeno_notification_login", true).putExtra("izeno_notification_url", "https://portal.example/b"));
        assertEquals("https://portal.example/b", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageNotificationsCarryTheToolsIconsCountAndTarget() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertFalse(bridge.showNotification("Ciao", "Testo", "denied"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (InputStream png = app.getResources().openRawResource(R.drawable.ic_alert_notification)) {
            FakePortal.answer(200, png.readAllBytes());
        }
        assertTrue(bridge.showNotificationWithUrlAndToolAndCount("Task", "Nuovo", "t", "https://portal.example/t", "Redbooth", "", 5));
        assertTrue(bridge.showNotificationWithUrlAndIcon("Allarme", "", "a", "https://portal.example/a", "https://portal.example/alerts.png"));
        assertTrue(AppStart.await(() -> shadowOf(manager).size() == 2));

        Notification task = shadowOf(manager).getNotification("t", "t".hashCode());
        assertEquals("izeno_updates", task.getChannelId());
        assertEquals(R.drawable.ic_redbooth_notification, task.getSmallIcon().getResId());
        assertEquals(R.drawable.ic_redbooth_notification_large, task.getLargeIcon().getResId());
        assertEquals(5, task.number);
        assertEquals("https://portal.example/t", shadowOf(task.contentIntent).getSavedIntent().getStringExtra("izeno_notification_url"));
        Notification alert = shadowOf(manager).getNotification("a", "a".hashCode());
        assertEquals(R.drawable.ic_alert_notification, alert.getSmallIcon().getResId());
        assertEquals(Icon.TYPE_BITMAP, alert.getLargeIcon().getType());
    }

    @Test
    public void voiceRoutesToTheSpeakerAndKeepsTheScreenOnWhileActive() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        bridge.setSpeakerphone(true);
        bridge.setVoiceActive(true);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setVoiceActive(false);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void theBiometricOutcomeGoesBackToThePage() throws Exception {
        bridge.requestJarvisBiometric();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppStart.await(() -> true);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("onJarvisBiometricResult(true)"));
    }

    @Test
    public void otherAppsOpenInstalledElseInTheBrowserAndAnInvalidAccountOpensNothing() {
        ComponentName calendar = new ComponentName("com.google.android.calendar", "Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, launcher);

        bridge.openGoogleService("calendar");
        assertEquals(calendar, shadowOf(activity).getNextStartedActivity().getComponent());
        bridge.openGmail();
        assertEquals("android.intent.action.VIEW https://mail.google.com/", nextStarted());
        bridge.openGoogleServiceForAccount("drive", "anna@example.it");
        assertEquals("android.intent.action.VIEW https://drive.google.com/drive/u/0/my-drive?authuser=anna%40example.it", nextStarted());
        bridge.openGoogleServiceForAccount("drive", "not an address");
        assertNull(nextStarted());
        bridge.openDialer();
        assertEquals("android.intent.action.DIAL null", nextStarted());
    }

    @Test
    public void onlyPortalUrlsOpenOutside() {
        bridge.openExternalUrl("https://elsewhere.example/x");
        assertNull(nextStarted());
        bridge.openExternalUrl("https://portal.example/x");
        assertEquals("android.intent.action.VIEW https://portal.example/x", nextStarted());
    }

    @Test
    public void notificationSettingsOpenForTheApp() {
        bridge.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void updatesDownloadOnlyFromThePortalUnderASafeApkName() {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertFalse(bridge.downloadApp("https://elsewhere.example/a.apk", "a.apk"));
        assertTrue(bridge.downloadApp("https://portal.example/app.apk", "../evil.sh"));
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("https://portal.example/app.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/iZeno-Release.apk"));
    }
}
