// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (36 storage slots; slot 0 is the main hand).
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player's own inventory. */
public interface PlayerInventory extends Inventory {
    /** The stack in the main hand (AIR when empty). */
    @NotNull ItemStack getItemInMainHand();

    /** Sets the stack in the main hand. */
    void setItemInMainHand(@Nullable ItemStack item);
}
