// Stand-in for Paper's scheduler implementation: Bukkit's scheduler and Paper's global and async schedulers.
package stubhost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tasks run by the server's ticks (sync) or on a daemon pool (async). */
public final class StubScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private static final Logger LOG = LoggerFactory.getLogger(StubScheduler.class);
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger poolThreads = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "Stub async " + poolThreads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    /** A task of either scheduler. */
    final class Task implements BukkitTask, ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<Task> body;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(final Plugin plugin, final Consumer<Task> body, final boolean sync, final long delay, final long period) {
            // This is an IllegalStateException here, while Bukkit's scheduler throws
            // IllegalPluginAccessException with this message.
            if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(0L, delay);
        }

        void run() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (final Throwable t) {
                LOG.warn("Task #{} of {} generated an exception", id, plugin.getName(), t);
            }
        }

        @Override public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }
    }

    /** Schedules a body; async tasks without delay start on the pool at once. */
    Task schedule(final Plugin plugin, final Consumer<Task> body, final boolean sync, final long delay, final long period) {
        final Task task = new Task(plugin, body, sync, delay, period);
        if (!sync && delay <= 0 && period <= 0) pool.execute(task::run);
        else tasks.put(task.id, task);
        return task;
    }

    private Task schedule(final Plugin plugin, final Runnable body, final boolean sync, final long delay, final long period) {
        return schedule(plugin, t -> body.run(), sync, delay, period);
    }

    /** Advances one tick: runs the due sync tasks and hands the due async ones to the pool (main thread). */
    void tick() {
        currentTick++;
        final List<Task> due = new ArrayList<>();
        for (final Task task : tasks.values()) if (task.nextRun <= currentTick) due.add(task);
        due.sort(Comparator.comparingInt(t -> t.id));
        for (final Task task : due) {
            if (task.period > 0) task.nextRun += task.period;
            else tasks.remove(task.id);
            if (task.sync) task.run();
            else pool.execute(task::run);
        }
    }

    /** Stops the pool and drops every task. */
    void shutdown() {
        tasks.clear();
        pool.shutdownNow();
    }

    @Override public @NotNull BukkitTask runTask(@NotNull final Plugin plugin, @NotNull final Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override public @NotNull BukkitTask runTaskLater(@NotNull final Plugin plugin, @NotNull final Runnable task, final long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override public @NotNull BukkitTask runTaskTimer(@NotNull final Plugin plugin, @NotNull final Runnable task, final long delay, final long period) {
        // Any period below 1 repeats every tick here. Bukkit turns only a period of 0 into 1 and
        // runs a task with a negative period once.
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    @Override public @NotNull BukkitTask runTaskAsynchronously(@NotNull final Plugin plugin, @NotNull final Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override public @NotNull BukkitTask runTaskTimerAsynchronously(@NotNull final Plugin plugin, @NotNull final Runnable task, final long delay, final long period) {
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    @Override public void cancelTasks(@NotNull final Plugin plugin) {
        for (final Task task : tasks.values()) if (task.plugin == plugin) task.cancel();
    }

    @Override public void execute(@NotNull final Plugin plugin, @NotNull final Runnable run) {
        schedule(plugin, run, true, 0, -1);
    }

    @Override public @NotNull ScheduledTask runNow(@NotNull final Plugin plugin, @NotNull final Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, false, 0, -1);
    }
}
