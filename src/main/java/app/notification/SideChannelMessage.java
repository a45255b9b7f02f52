/*
 * An immutable bundle of the posting package, the notification id and the notification, sent as
 * the obj of message 0 to the side channel's handler.
 */
package app.notification;

import android.app.Notification;

/** A notification handed to the side channel, with the package that posts it and its id. */
public final class SideChannelMessage {
    public final String packageName;
    public final int id;
    public final Notification notification;

    public SideChannelMessage(String packageName, int id, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.notification = notification;
    }
}
