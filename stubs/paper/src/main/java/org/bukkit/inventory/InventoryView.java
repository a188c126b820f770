// Stand-in for Paper's org.bukkit.inventory.InventoryView: a top inventory over the player's own one.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a player sees: raw slots of the top inventory, then of the player's inventory. */
public interface InventoryView {
    /** The upper inventory. */
    @NotNull Inventory getTopInventory();

    /** The player's inventory. */
    @NotNull Inventory getBottomInventory();

    /** The viewer. */
    @NotNull HumanEntity getPlayer();

    /** The inventory holding the raw slot, or null outside. */
    @Nullable Inventory getInventory(int rawSlot);

    /** The slot within its inventory of a raw slot. */
    int convertSlot(int rawSlot);

    /** Number of raw slots. */
    int countSlots();

    /** The title. */
    @NotNull Component title();
}
