// Stand-in for the JExEconomy plug-in's provider: balances kept in memory.
package de.selrelin.economy.api;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** In-memory provider: balances per player and currency, each operation id applied at most once. */
public final class InMemoryEconomyProvider implements EconomyProvider {

    private final Map<String, CurrencySnapshot> currencies = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, BigDecimal>> balances = new HashMap<>();
    private final Map<UUID, ExactTransactionResult> results = new HashMap<>();

    /**
     * Creates (or replaces) a currency.
     *
     * @param identifier currency identifier
     * @param policy scale and rounding of its amounts
     */
    public void createCurrency(final @NotNull String identifier, final @NotNull MoneyPolicy policy) {
        this.currencies.put(identifier, new CurrencySnapshot(identifier, policy));
    }

    @Override
    public @NotNull Optional<CurrencySnapshot> getCurrency(final @NotNull String identifier) {
        return Optional.ofNullable(this.currencies.get(identifier));
    }

    @Override
    public synchronized @NotNull CompletableFuture<BigDecimal> getBalance(
            final @NotNull OfflinePlayer player, final @NotNull String currency) {
        final CurrencySnapshot snapshot = this.currencies.get(currency);
        if (snapshot == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown currency: " + currency));
        }
        return CompletableFuture.completedFuture(balance(player.getUniqueId(), snapshot));
    }

    @Override
    public @NotNull CompletableFuture<ExactTransactionResult> withdrawExact(
            final @NotNull OfflinePlayer player, final @NotNull String currency, final @NotNull BigDecimal amount,
            final @NotNull UUID operationId, final @Nullable String reason) {
        return CompletableFuture.completedFuture(apply(player.getUniqueId(), currency, amount, true, operationId));
    }

    @Override
    public @NotNull CompletableFuture<ExactTransactionResult> depositExact(
            final @NotNull OfflinePlayer player, final @NotNull String currency, final @NotNull BigDecimal amount,
            final @NotNull UUID operationId, final @Nullable String reason) {
        return CompletableFuture.completedFuture(apply(player.getUniqueId(), currency, amount, false, operationId));
    }

    private synchronized @NotNull ExactTransactionResult apply(
            final @NotNull UUID player, final @NotNull String currency, final @NotNull BigDecimal amount,
            final boolean withdraw, final @NotNull UUID operationId) {
        final ExactTransactionResult earlier = this.results.get(operationId);
        if (earlier != null) {
            return earlier;
        }
        final ExactTransactionResult result = transfer(player, currency, amount, withdraw);
        this.results.put(operationId, result);
        return result;
    }

    private @NotNull ExactTransactionResult transfer(
            final @NotNull UUID player, final @NotNull String currency, final @NotNull BigDecimal amount,
            final boolean withdraw) {
        final CurrencySnapshot snapshot = this.currencies.get(currency);
        if (snapshot == null) {
            return new ExactTransactionResult(ExactTransactionResult.Status.REJECTED, "Unknown currency: " + currency);
        }
        final BigDecimal exact;
        try {
            exact = snapshot.moneyPolicy().requirePositiveAmount(amount);
        } catch (final IllegalArgumentException exception) {
            return new ExactTransactionResult(ExactTransactionResult.Status.REJECTED, exception.getMessage());
        }
        final BigDecimal next = withdraw ? balance(player, snapshot).subtract(exact) : balance(player, snapshot).add(exact);
        if (next.signum() < 0) {
            return new ExactTransactionResult(ExactTransactionResult.Status.INSUFFICIENT_FUNDS, "Insufficient funds");
        }
        this.balances.computeIfAbsent(player, ignored -> new HashMap<>()).put(currency, next);
        return new ExactTransactionResult(ExactTransactionResult.Status.SUCCESS, null);
    }

    private @NotNull BigDecimal balance(final @NotNull UUID player, final @NotNull CurrencySnapshot currency) {
        return this.balances.getOrDefault(player, Map.of())
                .getOrDefault(currency.identifier(), BigDecimal.ZERO.setScale(currency.moneyPolicy().scale()));
    }
}
