// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /** The slot within the clicked inventory. */
    public int getSlot() { return transaction.convertSlot(rawSlot); }

    /** The clicked inventory, or null outside. */
    public @Nullable Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }

    /** Who clicked. */
    public @NotNull HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    /** The item in the clicked slot, or null. */
    public @Nullable ItemStack getCurrentItem() {
        final Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    /** The item on the cursor. */
    public @NotNull ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(final boolean cancel) { cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }

    /** The handler list of this event type. */
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
