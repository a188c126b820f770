// Stand-in for Paper's org.bukkit.NamespacedKey.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** A namespaced key {@code namespace:key}. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /** Key in the given namespace. */
    public NamespacedKey(@NotNull final String namespace, @NotNull final String key) {
        // No character check here; Bukkit's constructor rejects invalid characters instead of
        // lowercasing.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /** Key in the plug-in's namespace. */
    public NamespacedKey(@NotNull final Plugin plugin, @NotNull final String key) {
        this(plugin.getName(), key);
    }

    /** Key in the {@code minecraft} namespace. */
    public static @NotNull NamespacedKey minecraft(@NotNull final String key) { return new NamespacedKey("minecraft", key); }

    /** Parses {@code ns:key} (no namespace means minecraft), or null when blank. */
    public static NamespacedKey fromString(@NotNull final String text) {
        if (text.isBlank()) return null;
        final int i = text.indexOf(':');
        return i < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, i), text.substring(i + 1));
    }

    @Override public boolean equals(final Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override public String toString() { return namespace + ":" + key; }
}
