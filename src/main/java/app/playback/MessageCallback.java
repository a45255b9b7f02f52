/*
 * Reads the controller's player, started flag and bitmap request id when each message is handled,
 * not when it was posted, so a message queued before the player changed acts on the new player or
 * on none.
 */
package app.playback;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import androidx.media3.common.Player;

/**
 * The controller's main-thread messages: 1 rebuilds the notification for the current player,
 * MSG_BITMAP rebuilds it with late artwork if its request (arg1) is still the current one.
 */
final class MessageCallback implements Handler.Callback {
    static final int MSG_BITMAP = 2;

    private final NotificationController controller;

    /** kind is 0, the controller's only kind. */
    MessageCallback(int kind, NotificationController controller) {
        this.controller = controller;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Player player = controller.player;
        if (msg.what == 1) {
            if (player != null) {
                controller.updateNotification(player, null);
            }
            return true;
        }
        if (msg.what == MSG_BITMAP) {
            // Artwork for an older request is dropped: if a load tagged 3 lands after the id has
            // moved to 4, nothing changes.
            if (player != null && controller.started && msg.arg1 == controller.bitmapRequestId) {
                controller.updateNotification(player, (Bitmap) msg.obj);
            }
            return true;
        }
        // With false, the Handler falls back to its own handleMessage for any other what.
        return false;
    }
}
