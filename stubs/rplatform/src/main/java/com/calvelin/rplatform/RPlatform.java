// Stand-in for RPlatform's platform object: a plug-in's scheduler and its async executor.
package com.calvelin.rplatform;

import com.calvelin.rplatform.scheduler.PlatformScheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** The platform services handed to one plug-in. */
public final class RPlatform {

    private final PlatformScheduler scheduler;
    private final ExecutorService asyncExecutor;

    private RPlatform(@NotNull final Plugin plugin) {
        this.scheduler = PlatformScheduler.of(plugin);
        this.asyncExecutor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, plugin.getName() + "-async");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Creates the services for {@code plugin}. */
    public static @NotNull RPlatform create(@NotNull final Plugin plugin) {
        return new RPlatform(plugin);
    }

    /** The plug-in's scheduler. */
    public @NotNull PlatformScheduler scheduler() {
        return this.scheduler;
    }

    /** Executor for blocking work off the main thread. */
    public @NotNull ExecutorService asyncExecutor() {
        return this.asyncExecutor;
    }

    /** Stops the executor, waiting up to five seconds for running work. */
    public void shutdown() {
        this.asyncExecutor.shutdown();
        try {
            this.asyncExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
