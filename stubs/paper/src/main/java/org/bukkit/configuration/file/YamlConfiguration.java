// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, on snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

/** A YAML configuration. */
public class YamlConfiguration extends FileConfiguration {
    @Override public void loadFromString(@NotNull final String contents) {
        map.clear();
        final Object root = new Yaml().load(contents);
        // A top level that is not a map throws IllegalArgumentException here, where Bukkit throws
        // its checked InvalidConfigurationException.
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
        else if (root != null) throw new IllegalArgumentException("Top level is not a map");
    }

    /** Reads a file; a missing or unreadable file gives an empty configuration (logged, as in Bukkit). */
    public static @NotNull YamlConfiguration loadConfiguration(@NotNull final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (final IOException | RuntimeException e) {
            // A missing file is logged here too, while Bukkit returns the empty configuration for
            // it without a log entry.
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads a reader. */
    public static @NotNull YamlConfiguration loadConfiguration(@NotNull final Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        final StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (final IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
