// Stand-in for the video-player plug-in's notification description adapter (a host class not available here).
package uz.shs.better_player_plus;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import app.playback.BitmapCallback;
import app.playback.DescriptionAdapter;

/**
 * Reads the notification's title (title), text (artist) and sub text (subtitle) from the
 * player's media metadata, and hands its artwork bytes back decoded through the callback.
 */
public final class BetterPlayer$setupPlayerNotification$mediaDescriptionAdapter$1 implements DescriptionAdapter {
    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        return player.getMediaMetadata().title;
    }

    @Override
    public CharSequence getCurrentContentText(Player player) {
        return player.getMediaMetadata().artist;
    }

    @Override
    public CharSequence getCurrentSubText(Player player) {
        return player.getMediaMetadata().subtitle;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback) {
        MediaMetadata metadata = player.getMediaMetadata();
        if (metadata.artworkData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(metadata.artworkData, 0, metadata.artworkData.length);
            if (bitmap != null) {
                callback.onBitmap(bitmap);
            }
        }
        return null;
    }

    /** No content intent: the host's activity is not known here. */
    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        return null;
    }
}
