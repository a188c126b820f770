// Stand-in for Paper's ItemMeta implementation: display name, lore and persistent data, with a byte form.
package stubhost;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Meta of an item stack. */
public final class StubItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private StubDataContainer data = new StubDataContainer();

    @Override public @Nullable Component displayName() { return displayName; }

    @Override public void displayName(@Nullable final Component name) { this.displayName = name; }

    @Override public @Nullable List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void lore(@Nullable final List<? extends Component> lines) { this.lore = lines == null ? null : List.copyOf(lines); }

    @Override public @NotNull PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Nothing set. */
    public boolean isEmpty() { return displayName == null && lore == null && data.isEmpty(); }

    @Override public @NotNull StubItemMeta clone() {
        final StubItemMeta copy = new StubItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.data = data.copy();
        return copy;
    }

    /** Writes the meta (components as MiniMessage). */
    public void write(@NotNull final DataOutput out) throws IOException {
        writeComponent(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (final Component line : lore) writeComponent(out, line);
        data.write(out);
    }

    /** Reads meta written by {@link #write}. */
    public static @NotNull StubItemMeta read(@NotNull final DataInput in) throws IOException {
        final StubItemMeta meta = new StubItemMeta();
        meta.displayName = readComponent(in);
        final int lines = in.readInt();
        if (lines >= 0) {
            final List<Component> lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) lore.add(readComponent(in));
            meta.lore = List.copyOf(lore);
        }
        meta.data = StubDataContainer.read(in);
        return meta;
    }

    private static void writeComponent(final DataOutput out, final Component c) throws IOException {
        out.writeBoolean(c != null);
        if (c != null) out.writeUTF(MiniMessage.miniMessage().serialize(c));
    }

    private static Component readComponent(final DataInput in) throws IOException {
        return in.readBoolean() ? MiniMessage.miniMessage().deserialize(in.readUTF()) : null;
    }

    @Override public boolean equals(final Object o) {
        return o instanceof StubItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && data.equals(m.data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, data); }

    @Override public String toString() { return "Meta{name=" + displayName + ", lore=" + lore + ", data=" + data.getKeys() + "}"; }
}
