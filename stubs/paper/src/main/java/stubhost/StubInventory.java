// Stand-in for Paper's inventory implementation (CraftInventory): slots hold live stacks, setItem stores a copy.
package stubhost;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An inventory of a fixed size. */
public class StubInventory implements Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    /** An inventory of the given size. */
    public StubInventory(final int size, @Nullable final InventoryHolder holder, @NotNull final Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** The title views show. */
    @NotNull Component title() { return title; }

    @Override public int getSize() { return slots.length; }

    @Override public @Nullable ItemStack getItem(final int index) { return slots[index]; }

    @Override public void setItem(final int index, @Nullable final ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public @NotNull HashMap<Integer, ItemStack> addItem(@NotNull final ItemStack... items) {
        final HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            final ItemStack item = items[i];
            // A null entry is skipped here, while CraftBukkit's addItem throws
            // IllegalArgumentException for a null stack.
            if (item == null || item.isEmpty()) continue;
            int remaining = item.getAmount();
            final int max = item.getMaxStackSize();
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    final int moved = Math.min(remaining, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (slots[s] == null) {
                    final ItemStack put = item.clone();
                    put.setAmount(Math.min(remaining, max));
                    slots[s] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                // As CraftBukkit does, the given stack itself is shrunk and returned.
                item.setAmount(remaining);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override public @NotNull HashMap<Integer, ItemStack> removeItem(@NotNull final ItemStack... items) {
        final HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    final int taken = Math.min(remaining, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    if (slots[s].getAmount() <= 0) slots[s] = null;
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                final ItemStack left = items[i].clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    @Override public @NotNull ItemStack[] getContents() { return slots.clone(); }

    @Override public void setContents(@NotNull final ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public @NotNull ItemStack[] getStorageContents() { return getContents(); }

    @Override public @Nullable InventoryHolder getHolder() { return holder; }

    @Override public @NotNull List<HumanEntity> getViewers() { return viewers; }

    /** A player's 36 storage slots; slot 0 is the main hand. */
    static final class PlayerInv extends StubInventory implements PlayerInventory {
        PlayerInv(@NotNull final InventoryHolder owner) {
            // Paper's player inventory is larger: besides the 36 storage slots it has four armour
            // slots and the off hand, 41 in all.
            super(36, owner, Component.text("Inventory"));
        }

        @Override public @NotNull ItemStack getItemInMainHand() {
            // Slot 0 is always the main hand here, while Paper reads the main hand from the
            // player's selected hotbar slot, so changing that slot changes which stack is in the
            // hand.
            final ItemStack hand = getItem(0);
            return hand == null ? new ItemStack(Material.AIR, 0) : hand;
        }

        @Override public void setItemInMainHand(@Nullable final ItemStack item) { setItem(0, item); }
    }
}
