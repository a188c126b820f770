// Stand-in for Paper's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** A scheduled task. */
public interface BukkitTask {
    /** The task id. */
    int getTaskId();

    /** The owning plug-in. */
    @NotNull Plugin getOwner();

    /** Whether it runs on the main thread. */
    boolean isSync();

    /** Whether cancelled. */
    boolean isCancelled();

    /** Cancels the task (a running repeat ends after this run). */
    void cancel();
}
