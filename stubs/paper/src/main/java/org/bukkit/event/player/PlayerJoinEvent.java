// Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A player joins the server. */
public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /** The player who joins. */
    public PlayerJoinEvent(@NotNull final Player player) {
        super(player);
    }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
