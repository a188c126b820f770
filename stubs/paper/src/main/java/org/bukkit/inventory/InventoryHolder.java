// Stand-in for Paper's org.bukkit.inventory.InventoryHolder.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

/** Something that owns an inventory. */
public interface InventoryHolder {
    /** The owned inventory. */
    @NotNull Inventory getInventory();
}
