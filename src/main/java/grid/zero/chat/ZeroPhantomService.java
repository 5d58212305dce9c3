/*
 * Keeps a persistent WebSocket to a chat gateway alive from a foreground service, and turns
 * gateway events into native message and call notifications when the UI is not showing.
 * Credentials come from shared preferences at creation and from ACTION_UPDATE_CONFIG intents.
 * connectWebSocket opens the socket, onOpen sends DaemonAuth plus a heartbeat, and
 * handleIncomingGatewayPacket reacts to AUTH_OK, AUTH_FAIL, HEARTBEAT_PONG and INCOMING_MESSAGE.
 * Liveness is checked by checkConnectionHealth from three sources: a self-reposting main-thread
 * heartbeat runnable, a chain of AlarmManager ticks that each schedule the next, and a
 * network-available callback; closes and errors feed a backoff reconnect that stops once
 * authRejected is set or isRunning is false. ACTION_CLEAR_CREDENTIALS and onDestroy tear
 * everything down and cancel the alarms by rebuilding the same PendingIntents.
 */
package grid.zero.chat;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import u.p_2;

public class ZeroPhantomService extends Service {
    public static final String TAG = "ZeroPhantom";
    /**
     * Static and volatile so alarm callbacks and socket threads see the current value. It is set
     * in onCreate and cleared in onDestroy and on ACTION_CLEAR_CREDENTIALS, and
     * scheduleImmediateReconnect checks it so that no backoff is queued once shutdown starts.
     */
    public static volatile boolean isRunning = false;

    /**
     * Preference file and keys shared by loadConfig, ACTION_UPDATE_CONFIG and
     * ACTION_CLEAR_CREDENTIALS. The KEY_* names double as the intent extra names for
     * ACTION_UPDATE_CONFIG, and this class writes the auth token only through
     * PhantomCredentialVault.sealToken.
     */
    public static final String PREFS_NAME = "zero_phantom_prefs";
    public static final String KEY_GATEWAY_URL = "gateway_url";
    public static final String KEY_CLIENT_DID = "client_did";
    public static final String KEY_AUTH_TOKEN = "auth_token";

    // Actions for communication & self-healing alarms
    public static final String ACTION_UPDATE_CONFIG = "grid.zero.chat.pure.ACTION_PHANTOM_UPDATE_CONFIG";
    /**
     * Carries EXTRA_IS_FOREGROUND, which is kept in memory and also under the same name in
     * preferences, where uiHandlesIncomingAlerts and loadConfig read it.
     */
    public static final String ACTION_SET_FOREGROUND = "grid.zero.chat.pure.ACTION_PHANTOM_SET_FOREGROUND";
    // Cancels the alarm-tick chain, wipes persisted credentials and stops the daemon.
    public static final String ACTION_CLEAR_CREDENTIALS = "grid.zero.chat.pure.ACTION_PHANTOM_CLEAR_CREDENTIALS";
    /**
     * Action carried by the periodic alarm PendingIntent. cancelScheduledAlarms must rebuild the
     * intent with this same action and request code 9529 to find the alarm.
     */
    public static final String ACTION_ALARM_TICK = "grid.zero.chat.pure.ACTION_PHANTOM_ALARM_TICK";
    public static final String EXTRA_IS_FOREGROUND = "extra_is_foreground";

    /**
     * Id passed to startForeground for the keep-alive notification on releases below Android 14.
     */
    public static final int SERVICE_NOTIFICATION_ID = 9528;
    // Self-healing alarm tick interval: 25s while the screen is interactive, 75s otherwise.
    private static final long ALARM_INTERVAL_ACTIVE_MS = 25_000L;
    private static final long ALARM_INTERVAL_DOZE_MS = 75_000L;

    // WebSocket variables
    private WebSocketClient webSocketClient;
    private String gatewayUrl = "wss://gateway.example/ws";
    /**
     * Empty means no identity: connectWebSocket, scheduleImmediateReconnect and
     * sendAuthRegistration each refuse to act until both clientDid and authToken are non-empty.
     */
    private String clientDid = "";
    private String authToken = "";
    /**
     * Last foreground state reported by the UI. uiHandlesIncomingAlerts prefers the persisted copy
     * and uses this value only as the fallback.
     */
    private boolean isAppForeground = false;
    // Set on AUTH_FAIL (rejected token / decommissioned device). Short-circuits the reconnect
    // loop and the connection bring-up so a dead daemon cannot hammer the gateway forever;
    // cleared when the UI delivers a refreshed token via ACTION_UPDATE_CONFIG.
    private volatile boolean authRejected = false;

    // Timestamps for ZeroPulse heartbeat health checks
    private long lastPongTime = 0L;
    /**
     * Set when a heartbeat is sent and cleared to 0 by HEARTBEAT_PONG or AUTH_OK. A nonzero value
     * older than PONG_TIMEOUT_MS at the next health check means the gateway never answered.
     */
    private long lastPingTime = 0L;
    private static final long PONG_TIMEOUT_MS = 10_000L; // 10 seconds timeout limit

    // Power & Connectivity defenses
    private PowerManager.WakeLock wakeLock;
    /**
     * Length of each partial wake lock pulse, taken at service creation, on every start command,
     * on task removal and before posting a notification, so the CPU stays up long enough to finish
     * that work.
     */
    private static final long SHORT_WAKELOCK_MS = 3_500L;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * True from just before connect() until onOpen, onClose, onError or a thrown exception clears
     * it. It blocks overlapping connect attempts, and reconnectWebSocket forces it to false so
     * that an attempt still flagged does not block the new one.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Backoff exponent for scheduleImmediateReconnect. It is reset to 0 on AUTH_OK and on
     * ACTION_UPDATE_CONFIG.
     */
    private int reconnectAttempts = 0;
    /**
     * Main-looper handler that runs the reconnect and heartbeat runnables. removeCallbacks matches
     * by identity, so each runnable is a single shared instance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectWebSocket("scheduled_reconnect");
        }
    };
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Exceptions are swallowed so that one failed check cannot end the loop, because
                // the repost below is the only thing that keeps it going.
                checkConnectionHealth();
            } catch (Exception ignored) {
            }
            // Reposts itself, so once onCreate posts it the loop runs until onDestroy or
            // ACTION_CLEAR_CREDENTIALS removes it. The delay is recomputed on every run: 25s while
            // the screen is interactive, 75s otherwise.
            mainHandler.postDelayed(this, currentHeartbeatIntervalMs());
        }
    };

    /**
     * Set in onCreate, and cleared in onDestroy only if it still points to that object, so
     * onAlarmTick can reach the live service in this process.
     */
    public static volatile ZeroPhantomService instance = null;

    // Called when the alarm tick fires: re-checks the connection of the running instance,
    // or restarts the service when no instance is alive.
    public static void onAlarmTick(android.content.Context context) {
        // With a live instance the tick is handled in place and the next alarm is chained, the
        // same two steps ACTION_ALARM_TICK takes in onStartCommand.
        if (instance != null) {
            instance.checkConnectionHealth();
            instance.schedulePeriodicTick();
        } else {
            Log.i(TAG, "onAlarmTick: service instance is null, restarting daemon");
            try {
                android.content.Intent intent = new android.content.Intent(context, ZeroPhantomService.class);
                // From API 26 the start is startForegroundService; earlier releases use plain
                // startService. A failure is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to start service from onAlarmTick", t);
            }
        }
    }

    /**
     * Lazily creates one partial wake lock and acquires it with a timeout, so it lets go after ms
     * even if nothing calls release. Because it is not reference counted, repeated pulses do not
     * build up a count that would need matching releases.
     */
    private void pulseWakeLock(long ms) {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZeroChat:PhantomPulseLock");
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null) {
                wakeLock.acquire(ms);
            }
        } catch (Exception ignored) {}
    }

    // Reconnects a closed or unresponsive socket, otherwise sends a heartbeat.
    private void checkConnectionHealth() {
        // Covers both a client that was never created and one that has closed. connectWebSocket
        // itself skips when credentials are missing, auth was rejected or an attempt is already in
        // progress.
        if (webSocketClient == null || !webSocketClient.isOpen()) {
            Log.i(TAG, "checkConnectionHealth: socket is not open, reconnecting");
            connectWebSocket();
        } else {
            // WebSocket is open, check if last PONG was received recently (dead-socket detection)
            if (lastPingTime > 0 && (System.currentTimeMillis() - lastPingTime) > PONG_TIMEOUT_MS) {
                Log.w(TAG, "checkConnectionHealth: PONG timeout (>10s), NAT dead, force reconnecting");
                // Clearing the ping time first keeps the next check from seeing the same stale
                // ping. Example: a ping sent at t=0 with no reply is found at the next check, at
                // least 25s later; 25000 > 10000, so the socket is replaced.
                lastPingTime = 0L;
                reconnectWebSocket("pong_timeout");
            } else {
                // Healthy socket: send a ping, which sets lastPingTime for the next check to
                // judge.
                sendHeartbeat();
            }
        }
    }

    /**
     * Synchronized with connectWebSocket. The old client is closed
     * and dropped before a new one is built, and its later onClose or onError sees webSocketClient
     * != this and is ignored, so no extra backoff is queued. isConnecting is cleared because
     * connectWebSocket would otherwise return at once.
     */
    private synchronized void reconnectWebSocket(String reason) {
        Log.i(TAG, "reconnectWebSocket: " + reason);
        try {
            if (webSocketClient != null) {
                webSocketClient.close();
                webSocketClient = null;
            }
        } catch (Exception ignored) {}
        isConnecting.set(false);
        connectWebSocket();
    }

    /**
     * Called from socket onClose and onError on the client's own thread. The actual reconnect runs
     * later on the main looper through reconnectRunnable. Not synchronized: the socket library holds
     * its own lock during these callbacks, and reconnectWebSocket holds this object's lock while it
     * waits for that one in close(), so taking both here would deadlock.
     */
    private void scheduleImmediateReconnect(String reason) {
        // A revoked/invalid device credential will never self-heal by reconnecting — stop hammering
        // the gateway until the UI refreshes it.
        if (!isRunning || authRejected) return;
        // Without both credentials connectWebSocket would refuse anyway, so no backoff slot is
        // used.
        if (clientDid == null || clientDid.isEmpty() || authToken == null || authToken.isEmpty()) return;
        // The delay doubles per attempt from 1s and caps at 30s: attempts 0 to 4 give 1, 2, 4, 8
        // and 16 seconds, and attempt 5 gives 32s, which is cut to 30s. Capping the shift at 5
        // keeps the value bounded however many attempts pile up.
        long delay = Math.min(30_000L, (1L << Math.min(reconnectAttempts, 5)) * 1000L);
        reconnectAttempts++;
        Log.i(TAG, "scheduleImmediateReconnect in " + delay + "ms (attempt " + reconnectAttempts + ", reason: " + reason + ")");
        // Removing the pending runnable first means a burst of close and error callbacks leaves
        // only one reconnect queued, timed from the latest call.
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * Shared by the heartbeat runnable and the alarm chain. Any failure while reading the power
     * state falls back to the shorter active interval.
     */
    private long currentHeartbeatIntervalMs() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                return ALARM_INTERVAL_DOZE_MS;
            }
        } catch (Exception ignored) {}
        return ALARM_INTERVAL_ACTIVE_MS;
    }

    private static String redactDid(String did) {
        if (did == null || did.isEmpty()) return "<none>";
        if (did.length() <= 14) return did.substring(0, Math.min(4, did.length())) + "...";
        return did.substring(0, 10) + "..." + did.substring(did.length() - 4);
    }

    /**
     * Starts at most one connection attempt. Its outcome arrives asynchronously through the
     * anonymous client's callbacks, not through a return value.
     */
    private synchronized void connectWebSocket() {
        if (gatewayUrl == null || gatewayUrl.isEmpty()) return;
        if (authRejected || clientDid == null || clientDid.isEmpty() || authToken == null || authToken.isEmpty()) {
            Log.d(TAG, "connectWebSocket skipped: authRejected=" + authRejected
                    + ", hasCreds=" + (clientDid != null && !clientDid.isEmpty() && authToken != null && !authToken.isEmpty()));
            return;
        }
        // An attempt already in flight is left to finish; reconnectWebSocket is the way to force a
        // new one.
        if (isConnecting.get()) return;

        try {
            if (webSocketClient != null) {
                // A client that is open, or still handshaking and so not yet closed, is kept. Only
                // a fully closed one is discarded and replaced.
                if (webSocketClient.isOpen() || !webSocketClient.isClosed()) return;
                try { webSocketClient.close(); } catch (Exception ignored) {}
                webSocketClient = null;
            }

            // The flag is raised before any step that can throw, and the catch below lowers it
            // again, so a bad URI or a TLS setup failure does not leave later connects blocked.
            isConnecting.set(true);
            URI uri = new URI(gatewayUrl);
            Log.i(TAG, "Connecting native socket to " + uri);

            WebSocketClient client = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // Each callback first checks that it belongs to the current client. Callbacks
                    // from a replaced or dropped client can arrive later on that client's thread
                    // and must not touch shared state or trigger reconnects.
                    if (webSocketClient != this) return;
                    isConnecting.set(false);
                    // A connection is up, so any queued backoff reconnect is dropped. The backoff
                    // count is reset only once AUTH_OK arrives.
                    mainHandler.removeCallbacks(reconnectRunnable);
                    lastPongTime = System.currentTimeMillis();
                    Log.i(TAG, "Native socket opened successfully!");
                    // Authentication is sent only after the handshake completes. The gateway's
                    // answer comes back through onMessage.
                    sendAuthRegistration();
                }

                @Override
                public void onMessage(String message) {
                    if (webSocketClient != this) return;
                    // Any frame counts as a sign of life, not only pongs.
                    lastPongTime = System.currentTimeMillis();
                    handleIncomingGatewayPacket(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    if (webSocketClient != this) return;
                    isConnecting.set(false);
                    // Close and error are handled the same way: record the disconnect and ask for
                    // a backoff reconnect, which is refused while auth is rejected or the service
                    // is shutting down.
                    PhantomHealthStore.recordDisconnected(ZeroPhantomService.this);
                    Log.w(TAG, "Native socket closed: code=" + code + ", reason=" + reason + ", remote=" + remote);
                    scheduleImmediateReconnect("socket_closed");
                }

                @Override
                public void onError(Exception ex) {
                    if (webSocketClient != this) return;
                    isConnecting.set(false);
                    PhantomHealthStore.recordDisconnected(ZeroPhantomService.this);
                    Log.w(TAG, "Native socket error: " + ex.getMessage());
                    scheduleImmediateReconnect("socket_error");
                }
            };

            // Published before connect() so that the callbacks' identity check matches this client
            // from the first event.
            webSocketClient = client;

            // Use platform TLS for wss:// and tolerate 60s of silence before the socket
            // is considered lost.
            if (gatewayUrl.startsWith("wss://")) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Passing null managers makes the context use the platform default key and trust
                // managers.
                sslContext.init(null, null, null);
                SSLSocketFactory factory = sslContext.getSocketFactory();
                client.setSocketFactory(factory);
            }
            client.setConnectionLostTimeout(60);
            // connect() returns at once; the handshake runs on the client's own thread.
            client.connect();
        } catch (Exception e) {
            // Setup failed before any callback could run, so nothing here schedules a retry; the
            // next heartbeat, alarm tick or network callback tries again.
            isConnecting.set(false);
            Log.e(TAG, "connectWebSocket failed", e);
        }
    }

    /**
     * True when the screen is on, the UI last reported being in the foreground and the main app
     * process is visible. In that case the UI handles alerts itself and the native daemon stays
     * quiet to avoid duplicate rings.
     */
    private boolean uiHandlesIncomingAlerts() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // If the screen is off, the user cannot see any in-app UI — do not suppress native alerts
        // just because the UI last synced foreground=true.
        if (pm != null && !pm.isInteractive()) {
            return false;
        }
        // The persisted flag wins. The in-memory value is only the default, used when the key is
        // absent or the read throws.
        boolean prefFg = isAppForeground;
        try {
            prefFg = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(EXTRA_IS_FOREGROUND, isAppForeground);
        } catch (Exception ignored) {}
        if (!prefFg) {
            return false;
        }
        // The foreground flag alone is not enough: the app's main process must also be visible.
        if (!isMainUiProcessVisible()) {
            return false;
        }
        return true;
    }

    /**
     * Looks for the process whose name equals the package name, and the first match decides.
     * Importance values at or below IMPORTANCE_VISIBLE count as visible. A null service, a null
     * list, no match or any exception all mean not visible, which lets native alerts through.
     */
    private boolean isMainUiProcessVisible() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            String pkg = getPackageName();
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (!pkg.equals(p.processName)) continue;
                return p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Parses one gateway frame. Control events are handled before the UI check, so auth and
     * heartbeat state still update while the UI is showing; only user-facing alerts are
     * suppressed. Frames that are not JSON end in the catch below.
     */
    private void handleIncomingGatewayPacket(String message) {
        try {
            JSONObject data = new JSONObject(message);
            String event = data.optString("event");

            if ("HEARTBEAT_PONG".equals(event)) {
                // This answers our ping, and clearing lastPingTime stops checkConnectionHealth
                // from treating the socket as dead.
                lastPongTime = System.currentTimeMillis();
                lastPingTime = 0L;
                PhantomHealthStore.recordHeartbeat(this, true);
                return;
            }

            // Gateway rejected our daemon credential (revoked device / tampered token). Halt the
            // reconnect loop and wait for the UI to deliver a fresh token.
            if ("AUTH_FAIL".equals(event)) {
                String reason = data.optString("reason", "auth_failed");
                // Order matters. The flag is set and the queued reconnect removed before closing,
                // and webSocketClient is cleared before close(), so the resulting onClose is
                // ignored instead of scheduling another attempt.
                authRejected = true;
                mainHandler.removeCallbacks(reconnectRunnable);
                PhantomHealthStore.recordAuthFail(this, reason);
                Log.w(TAG, "Daemon AUTH_FAIL (" + reason + ") — halting reconnect loop until UI refreshes credentials");
                try {
                    WebSocketClient sock = webSocketClient;
                    webSocketClient = null;
                    isConnecting.set(false);
                    if (sock != null) sock.close();
                } catch (Exception ignored) {}
                return;
            }

            if ("AUTH_OK".equals(event)) {
                lastPongTime = System.currentTimeMillis();
                lastPingTime = 0L;
                // A successful auth resets the backoff and any earlier rejection, and also clears
                // a pending ping, since the socket has plainly answered.
                reconnectAttempts = 0;
                authRejected = false;
                PhantomHealthStore.recordConnected(this);
                Log.i(TAG, "Daemon WebSocket authenticated successfully with gateway! Mode=" + data.optString("mode"));
                return;
            }

            // Everything past this point posts notifications. When the UI is visible it shows
            // alerts itself, so the service returns without acting, even for calls.
            if (uiHandlesIncomingAlerts()) {
                Log.d(TAG, "UI active (foreground + screen on), skipping native banner: " + event);
                return;
            }

            // Only INCOMING_MESSAGE frames reach this branch, and other events fall through with
            // no effect. Both data and data.envelope must be objects or the frame is dropped
            // silently.
            if ("INCOMING_MESSAGE".equals(event)) {
                JSONObject msgData = data.optJSONObject("data");
                if (msgData != null) {
                    JSONObject envelope = msgData.optJSONObject("envelope");
                    if (envelope != null) {
                        String senderDid = envelope.optString("sender_did");
                        boolean shouldNotify = envelope.optBoolean("notify", true);
                        // A call is flagged either by kind equal to call, in any case, or by
                        // is_call. For ordinary messages, notify defaults to true when it is
                        // absent.
                        boolean isCall = "call".equalsIgnoreCase(envelope.optString("kind", "")) ||
                                         envelope.optBoolean("is_call", false);

                        if (isCall) {
                            String callAction = envelope.optString("call_action", "");
                            // Ending actions are handled before the age check, so even an old
                            // cancel still clears a ringing notification.
                            if ("cancel".equalsIgnoreCase(callAction) || "hangup".equalsIgnoreCase(callAction) || "reject".equalsIgnoreCase(callAction)) {
                                Log.i(TAG, "Call cancellation/hangup envelope received in daemon, cancelling incoming call notification");
                                ZeroNotificationManager.cancelIncomingCall(this);
                                return;
                            }

                            // timestamp is preferred and ts is the fallback. When neither is
                            // positive the age check is skipped and the invite counts as fresh.
                            long callTimestamp = envelope.optLong("timestamp", 0L);
                            if (callTimestamp <= 0L) callTimestamp = envelope.optLong("ts", 0L);
                            if (callTimestamp > 0L) {
                                // abs makes a clock gap in either direction count: an invite
                                // stamped 25s in the past or 25s in the future is dropped, and one
                                // 5s old is shown. The logged age keeps its sign.
                                long callAge = Math.abs(System.currentTimeMillis() - callTimestamp);
                                if (callAge > 20_000L) {
                                    Log.i(TAG, "Stale call invite dropped in daemon (age=" + (System.currentTimeMillis() - callTimestamp) + "ms)");
                                    return;
                                }
                            }
                            // An empty call_action is treated as an invite; any other unrecognized
                            // action is ignored.
                            if (!callAction.isEmpty() && !"invite".equalsIgnoreCase(callAction)) {
                                Log.d(TAG, "Non-invite call envelope ignored in daemon: " + callAction);
                                return;
                            }

                            Log.i(TAG, "Fresh incoming call invite detected in native background daemon!");
                            // The wake lock is taken first so the device stays awake long enough
                            // to post the call notification.
                            pulseWakeLock(SHORT_WAKELOCK_MS);
                            // Without a call_id, the current time in milliseconds becomes the id.
                            String callIdExternal = envelope.optString("call_id", String.valueOf(System.currentTimeMillis()));
                            String mode = envelope.optString("mode", "audio");
                            String sdp = envelope.optString("sdp", "");
                            ZeroNotificationManager.showIncomingCall(this, callIdExternal, senderDid, null, mode, sdp);
                        } else if (shouldNotify) {
                            pulseWakeLock(SHORT_WAKELOCK_MS);
                            // A missing or empty mentions list means the message is for everyone.
                            // A non-empty list notifies only if it holds all or this device's
                            // clientDid, both compared ignoring case, so ["all"] or [clientDid]
                            // notifies and a list of other DIDs does not.
                            JSONArray mentions = envelope.optJSONArray("mentioned_dids");
                            boolean shouldShowNotification = true;
                            if (mentions != null && mentions.length() > 0) {
                                shouldShowNotification = false;
                                for (int i = 0; i < mentions.length(); i++) {
                                    String mentioned = mentions.optString(i, "");
                                    if ("all".equalsIgnoreCase(mentioned)) {
                                        shouldShowNotification = true;
                                        break;
                                    }
                                    if (clientDid != null && clientDid.equalsIgnoreCase(mentioned)) {
                                        shouldShowNotification = true;
                                        break;
                                    }
                                }
                            }

                            if (shouldShowNotification) {
                                Log.i(TAG, "Incoming message detected in native background daemon from " + redactDid(senderDid));
                                // Only the sender DID and a fixed body string are passed; the
                                // message content is not read here.
                                ZeroNotificationManager.showMessageNotification(this, senderDid, null, getString(R.string.msg_notification_default_body));
                            } else {
                                Log.d(TAG, "Group message mentions specific members, skipping native notification");
                            }
                        } else {
                            Log.d(TAG, "Silent envelope received (notify=false), skipping notification");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Non-JSON frames are ignored
            Log.d(TAG, "handleIncomingGatewayPacket ignored malformed/non-json frame");
        }
    }

    /**
     * Sends a Heartbeat action with the client time, and does nothing when the socket is missing
     * or closed. lastPingTime is set only after send returns, so a send that throws leaves the
     * earlier ping state.
     */
    private void sendHeartbeat() {
        try {
            if (webSocketClient != null && webSocketClient.isOpen()) {
                JSONObject payload = new JSONObject();
                payload.put("action", "Heartbeat");

                JSONObject data = new JSONObject();
                data.put("client_timestamp", System.currentTimeMillis());
                payload.put("data", data);

                webSocketClient.send(payload.toString());
                lastPingTime = System.currentTimeMillis();
                PhantomHealthStore.recordHeartbeat(this, false);
                Log.d(TAG, "Sent native ZeroPulse heartbeat");
            }
        } catch (Exception ignored) {}
    }

    private void loadConfig() {
        try {
            SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String savedGateway = p.getString(KEY_GATEWAY_URL, "wss://gateway.example/ws");
            gatewayUrl = (savedGateway != null && savedGateway.startsWith("wss://")) ? savedGateway : "wss://gateway.example/ws";
            clientDid = p.getString(KEY_CLIENT_DID, "");
            authToken = PhantomCredentialVault.unsealToken(this, p, KEY_AUTH_TOKEN);
            isAppForeground = p.getBoolean(EXTRA_IS_FOREGROUND, false);
            Log.i(TAG, "Loaded config: did=" + redactDid(clientDid) + ", uiFg=" + isAppForeground);
        } catch (Exception e) {
            Log.w(TAG, "Failed to load config", e);
        }
    }

    /**
     * Reconnects when a network becomes available. The callback runs off the main thread, so the
     * work is posted to the main handler, and it reconnects only if the socket is not already
     * open. From API 24 only the default network is tracked; before that, any network matching a
     * default request is.
     */
    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.i(TAG, "Network became available, ensuring native daemon connection");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (webSocketClient == null || !webSocketClient.isOpen()) {
                                reconnectWebSocket("network_available");
                            }
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    Log.w(TAG, "Network lost, scheduling reconnect on recovery");
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(networkCallback);
            } else {
                cm.registerNetworkCallback(
                        new NetworkRequest.Builder().build(),
                        networkCallback
                );
            }
        } catch (Exception e) {
            Log.w(TAG, "registerNetworkCallback failed", e);
        }
    }

    /**
     * The field is cleared after unregistering so a second call does nothing.
     */
    private void unregisterNetworkCallback() {
        try {
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
                networkCallback = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Releases the wake lock early if it is still held; otherwise its timeout has already let it
     * go.
     */
    private void releasePowerLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is driven only through start intents and
        // onAlarmTick.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first so that an alarm tick arriving during setup already reaches this
        // service. The foreground notification is posted before config loads, because a service
        // started with startForegroundService must enter the foreground promptly.
        instance = this;
        Log.i(TAG, "ZeroPhantomService onCreate in process :phantom (v3 carrier-nat-aligned)");
        isRunning = true;

        ZeroNotificationManager.createChannels(this);
        pulseWakeLock(SHORT_WAKELOCK_MS);
        startForegroundNotification();
        // Records the doze interval, 75, in seconds.
        PhantomHealthStore.recordStart(this, (int) (ALARM_INTERVAL_DOZE_MS / 1000L));

        loadConfig();
        // Starts every liveness source: the alarm tick chain, the watchdog job, the in-process
        // heartbeat loop and the network callback. The first connect happens in onStartCommand,
        // which follows onCreate.
        schedulePeriodicTick();
        PhantomWatchdogJobService.schedule(this);
        mainHandler.postDelayed(heartbeatRunnable, currentHeartbeatIntervalMs());
        registerNetworkCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start re-posts the foreground notification and pulses the wake lock before
        // dispatching on the action. A null intent, as after a sticky restart, skips dispatch and
        // only ensures a connection.
        startForegroundNotification();
        pulseWakeLock(SHORT_WAKELOCK_MS);

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_ALARM_TICK.equals(action)) {
                Log.d(TAG, "Alarm tick received, verifying connection liveness");
                checkConnectionHealth(); // verify connection + reconnect if dead
                schedulePeriodicTick(); // reschedule AlarmManager alarm
            } else if (ACTION_CLEAR_CREDENTIALS.equals(action)) {
                // Identity is gone (logout / decommission): zero the in-memory creds so an
                // alarm tick cannot reconnect-and-re-auth with them, wipe the persisted copies,
                // cancel the whole periodic-tick chain, and tear the daemon down.
                clientDid = "";
                authToken = "";
                authRejected = true;
                // isRunning goes false before the socket is closed so that a close callback cannot
                // queue a backoff reconnect, and authRejected stops connectWebSocket for any tick
                // still in flight.
                isRunning = false;
                try {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        .remove(KEY_CLIENT_DID)
                        .remove(KEY_AUTH_TOKEN)
                        .apply();
                } catch (Exception ignored) {}
                // The alarms and watchdog job are cancelled before stopSelf; onDestroy repeats
                // this cancellation and the shutdown record.
                cancelScheduledAlarms();
                PhantomWatchdogJobService.cancel(this);
                PhantomHealthStore.recordCleanShutdown(this);
                mainHandler.removeCallbacks(reconnectRunnable);
                mainHandler.removeCallbacks(heartbeatRunnable);
                try {
                    // The field is cleared before close() so the client's onClose fails its
                    // identity check.
                    WebSocketClient sock = webSocketClient;
                    webSocketClient = null;
                    isConnecting.set(false);
                    if (sock != null) sock.close();
                } catch (Exception ignored) {}
                Log.i(TAG, "ACTION_CLEAR_CREDENTIALS wiped daemon auth state and stopping service");
                stopForeground(true);
                stopSelf();
                // START_NOT_STICKY keeps the system from recreating the service after this
                // deliberate stop.
                return START_NOT_STICKY;
            } else if (ACTION_UPDATE_CONFIG.equals(action)) {
                String g = intent.getStringExtra(KEY_GATEWAY_URL);
                String d = intent.getStringExtra(KEY_CLIENT_DID);
                String t = intent.getStringExtra(KEY_AUTH_TOKEN);

                if (g != null && g.startsWith("wss://")) gatewayUrl = g;
                if (d != null && !d.isEmpty()) clientDid = d;
                if (t != null) authToken = t;

                try {
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    if (gatewayUrl != null && gatewayUrl.startsWith("wss://")) {
                        editor.putString(KEY_GATEWAY_URL, gatewayUrl);
                    }
                    if (clientDid != null) editor.putString(KEY_CLIENT_DID, clientDid);
                    // The token is persisted in sealed form.
                    editor.putString(KEY_AUTH_TOKEN,
                        PhantomCredentialVault.sealToken(authToken));
                    editor.apply();
                } catch (Exception ignored) {}

                // A new config is treated as a fresh credential: rejection and backoff are reset
                // before a new connection is forced.
                authRejected = false;
                reconnectAttempts = 0;
                Log.i(TAG, "ACTION_UPDATE_CONFIG applied: did=" + redactDid(clientDid) + ", hasToken=" + (authToken != null && !authToken.isEmpty()));
                reconnectWebSocket("config_updated");
            } else if (ACTION_SET_FOREGROUND.equals(action)) {
                // A missing extra counts as background. The value is persisted so
                // uiHandlesIncomingAlerts and loadConfig read the same state.
                isAppForeground = intent.getBooleanExtra(EXTRA_IS_FOREGROUND, false);
                try {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(EXTRA_IS_FOREGROUND, isAppForeground).apply();
                } catch (Exception ignored) {}
                Log.i(TAG, "UI Foreground state changed: " + isAppForeground);
            } else if ("grid.zero.chat.pure.ACTION_DECLINE_CALL".equals(action) ||
                       "grid.zero.chat.pure.ACTION_STOP_RINGTONE".equals(action)) {
                // These actions only silence and cancel the ringing notification; the socket is
                // left alone.
                ZeroNotificationManager.stopLocalRingtoneAndCancel(this);
            }
        }

        // Runs after every action except credential clearing, which returned early.
        // connectWebSocket returns at once when a connection is open, in progress or not possible.
        if (webSocketClient == null || !webSocketClient.isOpen()) {
            connectWebSocket();
        }

        // START_STICKY asks the system to recreate the service with a null intent if its process
        // is killed.
        return START_STICKY;
    }

    /**
     * Builds the ongoing keep-alive notification that opens MainActivity and promotes the service
     * to the foreground. Any failure stops the service rather than leaving a started foreground
     * service without its notification.
     */
    private void startForegroundNotification() {
        try {
            ZeroNotificationManager.createChannels(this);
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12. SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
            PendingIntent openPending = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            p_2 builder = new p_2(this, "zero_keep_alive_channel");
            builder.e = p_2.c(getString(R.string.service_notification_title));
            builder.f = p_2.c(getString(R.string.service_notification_text));
            builder.x.icon = R.drawable.ic_stat_notify;
            builder.t = 0xFF10B981;
            builder.g = openPending;
            builder.e(2, true);
            builder.y = true;
            builder.l = false;
            builder.k = -2;
            builder.r = "service";

            Notification notification = builder.b();

            // From Android 14 startForeground also names the service's foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to start foreground notification, stopping self to obey FGS contract: " + throwable.getMessage());
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed. The service keeps running, but it arms a one-shot
        // resurrection alarm and re-chains the periodic tick.
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved: Main task removed, keeping :phantom service active");
        pulseWakeLock(SHORT_WAKELOCK_MS);

        // Schedule a resurrection alarm in 1500ms so the daemon is restarted even if the
        // process is killed right after the task is removed.
        try {
            Intent resurrectIntent = new Intent(getApplicationContext(), PhantomInternalReceiver.class);
            resurrectIntent.setAction("grid.zero.chat.pure.ACTION_RESURRECT_PHANTOM");
            // Request code 9530 and the ACTION_RESURRECT_PHANTOM action identify this alarm, and
            // cancelScheduledAlarms rebuilds exactly this intent to cancel it. FLAG_UPDATE_CURRENT
            // replaces any earlier alarm instead of adding a second.
            PendingIntent resurrectPi = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    9530,
                    resurrectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // The trigger time uses elapsedRealtime because the alarm type is
                // ELAPSED_REALTIME_WAKEUP.
                scheduleAlarmCompat(am, android.os.SystemClock.elapsedRealtime() + 1500, resurrectPi);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to schedule self-healing resurrection alarm", t);
        }

        schedulePeriodicTick();
    }

    /**
     * Prefers an exact alarm that may fire in idle mode. Below Android 12 exact alarms need no
     * permission; from Android 12 canScheduleExactAlarms decides, and a SecurityException still
     * drops to setAndAllowWhileIdle, which the system may defer. triggerAt must be on the
     * elapsedRealtime clock.
     */
    private void scheduleAlarmCompat(android.app.AlarmManager am, long triggerAt, PendingIntent pi) {
        boolean canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        if (canExact) {
            try {
                am.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                return;
            } catch (SecurityException e) {
                // Exact alarm denied; fall back to an inexact one below.
            }
        }
        am.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
    }

    /**
     * Arms only the next tick. There is no repeating alarm, so the chain continues only because
     * every tick handler calls this again. The fixed request code 9529, the same action and
     * FLAG_UPDATE_CURRENT make each call replace the pending alarm, so extra calls never stack
     * ticks.
     */
    public void schedulePeriodicTick() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(this, PhantomInternalReceiver.class);
            intent.setAction(ACTION_ALARM_TICK);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                9529,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // The delay is chosen at scheduling time: 25s if the screen is interactive now, 75s if
            // not.
            long delayMs = currentHeartbeatIntervalMs();
            scheduleAlarmCompat(alarmManager, SystemClock.elapsedRealtime() + delayMs, pendingIntent);
            Log.d(TAG, "Scheduled adaptive alarm tick in " + (delayMs / 1000) + "s via Broadcast");
        } catch (Exception e) {
            Log.w(TAG, "schedulePeriodicTick error", e);
        }
    }

    // Cancels the periodic tick and resurrection alarms, if they are scheduled.
    private void cancelScheduledAlarms() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(this, PhantomInternalReceiver.class);
            intent.setAction(ACTION_ALARM_TICK);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
            // created just to be cancelled. The component, action and request code must match
            // schedulePeriodicTick exactly, or the alarm would survive.
            PendingIntent pi = PendingIntent.getBroadcast(
                this, 9529, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            if (pi != null) {
                am.cancel(pi);
                // The PendingIntent itself is cancelled as well as the alarm, so it can no longer
                // be sent.
                pi.cancel();
            }

            Intent resurrectIntent = new Intent(getApplicationContext(), PhantomInternalReceiver.class);
            resurrectIntent.setAction("grid.zero.chat.pure.ACTION_RESURRECT_PHANTOM");
            PendingIntent resurrectPi = PendingIntent.getBroadcast(
                getApplicationContext(), 9530, resurrectIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            if (resurrectPi != null) {
                am.cancel(resurrectPi);
                resurrectPi.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ZeroPhantomService onDestroy");
        // isRunning goes false first so close callbacks during teardown do not schedule
        // reconnects.
        isRunning = false;
        cancelScheduledAlarms();
        PhantomWatchdogJobService.cancel(this);
        PhantomHealthStore.recordCleanShutdown(this);
        ZeroNotificationManager.stopLocalRingtoneAndCancel(this);
        // Cleared only if it still refers to this object, since a newer instance may already have
        // replaced it.
        if (instance == this) instance = null;
        try {
            WebSocketClient sock = webSocketClient;
            // Cleared before close() so the closing client's callbacks are ignored.
            webSocketClient = null;
            if (sock != null) sock.close();
        } catch (Exception ignored) {}
        releasePowerLocks();
        unregisterNetworkCallback();
        // Removing both runnables ends the heartbeat loop and any pending backoff; otherwise the
        // main-looper handler would keep calling into a destroyed service.
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(heartbeatRunnable);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Called from onOpen. It sends DaemonAuth with the DID and token, then a heartbeat either way;
     * the heartbeat sets lastPingTime, so if the gateway answers with neither AUTH_OK nor a pong,
     * the next health check replaces the socket.
     */
    private void sendAuthRegistration() {
        try {
            if (webSocketClient != null && webSocketClient.isOpen()) {
                if (clientDid != null && !clientDid.isEmpty() && authToken != null && !authToken.isEmpty()) {
                    // Authenticate the daemon with its DID and token.
                    JSONObject payload = new JSONObject();
                    payload.put("action", "DaemonAuth");

                    JSONObject data = new JSONObject();
                    data.put("did", clientDid);
                    data.put("daemon_token", authToken);
                    payload.put("data", data);

                    webSocketClient.send(payload.toString());
                    Log.i(TAG, "Sent native DaemonAuth for " + redactDid(clientDid));
                } else {
                    Log.w(TAG, "DaemonAuth skipped: missing did or token (did=" + redactDid(clientDid) + ")");
                }
                sendHeartbeat();
            }
        } catch (Exception e) {
            Log.w(TAG, "sendAuthRegistration failed", e);
        }
    }
}
