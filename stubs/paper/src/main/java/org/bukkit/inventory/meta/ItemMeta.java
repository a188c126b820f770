// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Name, lore and persistent data of an item. */
public interface ItemMeta extends Cloneable {
    /** The display name, or null. */
    @Nullable Component displayName();

    /** Sets the display name (null removes it). */
    void displayName(@Nullable Component name);

    /** The lore lines, or null. */
    @Nullable List<Component> lore();

    /** Sets the lore lines (null removes them). */
    void lore(@Nullable List<? extends Component> lore);

    /** The item's persistent data. */
    @NotNull PersistentDataContainer getPersistentDataContainer();

    /** A copy. */
    @NotNull ItemMeta clone();
}
