// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** The cursor stack is dragged over raw slots of a view. */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    /** A drag placing the given items at raw slots. */
    public InventoryDragEvent(@NotNull final InventoryView view, @NotNull final Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = Map.copyOf(newItems);
    }

    /** The raw slots dragged over. */
    public @NotNull Set<Integer> getRawSlots() { return newItems.keySet(); }

    /** Who dragged. */
    public @NotNull HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(final boolean cancel) { cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
