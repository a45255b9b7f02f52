package app.model;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;

/** A Player that forwards every call to the player it wraps, kept in {@link #player}. */
public final class PlayerRef extends ForwardingPlayer {
    public final Player player;

    public PlayerRef(Player player) {
        super(player);
        this.player = player;
    }
}
