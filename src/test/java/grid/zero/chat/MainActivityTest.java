package grid.zero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;

import com.getcapacitor.F_2;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: MainActivity from the launcher intent, and what came up. */
    @Test
    public void launchLoadsPluginsSettingsAndChannels() {
        MainActivity activity = Phone.launch().get();
        WebSettings settings = activity.getBridge().k.getSettings();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        System.out.println("MainActivity up; plugins loaded: " + activity.getBridge().pluginNames());
        System.out.println("WebView: autoplay without gesture=" + !settings.getMediaPlaybackRequiresUserGesture()
            + ", DOM storage=" + settings.getDomStorageEnabled() + ", database=" + settings.getDatabaseEnabled());
        nm.getNotificationChannels().forEach(ch -> System.out.println("Channel " + ch.getId() + " importance=" + ch.getImportance()));

        assertEquals(Arrays.asList("KeepAlive", "ApkUpdater", "BiometricKeystore"), activity.getBridge().pluginNames());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(activity.getBridge().k.getDefaultFocusHighlightEnabled());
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
        boolean handled = shadowOf(first.getBridge().k).getWebViewClient()
            .onRenderProcessGone(first.getBridge().k, new RenderProcessGoneDetail() {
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

        F_2 missing = Phone.call(activity, "KeepAlive", "noSuchMethod", "{}");
        assertTrue(missing.resolved.isEmpty());
        assertEquals("No method noSuchMethod found for plugin KeepAlive", missing.rejected);
    }
}
