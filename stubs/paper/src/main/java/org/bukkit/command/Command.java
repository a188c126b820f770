// Stand-in for Paper's org.bukkit.command.Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A command. */
public abstract class Command {
    private final String name;
    private List<String> aliases;
    private CommandMap commandMap;

    /** A command without aliases. */
    protected Command(@NotNull final String name) {
        this(name, List.of());
    }

    /** A command with aliases. */
    protected Command(@NotNull final String name, @NotNull final List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    /** Runs the command. */
    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args);

    /** The name. */
    public @NotNull String getName() { return name; }

    /** The aliases. */
    public @NotNull List<String> getAliases() { return aliases; }

    /** Replaces the aliases (only while unregistered in Bukkit; allowed here as the registrars need it). */
    public @NotNull Command setAliases(@NotNull final List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** Binds the command to a map; false when bound to another one. */
    public boolean register(@NotNull final CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    /** Unbinds the command from its map; false when bound to another one. */
    public boolean unregister(@NotNull final CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = null;
        return true;
    }

    /** Whether bound to a map. */
    public boolean isRegistered() { return commandMap != null; }
}
