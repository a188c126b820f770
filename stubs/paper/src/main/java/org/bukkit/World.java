// Stand-in for Paper's org.bukkit.World (only the members the project calls).
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** A world: blocks, chunks and entities. */
public interface World {
    /** The world's name. */
    @NotNull String getName();

    /** The block at the given coordinates. */
    @NotNull Block getBlockAt(int x, int y, int z);

    /** The block at the given location. */
    @NotNull Block getBlockAt(@NotNull Location location);

    /** The chunk holding the location. */
    @NotNull Chunk getChunkAt(@NotNull Location location);

    /** The chunk at chunk coordinates. */
    @NotNull Chunk getChunkAt(int chunkX, int chunkZ);

    /** All entities of this world. */
    @NotNull List<Entity> getEntities();

    /** Players in this world. */
    @NotNull List<Player> getPlayers();

    /** Entities within the box of half-sizes x, y, z around the location. */
    @NotNull Collection<Entity> getNearbyEntities(@NotNull Location location, double x, double y, double z);

    /** Drops an item at the location. */
    @NotNull Item dropItem(@NotNull Location location, @NotNull ItemStack item);

    /** Drops an item near the location, as a block breaking would. */
    @NotNull Item dropItemNaturally(@NotNull Location location, @NotNull ItemStack item);

    /** Spawns an entity of the given class (items excluded: use dropItem). */
    <T extends Entity> @NotNull T spawn(@NotNull Location location, @NotNull Class<T> type);
}
