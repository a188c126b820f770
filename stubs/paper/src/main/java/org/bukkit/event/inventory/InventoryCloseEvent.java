// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;

/** A view is closed. */
public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /** The view closes. */
    public InventoryCloseEvent(@NotNull final InventoryView view) {
        super(view);
    }

    /** Who closed it. */
    public @NotNull HumanEntity getPlayer() { return transaction.getPlayer(); }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
