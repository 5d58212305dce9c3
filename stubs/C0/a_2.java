/*
 * Stand-in for the API 34+ helper that promotes a service to the foreground with its type.
 */
package C0;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import grid.zero.chat.ZeroPhantomService;

public final class a_2 {

    private a_2() {}

    public static void m(Service service, Notification notification) {
        service.startForeground(ZeroPhantomService.SERVICE_NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
