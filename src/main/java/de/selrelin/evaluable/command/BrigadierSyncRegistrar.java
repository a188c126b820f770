package de.selrelin.evaluable.command;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration strategy that rebuilds the Brigadier command tree after each change.
 *
 * <p>Delegates the actual command-map mutation to {@link SpigotCommandRegistrar}
 * and then calls the server's {@code syncCommands()} method via reflection so
 * the Brigadier tree is rebuilt. On hosts that don't expose
 * {@code syncCommands}, only the plain Spigot registration takes effect.
 */
public final class BrigadierSyncRegistrar implements CommandRegistrar {

    /**
     * One logger is shared by all instances.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BrigadierSyncRegistrar.class);

    /**
     * Each instance owns its own Spigot delegate. All command-map changes go through it.
     */
    private final SpigotCommandRegistrar delegate = new SpigotCommandRegistrar();

    /** {@inheritDoc} */
    @Override public @NotNull String id() { return "paper-brigadier-sync"; }

    /** {@inheritDoc} */
    @Override
    public @NotNull RegisteredCommand register(
        @NotNull final Plugin plugin,
        @NotNull final Command command,
        @NotNull final AliasCollisionPolicy onCollision
    ) {
        final RegisteredCommand result = this.delegate.register(plugin, command, onCollision);
        // Rebuild only after the delegate has changed the command map, so the Brigadier tree
        // reflects the new state. If the delegate throws, no sync happens.
        syncCommands();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void unregister(@NotNull final RegisteredCommand registered) {
        this.delegate.unregister(registered);
        syncCommands();
    }

    private static void syncCommands() {
        try {
            final Server server = Bukkit.getServer();
            // getDeclaredMethod looks only at the server's runtime class, not its superclasses. A
            // syncCommands declared higher up is treated as absent.
            final java.lang.reflect.Method sync = server.getClass().getDeclaredMethod("syncCommands");
            // When access cannot be granted, the rebuild is skipped without any log entry.
            if (!sync.canAccess(server) && !sync.trySetAccessible()) {
                return;
            }
            sync.invoke(server);
        } catch (final NoSuchMethodException e) {
            // A missing method is the expected case on plain Spigot hosts, so it is logged at
            // debug level only.
            LOG.debug("syncCommands not present on this server — skipping Brigadier rebuild");
        } catch (final ReflectiveOperationException | RuntimeException e) {
            // Any other reflective or runtime failure is logged and swallowed. The registration
            // result is still returned to the caller.
            LOG.warn("syncCommands invocation failed", e);
        }
    }
}
