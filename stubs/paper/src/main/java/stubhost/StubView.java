// Stand-in for Paper's InventoryView implementation: raw slots of the top inventory, then the player's (storage rows, then hotbar).
package stubhost;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player's view of a top inventory. */
final class StubView implements InventoryView {
    /**
     * Treats the bottom inventory as exactly 36 raw slots, storage rows first and hotbar last,
     * whatever size the player's inventory reports.
     */
    private final StubPlayer player;
    private final StubInventory top;

    StubView(@NotNull final StubPlayer player, @NotNull final StubInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override public @NotNull Inventory getTopInventory() { return top; }

    @Override public @NotNull Inventory getBottomInventory() { return player.getInventory(); }

    @Override public @NotNull HumanEntity getPlayer() { return player; }

    @Override public @Nullable Inventory getInventory(final int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override public int convertSlot(final int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        final int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override public int countSlots() { return top.getSize() + 36; }

    @Override public @NotNull Component title() { return top.title(); }
}
