package com.calvelin.quests.service;

import com.calvelin.quests.api.BountySnapshot;
import com.calvelin.quests.api.event.BountyClaimedEvent;
import com.calvelin.quests.bounty.BountyConfig;
import com.calvelin.quests.bounty.BountyDamageTracker;
import com.calvelin.quests.bounty.ClaimMode;
import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.database.repository.BountyClaimRepository;
import com.calvelin.quests.database.repository.BountyRepository;
import com.calvelin.quests.machine.MachineStorageCodec;
import com.calvelin.quests.util.EventDispatch;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.serializer.ItemStackSerializer;

import de.selrelin.economy.api.CurrencySnapshot;
import de.selrelin.economy.api.ExactTransactionResult;
import de.selrelin.economy.api.MoneyPolicy;
import de.selrelin.jextranslate.MessageBuilder;
import de.selrelin.jextranslate.R18nManager;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coordinates durable bounty placement, funding, death claiming, refund, and recovery.
 *
 * <h2>Side effects</h2>
 * <ul>
 *     <li><strong>Server mutation:</strong> withdraws issuer funds, delivers durable item rewards, deposits hunter or refund
 *     currency, clears damage tracking, optionally announces, and fires {@link BountyClaimedEvent}.</li>
 *     <li><strong>Storage mutation:</strong> persists bounty funding, claim, refund, and reconciliation state; each financial
 *     operation keeps its operation UUID across retries.</li>
 * </ul>
 */
public class BountyService {

    private final BountyRepository bounties;
    private final BountyClaimRepository claims;

    private final JExLogger logger;
    private final BountyEconomy economy;
    private final BountyItemDelivery itemDelivery;
    private final BountyDamageTracker damageTracker;
    private final Executor executor;
    private final AtomicBoolean recoveryRunning = new AtomicBoolean();
    private volatile BountyConfig config;

    /**
     * Creates the service with the runtime Economy adapter and no item reward delivery.
     *
     * @param bounties    durable bounty repository
     * @param claims      durable payout repository
     * @param logger      plugin logger
     * @param config      immutable bounty configuration snapshot
     * @param executor    daemon service executor for blocking persistence
     */
    public BountyService(
        final @NotNull BountyRepository bounties,
        final @NotNull BountyClaimRepository claims,
        final @NotNull JExLogger logger,
        final @NotNull BountyConfig config,
        final @NotNull Executor executor
    ) {
        this(bounties, claims, logger, config, BountyEconomy.runtime(), BountyItemDelivery.unavailable(), executor);
    }

    /**
     * Creates the service with an injected Economy seam and no item reward delivery.
     *
     * @param bounties repository
     * @param claims durable payout repository
     * @param logger logger
     * @param config immutable configuration snapshot
     * @param economy exact Economy gateway
     * @param executor daemon service executor for blocking persistence
     */
    public BountyService(
        final @NotNull BountyRepository bounties,
        final @NotNull BountyClaimRepository claims,
        final @NotNull JExLogger logger,
        final @NotNull BountyConfig config,
        final @NotNull BountyEconomy economy,
        final @NotNull Executor executor
    ) {
        this(bounties, claims, logger, config, economy, BountyItemDelivery.unavailable(), executor);
    }

    /**
     * Creates the service.
     *
     * @param bounties    durable bounty repository
     * @param claims      durable payout repository
     * @param logger      plugin logger
     * @param config      immutable bounty configuration snapshot
     * @param executor    daemon service executor for blocking persistence
     * @param economy economy gateway
     * @param itemDelivery durable transient-item delivery gateway
     */
    public BountyService(
        final @NotNull BountyRepository bounties,
        final @NotNull BountyClaimRepository claims,
        final @NotNull JExLogger logger,
        final @NotNull BountyConfig config,
        final @NotNull BountyEconomy economy,
        final @NotNull BountyItemDelivery itemDelivery,
        final @NotNull Executor executor
    ) {
        this.bounties = bounties;
        this.claims = claims;
        this.logger = logger;
        this.config = config;
        this.economy = economy;
        this.itemDelivery = itemDelivery;
        this.executor = Objects.requireNonNull(executor, "executor");
        // The damage window is fixed at construction; reloading the config does not change it.
        this.damageTracker = new BountyDamageTracker(config.trackingWindowMs());
    }

    /**
     * Atomically replaces the immutable validated configuration.
     *
     * @param config replacement configuration
     */
    public void reloadConfig(final @NotNull BountyConfig config) {
        // The field is volatile so other threads see the new snapshot; work already in progress
        // keeps the snapshot it read.
        this.config = config;
    }

    /**
     * Returns the current immutable configuration snapshot.
     *
     * @return configuration
     */
    public @NotNull BountyConfig config() {
        return this.config;
    }

    /**
     * Records a damage event that contributes to {@code target}'s bounty.
     *
     * @param target   victim of the bounty
     * @param hunter   attacker who dealt the damage
     * @param amount   damage amount
     */
    public void recordDamage(
        final @NotNull UUID target,
        final @NotNull UUID hunter,
        final double amount
    ) {
        this.damageTracker.recordDamage(target, hunter, amount);
    }

    /**
     * Clears the damage buffer for a finished bounty.
     *
     * @param target the bounty victim
     */
    public void clearDamage(final @NotNull UUID target) {
        this.damageTracker.clear(target);
    }

    /**
     * Forgets volatile damage attribution recorded for one attacker.
     *
     * @param hunter player whose tracked damage should be forgotten
     */
    public void forgetHunter(final @NotNull UUID hunter) {
        this.damageTracker.forgetHunter(hunter);
    }

    /**
     * Returns false when the issuer is offline, so the bypass applies only to online players.
     */
    private boolean hasBypass(final @NotNull UUID issuer) {

        final Player player = Bukkit.getPlayer(issuer);
        return player != null && (player.isOp() || player.hasPermission("raindropquests.bounty.bypass"));
    }

    /**
     * Records the immutable currency/amount, performs an exact Economy withdrawal before activation,
     * and returns a typed outcome.
     *
     * @param target   victim of the bounty
     * @param issuer   the player posting the bounty
     * @param currency currency identifier owned by the Economy service
     * @param amount   exact positive amount
     * @return completed placement result
     */
    public @NotNull CompletableFuture<PlaceResult> placeAsync(
        final @NotNull UUID target,
        final @NotNull UUID issuer,
        final @NotNull String currency,
        final @NotNull BigDecimal amount
    ) {
        return placeWithItemsAsync(target, issuer, currency, amount, null);
    }

    /**
     * Places a bounty carrying both money and an optional item reward.
     *
     * <p>The item data is decoded and stored in its canonical encoding before the durable
     * funding row is created.</p>
     */
    public @NotNull CompletableFuture<PlaceResult> placeWithItemsAsync(
        final @NotNull UUID target,
        final @NotNull UUID issuer,
        final @NotNull String currency,
        final @NotNull BigDecimal amount,
        final @Nullable String itemsData
    ) {

        // Item data is canonicalised before any config or money check so invalid data is rejected
        // without charging the issuer.
        final String canonicalItemsData;
        if (itemsData == null || itemsData.isBlank()) {
            canonicalItemsData = null;
        } else {
            try {

                canonicalItemsData = MachineStorageCodec.decodeDetailed(itemsData, 0).canonicalBase64();
            } catch (final ItemStackSerializer.ItemDataException exception) {
                this.logQuarantine("bounty item reward", null, exception);
                return CompletableFuture.completedFuture(PlaceResult.error("Invalid item reward data"));
            }
        }

        // One config snapshot is read once and used for every check in this placement, so a
        // concurrent reload cannot mix old and new rules.
        final BountyConfig selectedConfig = this.config;
        if (!selectedConfig.enabled()) {
            return CompletableFuture.completedFuture(PlaceResult.disabled());
        }

        // Self-targeting is refused unless allowed by config or the issuer holds the bypass
        // permission or is an operator.
        if (!selectedConfig.selfTargetAllowed() && target.equals(issuer) && !this.hasBypass(issuer)) {
            return CompletableFuture.completedFuture(PlaceResult.selfTarget());
        }

        if (!selectedConfig.supportedCurrencies().contains(currency)) {
            return CompletableFuture.completedFuture(PlaceResult.unsupportedCurrency(currency));
        }

        final Optional<CurrencySnapshot> currencyLookup = this.economy.currency(currency);
        // The provider must report back the exact identifier requested; a lookup that resolves to
        // a different currency is treated as unavailable.
        if (currencyLookup.isEmpty() || !currency.equals(currencyLookup.get().identifier())) {
            return CompletableFuture.completedFuture(PlaceResult.providerUnavailable(currency));
        }

        final MoneyPolicy moneyPolicy = currencyLookup.get().moneyPolicy();
        final BigDecimal grossAmount;
        final BigDecimal netAmount;
        try {
            // The issuer is charged the gross amount, while the bounty pays out the net amount
            // after tax; both must be positive under the currency's policy, so a tax that consumes
            // the whole amount is an invalid amount.
            grossAmount = moneyPolicy.requirePositiveAmount(amount);
            if (!selectedConfig.isAmountInRange(grossAmount)) {
                return CompletableFuture.completedFuture(PlaceResult.outOfRange(
                    selectedConfig.minAmount(),
                    selectedConfig.maxAmount()
                ));
            }

            netAmount = selectedConfig.applyTax(grossAmount, moneyPolicy);
            moneyPolicy.requirePositiveAmount(netAmount);
        } catch (final IllegalArgumentException exception) {
            return CompletableFuture.completedFuture(PlaceResult.invalidAmount(messageOf(exception)));
        }

        return this.bounties.findByIssuerAsync(issuer)
            .thenCompose(existing -> {
                // Every status that can still move money counts toward the issuer cap, including
                // funding and refund-pending rows.
                final long open = existing.stream().filter(BountyService::isOpen).count();
                if (open >= selectedConfig.maxActivePerIssuer() && !this.hasBypass(issuer)) {
                    return CompletableFuture.completedFuture(PlaceResult.capReached(
                        selectedConfig.maxActivePerIssuer()
                    ));
                }

                final Bounty funding = new Bounty(
                    target,
                    issuer,
                    currency,
                    grossAmount,
                    netAmount,
                    moneyPolicy,
                    UUID.randomUUID()
                );
                if (selectedConfig.hasExpiration()) {
                    funding.setExpiresAt(LocalDateTime.now().plusHours(selectedConfig.expirationHours()));
                }
                if (canonicalItemsData != null) {
                    funding.setItemsData(canonicalItemsData);
                }

                // The funding row with its operation identifier is stored before the withdrawal,
                // so a crash after charging can be retried with the same identifier instead of
                // charging again.
                return CompletableFuture.supplyAsync(() -> this.bounties.createFunding(funding), this.executor)
                    .thenCompose(this::fund)
                    .thenApply(result -> mapPlacementResult(selectedConfig, funding, result));
            })
            .exceptionally(throwable -> {
                this.logger.error("Bounty placement failed before activation", throwable);
                return PlaceResult.error(messageOf(throwable));
            });
    }

    private @NotNull CompletableFuture<ExactTransactionResult> fund(final @NotNull Bounty bounty) {

        // The stored funding operation identifier is passed on every attempt so the provider can
        // treat a retry as the same withdrawal.
        return this.economy.withdraw(
            bounty.getIssuerUuid(),
            bounty.getCurrency(),
            bounty.getChargedAmount(),
            bounty.getFundingOperationId(),
            "rdq-bounty-funding:" + bounty.getId()
        );
    }

    private @NotNull PlaceResult mapPlacementResult(
        final @NotNull BountyConfig selectedConfig,
        final @NotNull Bounty bounty,
        final @NotNull ExactTransactionResult result
    ) {
        if (result.isSuccess()) {
            final Optional<Bounty> activated = this.bounties.finishFunding(bounty.getId(), true);
            // Money was taken but activation did not persist; the row stays in funding and the
            // recovery pass retries it with the same operation identifier.
            if (activated.isEmpty()) {
                return PlaceResult.error("Funding confirmed; durable activation is pending retry");
            }
            final Bounty active = activated.get();
            if (selectedConfig.announceOnCreate()) {
                announce(selectedConfig,
                    active.getIssuerUuid(),
                    null,
                    "bounty.announce.placed",
                    "target", nameOf(active.getTargetUuid()),
                    "issuer", nameOf(active.getIssuerUuid()),
                    "amount", formatAmount(active.getAmount()),
                    "currency", active.getCurrency()
                );
            }
            return PlaceResult.success(active);
        }

        // Only insufficient funds marks funding as failed. Other provider errors leave the row in
        // funding so recovery can retry the same operation rather than risk a double charge.
        if (result.status() == ExactTransactionResult.Status.INSUFFICIENT_FUNDS) {
            this.bounties.finishFunding(bounty.getId(), false);
            return PlaceResult.insufficient(bounty.getChargedAmount());
        }

        final String providerError = result.error();
        return PlaceResult.error(providerError == null
            ? "Exact funding provider rejected the operation" : providerError);
    }

    /**
     * Resolves a death into durable payout claims and delivers them.
     *
     * <p>Damage attribution is snapshotted once the active bounty is found. The claim set is
     * durably started before any payout is delivered; the event and announcement follow only
     * when every payout completed.</p>
     *
     * @param target        victim that died
     * @param killer        player that killed the victim
     * @param deathLocation location of death
     * @return resolution outcome
     */
    public @NotNull CompletableFuture<ResolveResult> resolveDeathAsync(
        final @NotNull UUID target,
        final @NotNull UUID killer,
        final @NotNull Location deathLocation
    ) {
        final BountyConfig selectedConfig = this.config;
        return this.bounties.findActiveByTargetAsync(target)
            .thenCompose(found -> {
                if (found.isEmpty()) {
                    return CompletableFuture.completedFuture(ResolveResult.noBounty());
                }

                final Bounty candidate = found.get();
                final List<Payout> payouts = decidePayouts(selectedConfig, candidate, killer);
                final List<BountyRepository.ClaimPayout> durablePayouts = new ArrayList<>(payouts.size());
                // Only the first payout carries the item reward, so items are delivered once even
                // when the amount is split among several hunters. Each payout gets fresh operation
                // identifiers that stay fixed across every retry.
                for (int index = 0; index < payouts.size(); index++) {
                    final Payout payout = payouts.get(index);
                    durablePayouts.add(new BountyRepository.ClaimPayout(
                        payout.hunter(), payout.amount(), UUID.randomUUID(),
                        UUID.randomUUID(), UUID.randomUUID(),
                        index == 0 ? candidate.getItemsData() : null));
                }
                // The claim set is persisted before any money moves; if another resolver already
                // started a claim for this bounty, this call reports no bounty instead of paying
                // twice.
                final BountyRepository.ClaimStart start =
                    this.bounties.beginClaim(candidate.getId(), durablePayouts);
                if (!start.started() || start.bounty().isEmpty()) {
                    return CompletableFuture.completedFuture(ResolveResult.noBounty());
                }

                final Bounty claimedBounty = start.bounty().get();
                // Delivery uses the durable claims returned by the repository, not the in-memory
                // payout list, so retries act on the stored rows.
                return deliverClaims(claimedBounty, start.claims())
                    .thenApply(complete -> {
                        // Incomplete delivery leaves the bounty pending for recovery; the event,
                        // announcement and damage clearing are held back until every payout is
                        // confirmed.
                        if (!complete) {
                            return ResolveResult.payoutPending(payouts);
                        }
                        afterClaim(selectedConfig, claimedBounty, killer, payouts, deathLocation);
                        return ResolveResult.claimed(payouts);
                    });
            })
            .exceptionally(throwable -> {
                this.logger.error("Bounty resolution failed closed", throwable);
                return ResolveResult.error(messageOf(throwable));
            });
    }

    /**
     * Delivers each immutable claim's composite payout command.
     */
    private @NotNull CompletableFuture<Boolean> deliverClaims(
        final @NotNull Bounty bounty,
        final @NotNull List<BountyClaim> payoutClaims
    ) {
        return deliverClaims(bounty, payoutClaims, false);
    }

    private @NotNull CompletableFuture<Boolean> deliverClaims(
        final @NotNull Bounty bounty,
        final @NotNull List<BountyClaim> payoutClaims,
        final boolean recoverClaimed
    ) {
        final List<CompletableFuture<Boolean>> deliveries = payoutClaims.stream()
            .map(claim -> this.deliverClaim(claim.getOperationId(), recoverClaimed))
            .toList();
        // All deliveries run in parallel; the bounty is closed only when every claim reports
        // delivered, and finishClaimIfPaid still decides whether the stored state agrees.
        return CompletableFuture.allOf(deliveries.toArray(CompletableFuture[]::new))
            .thenApply(ignored -> deliveries.stream()
                .allMatch(CompletableFuture::join))
            .thenApply(allDelivered -> allDelivered
                && this.bounties.finishClaimIfPaid(bounty.getId()));
    }

    private @NotNull CompletableFuture<Boolean> deliverClaim(
        final @NotNull UUID operationId,
        final boolean recoverClaimed
    ) {
        return CompletableFuture.supplyAsync(
            () -> this.claims.claimDelivery(operationId, recoverClaimed),
            this.executor
        ).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(false);
            }
            final BountyClaimRepository.DeliveryAttempt attempt = optional.get();
            return switch (attempt.status()) {
                case CLAIMED -> this.applyClaim(attempt);
                case ALREADY_APPLIED -> CompletableFuture.completedFuture(true);
                // Busy means another worker holds the delivery; reconciliation means an operator
                // must act. Neither counts as delivered.
                case BUSY, RECONCILIATION_REQUIRED ->
                    CompletableFuture.completedFuture(false);
            };
        });
    }

    private @NotNull CompletableFuture<Boolean> applyClaim(
        final @NotNull BountyClaimRepository.DeliveryAttempt attempt
    ) {
        // A payout in a different currency from the funding would mint money in one currency while
        // withdrawing another, so the row is parked for reconciliation instead of paid.
        if (!attempt.fundedCurrency().equals(attempt.currency())) {
            return this.reconcileClaim(
                attempt.operationUuid(),
                "Stored payout currency does not match its funded bounty"
            );
        }
        // Items are validated before the deposit so a bad snapshot never leaves money paid while
        // the item step cannot finish.
        if (!isValidItemSnapshot(attempt.itemsData())) {
            return this.reconcileClaim(
                attempt.operationUuid(),
                "Stored bounty payout item snapshot failed bounded validation"
            );
        }
        final BigDecimal amount;
        try {
            amount = attempt.moneyPolicy().requirePositiveAmount(attempt.amount());
        } catch (final IllegalArgumentException exception) {
            return this.reconcileClaim(
                attempt.operationUuid(),
                "Stored bounty payout is outside its immutable money policy"
            );
        }
        return this.economy.deposit(
            attempt.recipientUuid(),
            attempt.currency(),
            amount,
            attempt.operationUuid(),
            "rdq-bounty-payout:" + attempt.bountyId()
        ).thenCompose(result -> {
            if (!result.isSuccess()) {
                // Rejected or insufficient results are final answers from the provider, so the
                // operation is parked for an operator. Any other failure is released so a later
                // retry reuses the same operation identifier.
                if (result.status() == ExactTransactionResult.Status.REJECTED
                    || result.status() == ExactTransactionResult.Status.INSUFFICIENT_FUNDS) {
                    return this.reconcileClaim(
                        attempt.operationUuid(),
                        result.error() == null
                            ? "Exact payout provider rejected the durable operation"
                            : result.error()
                    );
                }
                return this.releaseClaim(attempt.operationUuid());
            }
            // Money is deposited before items; with no items the claim completes without an item
            // receipt to acknowledge.
            if (attempt.itemsData() == null || attempt.itemsData().isBlank()) {
                return this.completeClaim(attempt, false);
            }
            return this.itemDelivery.deliver(
                attempt.recipientUuid(),
                attempt.operationUuid(),
                attempt.itemsData()
            ).thenCompose(itemResult -> switch (itemResult.outcome()) {
                case APPLIED -> this.completeClaim(attempt, true);
                case RETRYABLE -> this.releaseClaim(attempt.operationUuid());
                case RECONCILIATION_REQUIRED -> this.reconcileClaim(
                    attempt.operationUuid(),
                    itemResult.detail()
                );
            });
        }).exceptionallyCompose(throwable -> this.releaseClaim(attempt.operationUuid()));
    }

    private @NotNull CompletableFuture<Boolean> completeClaim(
        final @NotNull BountyClaimRepository.DeliveryAttempt attempt,
        final boolean hasItemReceipt
    ) {
        return CompletableFuture.supplyAsync(
            () -> this.claims.completeDelivery(attempt.operationUuid()),
            this.executor
        ).thenCompose(completed -> {
            // The item receipt is acknowledged only after the durable completion succeeded; an
            // acknowledgement failure is ignored because the claim is already complete.
            if (!completed || !hasItemReceipt) {
                return CompletableFuture.completedFuture(completed);
            }
            return this.itemDelivery.acknowledge(attempt.recipientUuid(), attempt.operationUuid())
                .handle((ignored, throwable) -> true);
        });
    }

    /**
     * Release always reports not delivered, even if releasing itself fails, so the caller never
     * counts it as done.
     */
    private @NotNull CompletableFuture<Boolean> releaseClaim(final @NotNull UUID operationId) {
        return CompletableFuture.supplyAsync(
            () -> this.claims.releaseDelivery(operationId), this.executor)
                .handle((ignored, throwable) -> false);
    }

    private @NotNull CompletableFuture<Boolean> reconcileClaim(
        final @NotNull UUID operationId,
        final @NotNull String reason
    ) {
        // Reconciliation always reports not delivered; the operation stays visible in the
        // reconciliation snapshot.
        return CompletableFuture.supplyAsync(
            () -> this.claims.markDeliveryReconciliation(operationId, reason),
            this.executor
        ).thenApply(ignored -> false);
    }

    /**
     * Builds the payout set for the configured claim mode.
     *
     * <p>Last hit pays the killer. Most damage pays the top contributor, falling back to the
     * killer. Otherwise the amount is split by damage share; every share is rounded with the
     * bounty's money policy and the remainder goes to the final hunter so the set is exact.</p>
     *
     * @param selectedConfig configuration snapshot
     * @param bounty     durable bounty being claimed
     * @param killer     immediate killer
     * @return positive payout recipients
     */
    private @NotNull List<Payout> decidePayouts(
        final @NotNull BountyConfig selectedConfig,
        final @NotNull Bounty bounty,
        final @NotNull UUID killer
    ) {
        if (selectedConfig.claimMode() == ClaimMode.LAST_HIT) {
            return List.of(new Payout(killer, bounty.getAmount()));
        }

        if (selectedConfig.claimMode() == ClaimMode.MOST_DAMAGE) {
            return this.damageTracker.topContributor(bounty.getTargetUuid())
                .map(top -> List.<Payout>of(new Payout(top.hunter(), bounty.getAmount())))
                .orElseGet(() -> List.of(new Payout(killer, bounty.getAmount())));
        }

        // Non-finite or non-positive damage is filtered out so the total weight is finite and
        // positive before it becomes a divisor.
        final List<BountyDamageTracker.Contribution> snapshot = this.damageTracker.snapshot(bounty.getTargetUuid())
            .stream()
            .filter(contribution -> Double.isFinite(contribution.damage()) && contribution.damage() > 0.0D)
            .toList();
        if (snapshot.isEmpty()) {
            return List.of(new Payout(killer, bounty.getAmount()));
        }

        BigDecimal totalWeight = BigDecimal.ZERO;
        for (final BountyDamageTracker.Contribution contribution : snapshot) {
            totalWeight = totalWeight.add(BigDecimal.valueOf(contribution.damage()));
        }
        final MoneyPolicy policy = bounty.moneyPolicy();
        BigDecimal remaining = bounty.getAmount();
        final List<Payout> payouts = new ArrayList<>(snapshot.size());
        for (int index = 0; index < snapshot.size(); index++) {
            final BountyDamageTracker.Contribution contribution = snapshot.get(index);
            final BigDecimal payout;
            // The final contributor takes the exact remainder instead of a rounded share. Example:
            // 10.00 split over damage 1, 1, 1 at scale 2 rounding down gives 3.33, 3.33, then 3.34
            // for the last hunter.
            if (index == snapshot.size() - 1) {
                payout = remaining;
            } else {
                BigDecimal proportional = bounty.getAmount()
                    .multiply(BigDecimal.valueOf(contribution.damage()))
                    .divide(totalWeight, policy.scale(), policy.roundingMode());
                proportional = policy.requireBalance(proportional);
                // A rounded share can exceed what is left only through rounding up; capping at the
                // remainder keeps the sum of payouts no larger than the bounty amount.
                payout = proportional.compareTo(remaining) > 0 ? remaining : proportional;
            }
            // Zero shares are dropped so no payout row carries a non-positive amount, which the
            // claim's money policy check would reject later.
            if (payout.signum() > 0) {
                payouts.add(new Payout(contribution.hunter(), payout));
                remaining = remaining.subtract(payout);
            }
        }
        // Reached when the last contributor's remainder was itself skipped as non-positive but
        // earlier shares left money over; it is folded into the last kept payout so the set still
        // totals the bounty amount.
        if (remaining.signum() > 0 && !payouts.isEmpty()) {
            final int lastIndex = payouts.size() - 1;
            final Payout last = payouts.get(lastIndex);
            payouts.set(lastIndex, new Payout(last.hunter(), policy.add(last.amount(), remaining)));
        }
        // If every share rounded to zero, the killer receives the whole amount rather than nobody.
        return payouts.isEmpty() ? List.of(new Payout(killer, bounty.getAmount())) : List.copyOf(payouts);
    }

    /** Fires the plugin event, optionally announces, and clears volatile state after confirmed delivery. */
    private void afterClaim(
        final @NotNull BountyConfig selectedConfig,
        final @NotNull Bounty bounty,
        final @NotNull UUID killer,
        final @NotNull List<Payout> payouts,
        final @NotNull Location deathLocation
    ) {
        EventDispatch.fire(new BountyClaimedEvent(snapshotOf(bounty), payouts.isEmpty()
            ? killer : payouts.get(0).hunter()));

        if (selectedConfig.announceOnClaim()) {
            this.announce(
                selectedConfig,
                bounty.getIssuerUuid(),
                deathLocation,
                "bounty.announce.claimed",
                "target", nameOf(bounty.getTargetUuid()),
                "killer", nameOf(killer),
                "amount", formatAmount(bounty.getAmount()),
                "currency", bounty.getCurrency()
            );
        }

        this.damageTracker.clear(bounty.getTargetUuid());
    }

    /**
     * Refunds the issuer and durably parks the active bounty while attempts continue.
     *
     * @param target the player whose bounty should be cancelled
     * @return refund outcome
     */
    public @NotNull CompletableFuture<RefundResult> cancelAsync(final @NotNull UUID target) {
        return this.bounties.findActiveByTargetAsync(target)
            .thenCompose(found -> {
                if (found.isEmpty()) {
                    return CompletableFuture.completedFuture(RefundResult.notFound());
                }
                // The bounty is parked in a refund-pending state before any deposit, so a failed
                // refund is retried later instead of being lost.
                final Optional<Bounty> pending = this.bounties.beginRefund(found.get().getId(), false);
                return pending.map(bounty -> this.refund(bounty.getId(), "rdq-bounty-cancel-refund", false)
                        .thenApply(complete -> complete
                            ? RefundResult.refunded() : RefundResult.pending()))
                    .orElseGet(() -> CompletableFuture.completedFuture(RefundResult.notFound()));
            })
            .exceptionally(throwable -> RefundResult.error(messageOf(throwable)));
    }

    private @NotNull CompletableFuture<Boolean> refund(
        final long bountyId,
        final @NotNull String reason,
        final boolean recoverClaimed
    ) {
        // The repository hands out the refund to one worker at a time; recoverClaimed also lets
        // recovery take over a refund another attempt had claimed.
        return CompletableFuture.supplyAsync(() -> this.bounties.claimRefund(bountyId, recoverClaimed), this.executor)
            .thenCompose(optional -> {
                if (optional.isEmpty()) {
                    return CompletableFuture.completedFuture(false);
                }
                final BountyRepository.RefundAttempt attempt = optional.get();
                return switch (attempt.status()) {
                    case CLAIMED -> this.applyRefund(attempt, reason);
                    case ALREADY_APPLIED -> CompletableFuture.completedFuture(true);
                    case BUSY, RECONCILIATION_REQUIRED ->
                        CompletableFuture.completedFuture(false);
                };
            });
    }

    private @NotNull CompletableFuture<Boolean> applyRefund(
        final @NotNull BountyRepository.RefundAttempt attempt,
        final @NotNull String reason
    ) {
        // The items are checked before the deposit so a bad snapshot cannot leave the money
        // refunded while the item step fails.
        if (!isValidItemSnapshot(attempt.itemsData())) {
            return this.reconcileRefund(
                attempt,
                "Stored bounty refund item snapshot failed bounded validation"
            );
        }
        return this.economy.deposit(
            attempt.issuerUuid(),
            attempt.currency(),
            attempt.amount(),
            attempt.operationUuid(),
            reason + ":" + attempt.bountyId()
        ).thenCompose(result -> {
            if (!result.isSuccess()) {
                // Same split as payouts: definitive provider answers go to reconciliation, others
                // are released for retry with the same operation identifier.
                if (result.status() == ExactTransactionResult.Status.REJECTED
                    || result.status() == ExactTransactionResult.Status.INSUFFICIENT_FUNDS) {
                    return this.reconcileRefund(
                        attempt,
                        result.error() == null
                            ? "Exact refund provider rejected the durable operation"
                            : result.error()
                    );
                }
                return this.releaseRefund(attempt);
            }
            if (attempt.itemsData() == null || attempt.itemsData().isBlank()) {
                return this.completeRefund(attempt, false);
            }
            return this.itemDelivery.deliver(
                attempt.issuerUuid(),
                attempt.operationUuid(),
                attempt.itemsData()
            ).thenCompose(itemResult -> switch (itemResult.outcome()) {
                case APPLIED -> this.completeRefund(attempt, true);
                case RETRYABLE -> this.releaseRefund(attempt);
                case RECONCILIATION_REQUIRED -> this.reconcileRefund(
                    attempt,
                    itemResult.detail()
                );
            });
        }).exceptionallyCompose(throwable -> this.releaseRefund(attempt));
    }

    private @NotNull CompletableFuture<Boolean> completeRefund(
        final @NotNull BountyRepository.RefundAttempt attempt,
        final boolean hasItemReceipt
    ) {
        return CompletableFuture.supplyAsync(
            () -> this.bounties.completeRefund(attempt.bountyId(), attempt.operationUuid()).isPresent(),
            this.executor
        ).thenCompose(completed -> {
            // The item acknowledgement follows a confirmed durable completion; its failure still
            // counts the refund as done.
            if (!completed || !hasItemReceipt) {
                return CompletableFuture.completedFuture(completed);
            }
            return this.itemDelivery.acknowledge(attempt.issuerUuid(), attempt.operationUuid())
                .handle((ignored, throwable) -> true);
        });
    }

    private @NotNull CompletableFuture<Boolean> releaseRefund(
        final @NotNull BountyRepository.RefundAttempt attempt
    ) {
        return CompletableFuture.supplyAsync(
            () -> this.bounties.releaseRefund(attempt.bountyId(), attempt.operationUuid()),
            this.executor
        ).handle((ignored, throwable) -> false);
    }

    private @NotNull CompletableFuture<Boolean> reconcileRefund(
        final @NotNull BountyRepository.RefundAttempt attempt,
        final @NotNull String reason
    ) {
        return CompletableFuture.supplyAsync(
            () -> this.bounties.markRefundReconciliation(
                attempt.bountyId(),
                attempt.operationUuid(),
                reason
            ),
            this.executor
        ).thenApply(ignored -> false);
    }

    /**
     * Expires every due active bounty, refunding the issuer when refund on expiry is configured.
     *
     * @return number of expirations completed during this call
     */
    public @NotNull CompletableFuture<Integer> sweepExpirationsAsync() {
        final BountyConfig selectedConfig = this.config;
        if (!selectedConfig.hasExpiration()) {
            return CompletableFuture.completedFuture(0);
        }
        return this.bounties.findActiveAsync()
            .thenCompose(active -> {
                final LocalDateTime now = LocalDateTime.now();
                final List<CompletableFuture<Boolean>> expirations = new ArrayList<>();
                for (final Bounty bounty : active) {
                    // Bounties with no expiry or whose expiry is still in the future are skipped.
                    if (bounty.getExpiresAt() == null || bounty.getExpiresAt().isAfter(now)) {
                        continue;
                    }
                    if (!selectedConfig.refundOnExpire()) {
                        final boolean expired = this.bounties.expireWithoutRefund(bounty.getId()).isPresent();
                        expirations.add(CompletableFuture.completedFuture(expired));
                        continue;
                    }
                    // The second argument marks the refund as an expiry; a bounty already claimed
                    // or cancelled elsewhere yields nothing and is skipped.
                    final Optional<Bounty> pending = this.bounties.beginRefund(bounty.getId(), true);
                    pending.ifPresent(value -> expirations.add(
                        this.refund(value.getId(), "rdq-bounty-expire-refund", false)));
                }
                // The count includes only expirations that finished during this call; refunds left
                // pending are retried by recovery.
                return CompletableFuture.allOf(expirations.toArray(CompletableFuture[]::new))
                    .thenApply(ignored -> (int) expirations.stream()
                        .filter(CompletableFuture::join)
                        .count());
            })
            .exceptionally(throwable -> {
                this.logger.error("Bounty expiration sweep failed closed", throwable);
                return 0;
            });
    }

    /**
     * Re-drives pending funding, payout, and refund operations using their original identifiers,
     * without reclaiming deliveries that are already claimed.
     *
     * @return operations that reached a completed state during this call
     */
    public @NotNull CompletableFuture<Integer> retryPendingFinancialOperationsAsync() {
        return this.retryPendingFinancialOperationsAsync(false);
    }

    /** Re-drives pending operations including claimed ones; returns zero while another recovery runs. */
    public @NotNull CompletableFuture<Integer> recoverPendingFinancialOperationsAsync() {
        // Only one full recovery runs at a time; a concurrent call returns zero instead of racing
        // over claimed operations.
        if (!this.recoveryRunning.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(0);
        }
        // The flag is cleared whether recovery succeeds or fails so a later recovery can run.
        return this.retryPendingFinancialOperationsAsync(true)
            .whenComplete((ignored, throwable) -> this.recoveryRunning.set(false));
    }

    private @NotNull CompletableFuture<Integer> retryPendingFinancialOperationsAsync(
        final boolean recoverClaimed
    ) {
        // All four status queries are started together before waiting, so they run in parallel.
        final CompletableFuture<List<Bounty>> funding =
            this.bounties.findByStatusAsync(BountyStatus.FUNDING);
        final CompletableFuture<List<Bounty>> claimsPending =
            this.bounties.findByStatusAsync(BountyStatus.CLAIM_PENDING);
        final CompletableFuture<List<Bounty>> cancelPending =
            this.bounties.findByStatusAsync(BountyStatus.CANCEL_REFUND_PENDING);
        final CompletableFuture<List<Bounty>> expirePending =
            this.bounties.findByStatusAsync(BountyStatus.EXPIRE_REFUND_PENDING);
        return CompletableFuture.allOf(funding, claimsPending, cancelPending, expirePending)
            .thenCompose(ignored -> {
                final List<CompletableFuture<Boolean>> work = new ArrayList<>();

                // Funding retries reuse the stored operation identifier, so an earlier withdrawal
                // that did succeed is not charged twice.
                funding.join().forEach(bounty -> work.add(this.retryFunding(bounty)));
                claimsPending.join().forEach(bounty -> work.add(
                    this.claims.findPendingByBountyAsync(bounty)
                        .thenCompose(pending -> this.deliverClaims(bounty, pending, recoverClaimed))));
                cancelPending.join().forEach(bounty -> work.add(
                    this.refund(bounty.getId(), "rdq-bounty-cancel-refund-retry", recoverClaimed)));
                expirePending.join().forEach(bounty -> work.add(
                    this.refund(bounty.getId(), "rdq-bounty-expire-refund-retry", recoverClaimed)));
                return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new))
                    .thenApply(done -> (int) work.stream()
                        .filter(CompletableFuture::join)
                        .count());
            });
    }

    /**
     * Replays one player's pending recipient claims and issuer refunds.
     *
     * @param playerUuid connecting player
     * @return operations completed during this call
     */
    public @NotNull CompletableFuture<Integer> retryPendingForPlayerAsync(
        final @NotNull UUID playerUuid
    ) {
        final CompletableFuture<List<BountyClaim>> playerClaims =
            this.claims.findByKillerAsync(playerUuid);
        final CompletableFuture<List<Bounty>> issued =
            this.bounties.findByIssuerAsync(playerUuid);
        return CompletableFuture.allOf(playerClaims, issued)
            .thenCompose(ignored -> {
                final List<CompletableFuture<Boolean>> work = new ArrayList<>();
                // Only claims whose delivery operation still needs an outbox replay are retried;
                // the bounty closes only when all its claims are paid.
                playerClaims.join().stream()
                    .filter(claim -> claim.getDeliveryOperation() != null
                        && claim.getDeliveryOperation().requiresOutboxReplay())
                    .forEach(claim -> work.add(this.deliverClaim(claim.getOperationId(), false)
                        .thenApply(delivered -> delivered
                            && this.bounties.finishClaimIfPaid(claim.getBounty().getId()))));

                // Login replays never take over claimed refunds; that is left to the full recovery
                // pass.
                issued.join().stream()
                    .filter(bounty -> bounty.getStatus() == BountyStatus.CANCEL_REFUND_PENDING)
                    .forEach(bounty -> work.add(this.refund(
                        bounty.getId(), "rdq-bounty-cancel-refund-login", false)));
                issued.join().stream()
                    .filter(bounty -> bounty.getStatus() == BountyStatus.EXPIRE_REFUND_PENDING)
                    .forEach(bounty -> work.add(this.refund(
                        bounty.getId(), "rdq-bounty-expire-refund-login", false)));

                return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new))
                    .thenApply(done -> (int) work.stream()
                        .filter(CompletableFuture::join)
                        .count());
            });
    }

    /** Returns a bounded, non-blocking unresolved-money operator refresh set. */
    public @NotNull CompletableFuture<ReconciliationSnapshot> reconciliationSnapshotAsync() {
        final CompletableFuture<List<Bounty>> bountyRows = this.bounties.findAllAsync();
        final CompletableFuture<List<BountyClaim>> claimRows = this.claims.findAllAsync();
        return CompletableFuture.allOf(bountyRows, claimRows).thenApply(ignored -> {
            // Each list is capped at 100 sorted identifiers so the operator view stays bounded
            // regardless of backlog.
            final List<Long> bountiesRequiringAttention = bountyRows.join().stream()
                .filter(bounty -> bounty.getStatus() == BountyStatus.RECONCILIATION_REQUIRED
                    || bounty.isRefundReconciliationRequired())
                .map(Bounty::getId)
                .sorted()
                .limit(100L)
                .toList();
            final List<Long> claimsRequiringAttention = claimRows.join().stream()
                .filter(BountyClaim::isDeliveryReconciliationRequired)
                .map(BountyClaim::getId)
                .sorted()
                .limit(100L)
                .toList();
            return new ReconciliationSnapshot(
                bountiesRequiringAttention,
                claimsRequiringAttention
            );
        });
    }

    private @NotNull CompletableFuture<Boolean> retryFunding(final @NotNull Bounty bounty) {

        // Mirrors placement: success activates, insufficient funds fails the funding, and any
        // other result or exception leaves the row in funding for the next pass.
        return this.fund(bounty).thenApply(result -> {
            if (result.isSuccess()) {
                return this.bounties.finishFunding(bounty.getId(), true).isPresent();
            }
            if (result.status() == ExactTransactionResult.Status.INSUFFICIENT_FUNDS) {
                return this.bounties.finishFunding(bounty.getId(), false).isPresent();
            }
            return false;
        }).exceptionally(throwable -> false);
    }

    /**
     * Returns the active bounties.
     *
     * @return the active bounty list
     */
    public @NotNull CompletableFuture<List<Bounty>> activeAsync() {
        return this.bounties.findActiveAsync();
    }

    /**
     * Decodes a bounty's item reward, persisting the canonical encoding when migration is needed.
     * Undecodable data is quarantined and yields no items.
     *
     * @param bounty the bounty whose reward should be decoded
     * @return the item reward array
     */
    public ItemStack @NotNull [] decodeItemRewards(final @NotNull Bounty bounty) {
        if (!bounty.hasItemRewards()) {
            return new ItemStack[0];
        }

        try {

            final MachineStorageCodec.DecodedStorage decoded =
                MachineStorageCodec.decodeDetailed(bounty.getItemsData(), 0);
            // Older encodings are rewritten in canonical form in the background; a failed write
            // only logs, and the decoded items are still returned.
            if (decoded.requiresMigration()) {

                bounty.setItemsData(decoded.canonicalBase64());
                this.bounties.updateAsync(bounty).exceptionally(throwable -> {
                    this.logger.error("bounty item reward migration failed: bountyId={}", bounty.getId());
                    return null;
                });
            }
            return decoded.items();
        } catch (final ItemStackSerializer.ItemDataException exception) {
            this.logQuarantine("bounty item reward", bounty.getId(), exception);
            return new ItemStack[0];
        }
    }

    private void logQuarantine(
        final @NotNull String subject,
        final @Nullable Long id,
        final @NotNull ItemStackSerializer.ItemDataException exception
    ) {
        final ItemStackSerializer.Quarantine quarantine = exception.quarantine();
        this.logger.error("{} quarantined: id={}, reason={}, fingerprint={}, encodedLength={}",
            subject, id, quarantine.reason(), quarantine.fingerprint(), quarantine.encodedLength());
    }

    /**
     * Returns every bounty that was placed by {@code issuer}.
     *
     * @param issuer the player whose bounties should be returned
     * @return future resolving to the list of bounties placed by {@code issuer}
     */
    public @NotNull CompletableFuture<List<Bounty>> byIssuerAsync(final @NotNull UUID issuer) {
        return this.bounties.findByIssuerAsync(issuer);
    }

    /**
     * Returns every claim where {@code hunter} delivered the kill.
     *
     * @param hunter the player whose claim history should be returned
     * @return future resolving to that player's claim history
     */
    public @NotNull CompletableFuture<List<BountyClaim>> claimsByHunterAsync(final @NotNull UUID hunter) {
        return this.claims.findByKillerAsync(hunter);
    }

    /**
     * Fans an event message out to the configured audience scope.
     */
    private void announce(
        final @NotNull BountyConfig selectedConfig,
        final @NotNull UUID origin,
        final @Nullable Location near,
        final @NotNull String key,
        final @NotNull Object... placeholders
    ) {
        final R18nManager translations = R18nManager.getInstance();
        if (translations == null) {
            return;
        }
        final MessageBuilder builder = translations.msg(key).prefix();
        // Placeholders are read as key and value pairs; a trailing unpaired value is ignored.
        for (int index = 0; index + 1 < placeholders.length; index += 2) {
            builder.with(
                String.valueOf(placeholders[index]),
                String.valueOf(placeholders[index + 1])
            );
        }

        switch (selectedConfig.scope()) {
            case SERVER -> Bukkit.getOnlinePlayers().forEach(builder::send);
            // Nearby scope measures from the given location (the kill), else from the origin
            // player; if that player is offline no one is told.
            case NEARBY -> {
                final Player anchor = Bukkit.getPlayer(origin);
                if (near == null && anchor == null) {
                    return;
                }
                final Location center = near != null ? near : anchor.getLocation();
                // Squared radius avoids a square root per player. Example: radius 50 compares
                // against 2500.
                final int radiusSquared = selectedConfig.nearbyRadiusBlocks()
                    * selectedConfig.nearbyRadiusBlocks();
                center.getWorld().getPlayers().stream()
                    .filter(nearby -> nearby.getLocation().distanceSquared(center)
                        <= radiusSquared)
                    .forEach(builder::send);
            }
            case TARGET -> {
                final Player player = Bukkit.getPlayer(origin);
                if (player != null) {
                    builder.send(player);
                }
            }
        }
    }

    /**
     * Falls back to the UUID text when the server knows no name or the lookup throws.
     */
    private static @NotNull String nameOf(final @NotNull UUID uuid) {
        try {

            final OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            final String playerName = player.getName();
            return playerName == null ? uuid.toString() : playerName;
        } catch (final RuntimeException ignored) {
            return uuid.toString();
        }
    }

    private static @NotNull BountySnapshot snapshotOf(final @NotNull Bounty bounty) {

        return new BountySnapshot(
            bounty.getId(),
            bounty.getTargetUuid(),
            bounty.getIssuerUuid(),
            bounty.getCurrency(),
            bounty.getAmount(),
            bounty.getPlacedAt().atZone(ZoneId.systemDefault()).toInstant()
        );
    }

    /** Formats a monetary amount without trailing zeros. */
    private static @NotNull String formatAmount(final @NotNull BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Null or blank data means no items and counts as valid.
     */
    private static boolean isValidItemSnapshot(final @Nullable String itemsData) {
        if (itemsData == null || itemsData.isBlank()) {
            return true;
        }
        try {
            MachineStorageCodec.decodeDetailed(itemsData, 0);
            return true;
        } catch (final ItemStackSerializer.ItemDataException
                       | IllegalArgumentException ignored) {
            return false;
        }
    }

    private static @NotNull String messageOf(final @NotNull Throwable throwable) {

        // Unwraps one level so messages from CompletableFuture completion wrappers show the real
        // cause; a null message falls back to the class name.
        final Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    /**
     * Exhaustive over statuses, so adding a status forces a choice here about whether it counts
     * toward the issuer cap.
     */
    private static boolean isOpen(final @NotNull Bounty bounty) {
        return switch (bounty.getStatus()) {
            case FUNDING, ACTIVE, CLAIM_PENDING,
                CANCEL_REFUND_PENDING, EXPIRE_REFUND_PENDING -> true;
            case CHARGE_FAILED, CLAIMED, CANCELLED, EXPIRED, RECONCILIATION_REQUIRED -> false;
        };
    }

    /** A single payout entry. */
    public record Payout(@NotNull UUID hunter, @NotNull BigDecimal amount) {

    }

    /** Outcome of a bounty placement. */
    public record PlaceResult(
        @NotNull Status status,
        @Nullable BountySnapshot bounty,
        @NotNull String message,
        @NotNull BigDecimal minAmount,
        @NotNull BigDecimal maxAmount,
        int cap
    ) {

        private static final BigDecimal ZERO = BigDecimal.ZERO;

        /** Status outcomes. */
        public enum Status { SUCCESS, DISABLED, SELF_TARGET, OUT_OF_RANGE, UNSUPPORTED_CURRENCY, PROVIDER_UNAVAILABLE, INVALID_AMOUNT, CAP_REACHED, INSUFFICIENT, ERROR }

        /** Whether the bounty was placed successfully. */
        public boolean ok() {
            return this.status == Status.SUCCESS;
        }

        /**
         * Creates a successful placement result.
         *
         * @param bounty confirmed bounty
         * @return successful result
         */
        public static @NotNull PlaceResult success(final @NotNull Bounty bounty) {
            return new PlaceResult(Status.SUCCESS, snapshotOf(bounty), "", ZERO, ZERO, 0);
        }

        /**
         * Creates a disabled placement result.
         *
         * @return disabled result
         */
        public static @NotNull PlaceResult disabled() {
            return new PlaceResult(Status.DISABLED, null, "", ZERO, ZERO, 0);
        }

        /**
         * Creates a self-target denial result.
         *
         * @return self-target result
         */
        public static @NotNull PlaceResult selfTarget() {
            return new PlaceResult(Status.SELF_TARGET, null, "", ZERO, ZERO, 0);
        }

        /**
         * Creates an out-of-range result.
         *
         * @param minimum configured minimum
         * @param maximum configured maximum
         * @return out-of-range result
         */
        public static @NotNull PlaceResult outOfRange(
            final @NotNull BigDecimal minimum,
            final @NotNull BigDecimal maximum
        ) {
            return new PlaceResult(Status.OUT_OF_RANGE, null, "", minimum, maximum, 0);
        }

        /**
         * Creates an unsupported-currency result.
         *
         * @param currency rejected identifier
         * @return unsupported-currency result
         */
        public static @NotNull PlaceResult unsupportedCurrency(final @NotNull String currency) {
            return new PlaceResult(Status.UNSUPPORTED_CURRENCY, null, currency, ZERO, ZERO, 0);
        }

        /**
         * Creates a provider-unavailable result.
         *
         * @param currency requested identifier
         * @return provider-unavailable result
         */
        public static @NotNull PlaceResult providerUnavailable(final @NotNull String currency) {
            return new PlaceResult(Status.PROVIDER_UNAVAILABLE, null, currency, ZERO, ZERO, 0);
        }

        /**
         * Creates an invalid-amount result.
         *
         * @param message safe validation message
         * @return invalid-amount result
         */
        public static @NotNull PlaceResult invalidAmount(final @NotNull String message) {
            return new PlaceResult(Status.INVALID_AMOUNT, null, message, ZERO, ZERO, 0);
        }

        /**
         * Creates a cap-reached result.
         *
         * @param cap configured open-bounty cap
         * @return cap-reached result
         */
        public static @NotNull PlaceResult capReached(final int cap) {
            return new PlaceResult(Status.CAP_REACHED, null, "", ZERO, ZERO, cap);
        }

        /**
         * Creates an insufficient-balance result.
         *
         * @param required exact required balance
         * @return insufficient-balance result
         */
        public static @NotNull PlaceResult insufficient(final @NotNull BigDecimal required) {
            // For this status, minAmount carries the exact amount the issuer was asked to pay.
            return new PlaceResult(Status.INSUFFICIENT, null, "", required, ZERO, 0);
        }

        /**
         * Creates a bounded error result.
         *
         * @param message safe failure message
         * @return error result
         */
        public static @NotNull PlaceResult error(final @NotNull String message) {
            return new PlaceResult(Status.ERROR, null, message, ZERO, ZERO, 0);
        }

        /** Returns the registered status value. */
        public @NotNull Status status() {
            return this.status;
        }

        /** Returns the created bounty copy. */
        public @Nullable BountySnapshot bounty() {
            return this.bounty;
        }

        /** Returns the safe user message. */
        public @NotNull String message() {
            return this.message;
        }

        /** Returns the configured minimum amount. */
        public @NotNull BigDecimal minAmount() {
            return this.minAmount;
        }

        /** Returns the configured maximum amount. */
        public @NotNull BigDecimal maxAmount() {
            return this.maxAmount;
        }
    }

    /** Outcome of a death resolution. */
    public record ResolveResult(
        @NotNull Outcome outcome,
        @NotNull List<Payout> payouts,
        @NotNull String message
    ) {

        public ResolveResult {
            // The payout list is copied on construction and again on read so callers cannot change
            // it.
            payouts = List.copyOf(payouts);
        }

        /** Possible outcomes. */
        public enum Outcome { CLAIMED, PAYOUT_PENDING, NO_BOUNTY, ERROR }

        /** Creates a result with no active bounty transition. */
        public static @NotNull ResolveResult noBounty() {
            return new ResolveResult(Outcome.NO_BOUNTY, List.of(), "");
        }

        /**
         * Creates a completed payout result.
         *
         * @param payouts committed payout set
         * @return claimed result
         */
        public static @NotNull ResolveResult claimed(final @NotNull List<Payout> payouts) {
            return new ResolveResult(Outcome.CLAIMED, payouts, "");
        }

        /**
         * Creates a pending payout result.
         *
         * @param payouts exact durable payout set
         * @return payout-pending result
         */
        public static @NotNull ResolveResult payoutPending(final @NotNull List<Payout> payouts) {
            return new ResolveResult(Outcome.PAYOUT_PENDING, payouts,
                "Exact payout is durably pending provider confirmation");
        }

        /**
         * Creates a resolution error result.
         *
         * @param message safe failure message
         * @return error result
         */
        public static @NotNull ResolveResult error(final @NotNull String message) {
            return new ResolveResult(Outcome.ERROR, List.of(), message);
        }

        /** Returns the registered outcome value. */
        public @NotNull Outcome outcome() {
            return this.outcome;
        }

        /** Returns the safe user message. */
        public @NotNull String message() {
            return this.message;
        }

        /** Returns an immutable payout snapshot. */
        @Override
        public @NotNull List<Payout> payouts() {
            return List.copyOf(this.payouts);
        }
    }

    /** Outcome of a cancellation refund. */
    public record RefundResult(@NotNull Outcome outcome, @NotNull String message) {

        /** Possible outcomes. */
        public enum Outcome { REFUNDED, PENDING, NOT_FOUND, ERROR }

        /**
         * Creates a confirmed refund result.
         *
         * @return refunded result
         */
        public static @NotNull RefundResult refunded() {
            return new RefundResult(Outcome.REFUNDED, "");
        }

        /**
         * Creates a pending refund result.
         *
         * @return pending result
         */
        public static @NotNull RefundResult pending() {
            return new RefundResult(Outcome.PENDING, "Exact refund is pending provider confirmation");
        }

        /**
         * Creates a not-found refund result.
         *
         * @return not-found result
         */
        public static @NotNull RefundResult notFound() {
            return new RefundResult(Outcome.NOT_FOUND, "");
        }

        /**
         * Creates a refund error result.
         *
         * @param message safe failure message
         * @return error result
         */
        public static @NotNull RefundResult error(final @NotNull String message) {
            return new RefundResult(Outcome.ERROR, message);
        }

        /** Returns the registered outcome value. */
        public @NotNull Outcome outcome() {
            return this.outcome;
        }

        /** Returns the safe user message. */
        public @NotNull String message() {
            return this.message;
        }
    }

    /** Bounded point-in-time recovery snapshot for the operator reconciliation command. */
    public record ReconciliationSnapshot(
        @NotNull List<Long> bountyIds,
        @NotNull List<Long> claimIds
    ) {

        public ReconciliationSnapshot {
            bountyIds = List.copyOf(bountyIds);
            claimIds = List.copyOf(claimIds);
        }

        /** @return number of visible unresolved operations */
        public int count() {
            return bountyIds.size() + claimIds.size();
        }
    }

    /** Result of a claim attempt. */
    public enum ClaimResult { CLAIMED, PENDING, NOT_FOUND, ERROR }

    /** Identifier-only death entry point; uses the target's location or the first world's origin. */
    public @NotNull CompletableFuture<ClaimResult> claimAsync(
        final @NotNull UUID target,
        final @NotNull UUID killer
    ) {
        // The location is only used for resolution; when the target is offline the first world's
        // origin stands in, and a server with no worlds reports an error.
        final Player player = Bukkit.getPlayer(target);
        final Location location;
        if (player != null) {
            location = player.getLocation();
        } else if (Bukkit.getWorlds().isEmpty()) {
            return CompletableFuture.completedFuture(ClaimResult.ERROR);
        } else {
            location = new Location(Bukkit.getWorlds().get(0), 0.0D, 64.0D, 0.0D);
        }
        return this.resolveDeathAsync(target, killer, location).thenApply(result -> switch (result.outcome()) {
            case CLAIMED -> ClaimResult.CLAIMED;
            case PAYOUT_PENDING -> ClaimResult.PENDING;
            case NO_BOUNTY -> ClaimResult.NOT_FOUND;
            case ERROR -> ClaimResult.ERROR;
        });
    }
}
