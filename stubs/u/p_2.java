/*
 * Stand-in for AndroidX's notification builder. The callers set its fields directly: x the
 * Notification whose icon, flags and defaults are set, e title, f text, g content intent, h
 * full-screen intent, k priority, l show-when, r category, t colour, u_3 visibility and y silent.
 * b() builds a platform Notification on the builder's channel.
 */
package u;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class p_2 {

    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    private final List<Notification.Action> actions = new ArrayList<>();

    public Notification x = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public PendingIntent h;
    public int k;
    public boolean l = true;
    public String r;
    public int t;
    public int u_3;
    public boolean y;

    public p_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence c(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void e(int flag, boolean set) {
        if (set) {
            x.flags |= flag;
        } else {
            x.flags &= ~flag;
        }
    }

    @SuppressWarnings("deprecation")
    public void a(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new Notification.Action(icon, title, intent));
    }

    public void d(int defaults) {
        x.defaults = defaults;
    }

    @SuppressWarnings("deprecation")
    public Notification b() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setSmallIcon(x.icon)
            .setContentTitle(e)
            .setContentText(f)
            .setContentIntent(g)
            .setPriority(k)
            .setShowWhen(l)
            .setCategory(r)
            .setColor(t)
            .setVisibility(u_3)
            .setDefaults(x.defaults)
            .setSilent(y);
        if (h != null) {
            builder.setFullScreenIntent(h, (x.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        }
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        Notification notification = builder.build();
        notification.flags |= x.flags;
        return notification;
    }
}
