// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Runs tasks off the main thread. */
public interface AsyncScheduler {
    /** Runs the task now on the pool. */
    @NotNull ScheduledTask runNow(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task);
}
