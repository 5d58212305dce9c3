/*
 * Handles the app's internal broadcasts, dispatching on the action string: a decline from the call
 * notification cancels the incoming-call alert, an alarm tick is forwarded to
 * ZeroPhantomService.onAlarmTick, and a resurrect request starts ZeroPhantomService. Null intents
 * and unknown actions are ignored.
 */
package grid.zero.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PhantomInternalReceiver extends BroadcastReceiver {
    private static final String TAG = "PhantomInternalReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("grid.zero.chat.pure.ACTION_DECLINE_CALL".equals(action)) {
            Log.i(TAG, "Call declined by user from notification, canceling alert");
            ZeroNotificationManager.cancelIncomingCall(context);
        } else if ("grid.zero.chat.pure.ACTION_PHANTOM_ALARM_TICK".equals(action)) {
            Log.d(TAG, "Alarm tick received via internal broadcast");
            grid.zero.chat.ZeroPhantomService.onAlarmTick(context);
        } else if ("grid.zero.chat.pure.ACTION_RESURRECT_PHANTOM".equals(action)) {
            Log.i(TAG, "Internal resurrection trigger received, ensuring ZeroPhantomService");
            try {
                Intent serviceIntent = new Intent(context, grid.zero.chat.ZeroPhantomService.class);
                // On API 26 and later the start is startForegroundService; older releases use
                // startService. Any failure is logged and swallowed so the receiver never crashes.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to restart ZeroPhantomService on internal trigger", t);
            }
        }
    }
}
