/*
 * Turns player events into notification refreshes by posting message 1 to the controller's
 * handler, which MessageCallback then handles on that handler's thread.
 */
package app.playback;

import androidx.media3.common.Player;

/** Asks the controller for one notification update when a change that shows in it happens. */
final class PlayerListener implements Player.Listener {
    private final NotificationController controller;

    /** kind is 0, the controller's only kind. */
    PlayerListener(int kind, NotificationController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        // Nothing is posted while message 1 is still queued, so a batch of events, or several
        // batches before the handler runs, collapse into one refresh; events outside this list,
        // such as volume changes, cause none.
        if (events.containsAny(
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_PLAY_WHEN_READY_CHANGED,
                Player.EVENT_IS_PLAYING_CHANGED,
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY,
                Player.EVENT_MEDIA_METADATA_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)
                && !controller.handler.hasMessages(1)) {
            controller.handler.sendEmptyMessage(1);
        }
    }
}
