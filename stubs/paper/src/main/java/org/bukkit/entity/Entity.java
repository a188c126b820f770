// Stand-in for Paper's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;

/** An entity in a world. */
public interface Entity {
    /** The entity's id. */
    @NotNull UUID getUniqueId();

    /** A copy of the entity's location. */
    @NotNull Location getLocation();

    /** The entity's world. */
    @NotNull World getWorld();

    /** Moves the entity. */
    boolean teleport(@NotNull Location location);

    /** Alive and present in its world (a player: also online). */
    boolean isValid();

    /** Removed or dead. */
    boolean isDead();

    /** Removes the entity from its world. */
    void remove();

    /** The entity's persistent data. */
    @NotNull PersistentDataContainer getPersistentDataContainer();

    /** Paper's scheduler bound to this entity. */
    @NotNull EntityScheduler getScheduler();
}
