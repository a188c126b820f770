// Stand-in for Paper's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    /** Cancels the task (a running repeat ends after this run). */
    void cancel();
}
