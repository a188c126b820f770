package com.calvelin.quests.database.repository;

import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.database.entity.OperationEnvelope;
import com.calvelin.quests.database.entity.OperationEnvelope.Outbox;
import com.calvelin.quests.database.entity.OperationEnvelope.Owner;
import com.calvelin.quests.database.entity.OperationEnvelope.State;

import de.selrelin.economy.api.MoneyPolicy;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Durable payout rows and their delivery operations ({@code PENDING -> APPLYING -> APPLIED}, outbox
 * {@code READY -> CLAIMED -> ACKNOWLEDGED}).
 *
 * <p>Every transition is one transaction guarded by the row version and may be repeated.</p>
 */
public class BountyClaimRepository {

    private final SessionFactory factory;
    private final Executor executor;

    /**
     * Creates the repository.
     *
     * @param factory Hibernate session factory
     * @param executor executor of the {@code …Async} queries
     */
    public BountyClaimRepository(final @NotNull SessionFactory factory, final @NotNull Executor executor) {
        this.factory = factory;
        this.executor = executor;
    }

    /**
     * Takes a payout's delivery for this worker (APPLYING, outbox CLAIMED).
     *
     * @param operationId the payout's operation id
     * @param recoverClaimed whether to take over a delivery another worker holds
     * @return the attempt, empty for an unknown operation
     */
    public @NotNull Optional<DeliveryAttempt> claimDelivery(final @NotNull UUID operationId, final boolean recoverClaimed) {
        // Empty covers three cases: an unknown operation id, a claim with no delivery operation,
        // and a delivery in a state the switch does not list.
        return Optional.ofNullable(change(operationId, (claim, delivery) -> {
            final DeliveryAttempt.Status status = switch (delivery.getState()) {
                case APPLIED -> DeliveryAttempt.Status.ALREADY_APPLIED;
                case RECONCILIATION_REQUIRED -> DeliveryAttempt.Status.RECONCILIATION_REQUIRED;
                // Without recoverClaimed, a delivery another worker holds is reported BUSY and
                // left as it is. With it, this worker takes the delivery over by moving it to
                // APPLYING again.
                case APPLYING -> recoverClaimed ? DeliveryAttempt.Status.CLAIMED : DeliveryAttempt.Status.BUSY;
                case PENDING -> DeliveryAttempt.Status.CLAIMED;
                // Any other state makes the lambda return null, so the caller sees the same empty
                // answer as for an unknown operation.
                default -> null;
            };
            if (status == null) {
                return null;
            }
            // Only a CLAIMED answer changes the row. Every other answer only reports the state.
            if (status == DeliveryAttempt.Status.CLAIMED) {
                delivery.moveTo(State.APPLYING, Outbox.CLAIMED, Owner.NONE);
            }
            // The attempt is built from the row read in this same transaction, so amount and
            // currencies belong to the state just decided.
            final Bounty bounty = claim.getBounty();
            return new DeliveryAttempt(status, operationId, bounty.getId(), claim.getKillerUuid(),
                claim.getPayoutCurrency(), bounty.getCurrency(), claim.getPayoutAmount(), bounty.moneyPolicy(),
                claim.getRewardItemsData());
        }));
    }

    /**
     * Records a held delivery as done: APPLIED, outbox ACKNOWLEDGED, payout PAID.
     *
     * @param operationId the payout's operation id
     * @return whether the payout is paid
     */
    public boolean completeDelivery(final @NotNull UUID operationId) {
        // change returns null for an unknown operation. Comparing with Boolean.TRUE turns that
        // null into false without unboxing it.
        return change(operationId, (claim, delivery) -> {
            // A repeat after completion finds APPLIED and answers true without marking the claim
            // paid a second time. A PENDING delivery answers false.
            if (delivery.getState() == State.APPLYING) {
                delivery.moveTo(State.APPLIED, Outbox.ACKNOWLEDGED, Owner.NONE);
                claim.markPaid();
            }
            return delivery.getState() == State.APPLIED;
        }) == Boolean.TRUE;
    }

    /**
     * Hands a held delivery back for a later attempt (PENDING, outbox READY).
     *
     * @param operationId the payout's operation id
     * @return whether it was released
     */
    public boolean releaseDelivery(final @NotNull UUID operationId) {
        return change(operationId, (claim, delivery) -> {
            // Only a held delivery can be released. An applied or parked one stays as it is.
            if (delivery.getState() != State.APPLYING) {
                return false;
            }
            delivery.moveTo(State.PENDING, Outbox.READY, Owner.NONE);
            return true;
        }) == Boolean.TRUE;
    }

    /**
     * Parks an open delivery for an operator (RECONCILIATION_REQUIRED, owner RECONCILER) with the reason.
     *
     * @param operationId the payout's operation id
     * @param reason why
     * @return whether it is parked
     */
    public boolean markDeliveryReconciliation(final @NotNull UUID operationId, final @NotNull String reason) {
        return change(operationId, (claim, delivery) -> {
            // The outbox state is kept. A repeat on an already parked delivery answers true and
            // keeps the first reason.
            if (delivery.getState() == State.PENDING || delivery.getState() == State.APPLYING) {
                delivery.moveTo(State.RECONCILIATION_REQUIRED, delivery.getOutboxState(), Owner.RECONCILER);
                claim.setDeliveryReconciliationReason(Durable.reason(reason));
            }
            return delivery.getState() == State.RECONCILIATION_REQUIRED;
        }) == Boolean.TRUE;
    }

    /**
     * @param bounty claimed bounty
     * @return future of its unpaid claims
     */
    public @NotNull CompletableFuture<List<BountyClaim>> findPendingByBountyAsync(final @NotNull Bounty bounty) {
        // fromSession closes the session before the future completes, so the returned claims are
        // detached.
        return CompletableFuture.supplyAsync(() -> this.factory.fromSession(session -> session.createSelectionQuery(
                "from BountyClaim where bounty.id = :bounty and payoutStatus = :pending order by id", BountyClaim.class)
            .setParameter("bounty", bounty.getId())
            .setParameter("pending", BountyClaim.PayoutStatus.PENDING)
            .getResultList()), this.executor);
    }

    /**
     * @param killer hunter
     * @return future of every claim paying the hunter
     */
    public @NotNull CompletableFuture<List<BountyClaim>> findByKillerAsync(final @NotNull UUID killer) {
        return CompletableFuture.supplyAsync(() -> this.factory.fromSession(session -> session.createSelectionQuery(
                "from BountyClaim where killerUuid = :killer order by id", BountyClaim.class)
            .setParameter("killer", killer)
            .getResultList()), this.executor);
    }

    /** @return future of every claim */
    public @NotNull CompletableFuture<List<BountyClaim>> findAllAsync() {
        return CompletableFuture.supplyAsync(() -> this.factory.fromSession(session ->
            session.createSelectionQuery("from BountyClaim order by id", BountyClaim.class).getResultList()),
            this.executor);
    }

    /** Runs {@code work} on the claim of {@code operationId} in one guarded transaction; null when there is none. */
    private <T> @Nullable T change(final @NotNull UUID operationId,
                                   final @NotNull BiFunction<BountyClaim, OperationEnvelope, T> work) {
        // Durable may run this lambda up to three times. It must decide only from the row it is
        // given.
        return Durable.transition(this.factory, session -> {
            final BountyClaim claim = session.createSelectionQuery(
                    "from BountyClaim where operationId = :operation", BountyClaim.class)
                .setParameter("operation", operationId)
                .getSingleResultOrNull();
            // A claim without a delivery operation is treated like an unknown operation.
            return claim == null || claim.getDeliveryOperation() == null
                ? null : work.apply(claim, claim.getDeliveryOperation());
        });
    }

    /**
     * Answer of {@link #claimDelivery}.
     *
     * @param status what the caller may do
     * @param operationUuid the payout's operation id (the provider's idempotency key)
     * @param bountyId bounty id
     * @param recipientUuid paid hunter
     * @param currency payout currency
     * @param fundedCurrency currency the bounty was funded in
     * @param amount exact payout
     * @param moneyPolicy the bounty's money policy
     * @param itemsData item reward to deliver, null for none
     */
    public record DeliveryAttempt(@NotNull Status status, @NotNull UUID operationUuid, long bountyId,
                                  @NotNull UUID recipientUuid, @NotNull String currency,
                                  @NotNull String fundedCurrency, @NotNull BigDecimal amount,
                                  @NotNull MoneyPolicy moneyPolicy, @Nullable String itemsData) {

        /** What the caller may do with the delivery. */
        public enum Status {
            /** This worker holds it and should deliver it. */
            CLAIMED,
            /** It was delivered before. */
            ALREADY_APPLIED,
            /** Another worker holds it. */
            BUSY,
            /** It is parked for an operator. */
            RECONCILIATION_REQUIRED
        }
    }
}
