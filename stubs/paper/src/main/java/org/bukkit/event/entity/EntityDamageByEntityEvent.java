// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** An entity is damaged by another entity. */
public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity damager;
    private final Entity entity;
    private final double damage;
    private boolean cancelled;

    /** The damager hurts the entity by {@code damage}. */
    public EntityDamageByEntityEvent(@NotNull final Entity damager, @NotNull final Entity entity, final double damage) {
        this.damager = damager;
        this.entity = entity;
        this.damage = damage;
    }

    /** Who dealt the damage. */
    public @NotNull Entity getDamager() { return damager; }

    /** Who was damaged. */
    public @NotNull Entity getEntity() { return entity; }

    /** The damage after reductions (none here). */
    public double getFinalDamage() { return damage; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(final boolean cancel) { cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
