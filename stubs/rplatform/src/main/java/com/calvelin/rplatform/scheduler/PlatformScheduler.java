// Stand-in for RPlatform's PlatformScheduler, on the Bukkit scheduler (one main thread for all regions).
package com.calvelin.rplatform.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Schedules a plug-in's tasks. Global and entity tasks run on the server's main thread (Paper without
 * regions); async tasks on the scheduler's pool. Delays and periods are in ticks.
 */
public final class PlatformScheduler {

    private final Plugin plugin;

    private PlatformScheduler(@NotNull final Plugin plugin) {
        this.plugin = plugin;
    }

    /** The scheduler of {@code plugin}. */
    public static @NotNull PlatformScheduler of(@NotNull final Plugin plugin) {
        return new PlatformScheduler(plugin);
    }

    /** Runs {@code task} on the main thread at the next tick. */
    public void runSync(@NotNull final Runnable task) {
        Bukkit.getScheduler().runTask(this.plugin, task);
    }

    /** Runs {@code task} on the global region (the main thread) at the next tick. */
    public void runGlobal(@NotNull final Runnable task) {
        runSync(task);
    }

    /** Runs {@code task} on the thread that owns {@code entity} (the main thread) at the next tick. */
    public void runAtEntity(@NotNull final Entity entity, @NotNull final Runnable task) {
        runSync(task);
    }

    /** Runs {@code task} on the main thread after {@code delayTicks}. */
    public @NotNull TaskHandle runDelayed(@NotNull final Runnable task, final long delayTicks) {
        return handle(Bukkit.getScheduler().runTaskLater(this.plugin, task, delayTicks));
    }

    /** Runs {@code task} on the main thread every {@code periodTicks}, first after {@code delayTicks}. */
    public @NotNull TaskHandle runRepeating(@NotNull final Runnable task, final long delayTicks, final long periodTicks) {
        return handle(Bukkit.getScheduler().runTaskTimer(this.plugin, task, delayTicks, periodTicks));
    }

    /** Runs {@code task} off the main thread every {@code periodTicks}, first after {@code delayTicks}. */
    public @NotNull TaskHandle runRepeatingAsync(@NotNull final Runnable task, final long delayTicks, final long periodTicks) {
        return handle(Bukkit.getScheduler().runTaskTimerAsynchronously(this.plugin, task, delayTicks, periodTicks));
    }

    private static @NotNull TaskHandle handle(@NotNull final BukkitTask task) {
        return task::cancel;
    }
}
