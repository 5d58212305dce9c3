package grid.zero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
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

    /** A start intent for the daemon with this action. */
    private Intent action(String action) {
        return new Intent(Phone.app(), ZeroPhantomService.class).setAction(action);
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

        Phone.await("AUTH_OK", () -> health().optBoolean("wsConnected"));
        assertEquals(1, gateway.authenticatedCount());
        Phone.await("heartbeat", () -> frames("Heartbeat") >= 1);
        JSONObject stats = Phone.answer(Phone.call(activity, "KeepAlive", "getHealthStats", "{}"));
        assertTrue(stats.getBoolean("wsConnected"));
        assertTrue(stats.getLong("lastConnectedAt") > 0);
        assertEquals(1, stats.getInt("serviceStartCount"));
    }

    /** Authenticated daemon with the UI in the background. */
    private ZeroPhantomService authenticated() throws Exception {
        ZeroPhantomService service = syncAndStart("tok-1");
        // The gateway counts the daemon once it sends AUTH_OK; the daemon records it on receipt.
        Phone.await("AUTH_OK", () -> gateway.authenticatedCount() == 1 && health().optBoolean("wsConnected"));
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
        Phone.await("sentinel message", () -> posted(messageId("did:sentinel")) != null);
    }

    @Test
    public void messageFramesPostMessageNotifications() throws Exception {
        authenticated();
        gateway.push(DID, new JSONObject().put("sender_did", "did:alice"));
        Phone.await("message notification", () -> posted(messageId("did:alice")) != null);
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
        daemon.withIntent(action(ZeroPhantomService.ACTION_SET_FOREGROUND)
            .putExtra(ZeroPhantomService.EXTRA_IS_FOREGROUND, true)).startCommand(0, 2);
        notifications().cancelAll();
        gateway.push(DID, new JSONObject().put("sender_did", "did:front"));
        gateway.push(DID, new JSONObject().put("kind", "call").put("call_id", "front-call"));
        // A tick's heartbeat gets its pong after the frames above, so once it is handled they are too.
        long pongBefore = health().optLong("lastPongAt");
        Thread.sleep(5);
        daemon.withIntent(action(ZeroPhantomService.ACTION_ALARM_TICK)).startCommand(0, 3);
        Phone.await("pong after the frames", () -> health().optLong("lastPongAt") > pongBefore);
        assertEquals(null, posted(messageId("did:front")));
        assertEquals(null, posted(ZeroNotificationManager.CALL_NOTIFICATION_ID));
        shadowOf(Phone.app().getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        pushThenSentinel(new JSONObject().put("sender_did", "did:dark"));
        assertNotNull(posted(messageId("did:dark")));
    }

    /** Whether a ringtone was started and not yet stopped (Robolectric plays no sound). */
    private static boolean ringing() {
        try {
            java.lang.reflect.Field field = ZeroNotificationManager.class.getDeclaredField("activeRingtone");
            field.setAccessible(true);
            return field.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
        Phone.await("ringtone", PhantomDaemonTest::ringing);
        Notification ringing = posted(ZeroNotificationManager.CALL_NOTIFICATION_ID);
        assertEquals(ZeroNotificationManager.CHANNEL_CALLS, ringing.getChannelId());
        assertEquals(2, ringing.actions.length);
        assertEquals("Accept", ringing.actions[0].title.toString());
        assertNotNull(ringing.fullScreenIntent);
        assertEquals("call-7", shadowOf(ringing.fullScreenIntent).getSavedIntent().getStringExtra("extra_call_id"));

        gateway.push(DID, new JSONObject().put("is_call", true).put("call_action", "HANGUP"));
        Phone.await("call cleared", () -> posted(ZeroNotificationManager.CALL_NOTIFICATION_ID) == null);
        assertFalse(ringing());
    }

    @Test
    public void staleOrFutureInvitesAreDropped() throws Exception {
        authenticated();
        long now = System.currentTimeMillis();
        gateway.push(DID, call("stale", "", now - 60_000));
        gateway.push(DID, call("future", "invite", now + 60_000));
        gateway.push(DID, call("unknown-action", "ringing", now));
        gateway.push(DID, call("fresh", "", now));
        Phone.await("fresh invite", () -> posted(ZeroNotificationManager.CALL_NOTIFICATION_ID) != null);
        assertEquals("fresh", shadowOf(posted(ZeroNotificationManager.CALL_NOTIFICATION_ID).contentIntent).getSavedIntent().getStringExtra("extra_call_id"));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().stream()
            .filter(n -> ZeroNotificationManager.CHANNEL_CALLS.equals(n.getChannelId())).count());
    }

    @Test
    public void wrongTokenIsRejectedUntilNewCredentials() throws Exception {
        syncAndStart("tok-wrong");
        Phone.await("AUTH_FAIL", () -> "invalid_daemon_token".equals(health().optString("authFailReason")));
        assertFalse(health().optBoolean("wsConnected"));
        daemon.withIntent(action(ZeroPhantomService.ACTION_ALARM_TICK)).startCommand(0, 2);
        ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, frames("DaemonAuth"));

        syncAndStart("tok-1");
        Phone.await("AUTH_OK", () -> health().optBoolean("wsConnected"));
        assertEquals(1, gateway.authenticatedCount());
        assertEquals("", health().optString("authFailReason"));
    }

    private static java.util.List<Integer> alarmCodes() {
        java.util.List<Integer> codes = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(Phone.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    private static JobScheduler jobs() {
        return Phone.app().getSystemService(JobScheduler.class);
    }

    @Test
    public void alarmTickChainAndTaskRemovedResurrection() throws Exception {
        authenticated();
        AlarmManager alarms = Phone.app().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(9529, shadowOf(tick.operation).getRequestCode());
        assertEquals(ZeroPhantomService.ACTION_ALARM_TICK, shadowOf(tick.operation).getSavedIntent().getAction());
        long heartbeats = frames("Heartbeat");
        shadowOf(alarms).fireAlarm(tick);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(9529), alarmCodes());
        Phone.await("tick heartbeat", () -> frames("Heartbeat") > heartbeats);

        daemon.get().onTaskRemoved(new Intent());
        assertTrue(alarmCodes().contains(9530));
    }

    @Test
    public void declineBroadcastAndStopRingtoneEndTheCall() throws Exception {
        ZeroNotificationManager.showIncomingCall(Phone.app(), "c9", "did:caller", "Bob", "audio", "");
        Notification ringing = posted(ZeroNotificationManager.CALL_NOTIFICATION_ID);
        Phone.app().sendBroadcast(shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(null, posted(ZeroNotificationManager.CALL_NOTIFICATION_ID));

        daemon = Robolectric.buildService(ZeroPhantomService.class).create();
        ZeroNotificationManager.showIncomingCall(Phone.app(), "c10", "did:caller", "Bob", "audio", "");
        daemon.withIntent(action(ZeroNotificationManager.ACTION_STOP_RINGTONE)).startCommand(0, 1);
        assertEquals(null, posted(ZeroNotificationManager.CALL_NOTIFICATION_ID));
    }

    @Test
    public void clearCredentialsWipesAndStops() throws Exception {
        ZeroPhantomService service = authenticated();
        assertNotNull(jobs().getPendingJob(9531));
        daemon.withIntent(action(ZeroPhantomService.ACTION_CLEAR_CREDENTIALS)).startCommand(0, 2);
        SharedPreferences prefs = Phone.app().getSharedPreferences(ZeroPhantomService.PREFS_NAME, 0);
        assertFalse(prefs.contains("client_did"));
        assertFalse(prefs.contains("auth_token"));
        assertEquals(java.util.Arrays.asList(), alarmCodes());
        assertEquals(null, jobs().getPendingJob(9531));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Phone.await("socket closed", () -> gateway.authenticatedCount() == 0);
        assertTrue(health().optBoolean("cleanShutdown"));
    }

    @Test
    public void watchdogTicksRestartsOrCancels() throws Exception {
        authenticated();
        JobInfo job = jobs().getPendingJob(9531);
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
        PhantomWatchdogJobService watchdog = Robolectric.buildService(PhantomWatchdogJobService.class).create().get();
        long heartbeats = frames("Heartbeat");
        assertFalse(watchdog.onStartJob(null));
        Phone.await("watchdog tick", () -> frames("Heartbeat") > heartbeats);

        daemon.destroy();
        shadowOf(Phone.app()).clearStartedServices();
        Phone.app().getSharedPreferences(ZeroPhantomService.PREFS_NAME, 0).edit().putString("client_did", DID).commit();
        PhantomWatchdogJobService.schedule(Phone.app());
        watchdog.onStartJob(null);
        assertEquals(ZeroPhantomService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertNotNull(jobs().getPendingJob(9531));

        Phone.app().getSharedPreferences(ZeroPhantomService.PREFS_NAME, 0).edit().clear().commit();
        watchdog.onStartJob(null);
        assertEquals(null, shadowOf(Phone.app()).getNextStartedService());
        assertEquals(null, jobs().getPendingJob(9531));
    }

    @Test
    public void startAfterUncleanEndCountsAKillAndSealsALegacyToken() throws Exception {
        java.io.File file = new java.io.File(Phone.app().getFilesDir(), "phantom_health.json");
        java.nio.file.Files.write(file.toPath(), new JSONObject().put("pid", android.os.Process.myPid() + 1)
            .put("cleanShutdown", false).put("lastHeartbeatAt", 1L).toString().getBytes());
        SharedPreferences prefs = Phone.app().getSharedPreferences(ZeroPhantomService.PREFS_NAME, 0);
        prefs.edit().putString("gateway_url", url).putString("client_did", DID).putString("auth_token", "tok-1").commit();
        daemon = Robolectric.buildService(ZeroPhantomService.class).create().startCommand(0, 1);
        assertEquals(1, health().optInt("unexpectedKillCount"));
        assertTrue(health().optLong("lastKillDetectedAt") > 0);
        assertTrue(prefs.getString("auth_token", "").startsWith("zg_ks_v1:"));
        Phone.await("AUTH_OK with the migrated token", () -> gateway.authenticatedCount() == 1);

        daemon.destroy();
        daemon = Robolectric.buildService(ZeroPhantomService.class).create();
        assertEquals(1, health().optInt("unexpectedKillCount"));
        assertEquals(2, health().optInt("serviceStartCount"));
    }

    @Test
    public void gatewayCloseReconnectsWithBackoffAndAuthenticatesAgain() throws Exception {
        authenticated();
        gateway.dropAll();
        Phone.awaitAdvancing("second AUTH_OK", () -> frames("DaemonAuth") == 2 && health().optBoolean("wsConnected"));

        // A network coming back also brings the socket up.
        gateway.dropAll();
        Phone.await("disconnect", () -> !health().optBoolean("wsConnected"));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(Phone.app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        Phone.await("third AUTH_OK", () -> frames("DaemonAuth") == 3 && health().optBoolean("wsConnected"));
    }

    @Test
    public void backoffGrowsAndCapsWhileTheGatewayIsDown() throws Exception {
        // Screen off: the heartbeat loop waits 75 s, so the reconnects are the next main-thread work.
        shadowOf(Phone.app().getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        authenticated();
        gateway.stop();
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        java.util.List<Long> delays = new java.util.ArrayList<>();
        while (delays.size() < 4) {
            long before = android.os.SystemClock.uptimeMillis();
            Phone.await("reconnect scheduled", () -> looper.getNextScheduledTaskTime().toMillis() > before);
            Thread.sleep(300); // a failed attempt reports both an error and a close
            ShadowLooper.idleMainLooper();
            long next = looper.getNextScheduledTaskTime().toMillis() - before;
            delays.add(next);
            ShadowLooper.idleMainLooper(next, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(java.util.Arrays.asList(1000L, 4000L, 16000L, 30000L), delays);
    }

    @Test
    public void heartbeatGetsItsPongAndASilentGatewayIsReplaced() throws Exception {
        ZeroPhantomService service = authenticated();
        java.lang.reflect.Field lastPing = ZeroPhantomService.class.getDeclaredField("lastPingTime");
        lastPing.setAccessible(true);
        Phone.await("heartbeat", () -> frames("Heartbeat") >= 1);
        // The gateway counts a frame once it has answered it, so the sentinel follows the pong.
        pushThenSentinel(new JSONObject().put("sender_did", "did:sentinel"));
        assertEquals(0L, lastPing.getLong(service));
        assertTrue(health().optLong("lastPongAt") > 0);

        // A ping that went unanswered for more than 10 s: the next tick replaces the socket.
        lastPing.setLong(service, System.currentTimeMillis() - 11_000);
        daemon.withIntent(action(ZeroPhantomService.ACTION_ALARM_TICK)).startCommand(0, 2);
        Phone.await("re-authentication", () -> frames("DaemonAuth") == 2 && gateway.authenticatedCount() == 1);
    }
}
