package grid.zero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.ChatGateway;

@RunWith(RobolectricTestRunner.class)
public class PhantomDaemonTest {

    private static final String DID = "did:key:z6MkDaemonOwner";
    private ChatGateway gateway;
    private String url;
    private MainActivity activity;
    private ServiceController<ZeroPhantomService> daemon;

    @Before
    public void setUp() throws Exception {
        gateway = new ChatGateway();
        url = "wss://localhost:" + gateway.open() + "/ws";
        gateway.allow(DID, "tok-1");
        activity = Phone.launch().get();
        shadowOf(Phone.app()).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        if (daemon != null && ZeroPhantomService.instance == daemon.get()) daemon.destroy();
        Phone.closeAll();
        gateway.stop();
    }

    /** Waits, running the main looper, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The page syncs credentials, and Android starts the daemon with the intent that it sent. */
    private ZeroPhantomService syncAndStart(String token) throws Exception {
        Phone.answer(Phone.call(activity, "KeepAlive", "syncCredentials",
            new JSONObject().put("gatewayUrl", url).put("clientDid", DID).put("token", token).toString()));
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        if (daemon == null) {
            daemon = Robolectric.buildService(ZeroPhantomService.class, started).create();
        } else {
            daemon.withIntent(started);
        }
        daemon.startCommand(0, 1);
        return daemon.get();
    }

    private long frames(String action) {
        return gateway.received.stream().filter(f -> action.equals(f.optString("action"))).count();
    }

    private static JSONObject health() {
        return PhantomHealthStore.readSnapshot(Phone.app());
    }

    private static NotificationManager notifications() {
        return Phone.app().getSystemService(NotificationManager.class);
    }

    @Test
    public void sessionAuthenticatesAndKeepsItsHealth() throws Exception {
        ZeroPhantomService service = syncAndStart("tok-1");
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(ZeroPhantomService.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ZeroNotificationManager.CHANNEL_SERVICE, ongoing.getChannelId());
        SharedPreferences prefs = Phone.app().getSharedPreferences(ZeroPhantomService.PREFS_NAME, 0);
        assertTrue(prefs.getString("auth_token", "").startsWith("zg_ks_v1:"));
        assertEquals(DID, prefs.getString("client_did", ""));
        assertEquals(url, prefs.getString("gateway_url", ""));

        await("AUTH_OK", () -> health().optBoolean("wsConnected"));
        assertEquals(1, gateway.authenticatedCount());
        await("heartbeat", () -> frames("Heartbeat") >= 1);
        JSONObject stats = Phone.answer(Phone.call(activity, "KeepAlive", "getHealthStats", "{}"));
        assertTrue(stats.getBoolean("wsConnected"));
        assertTrue(stats.getLong("lastConnectedAt") > 0);
        assertEquals(1, stats.getInt("serviceStartCount"));
    }

    /** Authenticated daemon with the UI in the background. */
    private ZeroPhantomService authenticated() throws Exception {
        ZeroPhantomService service = syncAndStart("tok-1");
        await("AUTH_OK", () -> gateway.authenticatedCount() == 1);
        return service;
    }

    private static int messageId(String senderDid) {
        return ZeroNotificationManager.MESSAGE_NOTIFICATION_BASE_ID + (senderDid.hashCode() & 0x7FFFFFFF) % 1000;
    }

    private static Notification posted(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** Pushes a message, then a plain one from a sentinel sender, and waits for the sentinel. */
    private void pushThenSentinel(JSONObject envelope) throws Exception {
        notifications().cancel(messageId("did:sentinel"));
        gateway.push(DID, envelope);
        gateway.push(DID, new JSONObject().put("sender_did", "did:sentinel"));
        await("sentinel message", () -> posted(messageId("did:sentinel")) != null);
    }

    @Test
    public void messageFramesPostMessageNotifications() throws Exception {
        authenticated();
        gateway.push(DID, new JSONObject().put("sender_did", "did:alice"));
        await("message notification", () -> posted(messageId("did:alice")) != null);
        Notification message = posted(messageId("did:alice"));
        assertEquals(ZeroNotificationManager.CHANNEL_MESSAGES, message.getChannelId());
        assertEquals("You have a new message", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageRulesNotifyMentionsAndForegroundUi() throws Exception {
        ZeroPhantomService service = authenticated();
        pushThenSentinel(new JSONObject().put("sender_did", "did:silent").put("notify", false));
        assertEquals(null, posted(messageId("did:silent")));
        pushThenSentinel(new JSONObject().put("sender_did", "did:others").put("mentioned_dids", new org.json.JSONArray().put("did:someone")));
        assertEquals(null, posted(messageId("did:others")));
        pushThenSentinel(new JSONObject().put("sender_did", "did:me").put("mentioned_dids", new org.json.JSONArray().put("did:someone").put(DID.toUpperCase())));
        assertNotNull(posted(messageId("did:me")));
        pushThenSentinel(new JSONObject().put("sender_did", "did:all").put("mentioned_dids", new org.json.JSONArray().put("ALL")));
        assertNotNull(posted(messageId("did:all")));

        // UI in front: screen on, foreground notice, main process visible.
        Phone.processes("", ":phantom");
        daemon.withIntent(new Intent(Phone.app(), ZeroPhantomService.class).setAction(ZeroPhantomService.ACTION_SET_FOREGROUND)
            .putExtra(ZeroPhantomService.EXTRA_IS_FOREGROUND, true)).startCommand(0, 2);
        notifications().cancelAll();
        gateway.push(DID, new JSONObject().put("sender_did", "did:front"));
        gateway.push(DID, new JSONObject().put("kind", "call").put("call_id", "front-call"));
        // The screen goes off once the frames are handled; the sentinel then shows.
        long before = gateway.received.size();
        daemon.withIntent(new Intent(Phone.app(), ZeroPhantomService.class).setAction(ZeroPhantomService.ACTION_ALARM_TICK)).startCommand(0, 3);
        await("heartbeat after the frames", () -> gateway.received.size() > before);
        assertEquals(null, posted(messageId("did:front")));
        assertEquals(null, posted(ZeroNotificationManager.CALL_NOTIFICATION_ID));
        shadowOf(Phone.app().getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        pushThenSentinel(new JSONObject().put("sender_did", "did:dark"));
        assertNotNull(posted(messageId("did:dark")));
    }

    private static android.media.Ringtone ringtone() throws Exception {
        java.lang.reflect.Field field = ZeroNotificationManager.class.getDeclaredField("activeRingtone");
        field.setAccessible(true);
        return (android.media.Ringtone) field.get(null);
    }

    private JSONObject call(String id, String action, long timestamp) throws Exception {
        return new JSONObject().put("sender_did", "did:caller").put("kind", "call").put("call_id", id)
            .put("call_action", action).put("mode", "video").put("sdp", "v=0").put("timestamp", timestamp);
    }

    /** The device's default ringtone, which Robolectric's media player can open. */
    private static void deviceHasRingtone() {
        android.net.Uri file = android.net.Uri.parse("file:///system/media/audio/ringtones/Ring.ogg");
        android.media.RingtoneManager.setActualDefaultRingtoneUri(Phone.app(), android.media.RingtoneManager.TYPE_RINGTONE, file);
        for (android.net.Uri uri : new android.net.Uri[] {file, android.provider.Settings.System.DEFAULT_RINGTONE_URI}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), uri), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        }
    }

    @Test
    public void callInviteRingsUntilHangup() throws Exception {
        deviceHasRingtone();
        authenticated();
        gateway.push(DID, call("call-7", "invite", System.currentTimeMillis()));
        await("call notification", () -> posted(ZeroNotificationManager.CALL_NOTIFICATION_ID) != null);
        Notification ringing = posted(ZeroNotificationManager.CALL_NOTIFICATION_ID);
        assertEquals(ZeroNotificationManager.CHANNEL_CALLS, ringing.getChannelId());
        assertEquals(2, ringing.actions.length);
        assertEquals("Accept", ringing.actions[0].title.toString());
        assertNotNull(ringing.fullScreenIntent);
        assertEquals("call-7", shadowOf(ringing.fullScreenIntent).getSavedIntent().getStringExtra("extra_call_id"));
        assertNotNull(ringtone());

        gateway.push(DID, new JSONObject().put("is_call", true).put("call_action", "HANGUP"));
        await("call cleared", () -> posted(ZeroNotificationManager.CALL_NOTIFICATION_ID) == null);
        assertEquals(null, ringtone());
    }

    @Test
    public void staleOrFutureInvitesAreDropped() throws Exception {
        authenticated();
        long now = System.currentTimeMillis();
        gateway.push(DID, call("stale", "", now - 60_000));
        gateway.push(DID, call("future", "invite", now + 60_000));
        gateway.push(DID, call("unknown-action", "ringing", now));
        gateway.push(DID, call("fresh", "", now));
        await("fresh invite", () -> posted(ZeroNotificationManager.CALL_NOTIFICATION_ID) != null);
        assertEquals("fresh", shadowOf(posted(ZeroNotificationManager.CALL_NOTIFICATION_ID).contentIntent).getSavedIntent().getStringExtra("extra_call_id"));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().stream()
            .filter(n -> ZeroNotificationManager.CHANNEL_CALLS.equals(n.getChannelId())).count());
    }

    @Test
    public void wrongTokenIsRejectedUntilNewCredentials() throws Exception {
        syncAndStart("tok-wrong");
        await("AUTH_FAIL", () -> "invalid_daemon_token".equals(health().optString("authFailReason")));
        assertFalse(health().optBoolean("wsConnected"));
        daemon.withIntent(new Intent(Phone.app(), ZeroPhantomService.class).setAction(ZeroPhantomService.ACTION_ALARM_TICK)).startCommand(0, 2);
        ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, frames("DaemonAuth"));

        syncAndStart("tok-1");
        await("AUTH_OK", () -> gateway.authenticatedCount() == 1);
        assertEquals("", health().optString("authFailReason"));
    }
}
