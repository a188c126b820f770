package com.calvelin.quests.service;

import de.selrelin.economy.api.CurrencySnapshot;
import de.selrelin.economy.api.EconomyProvider;
import de.selrelin.economy.api.ExactTransactionResult;
import de.selrelin.economy.api.JExEconomyAPI;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Focuses bounty posting on the exact arbitrary-balance economy capabilities it consumes. */
public interface BountyEconomy {

    /**
     * Resolves a reward currency through the JExEconomy metadata boundary.
     *
     * @param identifier stable currency identifier
     * @return snapshot when the currency exists
     */
    @NotNull Optional<CurrencySnapshot> currency(@NotNull String identifier);

    /**
     * Withdraws a reward balance under a caller-owned idempotency key.
     *
     * @param playerUuid account owner
     * @param currency reward currency identifier
     * @param amount exact reward amount
     * @param operationId caller-owned idempotency key
     * @param reason audit reason
     * @return operation-scoped transaction result
     */
    @NotNull CompletableFuture<ExactTransactionResult> withdraw(
            @NotNull UUID playerUuid,
            @NotNull String currency,
            @NotNull BigDecimal amount,
            @NotNull UUID operationId,
            @Nullable String reason
    );

    /**
     * Deposits a reward balance under a caller-owned idempotency key.
     *
     * @param playerUuid account owner
     * @param currency reward currency identifier
     * @param amount exact reward amount
     * @param operationId caller-owned idempotency key
     * @param reason audit reason
     * @return operation-scoped transaction result
     */
    @NotNull CompletableFuture<ExactTransactionResult> deposit(
            @NotNull UUID playerUuid,
            @NotNull String currency,
            @NotNull BigDecimal amount,
            @NotNull UUID operationId,
            @Nullable String reason
    );

    /**
     * Returns the runtime adapter, turning a missing provider into an empty result or a failed future.
     *
     * @return bounty economy port backed by {@link JExEconomyAPI}
     */
    static @NotNull BountyEconomy runtime() {
        // Each call looks the provider up again, so a provider registered or replaced later is
        // picked up without rebuilding the adapter.
        return new BountyEconomy() {
            @Override
            public @NotNull Optional<CurrencySnapshot> currency(final @NotNull String identifier) {
                // LinkageError is caught along with runtime errors so that a missing economy
                // plugin reads as an unknown currency instead of an exception.
                try {
                    final EconomyProvider provider = JExEconomyAPI.get();
                    // A null provider and an unknown currency both give an empty result; callers
                    // cannot tell them apart.
                    return provider == null ? Optional.empty() : provider.getCurrency(identifier);
                } catch (final LinkageError | RuntimeException unavailable) {
                    return Optional.empty();
                }
            }

            @Override
            public @NotNull CompletableFuture<ExactTransactionResult> withdraw(
                    final @NotNull UUID playerUuid,
                    final @NotNull String currency,
                    final @NotNull BigDecimal amount,
                    final @NotNull UUID operationId,
                    final @Nullable String reason
            ) {
                try {
                    final EconomyProvider provider = JExEconomyAPI.get();
                    // Failures are returned as failed futures, never thrown, so callers handle
                    // them on one async path.
                    if (provider == null) return missingProvider();
                    // The same operationId must be reused on retry so the provider can treat a
                    // repeated withdrawal as a single transaction.
                    return provider.withdrawExact(Bukkit.getOfflinePlayer(playerUuid), currency, amount, operationId, reason);
                } catch (final LinkageError | RuntimeException unavailable) {
                    return unavailableProvider(unavailable);
                }
            }

            @Override
            public @NotNull CompletableFuture<ExactTransactionResult> deposit(
                    final @NotNull UUID playerUuid,
                    final @NotNull String currency,
                    final @NotNull BigDecimal amount,
                    final @NotNull UUID operationId,
                    final @Nullable String reason
            ) {
                try {
                    final EconomyProvider provider = JExEconomyAPI.get();
                    if (provider == null) return missingProvider();
                    return provider.depositExact(Bukkit.getOfflinePlayer(playerUuid), currency, amount, operationId, reason);
                } catch (final LinkageError | RuntimeException unavailable) {
                    return unavailableProvider(unavailable);
                }
            }

            private @NotNull CompletableFuture<ExactTransactionResult> missingProvider() {
                return CompletableFuture.failedFuture(new IllegalStateException("JExEconomy provider is unavailable"));
            }

            private @NotNull CompletableFuture<ExactTransactionResult> unavailableProvider(
                    final @NotNull Throwable failure
            ) {
                // The underlying cause is kept while the message matches the missing-provider
                // case.
                return CompletableFuture.failedFuture(
                        new IllegalStateException("JExEconomy provider is unavailable", failure));
            }
        };
    }
}
