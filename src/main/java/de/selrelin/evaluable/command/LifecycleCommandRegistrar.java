package de.selrelin.evaluable.command;

import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paper registrar intended for the
 * {@code io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager} hook.
 *
 * <p>Registration currently falls back to {@link BrigadierSyncRegistrar}.
 */
public final class LifecycleCommandRegistrar implements CommandRegistrar {

    private static final Logger LOG = LoggerFactory.getLogger(LifecycleCommandRegistrar.class);
    private static final String REGISTRAR_ID = "paper-lifecycle";

    private final Plugin plugin;
    /**
     * Created once per registrar. Register and unregister use the same instance, so both trigger a
     * Brigadier sync.
     */
    private final BrigadierSyncRegistrar fallback;

    /**
     * @param plugin the host plugin
     */
    public LifecycleCommandRegistrar(@NotNull final Plugin plugin) {
        // This field is kept, but register uses the plugin passed to that call.
        this.plugin   = plugin;
        this.fallback = new BrigadierSyncRegistrar();
    }

    /** Always {@code "paper-lifecycle"}. */
    @Override public @NotNull String id() { return REGISTRAR_ID; }

    /**
     * Registers the command through the Brigadier-sync path, since lifecycle
     * registration is not available here.
     */
    @Override
    public @NotNull RegisteredCommand register(
        @NotNull final Plugin plugin,
        @NotNull final Command command,
        @NotNull final AliasCollisionPolicy onCollision
    ) {
        // Logged on every registration, because this path always delegates.
        LOG.debug("Lifecycle registration unavailable; falling back to Brigadier-sync");
        // The call's plugin argument is forwarded, not the constructor's plugin.
        return this.fallback.register(plugin, command, onCollision);
    }

    /** {@inheritDoc} */
    @Override
    public void unregister(@NotNull final RegisteredCommand registered) {
        // Goes through the same fallback as register, so the Brigadier tree is rebuilt after
        // removal too.
        this.fallback.unregister(registered);
    }
}
