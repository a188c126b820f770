// Stand-in for Paper's org.bukkit.command.CommandExecutor.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

/** Runs a plug-in command. */
public interface CommandExecutor {
    /** Handles the command; false prints usage in Bukkit. */
    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args);
}
