package com.calvelin.quests.service;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/** Completes item delivery only through an implementation with operation-scoped replay safety. */
public interface BountyItemDelivery {

    /**
     * Delivers decoded reward items to a recipient.
     *
     * @param recipientUuid offline-capable recipient identity
     * @param operationUuid stable delivery operation identifier
     * @param itemsData serialized reward items
     * @return delivery outcome
     */
    @NotNull CompletableFuture<Result> deliver(@NotNull UUID recipientUuid, @NotNull UUID operationUuid, @NotNull String itemsData);

    /**
     * Clears local delivery evidence for a finished operation.
     *
     * <p>The default implementation has no retained receipt. Implementations that write provider receipts
     * should override this so successful completion does not leave per-player delivery residue.</p>
     *
     * @param recipientUuid offline-capable recipient identity
     * @param operationUuid finished delivery operation identifier
     * @return future that completes once cleanup has been attempted
     */
    default @NotNull CompletableFuture<Void> acknowledge(
            final @NotNull UUID recipientUuid,
            final @NotNull UUID operationUuid
    ) {
        // Completes at once because this default keeps no receipt to remove.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Returns a provider that always reports a retryable result.
     *
     * @return fail-closed item delivery boundary
     */
    static @NotNull BountyItemDelivery unavailable() {
        // Never applies items, so no retry can ever duplicate a reward; every call stays retryable
        // until a real provider is installed.
        return (recipientUuid, operationUuid, itemsData) ->
                CompletableFuture.completedFuture(Result.retryable("No idempotent bounty item provider is installed"));
    }

    /** Classifies how safely processing may continue after a provider result. */
    enum Outcome {

        /** The provider confirmed application of the whole payload. */
        APPLIED,

        /** The provider confirmed that no reward item was applied and delivery may be retried. */
        RETRYABLE,

        /** Any reward item may have been applied or the provider could not rule out partial delivery. */
        RECONCILIATION_REQUIRED
    }

    /** Bounded provider outcome. */
    record Result(@NotNull Outcome outcome, @NotNull String detail) {

        /** Creates a successful application result. */
        public static @NotNull Result applied() {
            // Empty detail, since success needs no diagnostic.
            return new Result(Outcome.APPLIED, "");
        }

        /** Creates an explicit no-application retry result. */
        public static @NotNull Result retryable(final @NotNull String detail) {
            return new Result(Outcome.RETRYABLE, bounded(detail));
        }

        /** Creates a no-auto-retry result that needs review. */
        public static @NotNull Result reconciliation(final @NotNull String detail) {
            return new Result(Outcome.RECONCILIATION_REQUIRED, bounded(detail));
        }

        /** Trims diagnostics and caps them at 512 characters. */
        private static @NotNull String bounded(final @NotNull String detail) {
            final String value = detail.trim();
            // Trimming happens before the cap, so at most 512 characters of real content are kept.
            return value.length() <= 512 ? value : value.substring(0, 512);
        }
    }
}
