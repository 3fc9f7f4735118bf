package it.selderio.zenai;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    static final String HOME_URL = "https://portal.example/izeno-lab/zeno-app-demo/";
    static final String BRIDGE_NAME = "IZenoNativeBridge";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
            "izeno_updates", "Aggiornamenti iZeno", NotificationManager.IMPORTANCE_DEFAULT));

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        request.deny();
                    }
                });
            }
        });
        webView.addJavascriptInterface(new IZenoNativeBridge(this), BRIDGE_NAME);
        setContentView(webView);

        requestAppPermissions();
        String target = notificationUrl(getIntent());
        webView.loadUrl(target == null ? HOME_URL : target);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String target = notificationUrl(intent);
        if (target != null) {
            webView.loadUrl(target);
        }
    }

    private static String notificationUrl(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("izeno_notification_login", false)) {
            return null;
        }
        return intent.getStringExtra("izeno_notification_url");
    }

    void requestAppPermissions() {
        List<String> missing = new ArrayList<>();
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    void routeToSpeaker(boolean enabled) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(enabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audio.setSpeakerphoneOn(enabled);
    }

    void showJarvisBiometricPrompt() {
        runOnUiThread(() -> new BiometricPrompt.Builder(this)
            .setTitle("Jarvis")
            .setSubtitle("Conferma la tua identità")
            .setNegativeButton("Annulla", getMainExecutor(), (dialog, which) -> sendBiometricResult(false))
            .build()
            .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    sendBiometricResult(true);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
                    sendBiometricResult(false);
                }
            }));
    }

    private void sendBiometricResult(boolean success) {
        webView.evaluateJavascript(
            "window.onJarvisBiometricResult && window.onJarvisBiometricResult(" + success + ");", null);
    }

    void openWhatsAppApp() {
        openInstalledApp("com.whatsapp", "https://web.whatsapp.com/");
    }

    void openInstalledApp(String packageName, String fallbackUrl) {
        runOnUiThread(() -> start(getPackageManager().getLaunchIntentForPackage(packageName), fallbackUrl));
    }

    void openInstalledAppUrl(String packageName, String url) {
        runOnUiThread(() -> {
            Intent view = viewInApp(packageName, url);
            start(view != null ? view : getPackageManager().getLaunchIntentForPackage(packageName), url);
        });
    }

    void openInstalledAppOrUrl(String packageName, String url) {
        runOnUiThread(() -> start(viewInApp(packageName, url), url));
    }

    /** The url shown in that package's app, or null when the app is missing or can't show it. */
    private Intent viewInApp(String packageName, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
        return view.resolveActivity(getPackageManager()) != null ? view : null;
    }

    private void start(Intent intent, String fallbackUrl) {
        if (intent == null) {
            openExternal(Uri.parse(fallbackUrl));
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            openExternal(Uri.parse(fallbackUrl));
        }
    }

    void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            // No browser available.
        }
    }
}
