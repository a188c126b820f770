// Stand-in for the inventory framework's RenderContext (relocated): puts items into a view's slots.
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** The context of a view being drawn. */
public final class RenderContext extends IFContext {

    /** Creates the render context of {@code session}. */
    public RenderContext(@NotNull final ViewSession session) {
        super(session);
    }

    /** The inventory being drawn. */
    public @NotNull Inventory getInventory() {
        return Objects.requireNonNull(this.session.inventory(), "inventory");
    }

    /** Puts {@code item} into every slot marked {@code character} in the layout. */
    public @NotNull SlotBuilder layoutSlot(final char character, @NotNull final ItemStack item) {
        final List<Integer> slots = new ArrayList<>();
        for (int row = 0; row < this.session.layout.length; row++) {
            final String line = this.session.layout[row];
            for (int column = 0; column < Math.min(9, line.length()); column++) {
                if (line.charAt(column) == character) {
                    slots.add(row * 9 + column);
                    getInventory().setItem(row * 9 + column, item);
                }
            }
        }
        return new SlotBuilder(slots);
    }

    /** Puts {@code item} into raw slot {@code slot}. */
    public @NotNull SlotBuilder slot(final int slot, @NotNull final ItemStack item) {
        getInventory().setItem(slot, item);
        return new SlotBuilder(List.of(slot));
    }

    /** Slots drawn by one {@link #layoutSlot} or {@link #slot} call. */
    public final class SlotBuilder {

        private final List<Integer> slots;

        private SlotBuilder(@NotNull final List<Integer> slots) {
            this.slots = slots;
        }

        /** Runs {@code handler} when one of these slots is clicked. */
        public @NotNull SlotBuilder onClick(@NotNull final Consumer<SlotClickContext> handler) {
            this.slots.forEach(slot -> RenderContext.this.session.handle(slot, handler));
            return this;
        }
    }
}
