// Stand-in for Paper's org.bukkit.Location.
package org.bukkit;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A position in a world. */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;

    /** A position. */
    public Location(@Nullable final World world, final double x, final double y, final double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The world. */
    public @Nullable World getWorld() { return world; }

    /** X. */
    public double getX() { return x; }

    /** Y. */
    public double getY() { return y; }

    /** Z. */
    public double getZ() { return z; }

    /** Block X. */
    public int getBlockX() { return (int) Math.floor(x); }

    /** Block Y. */
    public int getBlockY() { return (int) Math.floor(y); }

    /** Block Z. */
    public int getBlockZ() { return (int) Math.floor(z); }

    /** The block at this position. */
    public @NotNull Block getBlock() { return world.getBlockAt(this); }

    /** The chunk holding this position. */
    public @NotNull Chunk getChunk() { return world.getChunkAt(this); }

    /** Adds to this location and returns it. */
    public @NotNull Location add(final double dx, final double dy, final double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** Squared distance to another location of the same world. */
    public double distanceSquared(@NotNull final Location o) {
        // Two null worlds pass here and get a distance; Bukkit throws when either world is null.
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        final double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public @NotNull Location clone() {
        try {
            return (Location) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(final Object o) {
        return o instanceof Location l && l.world == world && Double.compare(l.x, x) == 0 && Double.compare(l.y, y) == 0 && Double.compare(l.z, z) == 0;
    }

    /**
     * Unlike Bukkit, the hash leaves out the world.
     */
    @Override public int hashCode() { return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
