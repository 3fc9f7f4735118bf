package it.selderio.zenai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's start on Robolectric, its host here: `mvn -q test -Dtest=AppStart`, with
 * -Dizeno.url=URL for a notification's tap, -Dizeno.session=SESSION to have the page enable
 * background notifications, and -Dizeno.polls=N for the feed's polls, the first one included.
 * It does a device's part and no more; the tests share its boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** What a device does when the app's process starts: a fresh process, a connected network, the manifest's providers. */
    static Application boot() throws Exception {
        for (Field field : new Field[] {
            WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
            WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
            AppInitializer.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        app.getContentResolver().acquireContentProviderClient("it.selderio.zenai.androidx-startup").close();
        return app;
    }

    /** The launcher's start, or a notification's tap when a URL is given. */
    static MainActivity launch(String notificationUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (notificationUrl != null) {
            intent.putExtra("izeno_notification_login", true).putExtra("izeno_notification_url", notificationUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static IZenoNativeBridge bridge(MainActivity activity) {
        return (IZenoNativeBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** Lets the main looper and the app's threads run until the condition holds, ten seconds at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Whether the work has ended its run: all the app's work when id is null. */
    static boolean workDone(Application app, UUID id) {
        try {
            List<WorkInfo> infos = id == null
                ? WorkManager.getInstance(app).getWorkInfosByTag(BackgroundNotificationWorker.class.getName()).get()
                : List.of(WorkManager.getInstance(app).getWorkInfoById(id).get());
            return infos.stream().allMatch(info -> info.getState().isFinished()
                || info.getState() == WorkInfo.State.ENQUEUED && (info.getRunAttemptCount() > 0
                    || info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60000));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** A run of the worker when the period has passed, as the device's job scheduler gives it; its state when done. */
    static WorkInfo.State runWorker(Application app) throws Exception {
        OneTimeWorkRequest run = OneTimeWorkRequest.from(BackgroundNotificationWorker.class);
        WorkManager.getInstance(app).enqueue(run);
        await(() -> workDone(app, run.getId()));
        return WorkManager.getInstance(app).getWorkInfoById(run.getId()).get().getState();
    }

    @Test
    public void start() throws Exception {
        Application app = boot();
        MainActivity activity = launch(System.getProperty("izeno.url"));
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        System.out.println("WebView: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("JavaScript bridge: " + MainActivity.BRIDGE_NAME
            + ", isNativeApp() = " + bridge(activity).isNativeApp());
        String session = System.getProperty("izeno.session");
        if (session == null) {
            return;
        }
        bridge(activity).enableBackgroundNotifications(session, System.getProperty("izeno.csrf", ""));
        await(() -> workDone(app, null));
        for (int poll = 1; poll < Integer.getInteger("izeno.polls", 2); poll++) {
            runWorker(app);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
