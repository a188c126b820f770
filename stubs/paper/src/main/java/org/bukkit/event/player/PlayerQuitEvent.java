// Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A player leaves the server. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /** The player who leaves. */
    public PlayerQuitEvent(@NotNull final Player player) {
        super(player);
    }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
