package com.calvelin.quests.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One hunter's payout of a claimed bounty, with its delivery operation. */
@Entity
@Table(name = "rdq_bounty_claim")
public class BountyClaim {

    /** Payout states allowed by the schema. */
    public enum PayoutStatus { PENDING, PAID, LEGACY_UNVERIFIED }

    /**
     * Generated by the database, so it stays null until the row is first flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Loaded eagerly, so every claim brings its bounty with it, and the bounty's own envelope too.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "bounty_id", nullable = false)
    private Bounty bounty;

    @Column(name = "killer_uuid", nullable = false)
    private UUID killerUuid;

    @Column(name = "payout_amount", nullable = false, precision = 64, scale = 8)
    private BigDecimal payoutAmount;

    @Column(name = "payout_currency", nullable = false, length = 32)
    private String payoutCurrency;

    /**
     * Nullable for released rows. The constructor always sets it.
     */
    @Column(name = "operation_id")
    private UUID operationId;

    /**
     * LEGACY_UNVERIFIED exists only because the schema allows it. This class sets only PENDING and
     * PAID.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "payout_status", nullable = false, length = 24)
    private PayoutStatus payoutStatus;

    @Column(name = "claimed_at", nullable = false)
    private LocalDateTime claimedAt;

    @Column(name = "paid_at")
    private LocalDateTime paidAt;

    /**
     * Optimistic lock. Two workers marking the same payout conflict instead of both succeeding.
     */
    @Version
    @Column(name = "version", nullable = false)
    private int version;

    @Embedded
    private OperationEnvelope deliveryOperation;

    @Lob
    @Column(name = "reward_items_data", length = Integer.MAX_VALUE)
    private String rewardItemsData;

    @Column(name = "delivery_reconciliation_reason", length = 512)
    private String deliveryReconciliationReason;

    /** For Hibernate. */
    protected BountyClaim() {
    }

    /**
     * Creates a pending payout in the bounty's currency.
     *
     * @param bounty claimed bounty
     * @param killerUuid paid hunter
     * @param payoutAmount exact amount
     * @param operationId idempotency key of the deposit
     * @param reservationId reservation id of the delivery
     * @param outboxId outbox id of the delivery
     * @param rewardItemsData item reward this payout delivers, null for none
     */
    public BountyClaim(final @NotNull Bounty bounty, final @NotNull UUID killerUuid,
                       final @NotNull BigDecimal payoutAmount, final @NotNull UUID operationId,
                       final @NotNull UUID reservationId, final @NotNull UUID outboxId,
                       final @Nullable String rewardItemsData) {
        this.bounty = bounty;
        this.killerUuid = killerUuid;
        this.payoutAmount = payoutAmount;
        // The currency is copied at creation, so the payout keeps the bounty's currency as it was
        // when the claim was made.
        this.payoutCurrency = bounty.getCurrency();
        this.operationId = operationId;
        this.payoutStatus = PayoutStatus.PENDING;
        this.claimedAt = LocalDateTime.now();
        // The deposit's operation id doubles as the envelope's operation id, giving the key
        // "rdq:bounty:claim:" followed by the operation id.
        this.deliveryOperation = new OperationEnvelope("claim", operationId, reservationId, outboxId);
        this.rewardItemsData = rewardItemsData;
    }

    /** @return whether the delivery is parked for an operator */
    public boolean isDeliveryReconciliationRequired() {
        // A claim without an envelope is never reported as parked.
        return this.deliveryOperation != null
            && this.deliveryOperation.getState() == OperationEnvelope.State.RECONCILIATION_REQUIRED;
    }

    /** Records the payout as paid now. */
    public void markPaid() {
        // Changes only the payout fields, not the envelope. Calling it again moves paidAt to the
        // later time.
        this.payoutStatus = PayoutStatus.PAID;
        this.paidAt = LocalDateTime.now();
    }

    /** @return row id */
    public Long getId() {
        return this.id;
    }

    /** @return claimed bounty */
    public @NotNull Bounty getBounty() {
        return this.bounty;
    }

    /** @return paid hunter */
    public @NotNull UUID getKillerUuid() {
        return this.killerUuid;
    }

    /** @return exact payout */
    public @NotNull BigDecimal getPayoutAmount() {
        return this.payoutAmount;
    }

    /** @return payout currency */
    public @NotNull String getPayoutCurrency() {
        return this.payoutCurrency;
    }

    /** @return idempotency key of the deposit (null on released rows) */
    public @Nullable UUID getOperationId() {
        return this.operationId;
    }

    /** @return payout state */
    public @NotNull PayoutStatus getPayoutStatus() {
        return this.payoutStatus;
    }

    /** @return the delivery's envelope (null on released rows) */
    public @Nullable OperationEnvelope getDeliveryOperation() {
        return this.deliveryOperation;
    }

    /** @return item reward this payout delivers, null for none */
    public @Nullable String getRewardItemsData() {
        return this.rewardItemsData;
    }

    /** @param reason why the delivery is parked */
    public void setDeliveryReconciliationReason(final @Nullable String reason) {
        this.deliveryReconciliationReason = reason;
    }
}
