/*
 * Sets up a main-looper handler that posts the notifications sent to it as message 0.
 */
package app.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The side channel: its handler takes message 0 with a SideChannelMessage and posts it. */
public final class SideChannelService {
    public final Handler handler;

    public SideChannelService(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.handler = new Handler(Looper.getMainLooper(), msg -> {
            // Other message codes return false, so the Handler falls back to its own
            // handleMessage.
            if (msg.what != 0) {
                return false;
            }
            SideChannelMessage message = (SideChannelMessage) msg.obj;
            // Posts with a null tag under the message's id, so a later message with the same id
            // replaces the earlier notification.
            notificationManager.notify(null, message.id, message.notification);
            return true;
        });
    }
}
