// Stand-in for the maker's platform library: base of every requirement.
package com.calvelin.rplatform.requirement;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** A condition a player meets or not; leaves subclass this directly. */
public abstract class AbstractRequirement {

    /**
     * Tells whether the player meets this requirement now.
     *
     * @param player the player
     * @return true when met
     */
    public abstract boolean isMet(@NotNull Player player);

    /**
     * Returns how far the player is, from 0 to 1; by default all or nothing.
     *
     * @param player the player
     * @return progress
     */
    public double calculateProgress(final @NotNull Player player) {
        return isMet(player) ? 1.0D : 0.0D;
    }
}
