/*
 * Forwards each player's quit event to the selection coordinator, passing only the player's UUID,
 * so selection work can react to that player leaving the server.
 */
package com.calvelin.quests.listener;

import com.calvelin.quests.RDQ;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Notifies the selection coordinator when players leave the server.
 */
public final class SelectionSessionListener implements Listener {

    private final RDQ quests;

    public SelectionSessionListener(@NotNull final RDQ quests) {
        this.quests = quests;
    }

    @EventHandler
    public void onQuit(@NotNull final PlayerQuitEvent event) {
        // Hands over the UUID rather than the Player object that is leaving.
        this.quests.selectionCoordinator().playerDisconnected(event.getPlayer().getUniqueId());
    }
}
