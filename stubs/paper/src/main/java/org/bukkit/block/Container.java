// Stand-in for Paper's org.bukkit.block.Container.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** A block state holding an inventory. */
public interface Container extends BlockState, InventoryHolder {
    /** The block's live inventory. */
    @Override @NotNull Inventory getInventory();
}
