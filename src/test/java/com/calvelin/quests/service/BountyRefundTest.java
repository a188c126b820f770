/*
 * Checks what happens to the issuer's stake when a bounty is cancelled or expires, using the real
 * service wired by BountyTestSupport. Each test funds one issuer and places bounties through the
 * service. It then switches FlakyEconomy's mode around one call, so that a refund or funding step
 * fails in a chosen way. Stored rows and the issuer's balance are read back, so each test checks
 * both the bounty status and that money moved exactly once.
 */
package com.calvelin.quests.service;

import com.calvelin.quests.bounty.BountyRecoveryScheduler;
import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.service.BountyService.RefundResult.Outcome;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubhost.StubPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B3–B5: cancel refunds, expiry, the recovery scheduler, login replays and item data migration. */
class BountyRefundTest extends BountyTestSupport {

    /**
     * Issuer for every bounty a test places; player() adds a counter to the name, so each test
     * instance gets its own online player.
     */
    private final StubPlayer issuer = player("issuer");

    /**
     * Places a bounty from the shared issuer and keeps only the new row's id; with no items the
     * item data sent is null.
     */
    private long placeOn(final StubPlayer target, final String amount, final ItemStack... items) {
        return place(target, this.issuer, amount, items).bounty().id();
    }

    /**
     * Cancels the bounty on target, blocks for the result and keeps only its outcome.
     */
    private Outcome cancel(final StubPlayer target) {
        return get(this.service.cancelAsync(target.getUniqueId())).outcome();
    }

    private void expireNow(final long id) {
        final Bounty bounty = row(id);
        // Back-dates expiry by one minute and writes the row straight to the repository, so the
        // next sweep or recovery pass finds it already due.
        bounty.setExpiresAt(LocalDateTime.now().minusMinutes(1));
        get(this.database.bounties().updateAsync(bounty));
    }

    @Test
    void cancelRefundsMoneyAndItemsOnce() {
        final StubPlayer target = player("target");
        give(this.issuer, "100");
        final long id = placeOn(target, "100", new ItemStack(Material.DIAMOND, 2));
        assertMoney("0", balance(this.issuer));

        assertEquals(Outcome.REFUNDED, cancel(target));
        assertEquals(BountyStatus.CANCELLED, row(id).getStatus());
        assertMoney("100", balance(this.issuer));
        assertEquals(2, count(this.issuer, Material.DIAMOND));
        // The second cancel finds no bounty, so the refund cannot be paid twice.
        assertEquals(Outcome.NOT_FOUND, cancel(target));
    }

    @Test
    void lostRefundReplyIsReplayedOnLoginWithoutPayingTwice() {
        final StubPlayer target = player("target");
        give(this.issuer, "100");
        final long id = placeOn(target, "100");
        // LOSE_REPLY lets the deposit land, then fails the future, so the service cannot tell the
        // refund happened and leaves the row pending.
        this.economy.mode = FlakyEconomy.Mode.LOSE_REPLY;
        assertEquals(Outcome.PENDING, cancel(target));
        assertEquals(BountyStatus.CANCEL_REFUND_PENDING, row(id).getStatus());

        this.economy.mode = FlakyEconomy.Mode.PASS;
        // The replay completes one pending refund; the final balance of 100 shows it did not
        // deposit again after the lost reply.
        assertEquals(1, get(this.service.retryPendingForPlayerAsync(this.issuer.getUniqueId())));
        assertEquals(BountyStatus.CANCELLED, row(id).getStatus());
        assertEquals(0, get(this.service.retryPendingForPlayerAsync(this.issuer.getUniqueId())));
        assertMoney("100", balance(this.issuer));
    }

    @Test
    void rejectedRefundIsParkedForReconciliation() {
        final StubPlayer target = player("target");
        give(this.issuer, "100");
        final long id = placeOn(target, "100");
        // REJECT answers without calling the provider, so no money moves.
        this.economy.mode = FlakyEconomy.Mode.REJECT;
        assertEquals(Outcome.PENDING, cancel(target));
        this.economy.mode = FlakyEconomy.Mode.PASS;
        // After a rejection the recovery pass completes nothing and flags the row, which the
        // reconciliation snapshot then lists.
        assertEquals(0, get(this.service.recoverPendingFinancialOperationsAsync()));
        assertTrue(row(id).isRefundReconciliationRequired());
        assertEquals(List.of(id), get(this.service.reconciliationSnapshotAsync()).bountyIds());
        assertMoney("0", balance(this.issuer));
    }

    @Test
    void recoverySchedulerExpiresThenReplaysFundingAndRefunds() {
        final StubPlayer expiring = player("expiring");
        final StubPlayer funding = player("funding");
        final StubPlayer cancelled = player("cancelled");
        give(this.issuer, "300");
        final long expired = placeOn(expiring, "100");
        expireNow(expired);
        // LOSE_REPLY during placement takes the 100 but fails the reply, leaving this bounty
        // unconfirmed.
        this.economy.mode = FlakyEconomy.Mode.LOSE_REPLY;
        place(funding, this.issuer, "100");
        this.economy.mode = FlakyEconomy.Mode.PASS;
        final long refunded = placeOn(cancelled, "100");
        // FAIL never reaches the provider, so this cancel leaves the refund pending with no money
        // moved.
        this.economy.mode = FlakyEconomy.Mode.FAIL;
        assertEquals(Outcome.PENDING, cancel(cancelled));
        this.economy.mode = FlakyEconomy.Mode.PASS;
        // 300 funded minus three placements of 100 gives 0, the lost-reply withdrawal included.
        assertMoney("0", balance(this.issuer));

        final BountyRecoveryScheduler recovery = new BountyRecoveryScheduler(this.service, scheduler, LOGGER);
        recovery.start();
        try {
            // && binds tighter than ||, so this waits until no row is FUNDING or
            // CANCEL_REFUND_PENDING and the expiring target has no ACTIVE bounty.
            awaitTrue(() -> rows().stream().noneMatch(bounty -> bounty.getStatus() == BountyStatus.FUNDING
                || bounty.getStatus() == BountyStatus.CANCEL_REFUND_PENDING || bounty.getStatus() == BountyStatus.ACTIVE
                    && bounty.getTargetUuid().equals(expiring.getUniqueId())));
        } finally {
            // Stopped in finally, so a timed-out wait does not leave the scheduler running.
            recovery.stop();
        }
        assertEquals(BountyStatus.EXPIRED, row(expired).getStatus());
        assertEquals(BountyStatus.CANCELLED, row(refunded).getStatus());
        // The funding bounty becomes ACTIVE through the replay, not through a second withdrawal.
        assertEquals(BountyStatus.ACTIVE, get(this.database.bounties().findActiveByTargetAsync(funding.getUniqueId())).orElseThrow().getStatus());
        // 0 plus the expiry refund of 100 and the cancel refund of 100 gives 200; a repeated
        // funding withdrawal would lower it.
        assertMoney("200", balance(this.issuer));
    }

    @Test
    void expiryWithoutRefundKeepsTheMoney() {
        // Swaps in the shipped bounty section with only refund-on-expire turned off.
        this.service.reloadConfig(config(Map.of("refund-on-expire", false)));
        give(this.issuer, "100");
        final long id = placeOn(player("target"), "100");
        expireNow(id);
        assertEquals(1, get(this.service.sweepExpirationsAsync()));
        assertEquals(BountyStatus.EXPIRED, row(id).getStatus());
        assertMoney("0", balance(this.issuer));

        // config() starts again from the shipped section, so refund-on-expire is no longer
        // overridden here.
        this.service.reloadConfig(config(Map.of("expiration-hours", 0)));
        assertEquals(0, get(this.service.sweepExpirationsAsync()));
    }

    @Test
    void decodeItemRewardsRewritesNonCanonicalData() {
        give(this.issuer, "100");
        final long id = placeOn(player("target"), "100", new ItemStack(Material.DIAMOND, 4));
        final Bounty bounty = row(id);
        final String canonical = bounty.getItemsData();
        // A newline after the eighth character keeps the data readable but no longer equal to what
        // the service wrote.
        bounty.setItemsData(canonical.substring(0, 8) + "\n" + canonical.substring(8));
        get(this.database.bounties().updateAsync(bounty));

        final ItemStack[] items = this.service.decodeItemRewards(row(id));
        assertEquals(4, items[0].getAmount());
        // The rewrite to the canonical form lands after decodeItemRewards returns, so the row is
        // polled for it.
        awaitTrue(() -> canonical.equals(row(id).getItemsData()));

        final Bounty broken = row(id);
        broken.setItemsData("garbage");
        // Unreadable item data decodes to an empty array instead of throwing.
        assertEquals(0, this.service.decodeItemRewards(broken).length);
    }
}
