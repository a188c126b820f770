// Stand-in for Paper's org.bukkit.configuration.MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A section held in memory. */
public class MemorySection implements ConfigurationSection {
    /** Values of this section in insertion order. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** An empty section. */
    protected MemorySection() {
    }

    @Override public @Nullable Object get(@NotNull final String path) { return get(path, null); }

    @Override public @Nullable Object get(@NotNull final String path, @Nullable final Object def) {
        final int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override public void set(@NotNull final String path, @Nullable final Object value) {
        final int dot = path.indexOf('.');
        if (dot >= 0) {
            // Setting null on a dotted path still creates any missing parent sections here,
            // whereas Bukkit returns without creating them.
            child(path.substring(0, dot)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            // A Map value is turned into a nested section key by key here, whereas Bukkit's set
            // stores the map object itself.
            final MemorySection child = (MemorySection) createSection(path);
            m.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    @Override public @NotNull ConfigurationSection createSection(@NotNull final String path) {
        final int dot = path.indexOf('.');
        if (dot >= 0) return child(path.substring(0, dot)).createSection(path.substring(dot + 1));
        final MemorySection child = new MemorySection();
        map.put(path, child);
        return child;
    }

    private MemorySection child(final String key) {
        return map.get(key) instanceof MemorySection s ? s : (MemorySection) createSection(key);
    }

    @Override public @Nullable String getString(@NotNull final String path) { return getString(path, null); }

    @Override public @Nullable String getString(@NotNull final String path, @Nullable final String def) {
        final Object v = get(path);
        return v == null || v instanceof MemorySection ? def : v.toString();
    }

    @Override public int getInt(@NotNull final String path, final int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override public long getLong(@NotNull final String path, final long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override public boolean getBoolean(@NotNull final String path, final boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override public @NotNull List<String> getStringList(@NotNull final String path) {
        final List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (final Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }

    @Override public @Nullable ConfigurationSection getConfigurationSection(@NotNull final String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }
}
