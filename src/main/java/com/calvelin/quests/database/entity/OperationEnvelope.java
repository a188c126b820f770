package com.calvelin.quests.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.jetbrains.annotations.NotNull;

/**
 * The ten operation-envelope columns a durable money/item operation carries (schema version 1).
 *
 * <p>The key is {@code rdq:bounty:<subject>:<operation>}; every state change raises the revision and
 * stamps the transition time.</p>
 */
@Embeddable
public class OperationEnvelope {

    /** Operation states allowed by the schema. */
    public enum State { PENDING, APPLYING, APPLIED, COMPENSATING, COMPENSATED, RECONCILIATION_REQUIRED }

    /** Outbox states allowed by the schema. */
    public enum Outbox { READY, CLAIMED, ACKNOWLEDGED }

    /** Owners of a compensation allowed by the schema. */
    public enum Owner { NONE, SOURCE, DESTINATION, RECONCILER }

    /**
     * Ids are kept as canonical UUID text, which is exactly 36 characters.
     */
    @Column(name = "operation_uuid", length = 36)
    private String operationUuid;

    @Column(name = "reservation_uuid", length = 36)
    private String reservationUuid;

    /**
     * Holds "rdq:bounty:" plus subject, colon and a 36-character id. For "refund" that is 11 + 6 +
     * 1 + 36 = 54 characters.
     */
    @Column(name = "idempotency_key", length = 160)
    private String idempotencyKey;

    @Column(name = "outbox_uuid", length = 36)
    private String outboxUuid;

    @Column(name = "operation_schema_version")
    private Integer schemaVersion;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "operation_state", length = 32)
    private State state;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "outbox_state", length = 16)
    private Outbox outboxState;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "compensation_owner", length = 16)
    private Owner compensationOwner;

    /**
     * Null only on rows without an envelope. The public constructor starts it at 0.
     */
    @Column(name = "operation_revision")
    private Long revision;

    @Column(name = "operation_transitioned_at")
    private LocalDateTime transitionedAt;

    /** For Hibernate. */
    protected OperationEnvelope() {
    }

    /**
     * Opens a pending operation (PENDING, outbox READY, owner NONE, revision 0).
     *
     * @param subject key subject, {@code refund} or {@code claim}
     * @param operation operation id
     * @param reservation reservation id
     * @param outbox outbox id
     */
    public OperationEnvelope(final @NotNull String subject, final @NotNull UUID operation,
                             final @NotNull UUID reservation, final @NotNull UUID outbox) {
        this.operationUuid = operation.toString();
        this.reservationUuid = reservation.toString();
        // Example: subject "claim" gives "rdq:bounty:claim:" followed by the operation id.
        this.idempotencyKey = "rdq:bounty:" + subject + ":" + operation;
        this.outboxUuid = outbox.toString();
        this.schemaVersion = 1;
        this.state = State.PENDING;
        this.outboxState = Outbox.READY;
        this.compensationOwner = Owner.NONE;
        this.revision = 0L;
        this.transitionedAt = LocalDateTime.now();
    }

    /**
     * Derives a stable id the way the schema migrator derives reservation, outbox and refund ids.
     *
     * @param namespace e.g. {@code refund-reservation}
     * @param operation source operation id
     * @return name-based id
     */
    public static @NotNull UUID derive(final @NotNull String namespace, final @NotNull UUID operation) {
        // Name-based (version 3), so the same namespace and operation always give the same id.
        // Different namespaces give different ids from the same operation.
        return UUID.nameUUIDFromBytes(("rdq:" + namespace + ":" + operation).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Moves the operation on, raising its revision.
     *
     * @param next operation state
     * @param outbox outbox state
     * @param owner compensation owner
     */
    public void moveTo(final @NotNull State next, final @NotNull Outbox outbox, final @NotNull Owner owner) {
        // Any transition is accepted here, so callers choose the legal next state.
        this.state = next;
        this.outboxState = outbox;
        this.compensationOwner = owner;
        // Needs a stored revision. A new envelope goes from 0 to 1 on its first move.
        this.revision = this.revision + 1;
        this.transitionedAt = LocalDateTime.now();
    }

    /** @return whether the operation is still to be delivered (neither finished nor parked) */
    public boolean requiresOutboxReplay() {
        // APPLIED, COMPENSATED and RECONCILIATION_REQUIRED are terminal or parked, so they return
        // false.
        return this.state == State.PENDING || this.state == State.APPLYING || this.state == State.COMPENSATING;
    }

    /** @return operation id */
    public @NotNull UUID getOperationUuid() {
        // Fails if the envelope has no stored operation id.
        return UUID.fromString(this.operationUuid);
    }

    /** @return operation state */
    public @NotNull State getState() {
        return this.state;
    }

    /** @return outbox state */
    public @NotNull Outbox getOutboxState() {
        return this.outboxState;
    }
}
