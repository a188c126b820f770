// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** A task of Paper's region schedulers. */
public interface ScheduledTask {
    /** The owning plug-in. */
    @NotNull Plugin getOwningPlugin();

    /** Cancels the task. */
    void cancel();

    /** Whether cancelled. */
    boolean isCancelled();
}
