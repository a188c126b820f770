// Stand-in for JExEconomy's per-currency money policy.
package de.selrelin.economy.api;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;

/**
 * Scale and rounding of a currency's amounts; amounts are exact, never silently rounded.
 *
 * @param scale fraction digits (0..8)
 * @param roundingMode rounding used by callers that divide amounts
 */
public record MoneyPolicy(int scale, @NotNull RoundingMode roundingMode) {

    /** Checks the scale range. */
    public MoneyPolicy {
        if (scale < 0 || scale > 8) {
            throw new IllegalArgumentException("Money scale must be 0..8: " + scale);
        }
    }

    /**
     * Requires a positive amount exact at this scale.
     *
     * @param amount amount
     * @return the amount at this scale
     * @throws IllegalArgumentException when not positive or finer than the scale
     */
    public @NotNull BigDecimal requirePositiveAmount(final @NotNull BigDecimal amount) {
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        return exact(amount);
    }

    /**
     * Requires a non-negative balance exact at this scale.
     *
     * @param balance balance
     * @return the balance at this scale
     * @throws IllegalArgumentException when negative or finer than the scale
     */
    public @NotNull BigDecimal requireBalance(final @NotNull BigDecimal balance) {
        if (balance.signum() < 0) {
            throw new IllegalArgumentException("Balance must not be negative");
        }
        return exact(balance);
    }

    /**
     * Adds two balances exactly.
     *
     * @param left first balance
     * @param right second balance
     * @return the sum at this scale
     */
    public @NotNull BigDecimal add(final @NotNull BigDecimal left, final @NotNull BigDecimal right) {
        return requireBalance(left.add(right));
    }

    private @NotNull BigDecimal exact(final @NotNull BigDecimal value) {
        try {
            return value.setScale(this.scale, RoundingMode.UNNECESSARY);
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException("Amount has more than " + this.scale + " fraction digits", exception);
        }
    }
}
