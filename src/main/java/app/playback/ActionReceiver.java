/*
 * Turns notification button broadcasts into player commands. onReceive reads the controller's
 * player afresh on each broadcast and drops the intent when there is no player or the ids differ.
 * Otherwise it matches the action string.
 */
package app.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.common.util.Util;

/**
 * Acts on the controller's player for the notification's action broadcasts that carry this
 * controller's INSTANCE_ID; dismiss hides the notification.
 */
final class ActionReceiver extends BroadcastReceiver {
    private final NotificationController controller;

    /** kind is 0, the controller's only kind. */
    ActionReceiver(int kind, NotificationController controller) {
        // kind is not stored; only the controller is kept.
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Player player = controller.player;
        // A missing extra reads as -1, so such an intent is dropped unless the controller's id is
        // itself -1.
        if (player == null || intent.getIntExtra("INSTANCE_ID", -1) != controller.instanceId) {
            return;
        }
        // String.valueOf turns a null action into the text "null", which reaches default instead
        // of throwing in the switch.
        switch (String.valueOf(intent.getAction())) {
            case "androidx.media3.ui.notification.play":
                Util.handlePlayButtonAction(player);
                break;
            case "androidx.media3.ui.notification.pause":
                Util.handlePauseButtonAction(player);
                break;
            case "androidx.media3.ui.notification.stop":
                // Stopping and clearing the items are checked separately, so a player that allows
                // only one of them still does that one.
                if (player.isCommandAvailable(Player.COMMAND_STOP)) {
                    player.stop();
                }
                if (player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) {
                    player.clearMediaItems();
                }
                break;
            case "androidx.media3.ui.notification.rewind":
                if (player.isCommandAvailable(Player.COMMAND_SEEK_BACK)) {
                    player.seekBack();
                }
                break;
            case "androidx.media3.ui.notification.ffwd":
                if (player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD)) {
                    player.seekForward();
                }
                break;
            case "androidx.media3.ui.notification.prev":
                if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) {
                    player.seekToPrevious();
                }
                break;
            case "androidx.media3.ui.notification.next":
                if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) {
                    player.seekToNext();
                }
                break;
            // Dismiss goes to the controller rather than the player, so it makes no player call.
            case "androidx.media3.ui.notification.dismiss":
                controller.hideNotification();
                break;
            default:
                break;
        }
    }
}
