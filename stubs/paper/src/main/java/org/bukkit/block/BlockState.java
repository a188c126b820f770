// Stand-in for Paper's org.bukkit.block.BlockState.
package org.bukkit.block;

import org.jetbrains.annotations.NotNull;

/** A captured state of a block. */
public interface BlockState {
    /** The block. */
    @NotNull Block getBlock();

    /** Writes the state back to the block; false when the block changed type and not forced. */
    boolean update(boolean force, boolean applyPhysics);
}
