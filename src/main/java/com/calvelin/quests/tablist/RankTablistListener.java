/*
 * Relays player join, quit and rank-promotion events to the tablist service at MONITOR priority,
 * after other handlers have run. Join and promotion refresh the player's tab name, while quit
 * drops the service's stored list order and pending request for that player.
 */
package com.calvelin.quests.tablist;

import com.calvelin.quests.api.event.RankPromotedEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Event listener for {@link RankTablistService}: refresh tab name on join,
 * clean up on quit, and refresh on rank promotion.
 */
public final class RankTablistListener implements Listener {

    private final RankTablistService service;

    public RankTablistListener(final @NotNull RankTablistService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final @NotNull PlayerJoinEvent event) {
        // refreshPlayer returns at once while the tablist config is disabled.
        this.service.refreshPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final @NotNull PlayerQuitEvent event) {
        this.service.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRankPromoted(final @NotNull RankPromotedEvent event) {
        // The event carries only a UUID; Bukkit.getPlayer returns null when that player is
        // offline, so no refresh is attempted.
        final Player player = Bukkit.getPlayer(event.snapshot().playerUuid());
        if (player != null) {
            this.service.refreshPlayer(player);
        }
    }
}
