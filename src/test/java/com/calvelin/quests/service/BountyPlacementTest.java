/*
 * Tests placing bounties: the gross charge, net amount after tax, stored row, expiry and items,
 * and the refusals that move no money. It also covers currency and provider checks, self-target
 * permissions, the per-issuer cap with its statuses, and replay of a funding charge whose reply
 * was lost. A test builds players through the support base, funds the issuer and places a bounty.
 * It then checks the status, balances and rows, switching config or economy mode as it goes. The
 * last test checks BountyConfig's tax rounding and load validation directly.
 */
package com.calvelin.quests.service;

import com.calvelin.quests.bounty.BountyConfig;
import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.machine.MachineStorageCodec;
import com.calvelin.quests.service.BountyService.PlaceResult.Status;

import de.selrelin.economy.api.CurrencySnapshot;
import de.selrelin.economy.api.EconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;
import de.selrelin.economy.api.MoneyPolicy;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubhost.StubPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B1: placing bounties, and the tax, range and cap rules. */
class BountyPlacementTest extends BountyTestSupport {

    @Test
    void placeChargesGrossOnceAndActivatesNetAfterTax() {
        // A tax of 0.1 on 100 charges the full 100 and activates 90; the issuer drops from 500 to
        // 400.00.
        this.service.reloadConfig(config(Map.of("tax-rate", 0.1)));
        final StubPlayer issuer = player("issuer");
        final StubPlayer target = player("target");
        give(issuer, "500");

        final BountyService.PlaceResult placed = place(target, issuer, "100", new ItemStack(Material.DIAMOND, 2));

        assertEquals(Status.SUCCESS, placed.status());
        assertMoney("90", placed.bounty().amount());
        assertMoney("400.00", balance(issuer));
        final Bounty row = row(placed.bounty().id());
        assertEquals(BountyStatus.ACTIVE, row.getStatus());
        // The row stores the gross charge of 100, while the bounty carries the net 90.
        assertMoney("100", row.getChargedAmount());
        assertTrue(row.getExpiresAt().isAfter(LocalDateTime.now().plusHours(71)));
        // The stored item data decodes back to the stack of 2 diamonds.
        assertEquals(2, MachineStorageCodec.decode(row.getItemsData(), 0)[0].getAmount());
        assertTrue(target.messages().stream().anyMatch(text ->
            text.contains(issuer.getName() + " placed a bounty of 90 coins on " + target.getName())));
    }

    @Test
    void refusalsMoveNoMoney() {
        final StubPlayer issuer = player("issuer");
        final StubPlayer target = player("target");
        give(issuer, "1000");

        assertEquals(Status.SELF_TARGET, place(issuer, issuer, "100").status());
        // With a minimum of 10, 9.99 is too low and 1000000.01 is too high; the refusal reports
        // the minimum of 10.
        assertEquals(Status.OUT_OF_RANGE, place(target, issuer, "9.99").status());
        final BountyService.PlaceResult tooHigh = place(target, issuer, "1000000.01");
        assertEquals(Status.OUT_OF_RANGE, tooHigh.status());
        assertMoney("10", tooHigh.minAmount());
        // Zero gets INVALID_AMOUNT rather than OUT_OF_RANGE.
        assertEquals(Status.INVALID_AMOUNT, place(target, issuer, "0").status());
        // Item data that cannot be read gives ERROR.
        assertEquals(Status.ERROR, get(this.service.placeWithItemsAsync(target.getUniqueId(), issuer.getUniqueId(),
            COINS, BigDecimal.TEN, "not item data")).status());
        // gems is not yet in the configured currencies.
        assertEquals(Status.UNSUPPORTED_CURRENCY, get(this.service.placeAsync(target.getUniqueId(),
            issuer.getUniqueId(), "gems", BigDecimal.TEN)).status());

        // Supported by config, but unknown to the provider, answered under another identifier, or no provider.
        this.service.reloadConfig(config(Map.of("currencies", List.of(COINS, "gems"))));
        // gems is now configured but unknown to the provider.
        assertEquals(Status.PROVIDER_UNAVAILABLE, get(this.service.placeAsync(target.getUniqueId(),
            issuer.getUniqueId(), "gems", BigDecimal.TEN)).status());
        // Every call is answered with a currency named "other", so the lookup for coins returns
        // the wrong identifier.
        final EconomyProvider renaming = (EconomyProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {EconomyProvider.class},
            (proxy, method, args) -> Optional.of(new CurrencySnapshot("other", new MoneyPolicy(2, RoundingMode.DOWN))));
        JExEconomyAPI.register(renaming);
        assertEquals(Status.PROVIDER_UNAVAILABLE, place(target, issuer, "100").status());
        JExEconomyAPI.unregister();
        // With no provider registered at all, placing also reports PROVIDER_UNAVAILABLE.
        assertEquals(Status.PROVIDER_UNAVAILABLE, place(target, issuer, "100").status());
        // The support provider is put back for the rest of this test and later ones.
        JExEconomyAPI.register(this.provider);

        this.service.reloadConfig(config(Map.of("enabled", false)));
        assertEquals(Status.DISABLED, place(target, issuer, "100").status());

        // After every refusal the balance is still 1000.00 and no row exists.
        assertMoney("1000.00", balance(issuer));
        assertTrue(rows().isEmpty());
    }

    @Test
    void selfTargetAllowedByConfigBypassOrOp() {
        final StubPlayer issuer = player("issuer");
        give(issuer, "1000");
        // The bypass permission, op status, or allow-self-target in config each allow a player to
        // target themself.
        issuer.addPermission("raindropquests.bounty.bypass");
        assertEquals(Status.SUCCESS, place(issuer, issuer, "100").status());
        final StubPlayer op = player("op");
        give(op, "1000");
        op.setOp(true);
        assertEquals(Status.SUCCESS, place(op, op, "100").status());
        final StubPlayer plain = player("plain");
        give(plain, "1000");
        this.service.reloadConfig(config(Map.of("allow-self-target", true)));
        assertEquals(Status.SUCCESS, place(plain, plain, "100").status());
    }

    @Test
    void capCountsEveryOpenStatus() {
        this.service.reloadConfig(config(Map.of("max-active-per-issuer", 2)));
        final StubPlayer issuer = player("issuer");
        final StubPlayer target = player("target");
        // 250 covers the first 100, but the 200 that follows cannot be paid.
        give(issuer, "250");
        final BountyService.PlaceResult first = place(target, issuer, "100");
        assertEquals(Status.SUCCESS, first.status());
        assertEquals(Status.INSUFFICIENT, place(target, issuer, "200").status()); // CHARGE_FAILED is not open
        this.economy.mode = FlakyEconomy.Mode.FAIL;
        assertEquals(Status.ERROR, place(target, issuer, "100").status()); // stays FUNDING, which is open
        this.economy.mode = FlakyEconomy.Mode.PASS;
        final BountyService.PlaceResult capped = place(target, issuer, "100");
        // The ACTIVE and FUNDING rows make two open bounties, reaching the cap of 2, which the
        // result reports.
        assertEquals(Status.CAP_REACHED, capped.status());
        assertEquals(2, capped.cap());

        // The refund frees a slot; with the bypass permission, the next placement succeeds above
        // the cap.
        assertEquals(BountyService.RefundResult.Outcome.REFUNDED, get(this.service.cancelAsync(target.getUniqueId())).outcome());
        assertEquals(Status.SUCCESS, place(target, issuer, "100").status());
        issuer.addPermission("raindropquests.bounty.bypass");
        assertEquals(Status.SUCCESS, place(target, issuer, "50").status());
    }

    @Test
    void fundingReplayUsesTheSameOperation() {
        final StubPlayer issuer = player("issuer");
        final StubPlayer target = player("target");
        give(issuer, "500");
        this.economy.mode = FlakyEconomy.Mode.LOSE_REPLY;
        // The charge goes through but its reply is lost, so placing reports ERROR; a rejecting
        // retry leaves the row in FUNDING with 400.00 left.
        assertEquals(Status.ERROR, place(target, issuer, "100").status());
        this.economy.mode = FlakyEconomy.Mode.REJECT;
        assertEquals(0, get(this.service.retryPendingFinancialOperationsAsync()));
        assertEquals(BountyStatus.FUNDING, rows().get(0).getStatus());
        assertMoney("400.00", balance(issuer));

        this.economy.mode = FlakyEconomy.Mode.PASS;
        // Recovery activates the row without charging again: the balance stays at 400.00, and a
        // second pass finds nothing.
        assertEquals(1, get(this.service.recoverPendingFinancialOperationsAsync()));
        assertEquals(BountyStatus.ACTIVE, rows().get(0).getStatus());
        assertEquals(0, get(this.service.recoverPendingFinancialOperationsAsync()));
        assertMoney("400.00", balance(issuer));
    }

    @Test
    void configRules() {
        final BountyConfig taxed = config(Map.of("tax-rate", 0.15));
        // Tax 0.15 on 10.99 is 1.6485, and the policy rounds the tax: DOWN gives 1.64 and a net of
        // 9.35, while HALF_UP gives 1.65 and 9.34.
        assertEquals(new BigDecimal("9.35"), taxed.applyTax(new BigDecimal("10.99"), new MoneyPolicy(2, RoundingMode.DOWN)));
        assertEquals(new BigDecimal("9.34"), taxed.applyTax(new BigDecimal("10.99"), new MoneyPolicy(2, RoundingMode.HALF_UP)));
        // A tax rate of 1, a minimum of 5000000, the claim mode FIRST_HIT and a null source are
        // all rejected.
        assertThrows(IllegalArgumentException.class, () -> config(Map.of("tax-rate", 1)));
        assertThrows(IllegalArgumentException.class, () -> config(Map.of("min-amount", 5000000)));
        assertThrows(IllegalArgumentException.class, () -> config(Map.of("claim-mode", "FIRST_HIT")));
        assertThrows(IllegalArgumentException.class, () -> BountyConfig.load(null));
    }
}
