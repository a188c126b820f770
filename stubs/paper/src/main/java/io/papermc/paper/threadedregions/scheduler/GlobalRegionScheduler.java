// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Runs tasks on the global region (the main thread here). */
public interface GlobalRegionScheduler {
    /** Runs the task at the next tick. */
    void execute(@NotNull Plugin plugin, @NotNull Runnable run);
}
