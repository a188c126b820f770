// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A plug-in. */
public interface Plugin {
    /** The plug-in's name (from plugin.yml). */
    @NotNull String getName();

    /** The plug-in's data folder. */
    @NotNull File getDataFolder();

    /** {@code config.yml} of the data folder (or the shipped one when absent). */
    @NotNull FileConfiguration getConfig();

    /** Writes the shipped {@code config.yml} to the data folder when absent. */
    void saveDefaultConfig();

    /** Copies a shipped resource to the data folder. */
    void saveResource(@NotNull String path, boolean replace);

    /** A shipped resource, or null. */
    @Nullable InputStream getResource(@NotNull String path);

    /** The server. */
    @NotNull Server getServer();

    /** Whether enabled. */
    boolean isEnabled();

    /** Called when enabled. */
    void onEnable();

    /** Called when disabled. */
    void onDisable();
}
