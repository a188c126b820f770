// Stand-in for Paper's org.bukkit.block.BlockState.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/** A captured state of a block. */
public interface BlockState {
    /** The block. */
    @NotNull Block getBlock();

    /** The captured material. */
    @NotNull Material getType();

    /** Sets the captured material. */
    void setType(@NotNull Material type);

    /** The block's location. */
    @NotNull Location getLocation();

    /** Writes the state back to the block; false when the block changed type and not forced. */
    boolean update(boolean force, boolean applyPhysics);
}
