package it.selderio.zenai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The app's start on Robolectric, its host: `mvn -q test -Dtest=AppStart` [-Dizeno.url=URL, a notification's tap]
 * [-Dizeno.session=SESSION, enabled by the page, and -Dizeno.polls=N of its feed, -Dizeno.pause=5 seconds apart].
 * The tests share its boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** A device's process start: no WorkManager yet, a validated network, the manifest's providers created. */
    static Application boot() throws Exception {
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {
            WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
            WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
            AppInitializer.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        app.getContentResolver().acquireContentProviderClient("it.selderio.zenai.androidx-startup").close();
        return app;
    }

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

    /** Runs the main looper while the app's threads work, until the condition holds (ten seconds at most). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait == 500) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Whether the work (all the app's when id is null) has ended its run: done, retrying, or waiting for its period. */
    static boolean workDone(Application app, UUID id) {
        try {
            WorkManager manager = WorkManager.getInstance(app);
            List<WorkInfo> infos = id == null
                ? manager.getWorkInfosByTag(BackgroundNotificationWorker.class.getName()).get()
                : List.of(manager.getWorkInfoById(id).get());
            return infos.stream().allMatch(info -> info.getState().isFinished()
                || info.getState() == WorkInfo.State.ENQUEUED && (info.getRunAttemptCount() > 0
                    || info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60000));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The worker's run once a period has passed, as the device's job scheduler gives it; its state after. */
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
        System.out.println("JavaScript bridge " + MainActivity.BRIDGE_NAME + ": isNativeApp() = " + bridge(activity).isNativeApp());
        if (System.getProperty("izeno.session") != null) {
            bridge(activity).enableBackgroundNotifications(System.getProperty("izeno.session"), System.getProperty("izeno.csrf", ""));
            await(() -> workDone(app, null));
            for (int poll = 1; poll < Integer.getInteger("izeno.polls", 2); poll++) {
                Thread.sleep(1000L * Integer.getInteger("izeno.pause", 5));
                runWorker(app);
            }
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
