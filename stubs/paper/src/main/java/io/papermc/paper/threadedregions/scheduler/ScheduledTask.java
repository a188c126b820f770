// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

/** A task of Paper's region schedulers. */
public interface ScheduledTask {
    /** Cancels the task. */
    void cancel();
}
