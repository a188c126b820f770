// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Values by key, each stored as a primitive type. */
public interface PersistentDataContainer {
    /** Stores a value. */
    <P, C> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type, @NotNull C value);

    /** The value, or null when absent; throws IllegalArgumentException when stored as another type. */
    <P, C> @Nullable C get(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type);

    /** Whether a value of that type is stored. */
    <P, C> boolean has(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type);

    /** Removes the value. */
    void remove(@NotNull NamespacedKey key);

    /** The stored keys. */
    @NotNull Set<NamespacedKey> getKeys();

    /** Whether nothing is stored. */
    boolean isEmpty();
}
