// Stand-in for the video-player plug-in's player class (a host class not available here).
package uz.shs.better_player_plus;

import androidx.media3.common.C;
import androidx.media3.common.Player;

/** The plug-in's player: a media3 player and the buffered position its posted update last read. */
public final class BetterPlayer {
    public final Player player;
    public long bufferedPosition = C.TIME_UNSET;

    public BetterPlayer(Player player) {
        this.player = player;
    }

    /** The accessor a posted task calls for the private buffering update. */
    public static void a(BetterPlayer betterPlayer) {
        betterPlayer.updateBufferedPosition();
    }

    private void updateBufferedPosition() {
        bufferedPosition = player.getBufferedPosition();
    }
}
