package com.calvelin.quests.listener;

import com.calvelin.quests.RDQ;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Hands the host's player events to the bounty service and the bounty visuals.
 */
public final class BountyListener implements Listener {

    private final RDQ quests;

    /** @param quests plugin services */
    public BountyListener(@NotNull final RDQ quests) {
        this.quests = quests;
    }

    /** Records player-on-player damage for the claim modes. @param event damage event */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(@NotNull final EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled records only damage that actually lands, after other
        // listeners have decided. Projectile hits have a non-player damager, so they are not
        // recorded.
        if (event.getEntity() instanceof Player victim && event.getDamager() instanceof Player hunter) {
            this.quests.bountyService().recordDamage(victim.getUniqueId(), hunter.getUniqueId(), event.getFinalDamage());
        }
    }

    /** Resolves the bounty of a player killed by a player. @param event death event */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(@NotNull final PlayerDeathEvent event) {
        final Player victim = event.getEntity();
        // The killer is null for deaths not caused by a player, and those leave the bounty
        // untouched.
        final Player killer = victim.getKiller();
        if (killer != null) {
            this.quests.bountyService().resolveDeathAsync(victim.getUniqueId(), killer.getUniqueId(), victim.getLocation());
        }
    }

    /** Decorates a bountied player and replays their pending operations. @param event join event */
    @EventHandler
    public void onJoin(@NotNull final PlayerJoinEvent event) {
        // Visuals are applied on the main thread first. The pending retry runs asynchronously
        // afterwards.
        this.quests.bountyVisuals().applyToJoinedPlayer(event.getPlayer());
        this.quests.bountyService().retryPendingForPlayerAsync(event.getPlayer().getUniqueId());
    }

    /** Drops the leaving player's damage contributions. @param event quit event */
    @EventHandler
    public void onQuit(@NotNull final PlayerQuitEvent event) {
        // This drops the damage contributions the leaving player made as a hunter.
        this.quests.bountyService().forgetHunter(event.getPlayer().getUniqueId());
    }
}
