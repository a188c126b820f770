// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;

/** An event about an open inventory view. */
public abstract class InventoryEvent extends Event {
    /** The view. */
    protected final InventoryView transaction;

    /** An event on the view. */
    protected InventoryEvent(@NotNull final InventoryView view) {
        this.transaction = view;
    }

    /** The view. */
    public @NotNull InventoryView getView() { return transaction; }

    /** The top inventory of the view. */
    public @NotNull Inventory getInventory() { return transaction.getTopInventory(); }
}
