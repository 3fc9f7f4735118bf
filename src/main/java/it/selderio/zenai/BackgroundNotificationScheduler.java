/*
 * Saves the web session's credentials for background polling and schedules the polling worker. A
 * session that is not exactly 64 lowercase hex characters changes nothing; otherwise the session,
 * CSRF token and cookies go to a private preferences file that BackgroundNotificationWorker reads,
 * and one periodic job that needs a network connection is registered under a unique name. The
 * worker is the only code that writes the "initialized" flag, so each call also enqueues an
 * immediate one-time run until a worker run has finished.
 */
package it.selderio.zenai;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class BackgroundNotificationScheduler {
    static final String PREFERENCES = "izeno_background_notifications";

    private static final String PERIODIC_WORK = "izeno-background-notifications";

    private BackgroundNotificationScheduler() {
    }

    static void configure(Context context, String session, String csrfToken, String cookies) {
        String safeSession = session == null ? "" : session.trim();
        if (!safeSession.matches("^[a-f0-9]{64}$")) {
            return;
        }
        // This is read before the edit below, which never writes the flag, so it stays false until
        // the worker stores it after its first successful fetch.
        boolean firstConfiguration = !context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean("initialized", false);
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString("session", safeSession)
            .putString("csrf", csrfToken == null ? "" : csrfToken)
            .putString("cookies", cookies == null ? "" : cookies)
            .apply();

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackgroundNotificationWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build();
        WorkManager workManager = WorkManager.getInstance(context);
        // With UPDATE there is only ever one job under this name, so repeated configure calls
        // change the request instead of starting parallel pollers; 15 minutes is the shortest
        // period WorkManager accepts.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        );
        if (firstConfiguration) {
            workManager.enqueue(new OneTimeWorkRequest.Builder(BackgroundNotificationWorker.class)
                .setConstraints(constraints)
                .build());
        }
    }
}
