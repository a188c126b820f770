// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Values by dotted path; nested maps are sections. */
public interface ConfigurationSection {
    /** The value at the path, or null. */
    @Nullable Object get(@NotNull String path);

    /** The value at the path, or the default. */
    @Nullable Object get(@NotNull String path, @Nullable Object def);

    /** Sets (or with null removes) the value at the path, creating sections on the way. */
    void set(@NotNull String path, @Nullable Object value);

    /** Creates an empty section at the path. */
    @NotNull ConfigurationSection createSection(@NotNull String path);

    /** The value as text, or null. */
    @Nullable String getString(@NotNull String path);

    /** The value as text, or the default. */
    @Nullable String getString(@NotNull String path, @Nullable String def);

    /** The number as int, or the default. */
    int getInt(@NotNull String path, int def);

    /** The number as long, or the default. */
    long getLong(@NotNull String path, long def);

    /** The boolean, or the default. */
    boolean getBoolean(@NotNull String path, boolean def);

    /** The list's scalar entries as text (empty when absent). */
    @NotNull List<String> getStringList(@NotNull String path);

    /** The nested section, or null. */
    @Nullable ConfigurationSection getConfigurationSection(@NotNull String path);
}
