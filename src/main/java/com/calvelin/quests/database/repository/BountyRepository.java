package com.calvelin.quests.database.repository;

import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.database.entity.OperationEnvelope;
import com.calvelin.quests.database.entity.OperationEnvelope.Outbox;
import com.calvelin.quests.database.entity.OperationEnvelope.Owner;
import com.calvelin.quests.database.entity.OperationEnvelope.State;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.hibernate.SessionFactory;
import org.hibernate.query.SelectionQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Durable bounty rows: funding, claim start and the issuer's refund operation.
 *
 * <p>Every transition is one transaction guarded by the row version and may be repeated: a
 * transition already made answers as made, any other state refuses.</p>
 */
public class BountyRepository {

    private final SessionFactory factory;
    private final Executor executor;

    /**
     * Creates the repository.
     *
     * @param factory Hibernate session factory
     * @param executor executor of the {@code …Async} queries
     */
    public BountyRepository(final @NotNull SessionFactory factory, final @NotNull Executor executor) {
        this.factory = factory;
        this.executor = executor;
    }

    /**
     * Stores a bounty in {@link BountyStatus#FUNDING} before its withdrawal; a stored row with the same
     * funding operation id is returned instead.
     *
     * @param bounty new bounty; receives its id
     * @return the stored bounty
     */
    public @NotNull Bounty createFunding(final @NotNull Bounty bounty) {
        // The insert is keyed by fundingOperationId. On a repeat the stored row is returned and
        // the given bounty is not persisted, so it gets no id.
        return Durable.transition(this.factory, session -> {
            final Bounty stored = session.createSelectionQuery(
                    "from Bounty where fundingOperationId = :operation", Bounty.class)
                .setParameter("operation", bounty.getFundingOperationId())
                .getSingleResultOrNull();
            if (stored != null) {
                return stored;
            }
            session.persist(bounty);
            return bounty;
        });
    }

    /**
     * Ends funding: {@link BountyStatus#ACTIVE} when the withdrawal succeeded, else
     * {@link BountyStatus#CHARGE_FAILED}.
     *
     * @param bountyId bounty id
     * @param funded whether the withdrawal succeeded
     * @return the bounty in that status, empty when it is in another
     */
    public @NotNull Optional<Bounty> finishFunding(final long bountyId, final boolean funded) {
        // The target is fixed outside the transaction, so a retried attempt decides the same way.
        final BountyStatus target = funded ? BountyStatus.ACTIVE : BountyStatus.CHARGE_FAILED;
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            if (bounty == null) {
                return Optional.empty();
            }
            // Only FUNDING moves. A repeat with the same flag finds the target and answers
            // present. The opposite flag finds another status and answers empty.
            if (bounty.getStatus() == BountyStatus.FUNDING) {
                bounty.setStatus(target);
                // Only a failed charge is resolved. An ACTIVE bounty stays open.
                if (!funded) {
                    bounty.setResolvedAt(LocalDateTime.now());
                }
            }
            return bounty.getStatus() == target ? Optional.of(bounty) : Optional.empty();
        });
    }

    /**
     * Stores the claim set of an active bounty and moves it to {@link BountyStatus#CLAIM_PENDING}.
     * Repeating the same set answers with the stored claims; any other set is refused.
     *
     * @param bountyId bounty id
     * @param payouts payouts adding up to the bounty's amount
     * @return whether this set is the bounty's claim set, with the bounty and its claims
     */
    public @NotNull ClaimStart beginClaim(final long bountyId, final @NotNull List<ClaimPayout> payouts) {
        // These ids are compared in list order with the stored claims ordered by id. A repeat must
        // therefore list the payouts in the order they were first stored.
        final List<UUID> operations = payouts.stream().map(ClaimPayout::operationId).toList();
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            // An empty payout list is refused before the status is looked at, even on a repeat.
            if (bounty == null || payouts.isEmpty()) {
                return ClaimStart.REFUSED;
            }
            if (bounty.getStatus() == BountyStatus.CLAIM_PENDING) {
                final List<BountyClaim> stored = session.createSelectionQuery(
                        "from BountyClaim where bounty.id = :bounty order by id", BountyClaim.class)
                    .setParameter("bounty", bountyId)
                    .getResultList();
                // List.equals needs the same size and the same order, so any other set of
                // operations is refused.
                return stored.stream().map(BountyClaim::getOperationId).toList().equals(operations)
                    ? new ClaimStart(true, Optional.of(bounty), stored) : ClaimStart.REFUSED;
            }
            if (bounty.getStatus() != BountyStatus.ACTIVE) {
                return ClaimStart.REFUSED;
            }
            // compareTo ignores scale, so 10.0 and 10.00 match, where equals would refuse them.
            final BigDecimal total = payouts.stream().map(ClaimPayout::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (total.compareTo(bounty.getAmount()) != 0) {
                // A mismatch throws instead of refusing. That rolls back the transaction, and
                // Durable does not retry it because it is not a version loss.
                throw new IllegalArgumentException("Payouts " + total + " do not add up to bounty " + bountyId);
            }
            bounty.setStatus(BountyStatus.CLAIM_PENDING);
            // Written before the claims: their foreign keys would share-lock the row and deadlock a rival on MariaDB.
            session.flush();
            // Each claim carries its own operation, reservation and outbox ids from its payout.
            final List<BountyClaim> claims = payouts.stream()
                .map(payout -> new BountyClaim(bounty, payout.hunter(), payout.amount(), payout.operationId(),
                    payout.reservationId(), payout.outboxId(), payout.itemsData()))
                .toList();
            claims.forEach(session::persist);
            return new ClaimStart(true, Optional.of(bounty), claims);
        });
    }

    /**
     * Closes a claim-pending bounty as {@link BountyStatus#CLAIMED} once every claim is paid.
     *
     * @param bountyId bounty id
     * @return whether the bounty is claimed
     */
    public boolean finishClaimIfPaid(final long bountyId) {
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            // A repeat after closing answers true. A missing bounty or any other status answers
            // false.
            if (bounty == null || bounty.getStatus() != BountyStatus.CLAIM_PENDING) {
                return bounty != null && bounty.getStatus() == BountyStatus.CLAIMED;
            }
            // Every status other than PAID counts as unpaid. A bounty without claims counts zero
            // and closes.
            final long unpaid = session.createSelectionQuery(
                    "select count(*) from BountyClaim where bounty.id = :bounty and payoutStatus <> :paid", Long.class)
                .setParameter("bounty", bountyId)
                .setParameter("paid", BountyClaim.PayoutStatus.PAID)
                .getSingleResult();
            if (unpaid > 0) {
                return false;
            }
            bounty.setStatus(BountyStatus.CLAIMED);
            bounty.setResolvedAt(LocalDateTime.now());
            return true;
        });
    }

    /**
     * Parks an active bounty for its issuer's refund: the refund operation becomes COMPENSATING (owner SOURCE).
     *
     * @param bountyId bounty id
     * @param expired whether it expired (else it was cancelled)
     * @return the refund-pending bounty, empty when it is not active
     */
    public @NotNull Optional<Bounty> beginRefund(final long bountyId, final boolean expired) {
        // The target is fixed outside the transaction, so a retried attempt decides the same way.
        final BountyStatus target = expired ? BountyStatus.EXPIRE_REFUND_PENDING : BountyStatus.CANCEL_REFUND_PENDING;
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            // A repeat of the same kind answers present without touching the refund operation. A
            // missing bounty answers empty.
            if (bounty == null || bounty.getStatus() == target) {
                return Optional.ofNullable(bounty);
            }
            // A bounty already pending the other kind of refund, or one without a refund
            // operation, answers empty.
            if (bounty.getStatus() != BountyStatus.ACTIVE || bounty.getRefundOperation() == null) {
                return Optional.empty();
            }
            bounty.setStatus(target);
            bounty.getRefundOperation().moveTo(State.COMPENSATING, Outbox.READY, Owner.SOURCE);
            return Optional.of(bounty);
        });
    }

    /**
     * Takes the refund operation for this worker (outbox CLAIMED).
     *
     * @param bountyId bounty id
     * @param recoverClaimed whether to take over a refund another worker holds
     * @return the attempt, empty when no refund was begun
     */
    public @NotNull Optional<RefundAttempt> claimRefund(final long bountyId, final boolean recoverClaimed) {
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            final OperationEnvelope refund = bounty == null ? null : bounty.getRefundOperation();
            if (refund == null) {
                return Optional.empty();
            }
            final RefundAttempt.Status status = switch (refund.getState()) {
                case COMPENSATED -> RefundAttempt.Status.ALREADY_APPLIED;
                case RECONCILIATION_REQUIRED -> RefundAttempt.Status.RECONCILIATION_REQUIRED;
                // Unlike delivery, busy is decided by the outbox. A COMPENSATING refund still
                // READY is always claimed, and one CLAIMED is taken over only with recoverClaimed.
                case COMPENSATING -> refund.getOutboxState() == Outbox.CLAIMED && !recoverClaimed
                    ? RefundAttempt.Status.BUSY : RefundAttempt.Status.CLAIMED;
                // A refund that was never begun is in none of these states and answers empty.
                default -> null;
            };
            if (status == null) {
                return Optional.empty();
            }
            if (status == RefundAttempt.Status.CLAIMED) {
                refund.moveTo(State.COMPENSATING, Outbox.CLAIMED, Owner.SOURCE);
            }
            // The refund returns chargedAmount, the sum withdrawn at funding, not the bounty
            // amount.
            return Optional.of(new RefundAttempt(status, bountyId, refund.getOperationUuid(), bounty.getIssuerUuid(),
                bounty.getCurrency(), bounty.getChargedAmount(), bounty.getItemsData()));
        });
    }

    /**
     * Records the refund as delivered: COMPENSATED, and the bounty {@link BountyStatus#CANCELLED} or
     * {@link BountyStatus#EXPIRED}.
     *
     * @param bountyId bounty id
     * @param operationUuid the refund operation id
     * @return the closed bounty, empty when the refund was not held
     */
    public @NotNull Optional<Bounty> completeRefund(final long bountyId, final @NotNull UUID operationUuid) {
        return Durable.transition(this.factory, session -> {
            // Passing COMPENSATED as the done state lets a repeat after completion get the closed
            // bounty back.
            final Bounty bounty = heldRefund(session.find(Bounty.class, bountyId), operationUuid, State.COMPENSATED);
            if (bounty == null) {
                return Optional.empty();
            }
            // Only the first completion changes anything. An EXPIRE_REFUND_PENDING bounty becomes
            // EXPIRED, and any other becomes CANCELLED.
            if (bounty.getRefundOperation().getState() != State.COMPENSATED) {
                bounty.getRefundOperation().moveTo(State.COMPENSATED, Outbox.ACKNOWLEDGED, Owner.SOURCE);
                bounty.setStatus(bounty.getStatus() == BountyStatus.EXPIRE_REFUND_PENDING
                    ? BountyStatus.EXPIRED : BountyStatus.CANCELLED);
                bounty.setResolvedAt(LocalDateTime.now());
            }
            return Optional.of(bounty);
        });
    }

    /**
     * Hands a held refund back for a later attempt (outbox READY).
     *
     * @param bountyId bounty id
     * @param operationUuid the refund operation id
     * @return whether it was released
     */
    public boolean releaseRefund(final long bountyId, final @NotNull UUID operationUuid) {
        return Durable.transition(this.factory, session -> {
            // With no done state, only a held refund counts, so a completed or parked refund is
            // never released.
            final Bounty bounty = heldRefund(session.find(Bounty.class, bountyId), operationUuid, null);
            if (bounty != null) {
                bounty.getRefundOperation().moveTo(State.COMPENSATING, Outbox.READY, Owner.SOURCE);
            }
            return bounty != null;
        });
    }

    /**
     * Parks the refund for an operator (RECONCILIATION_REQUIRED, owner RECONCILER) with the reason.
     *
     * @param bountyId bounty id
     * @param operationUuid the refund operation id
     * @param reason why
     * @return whether it is parked
     */
    public boolean markRefundReconciliation(final long bountyId, final @NotNull UUID operationUuid,
                                            final @NotNull String reason) {
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            final OperationEnvelope refund = bounty == null ? null : bounty.getRefundOperation();
            // The operation id must match, so a caller holding a different refund id is refused.
            if (refund == null || !refund.getOperationUuid().equals(operationUuid)) {
                return false;
            }
            // A COMPENSATING refund is parked whether held or not. A repeat answers true and keeps
            // the first reason.
            if (refund.getState() == State.COMPENSATING) {
                refund.moveTo(State.RECONCILIATION_REQUIRED, refund.getOutboxState(), Owner.RECONCILER);
                bounty.setRefundReconciliationReason(Durable.reason(reason));
            }
            return refund.getState() == State.RECONCILIATION_REQUIRED;
        });
    }

    /**
     * Expires an active bounty without refunding the issuer.
     *
     * @param bountyId bounty id
     * @return the expired bounty, empty when it was not active
     */
    public @NotNull Optional<Bounty> expireWithoutRefund(final long bountyId) {
        return Durable.transition(this.factory, session -> {
            final Bounty bounty = session.find(Bounty.class, bountyId);
            // Only an ACTIVE bounty expires here. A repeat finds EXPIRED and answers present.
            if (bounty != null && bounty.getStatus() == BountyStatus.ACTIVE) {
                bounty.setStatus(BountyStatus.EXPIRED);
                bounty.setResolvedAt(LocalDateTime.now());
                return Optional.of(bounty);
            }
            // A bounty that expired through a completed refund also answers present here.
            return Optional.ofNullable(bounty).filter(found -> found.getStatus() == BountyStatus.EXPIRED);
        });
    }

    /**
     * Saves a changed bounty; fails when the row changed since it was read.
     *
     * @param bounty bounty read earlier
     * @return future of the saved bounty
     */
    public @NotNull CompletableFuture<Bounty> updateAsync(final @NotNull Bounty bounty) {
        // This write does not go through Durable, so a version conflict is not retried and the
        // future fails with it.
        return CompletableFuture.supplyAsync(() -> this.factory.fromTransaction(session -> session.merge(bounty)),
            this.executor);
    }

    /**
     * @param issuer paying player
     * @return future of every bounty the player placed
     */
    public @NotNull CompletableFuture<List<Bounty>> findByIssuerAsync(final @NotNull UUID issuer) {
        return list("from Bounty where issuerUuid = :value order by id", issuer);
    }

    /**
     * @param target bountied player
     * @return future of the oldest active bounty on the player
     */
    public @NotNull CompletableFuture<Optional<Bounty>> findActiveByTargetAsync(final @NotNull UUID target) {
        // The oldest bounty is the one with the smallest id. All matches are loaded before the
        // first one is taken.
        return list("from Bounty where targetUuid = :value and status = ACTIVE order by id", target)
            .thenApply(found -> found.stream().findFirst());
    }

    /** @return future of every active bounty */
    public @NotNull CompletableFuture<List<Bounty>> findActiveAsync() {
        return findByStatusAsync(BountyStatus.ACTIVE);
    }

    /**
     * @param status lifecycle status
     * @return future of every bounty in it
     */
    public @NotNull CompletableFuture<List<Bounty>> findByStatusAsync(final @NotNull BountyStatus status) {
        return list("from Bounty where status = :value order by id", status);
    }

    /** @return future of every bounty */
    public @NotNull CompletableFuture<List<Bounty>> findAllAsync() {
        return list("from Bounty order by id", null);
    }

    private @NotNull CompletableFuture<List<Bounty>> list(final @NotNull String query, final @Nullable Object value) {
        return CompletableFuture.supplyAsync(() -> this.factory.fromSession(session -> {
            final SelectionQuery<Bounty> selection = session.createSelectionQuery(query, Bounty.class);
            // A null value means no parameter is bound. This helper cannot run a query whose
            // parameter value is null.
            return (value == null ? selection : selection.setParameter("value", value)).getResultList();
        }), this.executor);
    }

    /** The bounty when its refund {@code operation} is held (COMPENSATING, CLAIMED) or already in {@code done}. */
    private static @Nullable Bounty heldRefund(final @Nullable Bounty bounty, final @NotNull UUID operation,
                                               final @Nullable State done) {
        final OperationEnvelope refund = bounty == null ? null : bounty.getRefundOperation();
        if (refund == null || !refund.getOperationUuid().equals(operation)) {
            return null;
        }
        final boolean held = refund.getState() == State.COMPENSATING && refund.getOutboxState() == Outbox.CLAIMED;
        // This reads as held || (state == done). With a null done, only a held refund passes.
        return held || refund.getState() == done ? bounty : null;
    }

    /**
     * One hunter's share of a claim, with the ids of its delivery operation.
     *
     * @param hunter paid hunter
     * @param amount exact share
     * @param operationId idempotency key of the deposit
     * @param reservationId reservation id
     * @param outboxId outbox id
     * @param itemsData item reward it delivers, null for none
     */
    public record ClaimPayout(@NotNull UUID hunter, @NotNull BigDecimal amount, @NotNull UUID operationId,
                              @NotNull UUID reservationId, @NotNull UUID outboxId, @Nullable String itemsData) {
    }

    /**
     * Answer of {@link #beginClaim}.
     *
     * @param started whether the given payouts are the bounty's claim set
     * @param bounty the claim-pending bounty when started
     * @param claims its stored claims when started
     */
    public record ClaimStart(boolean started, @NotNull Optional<Bounty> bounty, @NotNull List<BountyClaim> claims) {

        /**
         * One shared refusal. Its List.of claims list cannot be modified.
         */
        private static final ClaimStart REFUSED = new ClaimStart(false, Optional.empty(), List.of());
    }

    /**
     * Answer of {@link #claimRefund}.
     *
     * @param status what the caller may do
     * @param bountyId bounty id
     * @param operationUuid refund operation id (the provider's idempotency key)
     * @param issuerUuid refunded player
     * @param currency currency identifier
     * @param amount amount withdrawn at funding
     * @param itemsData item reward to return, null for none
     */
    public record RefundAttempt(@NotNull Status status, long bountyId, @NotNull UUID operationUuid,
                                @NotNull UUID issuerUuid, @NotNull String currency, @NotNull BigDecimal amount,
                                @Nullable String itemsData) {

        /** What the caller may do with the refund. */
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
