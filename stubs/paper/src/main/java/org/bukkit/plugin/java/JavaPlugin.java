// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base class of a plug-in's main class. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the host before enabling. */
    public final void init(@NotNull final Server server, @NotNull final String name, @NotNull final File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    /** Enables or disables the plug-in, calling {@link #onEnable()} / {@link #onDisable()} (host use). */
    public final void setEnabled(final boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override public @NotNull String getName() { return name; }

    @Override public @NotNull File getDataFolder() { return dataFolder; }

    @Override public @NotNull Server getServer() { return server; }

    @Override public boolean isEnabled() { return enabled; }

    @Override public void onEnable() {
    }

    @Override public void onDisable() {
    }

    @Override public @NotNull FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads {@code config.yml} again (the data folder's, else the shipped one). */
    public void reloadConfig() {
        final File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            config = YamlConfiguration.loadConfiguration(file);
            return;
        }
        config = new YamlConfiguration();
        try (InputStream in = getResource("config.yml")) {
            if (in != null) config = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override public void saveResource(@NotNull final String path, final boolean replace) {
        final File out = new File(dataFolder, path);
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public @Nullable InputStream getResource(@NotNull final String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    @Override public String toString() { return name; }
}
