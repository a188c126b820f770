package com.calvelin.quests.database.entity;

import de.selrelin.economy.api.MoneyPolicy;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bounty on a player: the exact funding identity, the net amount it pays, and its refund operation.
 *
 * <p>Released rows (before exact funding) carry no funding identity and no money policy.</p>
 */
@Entity
@Table(name = "rdq_bounty")
public class Bounty {

    /**
     * Generated by the database on insert, so it stays null until the row is first flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "target_uuid", nullable = false)
    private UUID targetUuid;

    @Column(name = "issuer_uuid", nullable = false)
    private UUID issuerUuid;

    @Column(name = "currency", nullable = false, length = 32)
    private String currency;

    /**
     * Scale 8 holds up to eight decimal places. A currency whose policy scale is above 8 would
     * lose digits when stored.
     */
    @Column(name = "amount", nullable = false, precision = 64, scale = 8)
    private BigDecimal amount;

    /**
     * Nullable because released rows carry no funding identity. Rows created through the public
     * constructor always set it.
     */
    @Column(name = "charged_amount", precision = 64, scale = 8)
    private BigDecimal chargedAmount;

    @Column(name = "money_scale")
    private Short moneyScale;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "rounding_mode", length = 24)
    private RoundingMode roundingMode;

    @Column(name = "funding_operation_id")
    private UUID fundingOperationId;

    @Column(name = "refund_operation_id")
    private UUID refundOperationId;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "status", nullable = false, length = 32)
    private BountyStatus status;

    @Column(name = "placed_at", nullable = false)
    private LocalDateTime placedAt;

    @Column(name = "expires_at")
    private LocalDateTime expiresAt;

    @Column(name = "resolved_at")
    private LocalDateTime resolvedAt;

    @Lob
    @Column(name = "items_data", length = Integer.MAX_VALUE)
    private String itemsData;

    /**
     * Optimistic lock. A concurrent write to the same bounty fails instead of silently overwriting
     * a status or refund transition.
     */
    @Version
    @Column(name = "version", nullable = false)
    private int version;

    /**
     * The envelope's columns live in the rdq_bounty row itself, so a status change and a refund
     * transition commit together.
     */
    @Embedded
    private OperationEnvelope refundOperation;

    @Column(name = "refund_reconciliation_reason", length = 512)
    private String refundReconciliationReason;

    /** For Hibernate. */
    protected Bounty() {
    }

    /**
     * Creates a bounty in {@link BountyStatus#FUNDING} with its refund operation reserved.
     *
     * @param targetUuid bountied player
     * @param issuerUuid paying player
     * @param currency currency identifier
     * @param chargedAmount gross amount withdrawn from the issuer
     * @param amount net amount paid to hunters
     * @param moneyPolicy the currency's policy, fixed for the bounty's life
     * @param fundingOperationId idempotency key of the withdrawal
     */
    public Bounty(final @NotNull UUID targetUuid, final @NotNull UUID issuerUuid, final @NotNull String currency,
                  final @NotNull BigDecimal chargedAmount, final @NotNull BigDecimal amount,
                  final @NotNull MoneyPolicy moneyPolicy, final @NotNull UUID fundingOperationId) {
        this.targetUuid = targetUuid;
        this.issuerUuid = issuerUuid;
        this.currency = currency;
        this.chargedAmount = chargedAmount;
        this.amount = amount;
        // The policy is copied now so later changes to the currency's policy never alter this
        // bounty. The scale must fit a short, because the cast keeps only the low 16 bits.
        this.moneyScale = (short) moneyPolicy.scale();
        this.roundingMode = moneyPolicy.roundingMode();
        this.fundingOperationId = fundingOperationId;
        // A name-based id, so the same funding operation always yields the same refund id. The
        // reservation and outbox ids below follow from it the same way.
        this.refundOperationId = OperationEnvelope.derive("refund-operation", fundingOperationId);
        // The subject "refund" makes the key "rdq:bounty:refund:" followed by the refund operation
        // id.
        this.refundOperation = new OperationEnvelope("refund", this.refundOperationId,
            OperationEnvelope.derive("refund-reservation", this.refundOperationId),
            OperationEnvelope.derive("refund-outbox", this.refundOperationId));
        // Stored before the withdrawal is answered. The status changes only through setStatus.
        this.status = BountyStatus.FUNDING;
        // Server-local wall time with no zone.
        this.placedAt = LocalDateTime.now();
    }

    /** @return the currency's policy stored with the bounty */
    public @NotNull MoneyPolicy moneyPolicy() {
        // Released rows have no stored policy. Failing here keeps callers from rounding with a
        // guessed scale or mode.
        if (this.moneyScale == null || this.roundingMode == null) {
            throw new IllegalStateException("Released bounty " + this.id + " has no money policy");
        }
        return new MoneyPolicy(this.moneyScale, this.roundingMode);
    }

    /** @return whether an item reward is stored */
    public boolean hasItemRewards() {
        // A blank string counts as no item reward, just like null.
        return this.itemsData != null && !this.itemsData.isBlank();
    }

    /** @return whether the refund operation is parked for an operator */
    public boolean isRefundReconciliationRequired() {
        // A row without an envelope is never reported as parked.
        return this.refundOperation != null
            && this.refundOperation.getState() == OperationEnvelope.State.RECONCILIATION_REQUIRED;
    }

    /** @return row id, null before it is stored */
    public Long getId() {
        return this.id;
    }

    /** @return bountied player */
    public @NotNull UUID getTargetUuid() {
        return this.targetUuid;
    }

    /** @return paying player */
    public @NotNull UUID getIssuerUuid() {
        return this.issuerUuid;
    }

    /** @return currency identifier */
    public @NotNull String getCurrency() {
        return this.currency;
    }

    /** @return net amount paid to hunters */
    public @NotNull BigDecimal getAmount() {
        return this.amount;
    }

    /** @return gross amount withdrawn from the issuer (null on released rows) */
    public @Nullable BigDecimal getChargedAmount() {
        return this.chargedAmount;
    }

    /** @return idempotency key of the withdrawal (null on released rows) */
    public @Nullable UUID getFundingOperationId() {
        return this.fundingOperationId;
    }

    /** @return idempotency key of the refund */
    public @Nullable UUID getRefundOperationId() {
        return this.refundOperationId;
    }

    /** @return the refund operation's envelope (null on rows without one) */
    public @Nullable OperationEnvelope getRefundOperation() {
        return this.refundOperation;
    }

    /** @return lifecycle status */
    public @NotNull BountyStatus getStatus() {
        return this.status;
    }

    /** @param status new lifecycle status */
    public void setStatus(final @NotNull BountyStatus status) {
        this.status = status;
    }

    /** @return when it was placed */
    public @NotNull LocalDateTime getPlacedAt() {
        return this.placedAt;
    }

    /** @return when it expires, null for never */
    public @Nullable LocalDateTime getExpiresAt() {
        return this.expiresAt;
    }

    /** @param expiresAt when it expires, null for never */
    public void setExpiresAt(final @Nullable LocalDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    /** @param resolvedAt when it reached a final state */
    public void setResolvedAt(final @Nullable LocalDateTime resolvedAt) {
        this.resolvedAt = resolvedAt;
    }

    /** @return canonical Base64 item reward, null for none */
    public @Nullable String getItemsData() {
        return this.itemsData;
    }

    /** @param itemsData canonical Base64 item reward, null for none */
    public void setItemsData(final @Nullable String itemsData) {
        this.itemsData = itemsData;
    }

    /** @param reason why the refund is parked */
    public void setRefundReconciliationReason(final @Nullable String reason) {
        this.refundReconciliationReason = reason;
    }
}
