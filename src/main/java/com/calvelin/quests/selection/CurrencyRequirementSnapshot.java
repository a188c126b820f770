/*
 * Collects the currencies a requirement tree uses, reads the player's balances for them
 * asynchronously, then rebuilds the tree so that its currency leaves compare against those fixed
 * balances instead of querying the economy again. The intended order is currencies, then fetch
 * with that set, then evaluateWith on the fetched map. The rebuilt tree is a new object; leaves
 * that are not currency requirements are reused as they are. Composite and choice nodes are walked
 * recursively. Any other node type contributes no currencies and is returned unchanged.
 */
package com.calvelin.quests.selection;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;
import com.calvelin.rplatform.requirement.impl.ChoiceRequirement;
import com.calvelin.rplatform.requirement.impl.CompositeRequirement;
import com.calvelin.rplatform.requirement.impl.CurrencyRequirement;

import de.selrelin.economy.api.EconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Supplies the exact currency balances needed by a summarised requirement tree.
 *
 * <p>Collects the currency identifiers of the tree, reads their balances asynchronously, and
 * evaluates the tree against that snapshot.</p>
 */
final class CurrencyRequirementSnapshot {

    /**
     * Placeholder collected for a currency leaf whose currency is null, so the set never holds
     * null and the leaf still shows up as one entry.
     */
    private static final String UNSPECIFIED_CURRENCY = "<unspecified>";

    private CurrencyRequirementSnapshot() {
    }

    /**
     * Returns every currency referenced by a summarised composite tree.
     *
     * @param requirement fully resolved summarised requirement tree
     * @return stable set of currency identifiers
     */
    static @NotNull Set<String> currencies(final @NotNull AbstractRequirement requirement) {
        // A LinkedHashSet keeps the first-seen depth-first order and drops duplicates, so two
        // leaves using the same currency lead to a single balance read.
        final Set<String> currencies = new LinkedHashSet<>();
        collect(requirement, currencies);
        return currencies;
    }

    private static void collect(final @NotNull AbstractRequirement requirement,
                                final @NotNull Set<String> currencies) {
        // Only currency leaves add entries; composite and choice nodes recurse into their
        // children, and every other requirement kind is ignored.
        if (requirement instanceof CurrencyRequirement currency) {
            currencies.add(currency.getCurrency() == null
                    ? UNSPECIFIED_CURRENCY
                    : currency.getCurrency());
        } else if (requirement instanceof CompositeRequirement composite) {
            composite.children().forEach(child -> collect(child, currencies));
        } else if (requirement instanceof ChoiceRequirement choice) {
            choice.children().forEach(child -> collect(child, currencies));
        }
    }

    /**
     * Reads the balances concurrently through the economy provider.
     *
     * @param player player whose balances are requested
     * @param currencies currency identifiers referenced by the tree
     * @return future containing the balance of each currency; fails when the provider or a currency is unavailable
     */
    static @NotNull CompletableFuture<Map<String, Optional<BigDecimal>>> fetch(
            final @NotNull Player player,
            final @NotNull Set<String> currencies
    ) {
        // With no currencies, the provider is never touched and an already completed empty map is
        // returned.
        if (currencies.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        final EconomyProvider provider;
        try {
            // A missing economy plugin can surface as a LinkageError or a runtime exception;
            // either one becomes a failed future rather than an exception thrown to the caller.
            provider = JExEconomyAPI.get();
        } catch (final LinkageError | RuntimeException unavailable) {
            return CompletableFuture.failedFuture(unavailable);
        }
        if (provider == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("JExEconomy provider is unavailable"));
        }
        final Map<String, CompletableFuture<Optional<BigDecimal>>> pending = new LinkedHashMap<>();
        for (final String currency : currencies) {
            try {
                // Each currency is checked for existence before its balance is requested. The
                // first unknown identifier fails the whole fetch, and no partial map is returned.
                if (provider.getCurrency(currency).isEmpty()) {
                    return CompletableFuture.failedFuture(new IllegalStateException(
                            "Unknown requirement currency: " + currency));
                }
                pending.put(currency, provider.getBalance(player, currency)
                        .thenApply(Optional::ofNullable));
            } catch (final LinkageError | RuntimeException unavailable) {
                return CompletableFuture.failedFuture(unavailable);
            }
        }
        // allOf fails if any balance future fails, so this thenApply runs only when every read
        // succeeded. That means getNow always finds a completed value and never falls back to its
        // empty default. Null balances were already wrapped as empty Optionals, and the returned
        // map is unmodifiable.
        return CompletableFuture.allOf(pending.values().toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    final Map<String, Optional<BigDecimal>> balances = new LinkedHashMap<>();
                    pending.forEach((currency, future) -> balances.put(currency, future.getNow(
                            Optional.empty())));
                    return Map.copyOf(balances);
                });
    }

    /**
     * Clones the tree, replacing only {@link CurrencyRequirement} leaves with a fixed snapshot.
     *
     * @param requirement resolved source tree
     * @param balances per-render requirement balances
     * @return snapshot tree
     */
    static @NotNull AbstractRequirement evaluateWith(
            final @NotNull AbstractRequirement requirement,
            final @NotNull Map<String, Optional<BigDecimal>> balances
    ) {
        // A leaf with a null currency, or one whose currency has no entry in the map, gets a null
        // balance, and the CheckedCurrency then reports it as unmet.
        if (requirement instanceof CurrencyRequirement currency) {
            final BigDecimal balance = currency.getCurrency() == null
                    ? null
                    : balances.getOrDefault(currency.getCurrency(), Optional.empty()).orElse(null);
            return new CheckedCurrency(currency, balance);
        }
        if (requirement instanceof CompositeRequirement composite) {
            return new CompositeRequirement(
                    composite.children().stream()
                            .map(child -> evaluateWith(child, balances))
                            .toList(),
                    composite.mode(),
                    composite.minimum());
        }
        if (requirement instanceof ChoiceRequirement choice) {
            return new ChoiceRequirement(
                    choice.children().stream()
                            .map(child -> evaluateWith(child, balances))
                            .toList(),
                    choice.requiredCount(),
                    choice.isMutuallyExclusive());
        }
        // Non-currency leaves are shared with the source tree rather than copied.
        return requirement;
    }

    /** Requirement leaf whose provider read already happened before tree evaluation. */
    private static final class CheckedCurrency extends CurrencyRequirement {

        /**
         * May be null when no balance is known, which forces isMet and calculateProgress to return
         * false and 0.
         */
        private final BigDecimal balance;

        private CheckedCurrency(final @NotNull CurrencyRequirement source, final BigDecimal balance) {
            super(source.getAmount(), source.getCurrency(), source.getOp(), source.shouldConsume());
            this.balance = balance;
        }

        @Override
        public boolean isMet(final @NotNull Player player) {
            // BigDecimal.valueOf throws on NaN or infinite doubles, so a non-finite amount is
            // treated as unmet before any conversion. Consuming requirements are never met by this
            // snapshot.
            if (balance == null || shouldConsume() || !Double.isFinite(getAmount())) {
                return false;
            }
            // compareTo ignores scale, so a balance of 100.00 against an amount of 100.0 gives 0
            // and satisfies EQ, GE and LE.
            final int comparison = balance.compareTo(BigDecimal.valueOf(getAmount()));
            return switch (getOp()) {
                case LT -> comparison < 0;
                case LE -> comparison <= 0;
                case EQ -> comparison == 0;
                case NE -> comparison != 0;
                case GE -> comparison >= 0;
                case GT -> comparison > 0;
            };
        }

        public double calculateProgress(final @NotNull Player player) {
            if (isMet(player)) {
                return 1.0D;
            }
            // Partial progress only makes sense for GE or GT thresholds above zero. Other
            // operators, a missing balance or a consuming requirement report 0 unless already met.
            if (balance == null || shouldConsume() || getAmount() <= 0.0D
                    || (getOp() != Comparator.GE && getOp() != Comparator.GT)) {
                return 0.0D;
            }
            // For example, a balance of 25 against a GE amount of 100 gives 0.25. The result is
            // clamped, so negative balances show 0.
            return Math.max(0.0D, Math.min(1.0D, balance.doubleValue() / getAmount()));
        }
    }
}
