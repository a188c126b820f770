// Stand-in for Paper's org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Slots of item stacks. */
public interface Inventory {
    /** Number of slots. */
    int getSize();

    /** The stack in the slot, or null when empty. */
    @Nullable ItemStack getItem(int index);

    /** Puts a stack into the slot (null or air empties it). */
    void setItem(int index, @Nullable ItemStack item);

    /** Adds stacks, merging into similar stacks first; returns what did not fit, by argument index. */
    @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items);

    /** Removes stacks by type and meta up to their amounts; returns what was not found, by argument index. */
    @NotNull HashMap<Integer, ItemStack> removeItem(@NotNull ItemStack... items);

    /** A copy of all slots (nulls for empty slots). */
    @NotNull ItemStack[] getContents();

    /** Replaces all slots. */
    void setContents(@NotNull ItemStack[] items);

    /** The slots a player may store items in (all slots here). */
    @NotNull ItemStack[] getStorageContents();

    /** The holder, or null. */
    @Nullable InventoryHolder getHolder();

    /** Humans viewing this inventory. */
    @NotNull List<HumanEntity> getViewers();
}
