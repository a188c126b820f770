// Stand-in for Paper's dropped item entity.
package stubhost;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** A dropped item stack. */
final class StubItem extends StubEntity implements Item {
    private volatile ItemStack stack;

    StubItem(@NotNull final StubServer server, @NotNull final Location location, @NotNull final ItemStack stack) {
        super(server, UUID.randomUUID(), location);
        this.stack = stack.clone();
    }

    @Override public @NotNull ItemStack getItemStack() { return stack.clone(); }

    @Override public void setItemStack(@NotNull final ItemStack item) { this.stack = item.clone(); }
}
