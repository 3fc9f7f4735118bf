/*
 * Polls the portal's notification feed in the background and turns each new feed entry into a
 * system notification. doWork reads the session, cookies and CSRF token saved by
 * BackgroundNotificationScheduler, plus a stored cursor, and requests the entries after that
 * cursor. On success it stores the advanced cursor and sets "initialized". The first successful
 * run only records the cursor, so entries that existed before polling was enabled are never shown.
 * showNotification builds each notification, and iconFor picks its small icon from the entry's
 * tool.
 */
package it.selderio.zenai;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundNotificationWorker extends Worker {
    public BackgroundNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(BackgroundNotificationScheduler.PREFERENCES, Context.MODE_PRIVATE);
        String session = preferences.getString("session", "");
        // With no well-formed session there is nothing to poll, and returning success instead of
        // retry means no backoff loop until configure saves a session.
        if (session == null || !session.matches("^[a-f0-9]{64}$")) {
            return Result.success();
        }

        // The cursor starts at 0, so the first request asks for everything after 0; because
        // initialized is false, those entries are only counted, not shown.
        long cursor = preferences.getLong("cursor", 0);
        boolean initialized = preferences.getBoolean("initialized", false);
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://portal.example/izeno-lab/console/?action=native_notification_feed&session="
                + session + "&after=" + cursor);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "iZeno-Android/" + BuildConfig.VERSION_NAME);
            String cookies = preferences.getString("cookies", "");
            String csrfToken = preferences.getString("csrf", "");
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (csrfToken != null && !csrfToken.isEmpty()) {
                connection.setRequestProperty("X-CSRF-Token", csrfToken);
            }

            int status = connection.getResponseCode();
            // A rejected session counts as success, so the job just waits for its next period;
            // cursor and flag stay as they were, and the same entries are requested again once the
            // session is accepted.
            if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return Result.success();
            }
            // Any other status that is not 200 asks WorkManager to retry with backoff.
            if (status != HttpURLConnection.HTTP_OK) {
                return Result.retry();
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without their separators, which JSON does not need between
                // tokens.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            JSONObject payload = new JSONObject(body.toString());
            // The cursor never moves backward: with 120 stored, a payload cursor of 95 keeps 120,
            // a cursor of 140 gives 140, and a missing cursor keeps 120.
            long nextCursor = Math.max(cursor, payload.optLong("cursor", cursor));
            if (initialized) {
                JSONArray notifications = payload.optJSONArray("notifications");
                if (notifications != null) {
                    // Array items that are not JSON objects are skipped; an exception while
                    // posting any entry reaches the catch before the cursor is saved, so the whole
                    // batch is requested again on retry.
                    for (int index = 0; index < notifications.length(); index++) {
                        JSONObject notification = notifications.optJSONObject(index);
                        if (notification != null) {
                            showNotification(context, notification);
                        }
                    }
                }
            }
            // The cursor and flag are saved only after every entry has been handled; apply writes
            // them asynchronously.
            preferences.edit()
                .putLong("cursor", nextCursor)
                .putBoolean("initialized", true)
                .apply();
            return Result.success();
        } catch (Exception ignored) {
            return Result.retry();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showNotification(Context context, JSONObject notification) {
        // On Android 13 and later, without the POST_NOTIFICATIONS permission the entry is dropped
        // without a notification, yet doWork still advances the cursor past it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String tag = notification.optString("tag", "izeno-background");
        String title = notification.optString("title", "iZeno");
        String body = notification.optString("body", "Apri iZeno per visualizzare l'aggiornamento.");
        String targetUrl = notification.optString("url", "https://portal.example/izeno-lab/zeno-app-demo/");
        // Links under the portal host are kept as they are; "./tickets/5" becomes the default page
        // followed by "tickets/5", and any other value falls back to the default page.
        if (!targetUrl.startsWith("https://portal.example/")) {
            targetUrl = targetUrl.startsWith("./")
                ? "https://portal.example/izeno-lab/zeno-app-demo/" + targetUrl.substring(2)
                : "https://portal.example/izeno-lab/zeno-app-demo/";
        }

        Intent appIntent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("izeno_notification_login", true)
            .putExtra("izeno_notification_url", targetUrl);
        // tag.hashCode() is both this request code and the notification id below, so an entry with
        // a tag already in use replaces the earlier notification, and FLAG_UPDATE_CURRENT puts the
        // new URL into its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            tag.hashCode(),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String tool = notification.optString("tool", "izeno");
        Notification.Builder builder = new Notification.Builder(context, "izeno_updates")
            .setSmallIcon(iconFor(tool))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
        // Only entries whose tool is blank or "izeno" in any letter case get the launcher large
        // icon and accent color; iconFor, by contrast, matches exact lowercase names.
        if (tool == null || tool.trim().isEmpty() || "izeno".equalsIgnoreCase(tool.trim())) {
            builder.setLargeIcon(Icon.createWithResource(context, R.drawable.ic_launcher));
            builder.setColor(Color.rgb(21, 115, 71));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(tag, tag.hashCode(), builder.build());
        }
    }

    private int iconFor(String tool) {
        // Names that are unknown or differently cased fall to the default icon, so "Alerts" gets
        // the default icon, not the alerts one.
        switch (tool == null ? "" : tool) {
            case "redcarpet":
                return R.drawable.ic_redcarpet_notification;
            case "authorizations":
                return R.drawable.ic_authorization_notification;
            case "alerts":
                return R.drawable.ic_alert_notification;
            case "purchases":
                return R.drawable.ic_purchase_notification;
            case "navigowifi":
                return R.drawable.ic_navigowifi_notification;
            case "nodo":
                return R.drawable.ic_nodo_notification;
            case "pianificazioni":
                return R.drawable.ic_pianificazioni_notification;
            case "redbooth":
                return R.drawable.ic_redbooth_notification;
            case "dashboard-qubo":
                return R.drawable.ic_qubo_notification;
            default:
                return R.drawable.ic_izeno_notification;
        }
    }
}
