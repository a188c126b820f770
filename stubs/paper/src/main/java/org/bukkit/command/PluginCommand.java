// Stand-in for Paper's org.bukkit.command.PluginCommand.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A command owned by a plug-in, run by its executor. */
public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    /** A command of the plug-in. */
    protected PluginCommand(@NotNull final String name, @NotNull final Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /** The owning plug-in. */
    public @NotNull Plugin getPlugin() { return owningPlugin; }

    /** Sets the executor. */
    public void setExecutor(@Nullable final CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(@NotNull final CommandSender sender, @NotNull final String label, @NotNull final String[] args) {
        // A disabled plug-in gives false here; Bukkit throws a CommandException instead.
        return owningPlugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }
}
