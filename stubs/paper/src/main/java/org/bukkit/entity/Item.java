// Stand-in for Paper's org.bukkit.entity.Item (a dropped item stack).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** A dropped item. */
public interface Item extends Entity {
    /** A copy of the dropped stack. */
    @NotNull ItemStack getItemStack();

    /** Replaces the dropped stack. */
    void setItemStack(@NotNull ItemStack stack);
}
