// Stand-in for Paper's org.bukkit.event.player.PlayerEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

/** An event about a player. */
public abstract class PlayerEvent extends Event {
    /** The player. */
    protected final Player player;

    /** An event about the player. */
    protected PlayerEvent(@NotNull final Player who) {
        this.player = who;
    }

    /** The player. */
    public final @NotNull Player getPlayer() { return player; }
}
