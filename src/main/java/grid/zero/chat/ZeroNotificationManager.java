/*
 * Builds the app's three notification channels, posts incoming-call and chat-message
 * notifications, and starts and stops the incoming-call ringtone. Each post first calls
 * createChannels, then builds PendingIntents to MainActivity (and, for decline, a broadcast to
 * PhantomInternalReceiver). The MainActivity intents carry a persistent secret from private
 * SharedPreferences, which isTrustedInternalIntent compares against the token in a received
 * intent. The call notification uses one fixed ID and the ringtone lives in one static field, so
 * showIncomingCall, stopLocalRingtoneAndCancel and cancelIncomingCall share that state under the
 * class lock. Message notifications get IDs derived from the sender DID.
 */
package grid.zero.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import u.p_2;

/**
 * Native notification and ringtone manager.
 * Creates the notification channels and posts incoming call and message notifications.
 */
public class ZeroNotificationManager {

    public static final String TAG = "ZeroNotify";

    // Channel constants
    public static final String CHANNEL_CALLS = "zero_incoming_calls";
    public static final String CHANNEL_MESSAGES = "zero_messages_v2";
    public static final String CHANNEL_SERVICE = "zero_keep_alive_channel";

    // Call notification ID and message ID base
    public static final int CALL_NOTIFICATION_ID = 8848;
    /**
     * Message IDs run from 7000 to 7999, because showMessageNotification adds the request code
     * modulo 1000 to this base, so they never reach CALL_NOTIFICATION_ID.
     */
    public static final int MESSAGE_NOTIFICATION_BASE_ID = 7000;

    // Intent actions
    public static final String ACTION_ACCEPT_CALL = "grid.zero.chat.pure.ACTION_ACCEPT_CALL";
    public static final String ACTION_DECLINE_CALL = "grid.zero.chat.pure.ACTION_DECLINE_CALL";
    public static final String ACTION_OPEN_CHAT = "grid.zero.chat.pure.ACTION_OPEN_CHAT";
    public static final String ACTION_STOP_RINGTONE = "grid.zero.chat.pure.ACTION_STOP_RINGTONE";

    // Intent keys
    public static final String EXTRA_CALL_ID = "extra_call_id";
    public static final String EXTRA_CALLER_DID = "extra_caller_did";
    public static final String EXTRA_CALLER_NAME = "extra_caller_name";
    public static final String EXTRA_CALL_TYPE = "extra_call_type";
    public static final String EXTRA_SDP_OFFER = "extra_sdp_offer";
    /**
     * Extra holding the value from getOrCreateInternalIntentSecret; isTrustedInternalIntent
     * returns false when it is absent, empty or different.
     */
    public static final String EXTRA_INTERNAL_TOKEN = "extra_internal_ipc_token";

    /**
     * Private preferences file and key under which the generated secret persists across launches.
     */
    private static final String PREFS_IPC_SECRET = "zero_internal_ipc_secret";
    private static final String KEY_IPC_SECRET = "ipc_token";

    /**
     * Ringtone started by showIncomingCall, or null; it is only read or replaced inside
     * synchronized methods, so a start and a stop cannot interleave.
     */
    private static Ringtone activeRingtone = null;

    /**
     * Create custom messaging and call notification channels on Android 8.0+
     */
    public static synchronized void createChannels(Context context) {
        // Notification channels exist only from Android 8.0, so older devices skip setup entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // 0. Best-effort pre-step on the manager; failures are ignored
        try {
            nm.deleteNotificationChannel("zero_messages");
        } catch (Throwable e) {
        }

        // 1. Incoming calls
        NotificationChannel callCh = new NotificationChannel(
            CHANNEL_CALLS, context.getString(R.string.channel_calls_name), NotificationManager.IMPORTANCE_HIGH
        );
        callCh.setDescription(context.getString(R.string.channel_calls_desc));
        callCh.enableLights(true);
        // Android reads this as a delay followed by alternating on and off times, so it starts at
        // once and gives three one-second buzzes with one-second gaps.
        callCh.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000, 1000});
        callCh.enableVibration(true);
        callCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Set incoming ringtone to the default ringtone
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // When the device has no default ringtone, no sound is set on the channel here.
        if (ringtoneUri != null) {
            callCh.setSound(
                ringtoneUri,
                new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            );
        }
        // Android keeps the user's settings for a channel ID that already exists, so repeated
        // calls from each show method only refresh name and description.
        nm.createNotificationChannel(callCh);

        // 2. Messages
        NotificationChannel msgCh = new NotificationChannel(
            CHANNEL_MESSAGES, context.getString(R.string.channel_messages_name), NotificationManager.IMPORTANCE_HIGH
        );
        msgCh.setDescription(context.getString(R.string.channel_messages_desc));
        msgCh.enableLights(true);
        msgCh.enableVibration(true);
        msgCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(msgCh);

        // 3. Foreground Service / Keep Alive
        NotificationChannel svcCh = new NotificationChannel(
            CHANNEL_SERVICE, context.getString(R.string.channel_service_name), NotificationManager.IMPORTANCE_MIN
        );
        svcCh.setDescription(context.getString(R.string.channel_service_desc));
        svcCh.setShowBadge(false);
        svcCh.enableVibration(false);
        svcCh.setSound(null, null);
        nm.createNotificationChannel(svcCh);
    }

    /**
     * Get or generate a cryptographically secure, persistent internal IPC secret token
     * stored in private SharedPreferences.
     */
    public static synchronized String getOrCreateInternalIntentSecret(Context context) {
        // A null context yields an empty string, which isTrustedInternalIntent treats as a failed
        // check.
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_IPC_SECRET, Context.MODE_PRIVATE);
        String secret = prefs.getString(KEY_IPC_SECRET, "");
        // A missing value (default "") or one shorter than 32 characters is regenerated; 32 random
        // bytes encode to 44 Base64 characters, so a generated value passes this check on later
        // calls and stays fixed.
        if (secret == null || secret.length() < 32) {
            // Generate new 32-byte cryptographically secure token
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(KEY_IPC_SECRET, secret).apply();
        }
        return secret;
    }

    /**
     * Validate that the incoming internal intent was sent from our trusted internal notification center
     * instead of being forged from an external 3rd-party app.
     */
    public static boolean isTrustedInternalIntent(Context context, Intent intent) {
        if (context == null || intent == null) return false;
        String expectedToken = getOrCreateInternalIntentSecret(context);
        String receivedToken = intent.getStringExtra(EXTRA_INTERNAL_TOKEN);
        // Both tokens must be present and non-empty before any comparison is made.
        if (expectedToken == null || expectedToken.isEmpty() || receivedToken == null || receivedToken.isEmpty()) {
            return false;
        }
        // Constant-time token comparison prevents timing analysis
        return MessageDigest.isEqual(
            expectedToken.getBytes(StandardCharsets.UTF_8),
            receivedToken.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Falls back to the unknown-user string for null or empty input; DIDs of at most 12 characters
     * are returned whole, and a 20-character DID becomes its first 8 characters plus an ellipsis.
     */
    private static String shortDid(Context context, String did) {
        if (did == null || did.isEmpty()) return context.getString(R.string.user_unknown);
        if (did.length() <= 12) return did;
        return did.substring(0, 8) + "…";
    }

    /**
     * Post full-screen incoming call notification with Accept and Decline buttons
     */
    public static synchronized void showIncomingCall(
        Context context,
        String callId,
        String callerDid,
        String callerName,
        String callType,
        String sdpOffer
    ) {
        // Runs on every call so the call channel exists before posting to CHANNEL_CALLS.
        createChannels(context);

        Log.i(TAG, "showIncomingCall: from " + callerName + " (" + callerDid + "), type: " + callType);

        // Clean up display caller name (avoid showing raw technical DIDs)
        if (callerName == null || callerName.isEmpty() || callerName.startsWith("did:")) {
            // Null, empty or "did:"-prefixed names are replaced with the default title before they
            // reach the notification text and intent extras.
            callerName = context.getString(R.string.msg_notification_default_title);
        }

        // Any casing of "video" picks the video label; every other value, including null, gives
        // the voice label.
        String typeLabel = "video".equalsIgnoreCase(callType) ? context.getString(R.string.call_type_video) : context.getString(R.string.call_type_voice);

        // 1. Build Accept action intent (opens MainActivity with ACCEPT_CALL action)
        Intent acceptActIntent = new Intent(context, MainActivity.class);
        acceptActIntent.setAction(ACTION_ACCEPT_CALL);
        // NEW_TASK is required when starting an activity from outside one, and CLEAR_TOP with
        // SINGLE_TOP hands the intent to an existing MainActivity instead of stacking a new copy.
        acceptActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        acceptActIntent.putExtra(EXTRA_CALL_ID, callId);
        acceptActIntent.putExtra(EXTRA_CALLER_DID, callerDid);
        acceptActIntent.putExtra(EXTRA_CALLER_NAME, callerName);
        acceptActIntent.putExtra(EXTRA_CALL_TYPE, callType);
        // Only the accept intent carries the SDP offer; the content intent below sends the same
        // caller fields without it.
        acceptActIntent.putExtra(EXTRA_SDP_OFFER, sdpOffer);
        acceptActIntent.putExtra(EXTRA_INTERNAL_TOKEN, getOrCreateInternalIntentSecret(context));

        // With UPDATE_CURRENT, a later call reusing the same request code replaces the extras of
        // the existing PendingIntent, so the buttons always carry the latest call's data;
        // IMMUTABLE stops holders from changing those extras.
        int acceptFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 100, 101 and 102 keep the content, accept and decline PendingIntents
        // distinct from one another.
        PendingIntent acceptPi = PendingIntent.getActivity(context, 101, acceptActIntent, acceptFlags);

        // 2. Build Decline action intent (leverages Internal PhantomInternalReceiver class)
        Intent declineActIntent = new Intent(context, PhantomInternalReceiver.class);
        declineActIntent.setAction(ACTION_DECLINE_CALL);
        declineActIntent.putExtra(EXTRA_CALL_ID, callId);
        declineActIntent.putExtra(EXTRA_CALLER_DID, callerDid);

        // Decline goes to a broadcast receiver, so tapping it does not bring MainActivity to the
        // front.
        PendingIntent declinePi = PendingIntent.getBroadcast(context, 102, declineActIntent, acceptFlags);

        // 3. Build default/content action intent (opens MainActivity with OPEN_CHAT action)
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setAction(ACTION_OPEN_CHAT);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra(EXTRA_CALL_ID, callId);
        contentIntent.putExtra(EXTRA_CALLER_DID, callerDid);
        contentIntent.putExtra(EXTRA_CALLER_NAME, callerName);
        contentIntent.putExtra(EXTRA_CALL_TYPE, callType);
        contentIntent.putExtra(EXTRA_INTERNAL_TOKEN, getOrCreateInternalIntentSecret(context));

        PendingIntent contentPi = PendingIntent.getActivity(context, 100, contentIntent, acceptFlags);

        // 4. Construct the Notification
        p_2 builder = new p_2(context, CHANNEL_CALLS);
        builder.x.icon = R.drawable.ic_stat_notify;
        builder.t = -15681151; // accent color
        builder.e = p_2.c(context.getString(R.string.call_notification_title, typeLabel));
        builder.f = p_2.c(context.getString(R.string.call_notification_text, callerName, typeLabel));
        builder.k = 2; // max priority
        builder.r = "call";
        builder.u_3 = 1; // public visibility
        builder.e(2, true); // ongoing
        builder.e(16, false); // no auto-cancel
        builder.g = contentPi;
        builder.h = contentPi; // Full-Screen Call Intent
        builder.e(128, true); // high priority
        builder.a(android.R.drawable.sym_action_call, context.getString(R.string.call_action_accept), acceptPi);
        builder.a(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.call_action_decline), declinePi);

        // 5. Post to NotificationManager
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting under the fixed ID replaces any earlier call notification instead of adding
            // a second one.
            nm.notify(CALL_NOTIFICATION_ID, builder.b());
        }

        // 6. Play the default ringtone locally via RingtoneManager
        try {
            // Without this, the old Ringtone reference would be overwritten below and could no
            // longer be stopped.
            stopRingtone(); // ensure clean previous
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (soundUri != null) {
                activeRingtone = RingtoneManager.getRingtone(context, soundUri);
                if (activeRingtone != null) {
                    activeRingtone.setAudioAttributes(
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    );
                    activeRingtone.play();
                }
            }
        } catch (Exception e) {
            // A ringtone failure is only logged; the notification already posted stays visible.
            Log.w(TAG, "Failed to start ringtone", e);
        }
    }

    /**
     * Show public message notification with default title/body fallback
     */
    public static void showMessageNotification(
        Context context,
        String did,
        String title,
        String body
    ) {
        // Ensures CHANNEL_MESSAGES exists before the notification is posted to it.
        createChannels(context);

        String displayTitle = title;
        // Null or empty title and body fall back to localized default strings.
        if (displayTitle == null || displayTitle.isEmpty()) {
            displayTitle = context.getString(R.string.msg_notification_default_title);
        }

        String displayBody = body;
        if (displayBody == null || displayBody.isEmpty()) {
            displayBody = context.getString(R.string.msg_notification_default_body);
        }

        // Intent to open MainActivity
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra(EXTRA_CALLER_DID, did);
        openIntent.putExtra(EXTRA_INTERNAL_TOKEN, getOrCreateInternalIntentSecret(context));

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Masking clears the sign bit so the code is never negative; a hashCode of -5 becomes
        // 2147483643, and a null DID gives 0.
        int reqCode = (did != null ? did.hashCode() : 0) & 0x7FFFFFFF;
        // Messages from the same DID share one PendingIntent, which UPDATE_CURRENT refreshes with
        // the latest extras.
        PendingIntent pi = PendingIntent.getActivity(context, reqCode, openIntent, piFlags);

        p_2 builder = new p_2(context, CHANNEL_MESSAGES);
        builder.x.icon = R.drawable.ic_stat_notify;
        builder.t = -15681151; // accent color
        builder.e = p_2.c(displayTitle);
        builder.f = p_2.c(displayBody);
        builder.k = 1; // high priority
        builder.r = "msg";
        builder.u_3 = 1; // public visibility
        builder.d(-1); // all defaults
        builder.e(16, true); // auto-cancel
        builder.g = pi;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Example: request code 2147483643 gives 7000 + 643 = 7643, and a null DID gives 7000;
            // a newer message from the same DID replaces its previous notification, as does one
            // from any DID whose code has the same remainder.
            int notifyId = MESSAGE_NOTIFICATION_BASE_ID + (reqCode % 1000);
            nm.notify(notifyId, builder.b());
        }
    }

    /**
     * Stop active locally playing ringtone and cancel call notification (best-effort).
     */
    public static synchronized void stopLocalRingtoneAndCancel(Context context) {
        // The ringtone stops even when context is null; only the cancel needs a context.
        stopRingtone();
        if (context != null) {
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(CALL_NOTIFICATION_ID);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Stops the local ringtone and cancels the call notification via {@link #stopLocalRingtoneAndCancel(Context)},
     * then asks the :phantom process to stop its ringtone when the service is not running in this process.
     */
    public static synchronized void cancelIncomingCall(Context context) {
        Log.i(TAG, "cancelIncomingCall");
        stopLocalRingtoneAndCancel(context);
        // The stop request is forwarded only when the service has no instance in this process and
        // KeepAlivePlugin reports the :phantom process as running.
        if (context != null && (ZeroPhantomService.instance == null) && KeepAlivePlugin.isPhantomProcessRunning(context)) {
            try {
                Intent stopIntent = new Intent(context, ZeroPhantomService.class);
                stopIntent.setAction(ACTION_STOP_RINGTONE);
                context.startService(stopIntent);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to forward ACTION_STOP_RINGTONE to :phantom: " + t.getMessage());
            }
        }
    }

    /**
     * The reference is cleared after stopping, or when nothing was playing, so the next incoming
     * call starts from a null field.
     */
    private static synchronized void stopRingtone() {
        try {
            if (activeRingtone != null && activeRingtone.isPlaying()) {
                activeRingtone.stop();
            }
            activeRingtone = null;
        } catch (Exception ignored) {}
    }
}
