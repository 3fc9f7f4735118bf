/*
 * Exposes methods to JavaScript in the activity's WebView so the web app can drive native
 * features: speaker routing and keeping the screen on during voice use, a biometric prompt, local
 * notifications, setup of background polling, opening other apps and settings screens, and APK
 * downloads. WebView calls these methods on a background thread, so those that touch the window or
 * start most activities pass their work to runOnUiThread. Every notification method ends in
 * showNotificationInternal, which normalizes title, body, tag, tool and count, fetches an optional
 * icon on a new thread and posts on the UI thread.
 */
package it.selderio.zenai;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.net.HttpURLConnection;
import java.net.URL;

final class IZenoNativeBridge {
    /**
     * Every action goes through this activity: permission checks, system services and starting
     * other screens.
     */
    private final MainActivity activity;

    IZenoNativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isNativeApp() {
        return true;
    }

    @JavascriptInterface
    public void setSpeakerphone(boolean enabled) {
        activity.routeToSpeaker(enabled);
    }

    @JavascriptInterface
    public void setVoiceActive(boolean active) {
        // The screen stays on while voice is active; switching voice off also takes audio off the
        // speaker.
        activity.runOnUiThread(() -> {
            if (active) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.routeToSpeaker(false);
            }
        });
    }

    @JavascriptInterface
    public void requestJarvisBiometric() {
        activity.showJarvisBiometricPrompt();
    }

    @JavascriptInterface
    public void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        // Opens this app's page in the system notification settings, found by package name.
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void enableBackgroundNotifications(String session, String csrfToken) {
        // Cookies are read from the WebView's store for the web app's page at call time, so the
        // worker sends the cookies the page holds right now; configure ignores the call if the
        // session is malformed.
        activity.runOnUiThread(() -> BackgroundNotificationScheduler.configure(
            activity,
            session,
            csrfToken,
            CookieManager.getInstance().getCookie("https://portal.example/izeno-lab/zeno-app-demo/")
        ));
    }

    @JavascriptInterface
    public boolean showNotification(String title, String body, String tag) {
        return showNotificationWithUrl(title, body, tag, "https://portal.example/izeno-lab/zeno-app-demo/");
    }

    @JavascriptInterface
    public boolean showNotificationWithUrl(String title, String body, String tag, String targetUrl) {
        // Plain notifications use the default tool, no downloaded icon and a count of 1.
        return showNotificationInternal(title, body, tag, targetUrl, "izeno", null, 1);
    }

    @JavascriptInterface
    public boolean showNotificationWithUrlAndIcon(String title, String body, String tag, String targetUrl, String iconUrl) {
        // The tool is guessed from words in the icon URL, and the same URL is also tried as the
        // large icon.
        String tool = toolFromIconUrl(iconUrl);
        return showNotificationInternal(title, body, tag, targetUrl, tool, iconUrl, 1);
    }

    @JavascriptInterface
    public boolean showNotificationWithUrlAndTool(String title, String body, String tag, String targetUrl, String tool, String fallbackIconUrl) {
        return showNotificationInternal(title, body, tag, targetUrl, normalizeTool(tool), fallbackIconUrl, 1);
    }

    @JavascriptInterface
    public boolean showNotificationWithUrlAndToolAndCount(String title, String body, String tag, String targetUrl, String tool, String fallbackIconUrl, int count) {
        // The count is clamped inside showNotificationInternal, not here.
        return showNotificationInternal(title, body, tag, targetUrl, normalizeTool(tool), fallbackIconUrl, count);
    }

    private boolean showNotificationInternal(String title, String body, String tag, String targetUrl, String tool, String fallbackIconUrl, int count) {
        // Missing permission on Android 13 and later is the only case where the caller gets false;
        // every later failure still returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // A blank title becomes the default title; the body is only trimmed, and null becomes an
        // empty body.
        final String safeTitle = title == null || title.trim().isEmpty() ? "iZeno" : title.trim();
        final String safeBody = body == null ? "" : body.trim();
        final String safeTag = tag == null || tag.trim().isEmpty() ? "izeno" : tag.trim();
        final String safeTool = normalizeTool(tool);
        // The badge number is clamped to 1..999: 0 or -4 become 1, 1500 becomes 999.
        final int safeCount = Math.max(1, Math.min(999, count));

        // Downloading the icon is network I/O, so it runs on a new thread, and building and
        // posting go back to the UI thread. true is returned before either finishes, so a missing
        // notification manager is never reported.
        new Thread(() -> {
            final Bitmap remoteIcon = loadNotificationIcon(fallbackIconUrl);
            activity.runOnUiThread(() -> {
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    return;
                }

                Intent appIntent = new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("izeno_notification_login", true)
                    .putExtra("izeno_notification_url", targetUrl);
                // safeTag.hashCode() is both the request code and the notification id, so posting
                // again with the same tag replaces the earlier notification and refreshes its URL
                // extra.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity,
                    safeTag.hashCode(),
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                // Tags beginning with "jarvis-" override the tool for both the small and the large
                // icon.
                final boolean isJarvisNotification = safeTag.startsWith("jarvis-");
                // smallIconForTool gets the raw tool but normalizes it again, so it matches
                // safeTool.
                final int smallIconRes = isJarvisNotification ? R.drawable.ic_jarvis_notification : smallIconForTool(tool);
                Notification.Builder builder = new Notification.Builder(activity, "izeno_updates")
                    .setSmallIcon(smallIconRes)
                    .setContentTitle(safeTitle)
                    .setContentText(safeBody)
                    .setStyle(new Notification.BigTextStyle().bigText(safeBody))
                    .setNumber(safeCount)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
                if ("izeno".equals(safeTool)) {
                    builder.setColor(Color.rgb(21, 115, 71));
                }
                // Large icon order: jarvis resource, then the downloaded bitmap, then a tool
                // resource; largeIconForTool returns 0 for tools without one, and then no large
                // icon is set.
                if (isJarvisNotification) {
                    builder.setLargeIcon(Icon.createWithResource(activity, R.drawable.ic_jarvis_notification_large));
                } else if (remoteIcon != null) {
                    builder.setLargeIcon(remoteIcon);
                } else {
                    final int largeIconRes = largeIconForTool(tool);
                    if (largeIconRes != 0) {
                        builder.setLargeIcon(Icon.createWithResource(activity, largeIconRes));
                    }
                }
                manager.notify(safeTag, safeTag.hashCode(), builder.build());
            });
        }).start();
        return true;
    }

    /**
     * Trims and lowercases, then maps anything outside the known tools to "izeno": " Alerts "
     * gives "alerts", "chat" and null give "izeno".
     */
    private String normalizeTool(String tool) {
        String value = tool == null ? "" : tool.trim().toLowerCase();
        switch (value) {
            case "alerts":
            case "purchases":
            case "authorizations":
            case "nodo":
            case "redcarpet":
            case "redbooth":
            case "pianificazioni":
            case "navigowifi":
            case "dashboard-qubo":
            case "izeno":
                return value;
            default:
                return "izeno";
        }
    }

    /**
     * The URL is lowercased and checked in this order, and the first match wins, so "RedBooth.png"
     * gives "redbooth" and a URL containing both "alerts" and "nodo" gives "alerts"; no match
     * gives "izeno".
     */
    private String toolFromIconUrl(String iconUrl) {
        String value = iconUrl == null ? "" : iconUrl.toLowerCase();
        if (value.contains("redcarpet") || value.contains("red-carpet")) {
            return "redcarpet";
        }
        if (value.contains("redbooth")) {
            return "redbooth";
        }
        if (value.contains("purchases")) {
            return "purchases";
        }
        if (value.contains("authorizations")) {
            return "authorizations";
        }
        if (value.contains("alerts")) {
            return "alerts";
        }
        if (value.contains("navigowifi")) {
            return "navigowifi";
        }
        if (value.contains("pianificazioni")) {
            return "pianificazioni";
        }
        if (value.contains("dashboard-qubo") || value.contains("qubo")) {
            return "dashboard-qubo";
        }
        if (value.contains("nodo") || value.contains("no-do")) {
            return "nodo";
        }
        return "izeno";
    }

    private int smallIconForTool(String tool) {
        switch (normalizeTool(tool)) {
            case "alerts":
                return R.drawable.ic_alert_notification;
            case "purchases":
                return R.drawable.ic_purchase_notification;
            case "authorizations":
                return R.drawable.ic_authorization_notification;
            case "nodo":
                return R.drawable.ic_nodo_notification;
            case "redcarpet":
                return R.drawable.ic_redcarpet_notification;
            case "redbooth":
                return R.drawable.ic_redbooth_notification;
            case "pianificazioni":
                return R.drawable.ic_pianificazioni_notification;
            case "navigowifi":
                return R.drawable.ic_navigowifi_notification;
            case "dashboard-qubo":
                return R.drawable.ic_qubo_notification;
            case "izeno":
            default:
                return R.drawable.ic_izeno_notification;
        }
    }

    /**
     * A return of 0 means no resource, and the caller then skips the large icon.
     */
    private int largeIconForTool(String tool) {
        if ("redbooth".equals(normalizeTool(tool))) {
            return R.drawable.ic_redbooth_notification_large;
        }
        if ("izeno".equals(normalizeTool(tool))) {
            return R.drawable.ic_launcher;
        }
        return 0;
    }

    /**
     * Called on the thread started by showNotificationInternal; returns null for a blank URL, a
     * scheme other than https, another host, any status other than 200, data that does not decode,
     * or any exception, and null makes the caller fall back to resource icons.
     */
    private Bitmap loadNotificationIcon(String iconUrl) {
        if (iconUrl == null || iconUrl.trim().isEmpty()) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(iconUrl);
            if (!"https".equalsIgnoreCase(url.getProtocol()) || !"portal.example".equalsIgnoreCase(url.getHost())) {
                return null;
            }
            connection = (HttpURLConnection) url.openConnection();
            // Short timeouts limit how long the notification waits for its icon.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Redirects are not followed, so the bitmap always comes from the host checked above;
            // a 3xx answer returns null at the status check.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @JavascriptInterface
    public boolean hasWhatsAppNotificationAccess() {
        return WhatsAppNotificationListener.hasAccess(activity);
    }

    @JavascriptInterface
    public int getWhatsAppUnreadCount() {
        return WhatsAppNotificationListener.getUnreadCount(activity);
    }

    @JavascriptInterface
    public void openWhatsApp() {
        activity.openWhatsAppApp();
    }

    @JavascriptInterface
    public void openGmail() {
        activity.openInstalledAppUrl("com.google.android.gm", "https://mail.google.com/");
    }

    @JavascriptInterface
    public void openGoogleCalendar() {
        activity.openInstalledApp("com.google.android.calendar", "https://calendar.google.com/");
    }

    @JavascriptInterface
    public void openGoogleDrive() {
        activity.openInstalledApp("com.google.android.apps.docs", "https://drive.google.com/drive/my-drive");
    }

    @JavascriptInterface
    public void openDialer() {
        // ACTION_DIAL without a number opens the dialer with an empty field.
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL));
            } catch (ActivityNotFoundException error) {
                // No dialer app available.
            }
        });
    }

    @JavascriptInterface
    public void openGoogleService(String service) {
        // Only these three exact lowercase names open anything; other values do nothing.
        if ("gmail".equals(service)) {
            activity.openInstalledApp("com.google.android.gm", "https://mail.google.com/");
        } else if ("calendar".equals(service)) {
            activity.openInstalledApp("com.google.android.calendar", "https://calendar.google.com/");
        } else if ("drive".equals(service)) {
            activity.openInstalledApp("com.google.android.apps.docs", "https://drive.google.com/drive/my-drive");
        }
    }

    @JavascriptInterface
    public void openGoogleServiceForAccount(String service, String email) {
        String safeEmail = email == null ? "" : email.trim();
        if (!safeEmail.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+$")) {
            return;
        }
        String encodedEmail = Uri.encode(safeEmail);
        // An unknown service does nothing even when the email is accepted.
        if ("gmail".equals(service)) {
            activity.openInstalledAppOrUrl(
                "com.google.android.gm",
                "https://mail.google.com/mail/u/?authuser=" + encodedEmail
            );
        } else if ("calendar".equals(service)) {
            activity.openInstalledAppOrUrl(
                "com.google.android.calendar",
                "https://calendar.google.com/calendar/u/0/r?authuser=" + encodedEmail
            );
        } else if ("drive".equals(service)) {
            activity.openInstalledAppOrUrl(
                "com.google.android.apps.docs",
                "https://drive.google.com/drive/u/0/my-drive?authuser=" + encodedEmail
            );
        }
    }

    @JavascriptInterface
    public void openExternalUrl(String urlValue) {
        Uri uri = Uri.parse(urlValue);
        // Only https links on the portal host are opened; other schemes or hosts are ignored
        // without notice.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"portal.example".equalsIgnoreCase(uri.getHost())) {
            return;
        }
        activity.runOnUiThread(() -> activity.openExternal(uri));
    }

    @JavascriptInterface
    public boolean downloadApp(String urlValue, String filenameValue) {
        Uri uri = Uri.parse(urlValue);
        // The same scheme and host check as openExternalUrl, reported as false.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"portal.example".equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        // On Android 9 and earlier, writing to the public Downloads directory needs storage
        // permission; the method asks for permissions and returns false, so the web app has to
        // call again after they are granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(activity::requestAppPermissions);
            return false;
        }
        // The name must be letters, digits, dots, underscores or hyphens ending in ".apk", which
        // leaves out path separators; "my app.apk" has a space and gets the default name.
        final String filename = filenameValue == null || !filenameValue.trim().matches("[A-Za-z0-9._-]+\\.apk")
            ? "iZeno-Release.apk"
            : filenameValue.trim();
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(filename)
                .setDescription("Aggiornamento dell’app iZeno")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            // The download sends the WebView's user agent and its cookies for this URL, so the
            // server sees the same session as the page.
            request.addRequestHeader("User-Agent", activity.webView.getSettings().getUserAgentString());
            String cookie = CookieManager.getInstance().getCookie(urlValue);
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
            // Without a download manager nothing is queued and the caller gets false.
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                return false;
            }
            manager.enqueue(request);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void openWhatsAppNotificationAccess() {
        // Starting the settings screen is moved to the UI thread like the other launches here.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // Settings screen not available on this device.
            }
        });
    }
}
