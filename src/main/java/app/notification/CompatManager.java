/*
 * Holds a Context and its NotificationManager for posting directly. Every instance shares the side
 * channel through static fields.
 */
package app.notification;

import android.app.NotificationManager;
import android.content.Context;

/** Posts and cancels notifications, directly or through the one shared side channel. */
public final class CompatManager {
    public static final Object sideChannelLock = new Object();
    /** Created on first use, guarded by sideChannelLock. */
    public static SideChannelService sideChannelManager;

    public final Context context;
    public final NotificationManager notificationManager;

    public CompatManager(Context context) {
        this.context = context;
        // The system service is looked up once per instance, at construction.
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
