package grid.zero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    /** The accept intent of a call notification, as ZeroNotificationManager builds it. */
    private static Intent acceptIntentOfPostedCall() {
        ZeroNotificationManager.showIncomingCall(Phone.app(), "call-1", "did:key:alice", "Alice", "video", "v=0");
        Notification n = shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(8848);
        return shadowOf(n.actions[0].actionIntent).getSavedIntent();
    }

    private static Notification callNotification() {
        return shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(8848);
    }

    /** The start: MainActivity from the launcher intent, and what came up. */
    @Test
    public void launchLoadsPluginsSettingsAndChannels() {
        MainActivity activity = Phone.launch().get();
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        System.out.println("MainActivity up; plugins loaded: " + activity.getBridge().pluginNames());
        System.out.println("WebView: autoplay without gesture=" + !settings.getMediaPlaybackRequiresUserGesture()
            + ", DOM storage=" + settings.getDomStorageEnabled() + ", database=" + settings.getDatabaseEnabled());
        nm.getNotificationChannels().forEach(ch -> System.out.println("Channel " + ch.getId() + " importance=" + ch.getImportance()));

        assertEquals(Arrays.asList("KeepAlive", "ApkUpdater", "BiometricKeystore"), activity.getBridge().pluginNames());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(activity.getBridge().getWebView().getDefaultFocusHighlightEnabled());
        assertNotNull(nm.getNotificationChannel(ZeroNotificationManager.CHANNEL_CALLS));
        assertNotNull(nm.getNotificationChannel(ZeroNotificationManager.CHANNEL_MESSAGES));
        assertNotNull(nm.getNotificationChannel(ZeroNotificationManager.CHANNEL_SERVICE));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(activity, MainActivity.instance);
    }

    @Test
    public void launchRestoresScreenProtection() {
        Phone.app().getSharedPreferences("ZeroGridPrefs", 0).edit().putBoolean("screen_protection_enabled", true).commit();
        MainActivity activity = Phone.launch().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void rendererDeathRecreatesActivity() {
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity first = controller.get();
        boolean handled = shadowOf(first.getBridge().getWebView()).getWebViewClient()
            .onRenderProcessGone(first.getBridge().getWebView(), new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            });
        ShadowLooper.idleMainLooper();
        assertTrue(handled);
        assertNotSame(first, MainActivity.instance);
        assertNotNull(MainActivity.instance.getBridge());
    }

    @Test
    public void bridgeCarriesCallsByPluginAndMethodName() throws Exception {
        MainActivity activity = Phone.launch().get();
        JSONObject brand = Phone.answer(Phone.call(activity, "KeepAlive", "getDeviceBrand", "{}"));
        assertEquals(Build.MANUFACTURER, brand.getString("manufacturer"));
        assertEquals(Build.BRAND, brand.getString("brand"));
        assertEquals(Build.MODEL, brand.getString("model"));
        assertEquals(35, brand.getInt("sdkInt"));

        PluginCall missing = Phone.call(activity, "KeepAlive", "noSuchMethod", "{}");
        assertTrue(missing.resolved.isEmpty());
        assertEquals("No method noSuchMethod found for plugin KeepAlive", missing.rejected);
    }

    @Test
    public void trustedAcceptIntentShowsOverLockScreenEndsRingingAndWaitsForThePage() throws Exception {
        Intent accept = acceptIntentOfPostedCall();
        assertNotNull(callNotification());
        MainActivity activity = Phone.launch(accept).get();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        assertEquals(null, callNotification());
        JSONObject pending = Phone.answer(Phone.call(activity, "KeepAlive", "getPendingAction", "{}"));
        assertEquals(ZeroNotificationManager.ACTION_ACCEPT_CALL, pending.getString("action"));
        assertEquals("v=0", pending.getString("sdpOffer"));
    }

    @Test
    public void acceptThroughNewIntentReachesPageAndPlainIntentResets() throws Exception {
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();
        PluginCall listener = Phone.call(activity, "KeepAlive", "addListener", "{\"eventName\":\"notificationAction\"}");
        Intent accept = acceptIntentOfPostedCall();
        controller.newIntent(accept);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertEquals(null, callNotification());
        JSONObject event = Phone.answer(listener);
        assertEquals(ZeroNotificationManager.ACTION_ACCEPT_CALL, event.getString("action"));
        assertEquals("did:key:alice", event.getString("callerDid"));
        assertEquals("Alice", event.getString("callerName"));
        assertEquals("call-1", event.getString("callId"));
        assertEquals("video", event.getString("callType"));
        assertEquals("v=0", event.getString("sdpOffer"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void intentWithoutTheRightTokenIsNotTrusted() throws Exception {
        Intent forged = new Intent(acceptIntentOfPostedCall());
        forged.removeExtra(ZeroNotificationManager.EXTRA_INTERNAL_TOKEN);
        Intent wrong = new Intent(forged).putExtra(ZeroNotificationManager.EXTRA_INTERNAL_TOKEN, "x".repeat(44));
        for (Intent intent : new Intent[] {forged, wrong}) {
            ActivityController<MainActivity> controller = Phone.launch(intent);
            PluginCall listener = Phone.call(controller.get(), "KeepAlive", "addListener", "{\"eventName\":\"notificationAction\"}");
            controller.newIntent(intent);
            assertFalse(shadowOf(controller.get()).getShowWhenLocked());
            assertTrue(listener.resolved.isEmpty());
        }
        assertFalse(ZeroNotificationManager.isTrustedInternalIntent(Phone.app(), null));
        String secret = ZeroNotificationManager.getOrCreateInternalIntentSecret(Phone.app());
        assertEquals(44, secret.length());
        assertEquals(secret, ZeroNotificationManager.getOrCreateInternalIntentSecret(Phone.app()));
    }

    /** The foreground notices sent to the daemon since the last look. */
    private static List<Boolean> foregroundNotices() {
        List<Boolean> notices = new ArrayList<>();
        for (Intent intent : shadowOf(Phone.app()).getAllStartedServices()) {
            if (ZeroPhantomService.ACTION_SET_FOREGROUND.equals(intent.getAction())) {
                notices.add(intent.getBooleanExtra(ZeroPhantomService.EXTRA_IS_FOREGROUND, false));
            }
        }
        shadowOf(Phone.app()).clearStartedServices();
        return notices;
    }

    @Test
    public void resumeAndPauseTellTheRunningDaemon() {
        Phone.processes("", ":phantom");
        ActivityController<MainActivity> controller = Phone.launch();
        assertEquals(Arrays.asList(true), foregroundNotices());
        controller.pause();
        assertEquals(Arrays.asList(false), foregroundNotices());

        Phone.processes("");
        controller.resume().pause();
        assertEquals(Arrays.asList(), foregroundNotices());
    }

    @Test
    public void resumeCancelsTheCallNotification() {
        ActivityController<MainActivity> controller = Phone.launch();
        controller.pause();
        acceptIntentOfPostedCall();
        controller.resume();
        assertEquals(null, callNotification());
    }
}
