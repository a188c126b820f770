// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;
import org.jetbrains.annotations.NotNull;

/** A configuration read from text. */
public abstract class FileConfiguration extends MemorySection {
    /** Replaces the contents with the parsed text. */
    public abstract void loadFromString(@NotNull String contents);
}
