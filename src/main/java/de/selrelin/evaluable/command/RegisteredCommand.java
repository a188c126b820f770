package de.selrelin.evaluable.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Result of a registration: what was bound, needed again to unregister.
 *
 * @param plugin       the owning plug-in
 * @param command      the registered command
 * @param name         the command's primary name
 * @param boundAliases the primary name and the aliases bound for it
 * @param collisions   the name and alias collisions met, in order
 */
public record RegisteredCommand(
    @NotNull Plugin plugin,
    @NotNull Command command,
    @NotNull String name,
    @NotNull List<String> boundAliases,
    @NotNull List<AliasCollision> collisions
) {

    /**
     * One collision.
     *
     * @param alias  the name or alias that was taken
     * @param owner  who owned it
     * @param policy the policy applied
     */
    public record AliasCollision(@NotNull String alias, @NotNull String owner, @NotNull AliasCollisionPolicy policy) {
    }
}
