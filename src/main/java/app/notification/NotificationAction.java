/*
 * An immutable description of one action button. NotificationBuilder turns each into a
 * Notification.Action, with an icon made from the resource id.
 */
package app.notification;

import android.app.PendingIntent;

/** One notification button: its icon resource, its title and the intent it sends. */
public final class NotificationAction {
    public final int icon;
    public final String title;
    public final PendingIntent intent;

    public NotificationAction(int icon, String title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
