package com.calvelin.quests.util;

import com.calvelin.rplatform.scheduler.PlatformScheduler;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Thread-safe Bukkit event dispatch: fires events on the main thread.
 *
 * <p>If already on main thread, fires immediately. Otherwise schedules via the
 * installed scheduler's global runner.</p>
 */
public final class EventDispatch {
    private static final AtomicReference<Binding> BINDING = new AtomicReference<>();

    private EventDispatch() {
    }

    /** Rejects the plugin instance without installing dispatch state. @param plugin owning plugin @deprecated Supply an explicit scheduler abstraction. */
    @Deprecated(forRemoval = false, since = "6.1.0")
    public static void install(@NotNull final Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        // Always throws, so callers must use the overload that supplies a scheduler.
        throw new IllegalArgumentException("EventDispatch requires an explicit PlatformScheduler");
    }

    /** Installs the active plugin and scheduler for global event dispatch. @param plugin owning plugin @param scheduler platform scheduler */
    public static void install(@NotNull final Plugin plugin, @NotNull final PlatformScheduler scheduler) {
        final Binding binding = new Binding(Objects.requireNonNull(plugin, "plugin"), Objects.requireNonNull(scheduler, "scheduler"));
        // Only one plugin may own dispatch at a time; a second install fails instead of replacing
        // the binding.
        if (!BINDING.compareAndSet(null, binding))
            throw new IllegalStateException("EventDispatch is already installed");
    }

    /**
     * Clears the scheduler binding owned by the supplied plugin.
     *
     * @param plugin owning plugin
     */
    public static void uninstall(@NotNull final Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        final Binding binding = BINDING.get();
        if (binding == null)
            return;
        // A non-owner cannot clear the binding; the compare-and-set leaves it alone if another
        // thread swapped it meanwhile.
        if (!binding.plugin().equals(plugin))
            throw new IllegalStateException("EventDispatch is owned by a different plugin");
        BINDING.compareAndSet(binding, null);
    }

    /**
     * Fires a Bukkit event on the main thread.
     *
     * @param event event to fire (must not be null)
     */
    public static void fire(@NotNull final Event event) {
        Objects.requireNonNull(event, "event");
        final Binding binding = BINDING.get();
        // Firing before install or after uninstall fails fast instead of dropping the event
        // silently.
        if (binding == null)
            throw new IllegalStateException("EventDispatch is not installed");
        // Events fired off the primary thread are delivered later through the global runner, so
        // the caller does not wait for listeners to run.
        if (Bukkit.isPrimaryThread())
            Bukkit.getPluginManager().callEvent(event);
        else
            binding.scheduler().runGlobal(() -> Bukkit.getPluginManager().callEvent(event));
    }

    /** Immutable scheduling authority for Bukkit event delivery. @param plugin plugin @param scheduler scheduler */
    private record Binding(@NotNull Plugin plugin, @NotNull PlatformScheduler scheduler) {}
}
