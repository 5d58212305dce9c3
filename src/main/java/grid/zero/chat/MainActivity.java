/*
 * Activity whose onCreate calls registerPlugin for three classes before super.onCreate. It then
 * restores FLAG_SECURE from preferences, sets lock-screen window state from the launching intent,
 * creates notification channels, handles the accept-call action and adjusts the bridge WebView.
 * onNewIntent repeats the intent handling for each later intent. onResume and onPause resume
 * WebView timers and send KeepAlivePlugin a true or false foreground notice. The static instance
 * field refers to this activity from onCreate or onResume until its own onDestroy.
 */
package grid.zero.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    public static final String TAG = "MainActivity";
    
    /**
     * Set in onCreate and onResume. onDestroy clears it only while it still points to this object,
     * so an older activity's teardown cannot wipe a newer activity's reference.
     */
    public static MainActivity instance = null;

    /**
     * Reads screen_protection_enabled with a default of false, and only ever adds FLAG_SECURE,
     * never clears it. Any exception is logged and startup continues without the flag.
     */
    private void applyScreenProtectionIfEnabled() {
        try {
            SharedPreferences prefs = getSharedPreferences("ZeroGridPrefs", MODE_PRIVATE);
            boolean enabled = prefs.getBoolean("screen_protection_enabled", false);
            if (enabled) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                Log.i(TAG, "FLAG_SECURE restored on cold boot");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to apply screen protection on boot", e);
        }
    }

    private void createNotificationChannel() {
        ZeroNotificationManager.createChannels(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(ApkUpdaterPlugin.class);
        registerPlugin(BiometricKeystorePlugin.class);
        super.onCreate(savedInstanceState);
        instance = this;
        applyScreenProtectionIfEnabled();
        setupLockscreenFlags(getIntent());
        disableDefaultFocusHighlight();
        createNotificationChannel();
        handleCallIntent(getIntent());
        KeepAlivePlugin.onAppIntent(this, getIntent());
        setupWebViewResilience();
        setupWebViewSettings();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The lock-screen state is then
        // recomputed, so a non-call intent resets flags that an earlier call intent set.
        setIntent(intent);
        setupLockscreenFlags(intent);
        handleCallIntent(intent);
        KeepAlivePlugin.onAppIntent(this, intent);
    }

    /**
     * Acts only on a non-null intent that isTrustedInternalIntent accepts and whose action is the
     * accept-call action; every other intent is ignored.
     */
    private void handleCallIntent(Intent intent) {
        if (intent == null) return;
        if (!ZeroNotificationManager.isTrustedInternalIntent(this, intent)) return;
        
        String action = intent.getAction();
        if ("grid.zero.chat.pure.ACTION_ACCEPT_CALL".equals(action)) {
            Log.i(TAG, "Accepted call from notification, stopping ringtone");
            ZeroNotificationManager.cancelIncomingCall(this);
        }
    }

    /**
     * A trusted intent counts as a call if it has the accept-call action or carries extra_call_id.
     * Then API 27+ goes through ActivityWindowHelper, while older versions add FLAG_SHOW_WHEN_LOCKED
     * and FLAG_TURN_SCREEN_ON.
     */
    private void setupLockscreenFlags(Intent intent) {
        if (intent != null && ZeroNotificationManager.isTrustedInternalIntent(this, intent)) {
            boolean isCall = "grid.zero.chat.pure.ACTION_ACCEPT_CALL".equals(intent.getAction()) || intent.hasExtra("extra_call_id");
            if (isCall) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    ActivityWindowHelper.enableShowWhenLocked(this);
                    ActivityWindowHelper.enableTurnScreenOn(this);
                } else {
                    getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    );
                }
                // Returning here skips the reset below, which every other intent reaches,
                // including null or untrusted ones.
                return;
            }
        }
        // Reset if not a call intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ActivityWindowHelper.disableShowWhenLocked(this);
            ActivityWindowHelper.disableTurnScreenOn(this);
        } else {
            // On older APIs the reset also clears FLAG_KEEP_SCREEN_ON, which the call branch above
            // never adds.
            getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
    }

    @Override
    public void onPause() {
        // Sends the false foreground notice before super.onPause, mirroring the true notice at the
        // end of onResume.
        KeepAlivePlugin.notifyPhantomForeground(this, false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        // Both methods return early when the bridge or its WebView is null, so repeating them on
        // every resume applies them once the WebView exists.
        disableDefaultFocusHighlight();
        setupWebViewSettings();
        try {
            // resumeTimers runs on every resume. A null bridge or WebView, or any exception,
            // simply skips it.
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                webView.resumeTimers();
            }
        } catch (Exception ignored) {
        }
        KeepAlivePlugin.notifyPhantomForeground(this, true);
        // Cancel any incoming-call notification
        ZeroNotificationManager.cancelIncomingCall(this);
    }

    /**
     * Turns off the default focus highlight of the bridge {@link WebView} on Android 8.0+.
     */
    private void disableDefaultFocusHighlight() {
        // Returns early below API 26 and whenever the bridge or its WebView is null. Otherwise the
        // WebView's default focus highlight is turned off, and any exception is swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            if (getBridge() == null) {
                return;
            }
            final WebView wv = getBridge().getWebView();
            if (wv == null) {
                return;
            }
            wv.setDefaultFocusHighlightEnabled(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Recovers from WebView renderer death by recreating the activity.
     */
    private void setupWebViewResilience() {
        try {
            final Bridge bridge = getBridge();
            if (bridge == null) return;
            
            // The listener is added to the bridge's web view listeners. It logs whether the renderer crashed and
            // schedules recovery on the UI thread rather than inside the callback.
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    boolean crashed = detail != null && detail.didCrash();
                    Log.w(TAG, "WebView render process died! didCrash=" + crashed);
                    
                    // Return true = the renderer loss is handled here
                    runOnUiThread(() -> {
                        // recreate is skipped when the activity is already finishing or destroyed,
                        // and a failure is only logged.
                        try {
                            // Attempt clean recovery: recreate the activity for a fresh WebView
                            if (!isFinishing() && !isDestroyed()) {
                                Log.i(TAG, "Recreating MainActivity to cleanly rebuild WebView after renderer death");
                                recreate();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to recreate after render process gone", e);
                        }
                    });
                    return true;
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "setupWebViewResilience error", e);
        }
    }

    /**
     * Configures media playback and storage settings of the bridge WebView.
     */
    private void setupWebViewSettings() {
        try {
            // Quietly returns if the bridge or its WebView is not ready yet; onResume calls this
            // method again later.
            if (getBridge() == null || getBridge().getWebView() == null) return;
            
            WebSettings settings = getBridge().getWebView().getSettings();
            
            // Allow media autoplay
            settings.setMediaPlaybackRequiresUserGesture(false);
            
            // Enable DOM storage and database
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
        } catch (Exception e) {
            Log.w(TAG, "setupWebViewSettings error", e);
        }
    }
}
