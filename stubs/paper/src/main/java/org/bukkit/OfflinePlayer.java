// Stand-in for Paper's org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player who may be offline. */
public interface OfflinePlayer {
    /** The player's id. */
    @NotNull UUID getUniqueId();

    /** Last known name, or null when never seen. */
    @Nullable String getName();

    /** Whether the player is online. */
    boolean isOnline();
}
