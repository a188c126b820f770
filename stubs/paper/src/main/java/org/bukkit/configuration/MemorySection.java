// Stand-in for Paper's org.bukkit.configuration.MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A section held in memory. */
public class MemorySection implements ConfigurationSection {
    /** Values of this section in insertion order. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** An empty section. */
    protected MemorySection() {
    }

    @Override public @NotNull Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override public boolean contains(@NotNull final String path) { return get(path) != null; }

    @Override public @Nullable Object get(@NotNull final String path) { return get(path, null); }

    @Override public @Nullable Object get(@NotNull final String path, @Nullable final Object def) {
        final int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override public void set(@NotNull final String path, @Nullable final Object value) {
        final int dot = path.indexOf('.');
        if (dot >= 0) {
            child(path.substring(0, dot)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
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

    @Override public int getInt(@NotNull final String path) { return getInt(path, 0); }

    @Override public int getInt(@NotNull final String path, final int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override public long getLong(@NotNull final String path) { return getLong(path, 0L); }

    @Override public long getLong(@NotNull final String path, final long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override public double getDouble(@NotNull final String path) { return getDouble(path, 0D); }

    @Override public double getDouble(@NotNull final String path, final double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public boolean getBoolean(@NotNull final String path) { return getBoolean(path, false); }

    @Override public boolean getBoolean(@NotNull final String path, final boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override public @Nullable List<?> getList(@NotNull final String path) {
        return get(path) instanceof List<?> l ? l : null;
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

    @Override public boolean isConfigurationSection(@NotNull final String path) { return get(path) instanceof ConfigurationSection; }

    /** This section as nested plain maps. */
    protected @NotNull Map<String, Object> toMap() {
        final Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
