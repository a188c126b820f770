package de.selrelin.evaluable.command;

import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Strategy that binds a plug-in's command into the host's command map and removes it again.
 */
public interface CommandRegistrar {

    /** Stable identifier of the strategy. */
    @NotNull String id();

    /**
     * Registers the command for the plug-in.
     *
     * @param plugin      the owning plug-in
     * @param command     the command to bind
     * @param onCollision what to do when the name or an alias is already taken
     * @return what was bound, with the collisions met
     */
    @NotNull RegisteredCommand register(
        @NotNull Plugin plugin,
        @NotNull Command command,
        @NotNull AliasCollisionPolicy onCollision
    );

    /** Removes everything the registration bound. */
    void unregister(@NotNull RegisteredCommand registered);
}
