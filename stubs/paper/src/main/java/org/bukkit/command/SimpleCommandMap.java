// Stand-in for Paper's org.bukkit.command.SimpleCommandMap (keeps its map in knownCommands, as Bukkit does).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The server's command map. */
public class SimpleCommandMap implements CommandMap {
    /** Bound names (plain and {@code prefix:name}) to commands. */
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /** A map of the server. */
    public SimpleCommandMap(@NotNull final Server server) {
    }

    @Override
    public synchronized boolean register(@NotNull final String fallbackPrefix, @NotNull final Command command) {
        final String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        final boolean registered = bind(command.getName(), prefix, command);
        final List<String> kept = new ArrayList<>();
        for (final String alias : command.getAliases()) {
            if (bind(alias, prefix, command)) kept.add(alias);
        }
        // As in Bukkit: aliases that could not be bound are removed from the command.
        command.setAliases(kept);
        command.register(this);
        return registered;
    }

    private boolean bind(final String label, final String prefix, final Command command) {
        final String name = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + name, command);
        final Command existing = knownCommands.get(name);
        if (existing != null && existing != command) return false;
        knownCommands.put(name, command);
        return true;
    }

    @Override
    public synchronized @Nullable Command getCommand(@NotNull final String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(@NotNull final CommandSender sender, @NotNull final String line) {
        final String[] parts = line.trim().split(" +");
        final Command command = getCommand(parts[0]);
        if (command == null) return false;
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
