// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Tasks on the main thread (ticks of 50 ms) or on a pool; delays and periods in ticks. */
public interface BukkitScheduler {
    /** Runs on the main thread at the next tick. */
    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task);

    /** Runs on the main thread after the delay. */
    @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay);

    /** Runs on the main thread after the delay, then every period. */
    @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    /** Runs on the pool now. */
    @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task);

    /** Runs on the pool after the delay, then every period. */
    @NotNull BukkitTask runTaskTimerAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    /** Cancels every task of the plug-in. */
    void cancelTasks(@NotNull Plugin plugin);
}
