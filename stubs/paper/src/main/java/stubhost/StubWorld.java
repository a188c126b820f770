// Stand-in for Paper's world implementation: blocks by position, entities, chunks as views over them.
package stubhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** A world held in memory (every block starts as air). */
public final class StubWorld implements World {
    /**
     * Keeps one block object per coordinate, created on first request and reused afterwards, and
     * one shared entity list that chunk views and nearby-entity queries filter on every call.
     */
    private final StubServer server;
    private final String name;
    private final Map<List<Integer>, StubBlock> blocks = new ConcurrentHashMap<>();
    /** Entities of this world, players included. */
    final CopyOnWriteArrayList<Entity> entities = new CopyOnWriteArrayList<>();

    StubWorld(@NotNull final StubServer server, @NotNull final String name) {
        this.server = server;
        this.name = name;
    }

    /** A chunk: a view over the world's entities. */
    private record StubChunk(@NotNull StubWorld getWorld, int getX, int getZ) implements Chunk {
        @Override public @NotNull Entity[] getEntities() {
            return getWorld.entities.stream().filter(e -> {
                final Location l = e.getLocation();
                return l.getBlockX() >> 4 == getX && l.getBlockZ() >> 4 == getZ;
            }).toArray(Entity[]::new);
        }
    }

    @Override public @NotNull String getName() { return name; }

    @Override public @NotNull Block getBlockAt(final int x, final int y, final int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new StubBlock(x, y, z));
    }

    @Override public @NotNull Block getBlockAt(@NotNull final Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public @NotNull Chunk getChunkAt(@NotNull final Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override public @NotNull Chunk getChunkAt(final int chunkX, final int chunkZ) { return new StubChunk(this, chunkX, chunkZ); }

    @Override public @NotNull List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override public @NotNull List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    @Override public @NotNull Collection<Entity> getNearbyEntities(@NotNull final Location l, final double x, final double y, final double z) {
        return entities.stream().filter(e -> {
            final Location p = e.getLocation();
            return Math.abs(p.getX() - l.getX()) <= x && Math.abs(p.getY() - l.getY()) <= y && Math.abs(p.getZ() - l.getZ()) <= z;
        }).toList();
    }

    @Override public @NotNull Item dropItem(@NotNull final Location location, @NotNull final ItemStack item) {
        if (item.isEmpty()) throw new IllegalArgumentException("Cannot drop air");
        return new StubItem(server, location, item);
    }

    @Override public @NotNull Item dropItemNaturally(@NotNull final Location location, @NotNull final ItemStack item) {
        // Unlike Bukkit, which adds a random offset to the drop position, this stub drops at
        // exactly the given location, as dropItem does.
        return dropItem(location, item);
    }

    @Override public <T extends Entity> @NotNull T spawn(@NotNull final Location location, @NotNull final Class<T> type) {
        // Only experience orbs can be spawned here and any other class throws, whereas Bukkit
        // spawns any spawnable entity class.
        if (type != ExperienceOrb.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName() + " here");
        return type.cast(new StubOrb(server, location));
    }
}
