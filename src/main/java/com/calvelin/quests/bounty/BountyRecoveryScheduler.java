/*
 * Runs bounty recovery on a repeating async task. Each cycle first sweeps expired bounties, then
 * replays pending financial operations, and logs the two counts together. start and stop are
 * synchronized and do nothing when the scheduler is already in that state, so at most one
 * repeating task exists at a time. An atomic flag stops cycles from overlapping: a tick that fires
 * while the previous future chain is still running returns at once. The flag is cleared only when
 * that whole chain completes.
 */
package com.calvelin.quests.bounty;

import com.calvelin.quests.service.BountyService;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public final class BountyRecoveryScheduler {

    /**
     * Delay before the first cycle, in scheduler ticks.
     */
    static final long INITIAL_DELAY_TICKS = 20L;
    /**
     * 1200 ticks between cycles, which is one minute at the nominal 20 ticks per second.
     */
    static final long PERIOD_TICKS = 60L * 20L;

    private final BountyService bountyService;
    private final PlatformScheduler scheduler;
    private final JExLogger logger;
    /**
     * True from the moment a cycle claims it until that cycle's future chain finishes, whether it
     * succeeds or fails. It is read by scheduler ticks and written by the completion callback, so
     * it must be atomic.
     */
    private final AtomicBoolean cycleRunning = new AtomicBoolean();
    /**
     * Empty while stopped; holds the repeating task handle while running.
     */
    private Optional<TaskHandle> task = Optional.empty();

    public BountyRecoveryScheduler(
        @NotNull final BountyService bountyService,
        @NotNull final PlatformScheduler scheduler,
        @NotNull final JExLogger logger
    ) {
        this.bountyService = bountyService;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    public synchronized void start() {
        // A repeated start call is a no-op, so no second repeating task is scheduled.
        if (this.task.isPresent()) {
            return;
        }
        this.task = Optional.of(this.scheduler.runRepeatingAsync(
            this::runCycle,
            INITIAL_DELAY_TICKS,
            PERIOD_TICKS
        ));
        this.logger.info("Bounty recovery scheduler online — every {}t", PERIOD_TICKS);
    }

    public synchronized void stop() {
        if (this.task.isEmpty()) {
            return;
        }
        this.task.orElseThrow().cancel();
        // Cleared after cancelling so a later start can schedule a fresh task.
        this.task = Optional.empty();
        this.logger.info("Bounty recovery scheduler stopped");
    }

    private void runCycle() {
        // Skip this tick if the previous cycle has not finished yet
        if (!this.cycleRunning.compareAndSet(false, true)) {
            return;
        }
        // The expiration sweep runs first, and recovery starts only after it completes. If the
        // sweep fails, recovery is skipped and control goes straight to whenComplete with the
        // failure.
        this.bountyService.sweepExpirationsAsync()
            .thenCompose(expired -> this.bountyService.recoverPendingFinancialOperationsAsync()
                .thenApply(recovered -> new RecoveryResult(expired, recovered)))
            .whenComplete((result, failure) -> {
                // Reset before logging so that even a failed cycle frees the next tick. Without
                // this line, one failure would block every later cycle.
                this.cycleRunning.set(false);
                if (failure != null) {
                    this.logger.error("Periodic bounty recovery failed closed", unwrap(failure));
                } else if (result.total() > 0) {
                    this.logger.info(
                        "Bounty recovery completed — {} expired, {} replayed",
                        result.expired(),
                        result.recovered()
                    );
                }
            });
    }

    private static Throwable unwrap(final Throwable failure) {
        // Failures from composed stages can arrive wrapped in CompletionException, so the cause is
        // logged to show the underlying error.
        if (failure instanceof CompletionException && failure.getCause() != null) {
            return failure.getCause();
        }
        return failure;
    }

    private record RecoveryResult(int expired, int recovered) {
        private int total() {
            return this.expired + this.recovered;
        }
    }
}
