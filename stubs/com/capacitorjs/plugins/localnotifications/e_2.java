/*
 * Stand-in for the API 26+ helpers that the app's notification, service and WebView code calls:
 * each is the one platform call that its caller names.
 */
package com.capacitorjs.plugins.localnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import grid.zero.chat.ZeroNotificationManager;

public final class e_2 {

    /** The messages channel before it became CHANNEL_MESSAGES ("_v2"). */
    private static final String LEGACY_MESSAGES_CHANNEL = "zero_messages";

    private e_2() {}

    public static void n(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void p(WebView webView) {
        webView.setDefaultFocusHighlightEnabled(false);
    }

    public static void m(NotificationManager manager) {
        manager.deleteNotificationChannel(LEGACY_MESSAGES_CHANNEL);
    }

    public static NotificationChannel v(CharSequence name) {
        return new NotificationChannel(ZeroNotificationManager.CHANNEL_CALLS, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel y(CharSequence name) {
        return new NotificationChannel(ZeroNotificationManager.CHANNEL_MESSAGES, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel f(CharSequence name) {
        return new NotificationChannel(ZeroNotificationManager.CHANNEL_SERVICE, name, NotificationManager.IMPORTANCE_MIN);
    }

    public static void D(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void k(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void x(NotificationChannel channel) {
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    }

    public static void z(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void B(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void C(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
