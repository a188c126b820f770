// Stand-in for RPlatform's InventoryFit: simulates adding items to inventory contents.
package com.calvelin.rplatform.utility.item;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Checks whether items fit into inventory contents, as {@code Inventory.addItem} would place them. */
public final class InventoryFit {

    private InventoryFit() {
    }

    /**
     * True when every item fits into {@code storage}: first onto similar stacks up to the max stack
     * size, then into empty slots. Neither array is changed.
     */
    public static boolean canFit(@Nullable final ItemStack @NotNull [] storage, @Nullable final ItemStack @NotNull [] items) {
        final ItemStack[] slots = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++) {
            slots[i] = storage[i] == null || storage[i].getType().isAir() || storage[i].getAmount() <= 0
                    ? null : storage[i].clone();
        }
        for (final ItemStack item : items) {
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            int left = item.getAmount();
            final int max = item.getMaxStackSize();
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(item) && slots[i].getAmount() < max) {
                    final int moved = Math.min(left, max - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + moved);
                    left -= moved;
                }
            }
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (slots[i] == null) {
                    slots[i] = item.clone();
                    slots[i].setAmount(Math.min(left, max));
                    left -= slots[i].getAmount();
                }
            }
            if (left > 0) {
                return false;
            }
        }
        return true;
    }
}
