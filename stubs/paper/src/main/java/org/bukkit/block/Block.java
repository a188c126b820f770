// Stand-in for Paper's org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/** A block of a world. */
public interface Block {
    /** The block's material. */
    @NotNull Material getType();

    /** Changes the block's material (a new block state). */
    void setType(@NotNull Material type);

    /** X. */
    int getX();

    /** Y. */
    int getY();

    /** Z. */
    int getZ();

    /** A state of the block (containers share their live inventory). */
    @NotNull BlockState getState();
}
