// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;

/** A click in an open view (a plain left click here). */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private boolean cancelled;

    /** A click on the raw slot of the view (-999 outside). */
    public InventoryClickEvent(@NotNull final InventoryView view, final int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    /** The raw slot (top slots first, then the bottom inventory). */
    public int getRawSlot() { return rawSlot; }

    /** Who clicked. */
    public @NotNull HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(final boolean cancel) { cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
