// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;
import org.jetbrains.annotations.NotNull;

/** A configuration read from and written to text. */
public abstract class FileConfiguration extends MemorySection {
    /** The configuration as text. */
    public abstract @NotNull String saveToString();

    /** Replaces the contents with the parsed text. */
    public abstract void loadFromString(@NotNull String contents);

    /** Writes the configuration to the file. */
    public void save(@NotNull final File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
