// Stand-in for Paper's org.bukkit.inventory.Recipe.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

/** A recipe. */
public interface Recipe {
    /** A copy of the result. */
    @NotNull ItemStack getResult();
}
