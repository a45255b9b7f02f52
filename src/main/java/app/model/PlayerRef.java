/*
 * An immutable holder for one Player reference, set at construction.
 */
package app.model;

import androidx.media3.common.Player;

/** Wraps a player, kept in {@link #player}. */
public final class PlayerRef {
    public final Player player;

    public PlayerRef(Player player) {
        this.player = player;
    }
}
