// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs tasks where an entity lives. */
public interface EntityScheduler {
    /**
     * Runs the task at the next tick while the entity exists, else {@code retired}; returns null (running
     * neither) when the entity is already gone.
     */
    @Nullable ScheduledTask run(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task, @Nullable Runnable retired);
}
