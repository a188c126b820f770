// Stand-in for Paper's org.bukkit.command.CommandMap.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Commands by name. */
public interface CommandMap {
    /** Registers a command under its name, aliases and {@code prefix:} forms; false when the name was taken. */
    boolean register(@NotNull String fallbackPrefix, @NotNull Command command);

    /** The command bound to the name, or null. */
    @Nullable Command getCommand(@NotNull String name);

    /** Runs a command line; false when no command has that name. */
    boolean dispatch(@NotNull CommandSender sender, @NotNull String line);
}
