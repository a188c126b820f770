// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A player died (the killer, if any, is {@link Player#getKiller()}). */
public class PlayerDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    /** The player died. */
    public PlayerDeathEvent(@NotNull final Player player) {
        this.player = player;
    }

    /** The dead player. */
    public @NotNull Player getEntity() { return player; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
