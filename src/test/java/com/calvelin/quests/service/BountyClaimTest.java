/*
 * Tests paying out bounties when their target dies, built on the support base's service, economy,
 * players and row lookups. A test funds the issuer, places a bounty on the target, and then
 * resolves the target's death with a chosen killer through kill. It then checks the outcome,
 * payout shares, balances, items, stored status and messages. Switching the economy's mode drives
 * the pending, retry, recovery and reconciliation branches. The last test checks the damage
 * tracker on its own.
 */
package com.calvelin.quests.service;

import com.calvelin.quests.api.event.BountyClaimedEvent;
import com.calvelin.quests.bounty.BountyDamageTracker;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.service.BountyService.Payout;
import com.calvelin.quests.service.BountyService.ResolveResult.Outcome;

import de.selrelin.economy.api.MoneyPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubhost.StubPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B2: claiming on death per claim mode, and the payout branches. */
class BountyClaimTest extends BountyTestSupport {

    /**
     * JUnit builds a new instance per test, so each test gets a fresh issuer and target.
     */
    private final StubPlayer issuer = player("issuer");
    private final StubPlayer target = player("target");

    private BountyService.ResolveResult kill(final Player killer) {
        // Blocks on the death resolution for the target at its current location, with the given
        // killer.
        return get(this.service.resolveDeathAsync(this.target.getUniqueId(), killer.getUniqueId(), this.target.getLocation()));
    }

    private long placeOnTarget(final String amount, final ItemStack... items) {
        // The issuer is given exactly the bounty amount before placing, and the new bounty's id is
        // returned.
        give(this.issuer, amount);
        return place(this.target, this.issuer, amount, items).bounty().id();
    }

    private static List<String> shares(final BountyService.ResolveResult result) {
        // Trailing zeros are stripped so amounts compare as plain text, e.g. 10.00 becomes "10".
        return result.payouts().stream().map(payout -> payout.amount().stripTrailingZeros().toPlainString()).toList();
    }

    @Test
    void deathPaysKillerOnceWithItemsThenFiresEventAndAnnounces() {
        final List<BountyClaimedEvent> events = new CopyOnWriteArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onClaim(final BountyClaimedEvent event) {
                events.add(event);
            }
        }, plugin);
        final StubPlayer hunter = player("hunter");
        final long id = placeOnTarget("100", new ItemStack(Material.DIAMOND, 3));

        final BountyService.ResolveResult result = kill(hunter);

        assertEquals(Outcome.CLAIMED, result.outcome());
        // Exactly one payout to the hunter; the amount is taken from the result, so this checks
        // recipient and count.
        assertEquals(List.of(new Payout(hunter.getUniqueId(), result.payouts().get(0).amount())), result.payouts());
        assertMoney("100", balance(hunter));
        assertEquals(3, count(hunter, Material.DIAMOND));
        assertEquals(BountyStatus.CLAIMED, row(id).getStatus());
        // Polled, because the event may fire after the result has already come back.
        awaitTrue(() -> events.size() == 1);
        assertEquals(id, events.get(0).getBounty().id());
        assertEquals(hunter.getUniqueId(), events.get(0).getHunter());
        assertTrue(hunter.messages().stream().anyMatch(text -> text.contains(this.target.getName() + " was slain by " + hunter.getName())));

        // The bounty is already claimed, so a second claim finds nothing and pays nothing again.
        assertEquals(BountyService.ClaimResult.NOT_FOUND, get(this.service.claimAsync(this.target.getUniqueId(), hunter.getUniqueId())));
        assertMoney("100", balance(hunter));
        assertEquals(3, count(hunter, Material.DIAMOND));
    }

    @Test
    void nearbyClaimIsAnnouncedAroundTheKillNotTheIssuer() {
        // The service is rebuilt with NEARBY scope and a radius of 10.
        this.service = service(config(Map.of("announcement-scope", "NEARBY", "nearby-radius", 10)));
        final StubPlayer hunter = player("near");
        placeOnTarget("10");
        // The issuer is moved 100 along x, outside the radius of 10, so only the hunter, who stays
        // put, sees the message.
        this.issuer.teleport(this.target.getLocation().add(100, 0, 0));
        kill(hunter);
        assertTrue(hunter.messages().stream().anyMatch(text -> text.contains("was slain by")));
        assertTrue(this.issuer.messages().stream().noneMatch(text -> text.contains("was slain by")));
    }

    @Test
    void mostDamagePaysTopContributorElseKiller() {
        // MOST_DAMAGE: light deals 5 and heavy 4 + 4 = 8, so heavy is paid even though light made
        // the kill; light's NaN hit does not lift light above heavy.
        this.service = service(config(Map.of("claim-mode", "MOST_DAMAGE")));
        final StubPlayer light = player("light");
        final StubPlayer heavy = player("heavy");
        placeOnTarget("100");
        this.service.recordDamage(this.target.getUniqueId(), light.getUniqueId(), 5);
        this.service.recordDamage(this.target.getUniqueId(), heavy.getUniqueId(), 4);
        this.service.recordDamage(this.target.getUniqueId(), heavy.getUniqueId(), 4);
        this.service.recordDamage(this.target.getUniqueId(), light.getUniqueId(), Double.NaN);
        assertEquals(heavy.getUniqueId(), kill(light).payouts().get(0).hunter());

        placeOnTarget("100");
        // After heavy is forgotten, heavy's 8 no longer counts, so the payout goes to light; each
        // ends with one bounty of 100.
        this.service.recordDamage(this.target.getUniqueId(), heavy.getUniqueId(), 8);
        this.service.forgetHunter(heavy.getUniqueId());
        assertEquals(light.getUniqueId(), kill(light).payouts().get(0).hunter());
        assertMoney("100", balance(heavy));
        assertMoney("100", balance(light));
    }

    @Test
    void splitByDamageRoundsSharesAndGivesTheRemainderToTheLastHunter() {
        // Gems round UP at scale 2, unlike coins; both currencies are allowed for this service.
        this.provider.createCurrency("gems", new MoneyPolicy(2, RoundingMode.UP));
        this.service = service(config(Map.of("claim-mode", "SPLIT_BY_DAMAGE", "currencies", List.of(COINS, "gems"))));
        final StubPlayer a = player("a");
        final StubPlayer b = player("b");
        final StubPlayer c = player("c");
        final UUID victim = this.target.getUniqueId();

        placeOnTarget("10");
        List.of(a, b, c).forEach(hunter -> this.service.recordDamage(victim, hunter.getUniqueId(), 2));
        // Equal damage on 10: 10 / 3 gives 3.33 for the first two shares, and the last hunter
        // takes 10 − 6.66 = 3.34.
        assertEquals(List.of("3.33", "3.33", "3.34"), shares(kill(a)));
        assertMoney("3.34", balance(c));

        // A share that rounds to zero is dropped; the last hunter takes the remainder.
        placeOnTarget("10");
        // a's share is 10 × 0.0001 / 1000.0001, which rounds to zero and is dropped, so b alone is
        // paid even though c made the kill.
        this.service.recordDamage(victim, a.getUniqueId(), 0.0001);
        this.service.recordDamage(victim, b.getUniqueId(), 1000);
        final BountyService.ResolveResult tiny = kill(c);
        assertEquals(List.of("10"), shares(tiny));
        assertEquals(b.getUniqueId(), tiny.payouts().get(0).hunter());

        // Rounding up may not exceed the amount: the first share is capped and the empty remainder dropped.
        get(this.provider.depositExact(this.issuer, "gems", BigDecimal.TEN, UUID.randomUUID(), "test"));
        get(this.service.placeAsync(victim, this.issuer.getUniqueId(), "gems", BigDecimal.TEN));
        this.service.recordDamage(victim, a.getUniqueId(), 1000);
        this.service.recordDamage(victim, b.getUniqueId(), 0.0001);
        // a's raw share, just under 10, rounds up to the full 10, which leaves nothing for b.
        final BountyService.ResolveResult capped = kill(c);
        assertEquals(List.of("10"), shares(capped));
        assertEquals(a.getUniqueId(), capped.payouts().get(0).hunter());

        // Without tracked damage the killer takes everything.
        placeOnTarget("10");
        assertEquals(List.of(c.getUniqueId()), kill(c).payouts().stream().map(Payout::hunter).toList());
    }

    @Test
    void lostPayoutReplyStaysPendingAndRecoveryPaysOnce() {
        final StubPlayer hunter = player("hunter");
        final long id = placeOnTarget("100");
        // With the provider's reply lost, the claim stays pending and is not yet marked claimed.
        this.economy.mode = FlakyEconomy.Mode.LOSE_REPLY;
        assertEquals(Outcome.PAYOUT_PENDING, kill(hunter).outcome());
        assertEquals(BountyStatus.CLAIM_PENDING, row(id).getStatus());

        this.economy.mode = FlakyEconomy.Mode.PASS;
        // Recovery settles the one claim and a second pass finds none, so the hunter ends with
        // 100, not 200.
        assertEquals(1, get(this.service.recoverPendingFinancialOperationsAsync()));
        assertEquals(BountyStatus.CLAIMED, row(id).getStatus());
        assertEquals(0, get(this.service.recoverPendingFinancialOperationsAsync()));
        assertMoney("100", balance(hunter));
    }

    @Test
    void providerFailureRetriesAndRejectionParksForReconciliation() {
        final StubPlayer hunter = player("hunter");
        final long failed = placeOnTarget("100");
        this.economy.mode = FlakyEconomy.Mode.FAIL;
        // A provider failure leaves the claim pending; once the provider passes, the retry settles
        // it.
        assertEquals(BountyService.ClaimResult.PENDING, get(this.service.claimAsync(this.target.getUniqueId(), hunter.getUniqueId())));
        this.economy.mode = FlakyEconomy.Mode.PASS;
        assertEquals(1, get(this.service.retryPendingFinancialOperationsAsync()));
        assertEquals(BountyStatus.CLAIMED, row(failed).getStatus());

        final long rejected = placeOnTarget("50");
        this.economy.mode = FlakyEconomy.Mode.REJECT;
        // A rejected payout is not settled by recovery; its claim row is flagged for
        // reconciliation and is the only id in the snapshot.
        assertEquals(Outcome.PAYOUT_PENDING, kill(hunter).outcome());
        this.economy.mode = FlakyEconomy.Mode.PASS;
        assertEquals(0, get(this.service.recoverPendingFinancialOperationsAsync()));
        assertEquals(BountyStatus.CLAIM_PENDING, row(rejected).getStatus());
        final BountyClaim parked = claimRows().stream().filter(BountyClaim::isDeliveryReconciliationRequired).findFirst().orElseThrow();
        assertEquals(List.of(parked.getId()), get(this.service.reconciliationSnapshotAsync()).claimIds());
        // Only the first bounty of 100 reached the hunter; the rejected 50 did not.
        assertMoney("100", balance(hunter));
    }

    @Test
    void offlineItemRecipientIsPaidOnceAndGetsTheItemsOnJoin() {
        final StubPlayer hunter = player("hunter");
        final long id = placeOnTarget("100", new ItemStack(Material.DIAMOND, 3));
        server.removePlayer(hunter);
        // With the hunter offline, the claim stays pending and a general retry settles nothing.
        assertEquals(Outcome.PAYOUT_PENDING, kill(hunter).outcome());
        assertEquals(BountyStatus.CLAIM_PENDING, row(id).getStatus());
        assertEquals(0, get(this.service.retryPendingFinancialOperationsAsync()));

        server.addPlayer(hunter.getName());
        // The per-player retry after joining pays money and items once; a repeat call finds
        // nothing left.
        assertEquals(1, get(this.service.retryPendingForPlayerAsync(hunter.getUniqueId())));
        assertEquals(BountyStatus.CLAIMED, row(id).getStatus());
        assertEquals(3, count(hunter, Material.DIAMOND));
        assertMoney("100", balance(hunter));
        assertEquals(0, get(this.service.retryPendingForPlayerAsync(hunter.getUniqueId())));
    }

    @Test
    void damageTrackerKeepsOnlyTheWindow() throws InterruptedException {
        // The 150 ms sleep outlasts the window given as 100L, so the first hit of 3 ages out and
        // only the later 2 remains.
        final BountyDamageTracker tracker = new BountyDamageTracker(100L);
        final UUID victim = UUID.randomUUID();
        final UUID hunter = UUID.randomUUID();
        tracker.recordDamage(victim, hunter, 3);
        Thread.sleep(150L);
        tracker.recordDamage(victim, hunter, 2);
        assertEquals(List.of(new BountyDamageTracker.Contribution(hunter, 2)), tracker.snapshot(victim));
        tracker.clear(victim);
        // Clearing the victim removes all their contributions, so no top contributor is left.
        assertTrue(tracker.topContributor(victim).isEmpty());
    }
}
