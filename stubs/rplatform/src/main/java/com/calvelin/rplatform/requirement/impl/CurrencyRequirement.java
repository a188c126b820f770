// Stand-in for the maker's platform library: a requirement on an economy balance.
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;

import de.selrelin.economy.api.EconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Compares the player's balance of a currency with an amount through the economy provider. */
public class CurrencyRequirement extends AbstractRequirement {

    private final double amount;
    private final @Nullable String currency;
    private final Comparator op;
    private final boolean consume;

    /**
     * Creates the requirement.
     *
     * @param amount required amount
     * @param currency currency identifier
     * @param op how the balance is compared with the amount
     * @param consume whether completing takes the amount (kept for the caller; not applied here)
     */
    public CurrencyRequirement(final double amount, final @Nullable String currency,
                               final @NotNull Comparator op, final boolean consume) {
        this.amount = amount;
        this.currency = currency;
        this.op = op;
        this.consume = consume;
    }

    /** @return required amount */
    public double getAmount() {
        return amount;
    }

    /** @return currency identifier */
    public @Nullable String getCurrency() {
        return currency;
    }

    /** @return comparison operator */
    public @NotNull Comparator getOp() {
        return op;
    }

    /** @return whether completing takes the amount */
    public boolean shouldConsume() {
        return consume;
    }

    /** Unmet without a provider, a known currency, a finite amount or an account; reads the balance and waits for it. */
    @Override
    public boolean isMet(final @NotNull Player player) {
        final EconomyProvider provider = JExEconomyAPI.get();
        if (provider == null || currency == null || !Double.isFinite(amount)
            || provider.getCurrency(currency).isEmpty()) {
            return false;
        }
        final BigDecimal balance = provider.getBalance(player, currency).join();
        return balance != null && op.test(balance.compareTo(BigDecimal.valueOf(amount)));
    }
}
