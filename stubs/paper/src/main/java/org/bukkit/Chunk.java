// Stand-in for Paper's org.bukkit.Chunk.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

/** A 16x16 column of a world. */
public interface Chunk {
    /** Entities currently in this chunk. */
    @NotNull Entity[] getEntities();
}
