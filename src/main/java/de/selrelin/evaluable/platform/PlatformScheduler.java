package de.selrelin.evaluable.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategy abstraction over Bukkit's {@code BukkitScheduler} and Folia's
 * region-aware schedulers.
 *
 * <p>On regular Spigot/Paper hosts the Bukkit implementation is used; on
 * Folia the per-entity, global, and async schedulers are picked.
 *
 * <p>All methods are fire-and-forget.
 */
public interface PlatformScheduler {

    /** Runs the given task on the global main-thread context. */
    void runSync(@NotNull Plugin plugin, @NotNull Runnable task);

    /** Runs the given task off the main thread. */
    void runAsync(@NotNull Plugin plugin, @NotNull Runnable task);

    /**
     * Runs the given task on the entity's owning context (entity scheduler on
     * Folia, main thread on Bukkit). Runs {@code retired} instead if the entity
     * is no longer valid.
     */
    void runEntityTask(
        @NotNull Plugin plugin,
        @NotNull Entity entity,
        @NotNull Runnable task,
        @Nullable Runnable retired
    );

    /** Returns the Bukkit-backed scheduler (used on Spigot/Paper). */
    static @NotNull PlatformScheduler forBukkit() {
        // A new, stateless instance is returned on each call.
        return new BukkitImpl();
    }

    /**
     * Returns the Folia scheduler, or the Bukkit-backed scheduler if the
     * Folia scheduler methods cannot be resolved.
     */
    static @NotNull PlatformScheduler forFolia() {
        // Falls back to Bukkit when method resolution fails, so callers always get a usable
        // scheduler.
        final FoliaImpl folia = FoliaImpl.tryCreate();
        return folia != null ? folia : forBukkit();
    }

    /** {@link PlatformScheduler} backed by Bukkit's scheduler. */
    final class BukkitImpl implements PlatformScheduler {
        @Override
        public void runSync(@NotNull final Plugin plugin, @NotNull final Runnable task) {
            Bukkit.getScheduler().runTask(plugin, task);
        }

        @Override
        public void runAsync(@NotNull final Plugin plugin, @NotNull final Runnable task) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }

        @Override
        public void runEntityTask(
            @NotNull final Plugin plugin,
            @NotNull final Entity entity,
            @NotNull final Runnable task,
            @Nullable final Runnable retired
        ) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Validity is checked when the task runs, one tick later, not when it is
                // scheduled.
                if (entity.isValid()) task.run();
                else if (retired != null) retired.run();
            });
        }
    }

    /** {@link PlatformScheduler} backed by Folia's region-aware schedulers. */
    final class FoliaImpl implements PlatformScheduler {

        private static final Logger LOG = LoggerFactory.getLogger(FoliaImpl.class);

        private final Method getGlobalRegionScheduler;
        private final Method getAsyncScheduler;
        private final Method globalExecute;
        private final Method asyncRunNow;
        private final Method getEntityScheduler;
        private final Method entityRun;

        private FoliaImpl() throws ReflectiveOperationException {
            // All scheduler methods are resolved from the runtime classes, so Folia is not needed
            // at compile time. If any is missing, construction fails.
            final Class<? extends org.bukkit.Server> server = Bukkit.getServer().getClass();
            this.getGlobalRegionScheduler = server.getMethod("getGlobalRegionScheduler");
            this.getAsyncScheduler        = server.getMethod("getAsyncScheduler");
            // The execute and runNow targets are found on the declared return types of the
            // getters.
            this.globalExecute = getGlobalRegionScheduler.getReturnType()
                .getMethod("execute", Plugin.class, Runnable.class);
            this.asyncRunNow = getAsyncScheduler.getReturnType()
                .getMethod("runNow", Plugin.class, java.util.function.Consumer.class);
            this.getEntityScheduler = Entity.class.getMethod("getScheduler");
            this.entityRun = getEntityScheduler.getReturnType()
                .getMethod("run", Plugin.class, java.util.function.Consumer.class, Runnable.class);
        }

        static @Nullable FoliaImpl tryCreate() {
            try {
                return new FoliaImpl();
            } catch (final ReflectiveOperationException e) {
                // Returning null lets forFolia substitute the Bukkit scheduler instead of failing
                // platform detection.
                LOG.warn("Folia detected but reflection setup failed; falling back to Bukkit scheduler", e);
                return null;
            }
        }

        @Override
        public void runSync(@NotNull final Plugin plugin, @NotNull final Runnable task) {
            try {
                // The scheduler object is fetched on every call rather than cached.
                final Object scheduler = getGlobalRegionScheduler.invoke(Bukkit.getServer());
                globalExecute.invoke(scheduler, plugin, task);
            } catch (final ReflectiveOperationException e) {
                // Dispatch failures are rethrown unchecked to the caller rather than logged.
                throw new IllegalStateException("Folia scheduler dispatch failed", e);
            }
        }

        @Override
        public void runAsync(@NotNull final Plugin plugin, @NotNull final Runnable task) {
            try {
                final Object scheduler = getAsyncScheduler.invoke(Bukkit.getServer());
                // Adapts the Runnable to Folia's Consumer signature. The task handle passed in is
                // ignored.
                final java.util.function.Consumer<Object> consumer = ignored -> task.run();
                asyncRunNow.invoke(scheduler, plugin, consumer);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException("Folia async dispatch failed", e);
            }
        }

        @Override
        public void runEntityTask(
            @NotNull final Plugin plugin,
            @NotNull final Entity entity,
            @NotNull final Runnable task,
            @Nullable final Runnable retired
        ) {
            try {
                final Object scheduler = getEntityScheduler.invoke(entity);
                final java.util.function.Consumer<Object> consumer = ignored -> task.run();
                // run returns null without calling retired when the entity is already gone, so
                // retired then runs on the global region, as the Bukkit path runs it on the main thread.
                if (entityRun.invoke(scheduler, plugin, consumer, retired) == null && retired != null) {
                    runSync(plugin, retired);
                }
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException("Folia entity dispatch failed", e);
            }
        }
    }
}
