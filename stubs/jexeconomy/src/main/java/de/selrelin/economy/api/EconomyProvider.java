// Stand-in for the JExEconomy plug-in's provider interface.
package de.selrelin.economy.api;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Exact, currency-aware balances. */
public interface EconomyProvider {

    /**
     * Looks a currency up.
     *
     * @param identifier currency identifier
     * @return snapshot when the currency exists
     */
    @NotNull Optional<CurrencySnapshot> getCurrency(@NotNull String identifier);

    /**
     * Reads a balance.
     *
     * @param player account owner
     * @param currency currency identifier
     * @return future of the balance; fails for an unknown currency
     */
    @NotNull CompletableFuture<BigDecimal> getBalance(@NotNull OfflinePlayer player, @NotNull String currency);

    /**
     * Withdraws an exact amount once per operation id.
     *
     * @param player account owner
     * @param currency currency identifier
     * @param amount positive amount within the currency's scale
     * @param operationId idempotency key; a repeated id returns the first result
     * @param reason audit reason
     * @return future of the result
     */
    @NotNull CompletableFuture<ExactTransactionResult> withdrawExact(
            @NotNull OfflinePlayer player, @NotNull String currency, @NotNull BigDecimal amount,
            @NotNull UUID operationId, @Nullable String reason);

    /**
     * Deposits an exact amount once per operation id.
     *
     * @param player account owner
     * @param currency currency identifier
     * @param amount positive amount within the currency's scale
     * @param operationId idempotency key; a repeated id returns the first result
     * @param reason audit reason
     * @return future of the result
     */
    @NotNull CompletableFuture<ExactTransactionResult> depositExact(
            @NotNull OfflinePlayer player, @NotNull String currency, @NotNull BigDecimal amount,
            @NotNull UUID operationId, @Nullable String reason);
}
