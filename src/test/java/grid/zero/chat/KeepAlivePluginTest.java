package grid.zero.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeepAlivePluginTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Phone.launch().get();
        shadowOf(Phone.app()).clearStartedServices();
    }

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    private JSONObject answer(String method, String json) throws Exception {
        return Phone.answer(Phone.call(activity, "KeepAlive", method, json));
    }

    private static Intent nextActivity() {
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    private static Intent nextService() {
        return shadowOf(Phone.app()).getNextStartedService();
    }

    @Test
    public void startStopAndIsRunning() throws Exception {
        assertTrue(answer("start", "{}").getBoolean("ok"));
        assertEquals(ZeroPhantomService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(answer("stop", "{}").getBoolean("ok"));
        assertEquals(ZeroPhantomService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());

        assertFalse(answer("isRunning", "{}").getBoolean("running"));
        Phone.processes("", ":phantom");
        assertTrue(answer("isRunning", "{}").getBoolean("running"));
    }

    @Test
    public void syncCredentialsStartsTheDaemonWithTheConfig() throws Exception {
        PluginCall insecure = Phone.call(activity, "KeepAlive", "syncCredentials", "{\"gatewayUrl\":\"ws://gw/ws\",\"clientDid\":\"d\",\"token\":\"t\"}");
        assertEquals("Invalid gatewayUrl: wss:// required", insecure.rejected);
        assertEquals(null, nextService());

        assertTrue(answer("syncCredentials",
            "{\"gatewayUrl\":\"wss://gw/ws\",\"clientPublicKey\":\"pk\",\"clientDid\":\"did\",\"token\":\"tok\"}").getBoolean("ok"));
        Intent config = nextService();
        assertEquals(ZeroPhantomService.ACTION_UPDATE_CONFIG, config.getAction());
        assertEquals("wss://gw/ws", config.getStringExtra("gateway_url"));
        assertEquals("pk", config.getStringExtra("client_did"));
        assertEquals("tok", config.getStringExtra("auth_token"));

        answer("syncCredentials", "{\"clientPublicKey\":\"\",\"clientDid\":\"did\"}");
        config = nextService();
        assertEquals("did", config.getStringExtra("client_did"));
        assertEquals("wss://chat-gateway.example/ws", config.getStringExtra("gateway_url"));
    }

    @Test
    public void clearCredentialsGoesToTheRunningDaemonOrItsPreferences() throws Exception {
        SharedPreferences prefs = Phone.app().getSharedPreferences("zero_phantom_prefs", 0);
        prefs.edit().putString("client_did", "did").putString("auth_token", "tok").putString("gateway_url", "wss://gw/ws").commit();
        assertTrue(answer("clearCredentials", "{}").getBoolean("ok"));
        assertFalse(prefs.contains("client_did"));
        assertFalse(prefs.contains("auth_token"));
        assertEquals("wss://gw/ws", prefs.getString("gateway_url", null));
        assertEquals(null, nextService());

        prefs.edit().putString("client_did", "did").commit();
        Phone.processes("", ":phantom");
        answer("clearCredentials", "{}");
        assertEquals(ZeroPhantomService.ACTION_CLEAR_CREDENTIALS, nextService().getAction());
        assertEquals("did", prefs.getString("client_did", null));
    }

    @Test
    public void aKeptIntentWaitsThroughLoadForGetPendingAction() throws Exception {
        Intent open = new Intent(Phone.app(), MainActivity.class).setAction(ZeroNotificationManager.ACTION_OPEN_CHAT)
            .putExtra("extra_caller_did", "did:bob")
            .putExtra(ZeroNotificationManager.EXTRA_INTERNAL_TOKEN, ZeroNotificationManager.getOrCreateInternalIntentSecret(Phone.app()));
        Phone.closeAll();
        KeepAlivePlugin.onAppIntent(Phone.app(), open);
        JSONObject pending = answer("getPendingAction", "{}");
        assertTrue(pending.getBoolean("hasAction"));
        assertEquals(ZeroNotificationManager.ACTION_OPEN_CHAT, pending.getString("action"));
        assertEquals("did:bob", pending.getString("callerDid"));
        assertEquals("", pending.getString("sdpOffer"));
        JSONObject again = answer("getPendingAction", "{}");
        assertFalse(again.getBoolean("hasAction"));
        assertFalse(again.has("action"));

        KeepAlivePlugin.onAppIntent(Phone.app(), open);
        activity = Phone.launch().get();
        assertTrue(answer("getPendingAction", "{}").getBoolean("hasAction"));
    }

    @Test
    public void onlyTrustedNotificationActionsAreKept() throws Exception {
        String token = ZeroNotificationManager.getOrCreateInternalIntentSecret(Phone.app());
        Phone.closeAll();
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("extra_caller_did", "did:bob")
            .putExtra(ZeroNotificationManager.EXTRA_INTERNAL_TOKEN, token);
        Intent emptyDid = new Intent().putExtra("extra_caller_did", "").putExtra(ZeroNotificationManager.EXTRA_INTERNAL_TOKEN, token);
        Intent untrusted = new Intent(ZeroNotificationManager.ACTION_ACCEPT_CALL);
        for (Intent intent : new Intent[] {launcher, emptyDid, untrusted}) {
            KeepAlivePlugin.onAppIntent(Phone.app(), intent);
            assertFalse(answer("getPendingAction", "{}").getBoolean("hasAction"));
        }

        KeepAlivePlugin.onAppIntent(Phone.app(), new Intent().putExtra("extra_call_id", "c1")
            .putExtra(ZeroNotificationManager.EXTRA_INTERNAL_TOKEN, token));
        JSONObject callOnly = answer("getPendingAction", "{}");
        assertFalse(callOnly.getBoolean("hasAction"));
        assertEquals("c1", callOnly.getString("callId"));
    }

    @Test
    public void getHealthStatsReadsTheHealthFileAndDeviceState() throws Exception {
        JSONObject empty = answer("getHealthStats", "{}");
        assertFalse(empty.getBoolean("wsConnected"));
        assertEquals(0, empty.getInt("serviceStartCount"));
        assertEquals(75, empty.getInt("dozeIntervalSec"));
        assertEquals("", empty.getString("authFailReason"));
        assertFalse(empty.getBoolean("running"));
        assertFalse(empty.getBoolean("batteryWhitelisted"));
        assertFalse(empty.getBoolean("exactAlarmAllowed"));
        assertEquals(35, empty.getInt("sdkInt"));

        PhantomHealthStore.recordStart(Phone.app(), 75);
        PhantomHealthStore.recordConnected(Phone.app());
        PhantomHealthStore.recordAuthFail(Phone.app(), "revoked");
        Phone.processes("", ":phantom");
        shadowOf(Phone.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(Phone.app().getPackageName(), true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        JSONObject stats = answer("getHealthStats", "{}");
        assertEquals(1, stats.getInt("serviceStartCount"));
        assertTrue(stats.getLong("lastConnectedAt") > 0);
        assertFalse(stats.getBoolean("wsConnected"));
        assertEquals("revoked", stats.getString("authFailReason"));
        assertTrue(stats.getBoolean("running"));
        assertTrue(stats.getBoolean("batteryWhitelisted"));
        assertTrue(stats.getBoolean("exactAlarmAllowed"));
    }

    @Test
    public void exactAlarmAndBatteryChecksOpenTheirScreens() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(answer("canScheduleExactAlarms", "{}").getBoolean("canSchedule"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(answer("canScheduleExactAlarms", "{}").getBoolean("canSchedule"));
        answer("requestExactAlarmPermission", "{}");
        Intent exact = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals(Uri.parse("package:grid.zero.chat"), exact.getData());

        assertFalse(answer("isIgnoringBatteryOptimizations", "{}").getBoolean("isIgnoring"));
        answer("requestBatteryOptimizations", "{}");
        Intent battery = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(Uri.parse("package:grid.zero.chat"), battery.getData());
        shadowOf(Phone.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("grid.zero.chat", true);
        assertTrue(answer("isIgnoringBatteryOptimizations", "{}").getBoolean("isIgnoring"));
        answer("requestBatteryOptimizations", "{}");
        assertEquals(null, nextActivity());
    }

    @Test
    public void settingsScreensOpenForThisApp() throws Exception {
        answer("openAppSettings", "{}");
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:grid.zero.chat"), details.getData());
        answer("openNotificationSettings", "{}");
        Intent notifications = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("grid.zero.chat", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Opens auto-start settings on a device of this make where only these components exist. */
    private Intent autoStartOpens(String manufacturer, String brand, ComponentName... installed) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        shadowOf(Phone.app()).checkActivities(true);
        for (ComponentName component : installed) {
            shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(component);
        }
        answer("openAutoStartSettings", "{}");
        return nextActivity();
    }

    @Test
    public void autoStartSettingsFollowTheMakeThenTheFallbacks() throws Exception {
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ComponentName huaweiStartup = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        ComponentName huaweiProtect = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        ComponentName vivo = new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        // Installed components add up, so each case adds the one that its list reaches first.
        assertEquals(vivo, autoStartOpens("Google", "pixel", vivo).getComponent());
        assertEquals(huaweiProtect, autoStartOpens("HUAWEI", "huawei", huaweiProtect).getComponent());
        assertEquals(huaweiStartup, autoStartOpens("HONOR", "honor", huaweiStartup).getComponent());
        assertEquals(miui, autoStartOpens("Xiaomi", "Redmi", miui).getComponent());
    }

    @Test
    public void autoStartSettingsEndAtAppDetails() throws Exception {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:grid.zero.chat"));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        Intent opened = autoStartOpens("Google", "pixel");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(details.getData(), opened.getData());
    }

    @Test
    public void callNotificationAudioRoutingAndForeground() throws Exception {
        ZeroNotificationManager.showIncomingCall(Phone.app(), "c1", "did:a", null, "audio", "");
        assertTrue(answer("cancelCallNotification", "{}").getBoolean("ok"));
        assertEquals(null, shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(8848));

        AudioManager audio = Phone.app().getSystemService(AudioManager.class);
        answer("setCallAudioRouting", "{\"inCall\":true,\"speaker\":true}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        answer("setCallAudioRouting", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        answer("setAppForeground", "{\"isForeground\":false}");
        assertEquals(null, nextService());
        Phone.processes("", ":phantom");
        answer("setAppForeground", "{\"isForeground\":false}");
        Intent notice = nextService();
        assertEquals(ZeroPhantomService.ACTION_SET_FOREGROUND, notice.getAction());
        assertFalse(notice.getBooleanExtra(ZeroPhantomService.EXTRA_IS_FOREGROUND, true));
    }

    @Test
    public void screenProtectionSetsTheWindowAndPersists() throws Exception {
        JSONObject on = answer("setScreenProtection", "{}");
        assertTrue(on.getBoolean("protected"));
        ShadowLooper.idleMainLooper();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((Phone.launch().get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        answer("setScreenProtection", "{\"enabled\":false}");
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(Phone.app().getSharedPreferences("ZeroGridPrefs", 0).getBoolean("screen_protection_enabled", true));
    }

    @Test
    public void saveAndShareFileWritesTheCacheAndSharesAContentUri() throws Exception {
        assertTrue(answer("saveAndShareFile", "{\"fileName\":\"a/b c.pdf\",\"mime\":\"application/pdf\",\"base64Data\":\"aGVsbG8=\"}").getBoolean("ok"));
        File saved = new File(Phone.app().getCacheDir(), "shared/a_b_c.pdf");
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(saved.toPath()));
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://grid.zero.chat.fileprovider/shared/a_b_c.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        answer("saveAndShareFile", "{\"fileName\":\"报告 1.txt\",\"base64Data\":\"aGk=\"}");
        assertTrue(new File(Phone.app().getCacheDir(), "shared/报告_1.txt").exists());

        assertEquals("Empty file data", Phone.call(activity, "KeepAlive", "saveAndShareFile", "{\"fileName\":\"x\"}").rejected);
        String bad = Phone.call(activity, "KeepAlive", "saveAndShareFile", "{\"fileName\":\"x\",\"base64Data\":\"A\"}").rejected;
        assertTrue(bad, bad.startsWith("saveAndShareFile failed: "));
    }
}
