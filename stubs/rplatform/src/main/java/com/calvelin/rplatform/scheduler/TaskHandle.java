// Stand-in for RPlatform's TaskHandle: a cancellable scheduled task.
package com.calvelin.rplatform.scheduler;

import org.jetbrains.annotations.NotNull;

/** A scheduled task that can be cancelled. */
@FunctionalInterface
public interface TaskHandle {

    /** Cancels the task; idempotent. */
    void cancel();

    /** A handle for no task. */
    static @NotNull TaskHandle noop() {
        return () -> { };
    }
}
