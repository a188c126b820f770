/*
 * Drives the bounty and claim repositories directly on one database from Db.h2 in the temp folder,
 * shared by every test. active() creates and funds a bounty, payout() builds claim payouts, and
 * each test walks a claim, refund or expiry path, repeating steps to show that repeats are
 * idempotent and that held operations are exclusive. Because rows persist across tests, some
 * lookups take the last match or filter by a fresh target or hunter.
 */
package com.calvelin.quests.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.database.entity.OperationEnvelope.Outbox;
import com.calvelin.quests.database.entity.OperationEnvelope.State;
import com.calvelin.quests.database.migration.RdqSchemaMigrator;
import com.calvelin.quests.database.repository.BountyClaimRepository;
import com.calvelin.quests.database.repository.BountyClaimRepository.DeliveryAttempt;
import com.calvelin.quests.database.repository.BountyRepository;
import com.calvelin.quests.database.repository.BountyRepository.ClaimPayout;
import com.calvelin.quests.database.repository.BountyRepository.RefundAttempt;

import jakarta.persistence.OptimisticLockException;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P2: bounties walked through funding, claim and refund, and the branches of each durable transition. */
class BountyRepositoryTest {

    @TempDir
    static Path folder;
    private static Properties properties;
    private static RdqDatabase database;
    private static BountyRepository bounties;
    private static BountyClaimRepository claims;

    @BeforeAll
    static void start() {
        // Connection properties are kept so the per-test check can prepare the migrator against
        // the same database.
        properties = Db.h2(folder);
        database = RdqDatabase.start(properties);
        bounties = database.bounties();
        claims = database.claims();
    }

    @AfterAll
    static void stop() {
        database.close();
    }

    /** Every row left behind must pass the migrator's validation at the next start. */
    @AfterEach
    void rowsStayValid() {
        RdqSchemaMigrator.prepare(properties);
    }

    @Test
    void fundingThenClaimThenPaid() {
        final Bounty bounty = active("10.00");
        final ClaimPayout first = payout("6.00");
        final ClaimPayout second = payout("4.00");
        // The two payouts, 6.00 and 4.00, split the 10.00 bounty exactly; the claim moves it to
        // CLAIM_PENDING.
        final BountyRepository.ClaimStart start = bounties.beginClaim(bounty.getId(), List.of(first, second));
        assertTrue(start.started());
        assertEquals(BountyStatus.CLAIM_PENDING, start.bounty().orElseThrow().getStatus());
        // A second begin with the same payouts returns the existing two claims instead of adding
        // more.
        assertEquals(2, bounties.beginClaim(bounty.getId(), List.of(first, second)).claims().size());
        for (final ClaimPayout payout : List.of(first, second)) {
            // false asks for the delivery without taking over a held one; each returns the
            // payout's amount and the funded currency.
            final DeliveryAttempt attempt = claims.claimDelivery(payout.operationId(), false).orElseThrow();
            assertEquals(DeliveryAttempt.Status.CLAIMED, attempt.status());
            assertEquals(0, payout.amount().compareTo(attempt.amount()));
            assertEquals("coins", attempt.fundedCurrency());
            // Checked before each completion: the bounty is not finished while any payout is
            // unpaid, even after the first one is done.
            assertFalse(bounties.finishClaimIfPaid(bounty.getId()));
            assertTrue(claims.completeDelivery(payout.operationId()));
        }
        // Both deliveries are now complete, so the bounty moves to CLAIMED and the first hunter's
        // claim shows an acknowledged outbox.
        assertTrue(bounties.finishClaimIfPaid(bounty.getId()));
        assertEquals(BountyStatus.CLAIMED, bounties.findByIssuerAsync(bounty.getIssuerUuid()).join().getFirst().getStatus());
        final BountyClaim paid = claims.findByKillerAsync(first.hunter()).join().getFirst();
        assertEquals(BountyClaim.PayoutStatus.PAID, paid.getPayoutStatus());
        assertEquals(Outbox.ACKNOWLEDGED, paid.getDeliveryOperation().getOutboxState());
        assertFalse(paid.getDeliveryOperation().requiresOutboxReplay());
        // Repeats answer as done and move nothing.
        assertTrue(claims.completeDelivery(first.operationId()));
        assertTrue(bounties.finishClaimIfPaid(bounty.getId()));
        // Even with takeover, an applied delivery answers ALREADY_APPLIED, and a claimed bounty
        // refuses a new claim.
        assertEquals(DeliveryAttempt.Status.ALREADY_APPLIED, claims.claimDelivery(first.operationId(), true).orElseThrow().status());
        assertFalse(bounties.beginClaim(bounty.getId(), List.of(payout("10.00"))).started());
        assertTrue(claims.findPendingByBountyAsync(bounty).join().isEmpty());
    }

    @Test
    void fundingThenRefund() {
        final Bounty bounty = active("5.00");
        // false leads to a cancelled bounty; with true, as in the held-operations test, the refund
        // ends in EXPIRED.
        assertEquals(BountyStatus.CANCEL_REFUND_PENDING, bounties.beginRefund(bounty.getId(), false).orElseThrow().getStatus());
        final RefundAttempt attempt = bounties.claimRefund(bounty.getId(), false).orElseThrow();
        assertEquals(RefundAttempt.Status.CLAIMED, attempt.status());
        assertEquals(bounty.getRefundOperationId(), attempt.operationUuid());
        // setScale(2) matters because BigDecimal equals compares scale too.
        assertEquals(new BigDecimal("6.00"), attempt.amount().setScale(2));
        final Bounty closed = bounties.completeRefund(bounty.getId(), attempt.operationUuid()).orElseThrow();
        assertEquals(BountyStatus.CANCELLED, closed.getStatus());
        assertEquals(State.COMPENSATED, closed.getRefundOperation().getState());
        // Completing again with the same operation still returns the bounty, while an unknown
        // operation id returns empty.
        assertTrue(bounties.completeRefund(bounty.getId(), attempt.operationUuid()).isPresent());
        assertEquals(RefundAttempt.Status.ALREADY_APPLIED, bounties.claimRefund(bounty.getId(), true).orElseThrow().status());
        assertTrue(bounties.completeRefund(bounty.getId(), UUID.randomUUID()).isEmpty());
    }

    @Test
    void heldOperationsAreBusyUntilReleasedOrTakenOver() {
        final Bounty bounty = active("3.00");
        final ClaimPayout payout = payout("3.00");
        bounties.beginClaim(bounty.getId(), List.of(payout));
        assertEquals(DeliveryAttempt.Status.CLAIMED, claims.claimDelivery(payout.operationId(), false).orElseThrow().status());
        // A held delivery answers BUSY to a plain claim and CLAIMED to a takeover.
        assertEquals(DeliveryAttempt.Status.BUSY, claims.claimDelivery(payout.operationId(), false).orElseThrow().status());
        assertEquals(DeliveryAttempt.Status.CLAIMED, claims.claimDelivery(payout.operationId(), true).orElseThrow().status());
        assertTrue(claims.releaseDelivery(payout.operationId()));
        // Release works once; afterwards nothing is held, and the released delivery is marked for
        // outbox replay.
        assertFalse(claims.releaseDelivery(payout.operationId()));
        assertTrue(claims.findByKillerAsync(payout.hunter()).join().getFirst().getDeliveryOperation().requiresOutboxReplay());
        assertEquals(DeliveryAttempt.Status.CLAIMED, claims.claimDelivery(payout.operationId(), false).orElseThrow().status());

        final Bounty refunded = active("3.00");
        bounties.beginRefund(refunded.getId(), true);
        final RefundAttempt held = bounties.claimRefund(refunded.getId(), false).orElseThrow();
        // Refunds follow the same hold rules, with release keyed by bounty id plus operation id.
        assertEquals(RefundAttempt.Status.BUSY, bounties.claimRefund(refunded.getId(), false).orElseThrow().status());
        assertEquals(RefundAttempt.Status.CLAIMED, bounties.claimRefund(refunded.getId(), true).orElseThrow().status());
        assertTrue(bounties.releaseRefund(refunded.getId(), held.operationUuid()));
        assertEquals(RefundAttempt.Status.CLAIMED, bounties.claimRefund(refunded.getId(), false).orElseThrow().status());
        // The refund began with true, so completing it leaves the bounty EXPIRED.
        assertEquals(BountyStatus.EXPIRED,
            bounties.completeRefund(refunded.getId(), held.operationUuid()).orElseThrow().getStatus());
    }

    @Test
    void reconciliationParksTheOperation() {
        final Bounty bounty = active("2.00");
        final ClaimPayout payout = payout("2.00");
        bounties.beginClaim(bounty.getId(), List.of(payout));
        claims.claimDelivery(payout.operationId(), false);
        // A 600 character reason is accepted.
        assertTrue(claims.markDeliveryReconciliation(payout.operationId(), "x".repeat(600)));
        assertEquals(DeliveryAttempt.Status.RECONCILIATION_REQUIRED,
            claims.claimDelivery(payout.operationId(), true).orElseThrow().status());
        // Once parked, the delivery cannot be completed and is not replayed from the outbox.
        assertFalse(claims.completeDelivery(payout.operationId()));
        final BountyClaim parked = claims.findAllAsync().join().getLast();
        assertTrue(parked.isDeliveryReconciliationRequired());
        assertFalse(parked.getDeliveryOperation().requiresOutboxReplay());

        final Bounty refunded = active("2.00");
        bounties.beginRefund(refunded.getId(), false);
        final RefundAttempt attempt = bounties.claimRefund(refunded.getId(), false).orElseThrow();
        // A parked refund keeps the bounty in CANCEL_REFUND_PENDING with the reconciliation flag
        // set.
        assertTrue(bounties.markRefundReconciliation(refunded.getId(), attempt.operationUuid(), "provider refused"));
        assertEquals(RefundAttempt.Status.RECONCILIATION_REQUIRED,
            bounties.claimRefund(refunded.getId(), true).orElseThrow().status());
        assertTrue(bounties.findByStatusAsync(BountyStatus.CANCEL_REFUND_PENDING).join().getLast()
            .isRefundReconciliationRequired());
    }

    @Test
    void expiryWithoutRefundAndRefusedTransitions() {
        final Bounty bounty = active("1.00");
        assertEquals(BountyStatus.EXPIRED, bounties.expireWithoutRefund(bounty.getId()).orElseThrow().getStatus());
        // Expiring twice still returns the bounty; after expiry no refund, refund claim or payout
        // claim is accepted and the target has no active bounty.
        assertTrue(bounties.expireWithoutRefund(bounty.getId()).isPresent());
        assertTrue(bounties.beginRefund(bounty.getId(), true).isEmpty());
        assertTrue(bounties.claimRefund(bounty.getId(), false).isEmpty());
        assertFalse(bounties.beginClaim(bounty.getId(), List.of(payout("1.00"))).started());
        assertTrue(bounties.findActiveByTargetAsync(bounty.getTargetUuid()).join().isEmpty());

        final Bounty failed = bounties.createFunding(Db.bounty("1.00"));
        // A failed charge marks the bounty CHARGE_FAILED, after which a successful finish is
        // refused.
        assertEquals(BountyStatus.CHARGE_FAILED, bounties.finishFunding(failed.getId(), false).orElseThrow().getStatus());
        assertTrue(bounties.finishFunding(failed.getId(), true).isEmpty());
        // A payout total of 0.99 against a 1.00 bounty is rejected, while 6.00 plus 4.00 against
        // 10.00 was accepted earlier.
        assertThrows(IllegalArgumentException.class, () -> bounties.beginClaim(active("1.00").getId(), List.of(payout("0.99"))));
    }

    @Test
    void versionGuardsStaleWrites() {
        final Bounty bounty = active("4.00");
        bounties.beginClaim(bounty.getId(), List.of(payout("4.00")));
        // The entity from active() predates the beginClaim write, so saving it fails with an
        // OptimisticLockException wrapped by the future's join.
        bounty.setItemsData("stale");
        final CompletionException stale = assertThrows(CompletionException.class, () -> bounties.updateAsync(bounty).join());
        assertTrue(stale.getCause() instanceof OptimisticLockException, stale.toString());
        // A freshly read bounty carries the current version and saves.
        final Bounty fresh = bounties.findActiveByTargetAsync(active("1.00").getTargetUuid()).join().orElseThrow();
        fresh.setItemsData("AAAA");
        assertTrue(bounties.updateAsync(fresh).join().hasItemRewards());
    }

    private static Bounty active(final String amount) {
        final Bounty funding = bounties.createFunding(Db.bounty(amount));
        assertEquals(BountyStatus.FUNDING, funding.getStatus());
        // Funding the same entity again returns the same id rather than a second bounty.
        assertEquals(funding.getId(), bounties.createFunding(funding).getId());
        return bounties.finishFunding(funding.getId(), true).orElseThrow();
    }

    private static ClaimPayout payout(final String amount) {
        // Random UUIDs in every id slot give each payout its own operation and hunter.
        return new ClaimPayout(UUID.randomUUID(), new BigDecimal(amount), UUID.randomUUID(),
            UUID.randomUUID(), UUID.randomUUID(), null);
    }
}
