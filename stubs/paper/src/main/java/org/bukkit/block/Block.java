// Stand-in for Paper's org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/** A block of a world. */
public interface Block {
    /** The block's material. */
    @NotNull Material getType();

    /** Changes the block's material (a new block state). */
    void setType(@NotNull Material type);

    /** The world. */
    @NotNull World getWorld();

    /** X. */
    int getX();

    /** Y. */
    int getY();

    /** Z. */
    int getZ();

    /** The block's location. */
    @NotNull Location getLocation();

    /** The chunk holding the block. */
    @NotNull Chunk getChunk();

    /** The neighbour at the given offset. */
    @NotNull Block getRelative(int dx, int dy, int dz);

    /** A state of the block (containers share their live inventory). */
    @NotNull BlockState getState();
}
