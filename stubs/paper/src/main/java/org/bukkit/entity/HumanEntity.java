// Stand-in for Paper's org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A human: a player. */
public interface HumanEntity extends Entity, CommandSender, InventoryHolder {
    /** The own inventory. */
    @Override @NotNull PlayerInventory getInventory();

    /** The open view (the own inventory when none is open). */
    @NotNull InventoryView getOpenInventory();

    /** Opens an inventory, closing the current view first; null when refused. */
    @Nullable InventoryView openInventory(@NotNull Inventory inventory);

    /** Closes the open view. */
    void closeInventory();

    /** The item on the cursor (never null; AIR when empty). */
    @NotNull ItemStack getItemOnCursor();

    /** Sets the item on the cursor. */
    void setItemOnCursor(@Nullable ItemStack item);
}
