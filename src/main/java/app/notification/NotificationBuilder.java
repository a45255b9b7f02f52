/*
 * Collects a notification's settings in public fields and turns them into a platform Notification
 * only when build is called. build feeds the platform builder from the plain fields and from the
 * parts stored on the notification field. It adds colorizing, the large icon and the actions when
 * they are set, then ORs the flags gathered by setFlag into the result. The channel id given at
 * construction applies to every notification built.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import androidx.core.graphics.drawable.IconCompat;

import app.model.MediaStyle;

import java.util.ArrayList;

/**
 * Holds a notification's parts as fields and builds an android.app.Notification from them.
 * {@code notification} keeps the parts set on it directly (icon, when, defaults, deleteIntent, extras,
 * flags); showWhen/showWhenSet make it colorized.
 */
public final class NotificationBuilder {
    /**
     * 5 * 1024 is 5120 characters. limitCharSequenceLength keeps the first 5120 and returns
     * shorter or null text unchanged.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    private final String channelId;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public final Notification notification = new Notification();
    public int visibility;
    public boolean showWhen;
    public boolean showWhenSet;
    public int badgeIconType;
    public int priority;
    public boolean showTimestamp;
    public boolean useChronometer;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public IconCompat largeIcon;
    public PendingIntent contentIntent;
    private Notification.MediaStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts text longer than 5120 characters, as notifications keep no more. */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        return text != null && text.length() > MAX_CHARSEQUENCE_LENGTH ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
    }

    public void setStyle(MediaStyle mediaStyle) {
        // Only the compact-view indexes are taken from the MediaStyle. Each index points into the
        // actions list, in the order the actions were added.
        style = new Notification.MediaStyle().setShowActionsInCompactView(mediaStyle.compactViewActions);
    }

    /** Sets or clears a Notification.FLAG_* bit. */
    public void setFlag(int mask, boolean value) {
        // For example, FLAG_ONGOING_EVENT with true sets that bit and leaves the others; with
        // false it clears only that bit.
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setExtras(notification.extras)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setDefaults(notification.defaults)
                .setDeleteIntent(notification.deleteIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setPriority(priority)
                .setShowWhen(showTimestamp)
                .setUsesChronometer(useChronometer)
                .setBadgeIconType(badgeIconType)
                .setStyle(style);
        // setColorized is called only when showWhenSet is true; otherwise the platform default
        // stays, and when it is called, showWhen turns colorizing on or off.
        if (showWhenSet) {
            builder.setColorized(showWhen);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon.toIcon(context));
        }
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, action.icon), action.title, action.intent).build());
        }
        Notification built = builder.build();
        // The flags are ORed in after build, so the bits from setFlag are added on top of whatever
        // the platform builder set; no bit the builder set is cleared here.
        built.flags |= notification.flags;
        return built;
    }
}
