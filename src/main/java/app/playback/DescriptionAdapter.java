/*
 * Answers, for whatever player is current, what a media notification shows: the title, text and
 * subtext, the large icon (which may arrive later through a callback), and the intent sent when
 * the notification is tapped.
 */
package app.playback;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.media3.common.Player;

/** Supplies the notification's texts, artwork and content intent for the current player. */
public interface DescriptionAdapter {
    CharSequence getCurrentContentTitle(Player player);

    CharSequence getCurrentContentText(Player player);

    CharSequence getCurrentSubText(Player player);

    /** Returns the artwork now, or null and hands it to the callback once it is loaded. */
    Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);

    PendingIntent createCurrentContentIntent(Player player);
}
