/*
 * Brings an existing RDQ bounty schema on H2 or MySQL up to history version 3, or reports that the
 * database is empty and Hibernate must create the tables first. The public entry points call
 * execute. It reads the settings, opens one connection with auto-commit off and takes a per-URL
 * JVM lock, plus a MySQL named lock. It then checks the schema history ledger, runs preflight
 * checks on shape and values, and applies the DDL steps, quarantine, backfills and guards in a
 * fixed order. It validates the result, records the missing history versions and commits. Any
 * failure rolls back and surfaces as a MigrationException, and hibernateProperties turns the
 * returned Preparation into an hbm2ddl mode.
 */
package com.calvelin.quests.database.migration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * Owns the durable RDQ bounty schema lifecycle.
 * <p>
 * Hibernate bootstrap is limited to an empty released database because table
 * creation can neither quarantine ambiguous rows nor repair partially installed
 * columns. Every financial mutation, backfill, and constraint therefore occurs
 * inside one ordered transaction; rows with a partial financial identity fail
 * closed before DDL and ambiguous ACTIVE rows are placed into explicit authority
 * reconciliation. This migrator never settles, accepts, waives, refunds, or
 * deletes an amount implicitly.
 */
public final class RdqSchemaMigrator {

    /** The stable RDQ module identifier in the shared schema ledger. */
    private static final String MODULE = "rdq";
    /**
     * Highest history version this code knows; requireNoFutureVersion rejects a ledger whose
     * largest recorded RDQ version exceeds it.
     */
    private static final int CURRENT_VERSION = 3;
    /**
     * Each of the three versions below has a number, a checksum string and a description. The
     * checksum is compared verbatim by requireChecksum against the stored row, and is written by
     * recordMigration only when that version is missing; nothing here computes it.
     */
    private static final int EXACT_LEDGER_VERSION = 1;
    private static final String EXACT_LEDGER_CHECKSUM =
        "401c7de3283945b123f7f51f6fd2a0acab6a3c02db84c401d75b196c10dd2f5f";
    private static final String EXACT_LEDGER_DESCRIPTION =
        "exact bounty ledger and legacy reconciliation quarantine";
    /**
     * Version 2 may be recorded only when version 1 is also present, a rule checked in execute
     * before any DDL runs.
     */
    private static final int DURABLE_OPERATION_VERSION = 2;
    private static final String DURABLE_OPERATION_CHECKSUM =
        "33c8aa90683ea636110c6cd3ecd225be2a99c8553255d2bf1378a716684f4ae9";
    private static final String DURABLE_OPERATION_DESCRIPTION =
        "shared durable bounty reward and refund operation envelopes";
    /**
     * Version 3 may be recorded only when version 2 is also present, and it covers the
     * CLOB/LONGTEXT item payload columns.
     */
    private static final int ITEM_PAYLOAD_VERSION = 3;
    private static final String ITEM_PAYLOAD_CHECKSUM =
        "cc7d846896e1dffceab22fe92ad7e9b3f96828e3368fe88b3b7d653704f47fc1";
    private static final String ITEM_PAYLOAD_DESCRIPTION =
        "large bounded bounty item payload columns";

    /** Released tables whose complete presence authorizes fresh bootstrap. */
    private static final List<String> TABLES = List.of(
        "rdq_bounty", "rdq_bounty_claim");

    /** Exact-funding bounty columns introduced atomically. */
    private static final List<String> BOUNTY_EXACT_COLUMNS = List.of(
        "charged_amount", "money_scale", "rounding_mode",
        "funding_operation_id", "refund_operation_id");

    /** Exact-payout bounty-claim columns introduced atomically. */
    private static final List<String> CLAIM_EXACT_COLUMNS = List.of(
        "payout_currency", "operation_id", "payout_status", "paid_at");

    /**
     * The ten durable envelope columns. For each row of either table they must be all null or all
     * set, as enforced by requireDurableOperationValues and by the check built in
     * durableCompletenessExpression.
     */
    private static final List<String> OPERATION_COLUMNS = List.of(
        "operation_uuid", "reservation_uuid", "idempotency_key",
        "outbox_uuid", "operation_schema_version", "operation_state",
        "outbox_state", "compensation_owner", "operation_revision",
        "operation_transitioned_at");

    /**
     * Static fields initialize in textual order, so OPERATION_COLUMNS must stay declared above
     * this line, or durableColumns would read null. The result is the ten envelope columns plus
     * one domain column, eleven in all.
     */
    private static final List<String> BOUNTY_DURABLE_COLUMNS = durableColumns(
        "refund_reconciliation_reason");

    /**
     * The ten envelope columns plus the two claim domain columns give twelve names, which
     * preflightShape checks as one all-or-none group.
     */
    private static final List<String> CLAIM_DURABLE_COLUMNS = durableColumns(
        "reward_items_data", "delivery_reconciliation_reason");

    /** Serializes same-JVM opens that share an H2 file or in-memory URL. */
    private static final ConcurrentMap<String, ReentrantLock> JVM_LOCKS =
        new ConcurrentHashMap<>();

    /**
     * Prevents construction of a schema migrator utility.
     */
    private RdqSchemaMigrator() {
    }

    /**
     * Prepares an already-present RDQ schema for authorized validation.
     *
     * @param properties effective database properties
     * @return migration preparation result
     */
    public static @NotNull Preparation prepare(final @NotNull Properties properties) {
        // Passes false, so an empty database yields a Preparation asking for Hibernate bootstrap
        // instead of an exception.
        return execute(properties, false);
    }

    /**
     * Completes a fresh RDQ bootstrap without authorizing repair of a partial schema.
     *
     * @param properties effective database properties
     * @return fresh-install preparation result
     */
    public static @NotNull Preparation completeFreshBootstrap(final @NotNull Properties properties) {
        // Meant to run after Hibernate has created the tables with the update mode from
        // hibernateProperties. With the flag set, execute throws rather than return a bootstrap
        // request, then runs the full migration over the new tables and records the history
        // versions.
        final Preparation result = execute(properties, true);
        if (result.requiresHibernateBootstrap()) {
            throw new MigrationException(
                "RDQ fresh schema bootstrap did not create bounty tables");
        }
        return result;
    }

    /**
     * Returns Hibernate properties matching the migration decision.
     *
     * @param source database properties
     * @param preparation migration preparation result
     * @return validation-only or explicit bootstrap-only Hibernate settings
     */
    public static @NotNull Properties hibernateProperties(
        final @NotNull Properties source,
        final @NotNull Preparation preparation
    ) {
        // Copies every source property into a new object, so the caller's Properties is left as it
        // was, and overrides only hbm2ddl.auto. It sets update solely for an empty database and
        // validate otherwise, so Hibernate checks the migrated schema instead of altering it.
        final Properties copy = new Properties();
        copy.putAll(source);
        copy.setProperty(
            "hibernate.hbm2ddl.auto",
            preparation.requiresHibernateBootstrap() ? "update" : "validate");
        return copy;
    }

    /**
     * Runs the whole lifecycle on one connection. The JVM lock is taken first and the database
     * lock inside it, and nested finally blocks release them in reverse order. The history checks
     * run before the table count, so a mismatched ledger fails even on an empty database. After
     * the count, the steps go in this order: preflight, base DDL, quarantine, claim backfill,
     * guards, envelope DDL, envelope backfill, envelope guards, payload DDL, validation, then
     * history inserts and commit.
     */
    private static @NotNull Preparation execute(
        final @NotNull Properties properties,
        final boolean completingFreshBootstrap
    ) {
        final Settings settings = Settings.from(properties);
        try {
            // Loading the driver class by name lets DriverManager find it; a missing class becomes
            // a MigrationException naming the configured driver.
            Class.forName(settings.driver());
        } catch (final ClassNotFoundException exception) {
            throw new MigrationException(
                "RDQ database driver is unavailable: " + settings.driver(), exception);
        }

        try (Connection connection = DriverManager.getConnection(
            settings.url(), settings.username(), settings.password())
        ) {
            // With auto-commit off, the data updates and history inserts issued below become
            // visible only at the commit calls, and rollback undoes them on failure.
            connection.setAutoCommit(false);
            // Keyed by the exact URL string, so two opens of the same H2 file or in-memory URL in
            // this JVM wait for each other for up to 30 seconds.
            final ReentrantLock jvmLock = acquireJvmLock(settings.url());
            try {
                // Does nothing on H2; on MySQL it takes a named session lock, and the finally
                // block below releases it.
                acquireLock(connection, settings.dialect());
                try {
                    // The ledger table must exist before the version and checksum queries that
                    // follow.
                    createHistoryTable(connection);
                    requireNoFutureVersion(connection);
                    // A null checksum means the version is not recorded yet; requireChecksum fails
                    // only when a recorded value differs from the expected string.
                    final String exactLedgerChecksum =
                        installedChecksum(connection, EXACT_LEDGER_VERSION);
                    requireChecksum(
                        EXACT_LEDGER_VERSION,
                        exactLedgerChecksum,
                        EXACT_LEDGER_CHECKSUM);
                    final String durableOperationChecksum =
                        installedChecksum(connection, DURABLE_OPERATION_VERSION);
                    requireChecksum(
                        DURABLE_OPERATION_VERSION,
                        durableOperationChecksum,
                        DURABLE_OPERATION_CHECKSUM);
                    final String itemPayloadChecksum =
                        installedChecksum(connection, ITEM_PAYLOAD_VERSION);
                    requireChecksum(
                        ITEM_PAYLOAD_VERSION,
                        itemPayloadChecksum,
                        ITEM_PAYLOAD_CHECKSUM);
                    // The recorded versions must form an unbroken chain from 1. For example, a
                    // ledger with version 3 but no version 2 fails here, before any schema change.
                    if (durableOperationChecksum != null && exactLedgerChecksum == null) {
                        throw new MigrationException(
                            "RDQ schema history has version 2 without required version 1");
                    }
                    if (itemPayloadChecksum != null && durableOperationChecksum == null) {
                        throw new MigrationException(
                            "RDQ schema history has version 3 without required version 2");
                    }

                    // Counts how many of the two released tables exist: 0 means fresh, 2 means
                    // migrate, and 1 fails.
                    final int existingTables = existingTableCount(connection);
                    if (existingTables == 0) {
                        // Commits the ledger table creation before returning. Without the flag,
                        // the caller gets a bootstrap request; with it, the empty database means
                        // Hibernate did not create the tables.
                        connection.commit();
                        if (completingFreshBootstrap) {
                            throw new MigrationException(
                                "RDQ fresh bootstrap is incomplete: bounty tables are absent");
                        }
                        return new Preparation(true, 0, List.of(
                            "No released RDQ bounty tables found; fresh schema creation is required"));
                    }
                    // A single table out of two is treated as damage, not as a fresh install, and
                    // the run stops without altering anything.
                    if (existingTables != TABLES.size()) {
                        throw new MigrationException(
                            "RDQ bounty schema is incomplete (found " + existingTables
                                + " of " + TABLES.size()
                                + " required tables); restore a released backup before retrying migration");
                    }

                    // Both preflight passes read only, so bad shapes or values fail before any
                    // ALTER statement runs.
                    preflightShape(connection);
                    preflightValues(connection);
                    applyMigration(connection, settings.dialect());
                    // Runs after applyMigration because it needs funding_operation_id and the
                    // reconciliation table that step creates. It must also precede the guards,
                    // whose financial-identity check rejects legacy rows that are still ACTIVE.
                    final List<Long> quarantined =
                        quarantineAmbiguousActiveRows(connection);
                    // The null currency and status values must be backfilled before
                    // applyPostBackfillGuards makes those columns NOT NULL, or the alter fails.
                    markLegacyClaimsUnverified(connection, settings.dialect());
                    applyPostBackfillGuards(connection, settings.dialect());
                    // The envelope columns are added, then filled, and only then constrained, so
                    // the completeness check sees no half-filled rows.
                    applyDurableOperationMigration(connection, settings.dialect());
                    backfillDurableOperations(connection, settings.dialect());
                    applyDurableOperationGuards(connection, settings.dialect());
                    applyItemPayloadMigration(connection, settings.dialect());
                    // Re-checks the full shape and data before anything is recorded, so a history
                    // row is written only for a schema that passed validation.
                    validateCurrentSchema(connection, settings.dialect());

                    // Counts every pending ledger row, including rows quarantined by earlier runs,
                    // not just those from this run.
                    final PendingReconciliation pending = pendingReconciliations(connection);
                    // Each version is inserted only when it was absent, since the ledger's primary
                    // key rejects a second row for the same module and version.
                    if (exactLedgerChecksum == null) {
                        recordMigration(
                            connection,
                            EXACT_LEDGER_VERSION,
                            EXACT_LEDGER_CHECKSUM,
                            EXACT_LEDGER_DESCRIPTION);
                    }
                    if (durableOperationChecksum == null) {
                        recordMigration(
                            connection,
                            DURABLE_OPERATION_VERSION,
                            DURABLE_OPERATION_CHECKSUM,
                            DURABLE_OPERATION_DESCRIPTION);
                    }
                    if (itemPayloadChecksum == null) {
                        recordMigration(
                            connection,
                            ITEM_PAYLOAD_VERSION,
                            ITEM_PAYLOAD_CHECKSUM,
                            ITEM_PAYLOAD_DESCRIPTION);
                    }
                    connection.commit();

                    final List<String> diagnostics = new ArrayList<>();
                    diagnostics.add("RDQ exact-bounty schema version 3 is installed and validated");
                    // The operator warning appears when any bounty still awaits an authority
                    // decision, whether quarantined now or earlier.
                    if (pending.count() > 0L) {
                        diagnostics.add(
                            "FINANCIAL RECONCILIATION REQUIRED: " + pending.count()
                                + " legacy bounties await authorized decisions (newly quarantined "
                                + quarantined.size() + ", sample ids "
                                + pending.sampleIds() + "). No charge, payout, refund, or deletion was attempted. "
                                + "Review rdq_bounty_reconciliation under an authorized reconciliation procedure.");
                    }
                    // quarantinedBounties counts only rows this run moved into reconciliation;
                    // pending.count() may be larger.
                    return new Preparation(false, quarantined.size(), diagnostics);
                } catch (final SQLException | RuntimeException exception) {
                    // The rollback comes first; a rollback failure is attached as suppressed to
                    // the original exception. A MigrationException is rethrown unchanged, while
                    // any SQLException or other RuntimeException is wrapped with a fail-closed
                    // message.
                    rollback(connection, exception);
                    if (exception instanceof MigrationException migrationException) {
                        throw migrationException;
                    }
                    throw new MigrationException(
                        "RDQ bounty schema migration failed closed: " + exception.getMessage(),
                        exception);
                } finally {
                    // Runs on success and on failure, so the MySQL named lock is not held after
                    // execute returns.
                    releaseLock(connection, settings.dialect());
                }
            } finally {
                jvmLock.unlock();
            }
        } catch (final SQLException exception) {
            // Reached only for failures outside the inner try, such as opening the connection,
            // switching off auto-commit or closing it.
            throw new MigrationException(
                "RDQ cannot open its migration connection: " + exception.getMessage(),
                exception);
        }
    }

    /**
     * Four all-or-none groups: the exact-funding and exact-payout columns, then the durable groups
     * for each table. A group with no columns yet passes, because the later DDL steps add it
     * whole.
     */
    private static void preflightShape(final Connection connection) throws SQLException {
        requireAllOrNone(
            connection,
            "rdq_bounty",
            BOUNTY_EXACT_COLUMNS,
            "RDQ bounty exact-funding columns are only partially installed");
        requireAllOrNone(
            connection,
            "rdq_bounty_claim",
            CLAIM_EXACT_COLUMNS,
            "RDQ bounty-claim exact-payout columns are only partially installed");
        requireAllOrNone(
            connection,
            "rdq_bounty",
            BOUNTY_DURABLE_COLUMNS,
            "RDQ bounty durable-refund columns are only partially installed");
        requireAllOrNone(
            connection,
            "rdq_bounty_claim",
            CLAIM_DURABLE_COLUMNS,
            "RDQ bounty-claim durable-delivery columns are only partially installed");
    }

    /**
     * Counts the listed columns through metadata. For example, 3 of the 5 exact-funding columns
     * fails with "found 3 of 5", while 0 or 5 passes.
     */
    private static void requireAllOrNone(
        final Connection connection,
        final String table,
        final List<String> columns,
        final String message
    ) throws SQLException {
        int present = 0;
        for (final String column : columns) {
            if (columnExists(connection, table, column)) {
                present += 1;
            }
        }
        if (present != 0 && present != columns.size()) {
            throw new MigrationException(
                message + " (found " + present + " of " + columns.size()
                    + "); restore or complete the approved migration before startup");
        }
    }

    /**
     * The amount checks run on every migration. The identity and duplicate checks run only when
     * their columns already exist, so a first migration from the released schema skips them.
     */
    private static void preflightValues(final Connection connection) throws SQLException {
        requireRepresentable(
            connection,
            "SELECT id, amount AS migration_value FROM rdq_bounty",
            true,
            "rdq_bounty.amount");
        requireRepresentable(
            connection,
            "SELECT id, payout_amount AS migration_value FROM rdq_bounty_claim",
            true,
            "rdq_bounty_claim.payout_amount");

        // Both operation columns fit these checks because preflightShape has already proved the
        // five exact-funding columns present together.
        if (columnExists(connection, "rdq_bounty", "funding_operation_id")) {
            requireNoDuplicate(
                connection,
                "SELECT funding_operation_id, COUNT(*) FROM rdq_bounty WHERE funding_operation_id IS NOT NULL GROUP BY funding_operation_id HAVING COUNT(*) > 1",
                "Duplicate RDQ funding operation identifiers exist");
            requireNoDuplicate(
                connection,
                "SELECT refund_operation_id, COUNT(*) FROM rdq_bounty WHERE refund_operation_id IS NOT NULL GROUP BY refund_operation_id HAVING COUNT(*) > 1",
                "Duplicate RDQ refund operation identifiers exist");
            requireNoPartialBountyIdentity(connection);
        }
        if (columnExists(connection, "rdq_bounty_claim", "operation_id")) {
            requireNoDuplicate(
                connection,
                "SELECT operation_id, COUNT(*) FROM rdq_bounty_claim WHERE operation_id IS NOT NULL GROUP BY operation_id HAVING COUNT(*) > 1",
                "Duplicate RDQ payout operation identifiers exist");
            requireNoPartialClaimIdentity(connection);
        }
        // Passes false because rows without an envelope are expected here;
        // backfillDurableOperations fills them later.
        if (columnExists(connection, "rdq_bounty", "operation_uuid")) {
            requireDurableOperationValues(
                connection, "rdq_bounty", "refund_operation_id", "refund", false);
        }
        if (columnExists(connection, "rdq_bounty_claim", "operation_uuid")) {
            requireDurableOperationValues(
                connection, "rdq_bounty_claim", "operation_id", "claim", false);
        }
    }

    /**
     * Checks the envelope in three layers. It first runs a grouped query for each of the four
     * identity columns and fails on any duplicate. It then scans every row, requiring the ten
     * envelope columns to be all null or all set. A filled envelope must match the legacy
     * operation column and the expected idempotency key. With the flag set, a row that has a
     * legacy operation id but no envelope also fails.
     */
    private static void requireDurableOperationValues(
        final Connection connection,
        final String table,
        final String legacyOperationColumn,
        final String keySubject,
        final boolean requireEnvelopeForOwnedOperation
    ) throws SQLException {
        for (final String column : List.of(
            "operation_uuid", "reservation_uuid", "idempotency_key", "outbox_uuid")) {
            requireNoDuplicate(
                connection,
                "SELECT " + column + ", COUNT(*) FROM " + table
                    + " WHERE " + column + " IS NOT NULL GROUP BY "
                    + column + " HAVING COUNT(*) > 1",
                "Duplicate RDQ durable operation value in " + table + "." + column);
        }
        // Selects id, the legacy operation column and the ten envelope columns, so each check
        // below reads one row.
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT id, " + legacyOperationColumn + ", "
                     + String.join(", ", OPERATION_COLUMNS) + " FROM " + table)
        ) {
            while (result.next()) {
                int populated = 0;
                for (final String column : OPERATION_COLUMNS) {
                    if (result.getObject(column) != null) {
                        populated += 1;
                    }
                }
                // For example, a row with operation_uuid set but operation_state null has 9 of 10
                // columns filled and fails here.
                if (populated != 0 && populated != OPERATION_COLUMNS.size()) {
                    throw new MigrationException(
                        "RDQ durable operation is partial at " + table
                            + " id " + result.getLong("id"));
                }
                // A row with no envelope is acceptable during preflight. During validation it
                // passes only if it also has no legacy operation id.
                if (populated == 0) {
                    if (requireEnvelopeForOwnedOperation
                        && result.getObject(legacyOperationColumn) != null) {
                        throw new MigrationException(
                            "RDQ durable operation envelope is absent at " + table
                                + " id " + result.getLong("id"));
                    }
                    continue;
                }
                // uuid() reads the legacy column whether the driver returns a UUID object (H2), 16
                // bytes (MySQL BINARY(16)) or text (the VARCHAR(36) envelope column), so
                // differently stored ids compare as UUID values.
                final UUID operation = uuid(result.getObject("operation_uuid"));
                final UUID legacyOperation = uuid(result.getObject(legacyOperationColumn));
                if (legacyOperation == null || !operation.equals(legacyOperation)) {
                    throw new MigrationException(
                        "RDQ durable operation identity disagrees with "
                            + legacyOperationColumn + " at " + table
                            + " id " + result.getLong("id"));
                }
                // For example, a refund envelope for operation 1234…-… must carry the key
                // rdq:bounty:refund:1234…-…. The comparison ignores case, so upper-case hex also
                // matches the lower-case text that UUID.toString produces.
                final String expectedKey =
                    "rdq:bounty:" + keySubject + ":" + operation;
                if (!expectedKey.equalsIgnoreCase(result.getString("idempotency_key"))) {
                    throw new MigrationException(
                        "RDQ durable idempotency key is invalid at " + table
                            + " id " + result.getLong("id"));
                }
                // Turns an unparseable stored UUID into a MigrationException that names the table
                // and row.
                requireUuid(result.getObject("reservation_uuid"), table, result.getLong("id"));
                requireUuid(result.getObject("outbox_uuid"), table, result.getLong("id"));
                requireUuid(operation, table, result.getLong("id"));
            }
        }
    }

    /**
     * Parses the value with uuid() only to test it. IllegalArgumentException from malformed text
     * is converted, and a null value passes because uuid() returns null.
     */
    private static void requireUuid(
        final Object value,
        final String table,
        final long rowId
    ) {
        try {
            uuid(value);
        } catch (final IllegalArgumentException exception) {
            throw new MigrationException(
                "Invalid RDQ durable UUID at " + table + " id " + rowId, exception);
        }
    }

    /**
     * Each bounty row must be wholly legacy or wholly current. Legacy means all five financial
     * columns are null. Current means a funding id, charged amount and scale are present and
     * rounding_mode names a RoundingMode constant; refund_operation_id may be set or not. For
     * example, a funding id with a null charged_amount is neither, and the run fails.
     */
    private static void requireNoPartialBountyIdentity(final Connection connection) throws SQLException {
        final String sql =
            "SELECT id, status, charged_amount, money_scale, rounding_mode, funding_operation_id, refund_operation_id FROM rdq_bounty";
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)
        ) {
            while (result.next()) {
                final boolean legacy = result.getObject("funding_operation_id") == null
                    && result.getBigDecimal("charged_amount") == null
                    && result.getObject("money_scale") == null
                    && result.getString("rounding_mode") == null
                    && result.getObject("refund_operation_id") == null;
                final boolean current = result.getObject("funding_operation_id") != null
                    && result.getBigDecimal("charged_amount") != null
                    && result.getObject("money_scale") != null
                    && isRoundingMode(result.getString("rounding_mode"));
                if (!legacy && !current) {
                    throw new MigrationException(
                        "Bounty " + result.getLong("id")
                            + " has a partial financial identity; no inferred charge/refund was attempted");
                }
                // A legacy row may carry only a released status. For example, a FUNDING row with
                // no identity fails, while an ACTIVE one passes and is quarantined later.
                if (legacy && !isReleasedLegacyStatus(result.getString("status"))) {
                    throw new MigrationException(
                        "Bounty " + result.getLong("id")
                            + " has a pending-state label without an authoritative operation identity");
                }
            }
        }
    }

    /**
     * The statuses a row without financial identity may hold. RECONCILIATION_REQUIRED is listed so
     * rows quarantined by an earlier run still pass on later runs.
     */
    private static boolean isReleasedLegacyStatus(final String status) {
        return "ACTIVE".equals(status) || "CLAIMED".equals(status)
            || "EXPIRED".equals(status) || "CANCELLED".equals(status)
            || "RECONCILIATION_REQUIRED".equals(status);
    }

    /**
     * A claim is legacy when it has no operation id and its status is null or already
     * LEGACY_UNVERIFIED from a previous run. It is current when it has an operation id, a currency
     * and the status PENDING or PAID. For example, PAID without operation_id matches neither and
     * fails.
     */
    private static void requireNoPartialClaimIdentity(final Connection connection) throws SQLException {
        final String sql =
            "SELECT id, payout_currency, operation_id, payout_status FROM rdq_bounty_claim";
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)
        ) {
            while (result.next()) {
                final boolean legacy = result.getObject("operation_id") == null
                    && (result.getString("payout_status") == null
                    || "LEGACY_UNVERIFIED".equals(result.getString("payout_status")));
                final boolean current = result.getObject("operation_id") != null
                    && result.getString("payout_currency") != null
                    && ("PENDING".equals(result.getString("payout_status"))
                    || "PAID".equals(result.getString("payout_status")));
                if (!legacy && !current) {
                    throw new MigrationException(
                        "Bounty claim " + result.getLong("id")
                            + " has a partial payout identity; no synthetic operation was assigned");
                }
            }
        }
    }

    /**
     * Each helper reads metadata before issuing DDL, so rerunning on an already-migrated schema
     * issues no statements for parts already in place. New columns are nullable, and constraints
     * that need values come later in applyPostBackfillGuards.
     */
    private static void applyMigration(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        addColumn(connection, "rdq_bounty", "charged_amount", "DECIMAL(64,8)");
        addColumn(connection, "rdq_bounty", "money_scale", "SMALLINT");
        addColumn(connection, "rdq_bounty", "rounding_mode", "VARCHAR(24)");
        // UUID on H2 and BINARY(16) on MySQL; this is why uuid() and setLegacyUuid handle both
        // object and byte forms.
        addColumn(connection, "rdq_bounty", "funding_operation_id", dialect.uuidType());
        addColumn(connection, "rdq_bounty", "refund_operation_id", dialect.uuidType());

        addColumn(connection, "rdq_bounty_claim", "payout_currency", "VARCHAR(32)");
        addColumn(connection, "rdq_bounty_claim", "operation_id", dialect.uuidType());
        addColumn(connection, "rdq_bounty_claim", "payout_status", "VARCHAR(24)");
        addColumn(connection, "rdq_bounty_claim", "paid_at", "TIMESTAMP");

        // preflightValues has already rejected null, non-positive, over-scale and over-range
        // amounts, so these NOT NULL DECIMAL(64,8) changes leave every value intact.
        alterDecimal(connection, dialect, "rdq_bounty", "amount");
        alterDecimal(connection, dialect, "rdq_bounty_claim", "payout_amount");
        alterVarchar(connection, dialect, "rdq_bounty", "status", 32, false);
        for (final String table : TABLES) {
            // NOT NULL with default 0, so existing rows receive a value when the column is added.
            addColumn(connection, table, "version", "INTEGER DEFAULT 0 NOT NULL");
        }
        // Must precede quarantineAmbiguousActiveRows, which inserts into this table.
        createReconciliationTable(connection, dialect);
        // Unique indexes on the operation ids match the preflight duplicate checks. Rows with null
        // ids are legacy rows, and the preflight checks skip them.
        addUniqueIndex(
            connection,
            "rdq_bounty",
            "uk_rdq_bounty_funding_operation",
            List.of("funding_operation_id"));
        addUniqueIndex(
            connection,
            "rdq_bounty",
            "uk_rdq_bounty_refund_operation",
            List.of("refund_operation_id"));
        addUniqueIndex(
            connection,
            "rdq_bounty_claim",
            "uk_rdq_bounty_claim_operation",
            List.of("operation_id"));
        // amount > 0 and payout_amount > 0 restate the positive rule that requireRepresentable has
        // already enforced on the data.
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty",
            "ck_rdq_bounty_amount_positive",
            "amount > 0");
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty",
            "ck_rdq_bounty_charged_positive",
            "charged_amount IS NULL OR charged_amount > 0");
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty",
            "ck_rdq_bounty_money_scale",
            "money_scale IS NULL OR money_scale BETWEEN 0 AND 8");
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty_claim",
            "ck_rdq_bounty_claim_payout_positive",
            "payout_amount > 0");
    }

    /**
     * First returns the ids of ACTIVE rows that have no funding id, in id order. It then writes
     * one ledger row per bounty and finally flips those bounties to RECONCILIATION_REQUIRED. The
     * insert must precede the update because both select on status ACTIVE. NOT EXISTS skips
     * bounties already in the ledger, which the bounty_id primary key would otherwise reject. On a
     * rerun no rows match and the method returns early.
     */
    private static @NotNull List<Long> quarantineAmbiguousActiveRows(
        final Connection connection
    ) throws SQLException {
        final List<Long> ids = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT id FROM rdq_bounty WHERE status = 'ACTIVE' AND funding_operation_id IS NULL ORDER BY id")
        ) {
            while (result.next()) {
                ids.add(result.getLong(1));
            }
        }
        if (ids.isEmpty()) {
            return ids;
        }
        final String insert =
            "INSERT INTO rdq_bounty_reconciliation (bounty_id, original_status, legacy_amount, currency, reason, reconciliation_state, detected_at) "
                + "SELECT bounty.id, bounty.status, bounty.amount, bounty.currency, "
                + "'Released ACTIVE row has no authoritative provider charge identity', "
                + "'PENDING_AUTHORITY', ? FROM rdq_bounty bounty "
                + "WHERE bounty.status = 'ACTIVE' AND bounty.funding_operation_id IS NULL "
                + "AND NOT EXISTS (SELECT 1 FROM rdq_bounty_reconciliation reconciliation "
                + "WHERE reconciliation.bounty_id = bounty.id)";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            // One timestamp taken here serves as detected_at for every row quarantined in this
            // run.
            statement.setTimestamp(1, Timestamp.from(Instant.now()));
            statement.executeUpdate();
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                "UPDATE rdq_bounty SET status = 'RECONCILIATION_REQUIRED' "
                    + "WHERE status = 'ACTIVE' AND funding_operation_id IS NULL");
        }
        return ids;
    }

    /**
     * Fills payout_currency for legacy claims from their parent bounty, then labels them
     * LEGACY_UNVERIFIED. H2 uses a correlated subquery, while MySQL uses a multi-table UPDATE
     * join. A claim whose bounty row is missing keeps a null currency, and the later NOT NULL
     * change then fails the run.
     */
    private static void markLegacyClaimsUnverified(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        final String currencyUpdate = switch (dialect) {
            case H2 -> "UPDATE rdq_bounty_claim claim SET payout_currency = "
                + "(SELECT bounty.currency FROM rdq_bounty bounty WHERE bounty.id = claim.bounty_id) "
                + "WHERE claim.operation_id IS NULL AND claim.payout_currency IS NULL";
            case MYSQL -> "UPDATE rdq_bounty_claim claim JOIN rdq_bounty bounty "
                + "ON bounty.id = claim.bounty_id SET claim.payout_currency = bounty.currency "
                + "WHERE claim.operation_id IS NULL AND claim.payout_currency IS NULL";
        };
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(currencyUpdate);
            // Only claims without an operation id are labelled, so PENDING and PAID claims keep
            // their status.
            statement.executeUpdate(
                "UPDATE rdq_bounty_claim SET payout_status = 'LEGACY_UNVERIFIED' "
                    + "WHERE operation_id IS NULL AND payout_status IS NULL");
        }
    }

    /**
     * Runs after the backfills. The NOT NULL changes need every claim to have a currency and
     * status, and the identity checks need quarantined rows already out of ACTIVE.
     */
    private static void applyPostBackfillGuards(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        alterVarchar(connection, dialect, "rdq_bounty_claim", "payout_currency", 32, false);
        alterVarchar(connection, dialect, "rdq_bounty_claim", "payout_status", 24, false);
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty",
            "ck_rdq_bounty_status",
            "status IN ('FUNDING','ACTIVE','CLAIM_PENDING','CANCEL_REFUND_PENDING','EXPIRE_REFUND_PENDING','CHARGE_FAILED','RECONCILIATION_REQUIRED','CLAIMED','EXPIRED','CANCELLED')");
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty",
            "ck_rdq_bounty_rounding_mode",
            "rounding_mode IS NULL OR rounding_mode IN ('UP','DOWN','CEILING','FLOOR','HALF_UP','HALF_DOWN','HALF_EVEN','UNNECESSARY')");
        // The same two shapes that requireNoPartialBountyIdentity accepts, except that a legacy
        // row must now hold a terminal or reconciliation status. ACTIVE is excluded, which is why
        // quarantine must run first.
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty",
            "ck_rdq_bounty_financial_identity",
            "(funding_operation_id IS NOT NULL AND charged_amount IS NOT NULL AND money_scale IS NOT NULL AND rounding_mode IS NOT NULL) OR "
                + "(funding_operation_id IS NULL AND refund_operation_id IS NULL AND charged_amount IS NULL AND money_scale IS NULL AND rounding_mode IS NULL AND status IN ('CLAIMED','EXPIRED','CANCELLED','RECONCILIATION_REQUIRED'))");
        // The three legal claim shapes: pending with no paid_at, paid with paid_at, or legacy
        // unverified with no operation and no paid_at.
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty_claim",
            "ck_rdq_bounty_claim_delivery_identity",
            "(operation_id IS NOT NULL AND payout_status = 'PENDING' AND paid_at IS NULL) OR "
                + "(operation_id IS NOT NULL AND payout_status = 'PAID' AND paid_at IS NOT NULL) OR "
                + "(operation_id IS NULL AND payout_status = 'LEGACY_UNVERIFIED' AND paid_at IS NULL)");
    }

    /**
     * Adds the ten envelope columns to both tables as text, not the dialect UUID type, plus the
     * domain columns. Then it adds four unique indexes per table, named with a per-table prefix.
     * For example, rdq_bounty_claim gets uk_rdq_bounty_claim_outbox on outbox_uuid.
     */
    private static void applyDurableOperationMigration(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        for (final String table : TABLES) {
            addColumn(connection, table, "operation_uuid", "VARCHAR(36)");
            addColumn(connection, table, "reservation_uuid", "VARCHAR(36)");
            addColumn(connection, table, "idempotency_key", "VARCHAR(160)");
            addColumn(connection, table, "outbox_uuid", "VARCHAR(36)");
            addColumn(connection, table, "operation_schema_version", "INTEGER");
            addColumn(connection, table, "operation_state", "VARCHAR(32)");
            addColumn(connection, table, "outbox_state", "VARCHAR(16)");
            addColumn(connection, table, "compensation_owner", "VARCHAR(16)");
            addColumn(connection, table, "operation_revision", "BIGINT");
            addColumn(connection, table, "operation_transitioned_at", "TIMESTAMP");
        }
        addColumn(connection, "rdq_bounty", "refund_reconciliation_reason", "VARCHAR(512)");
        // Added directly as the dialect's large text type. applyItemPayloadMigration later leaves
        // it unchanged, because isLargeText already matches.
        addColumn(connection, "rdq_bounty_claim", "reward_items_data", dialect.largeTextType());
        addColumn(connection, "rdq_bounty_claim", "delivery_reconciliation_reason", "VARCHAR(512)");
        for (final String table : TABLES) {
            final String prefix = table.equals("rdq_bounty")
                ? "uk_rdq_bounty_refund_"
                : "uk_rdq_bounty_claim_";
            addUniqueIndex(connection, table, prefix + "operation_envelope", List.of("operation_uuid"));
            addUniqueIndex(connection, table, prefix + "reservation", List.of("reservation_uuid"));
            addUniqueIndex(connection, table, prefix + "idempotency", List.of("idempotency_key"));
            addUniqueIndex(connection, table, prefix + "outbox", List.of("outbox_uuid"));
        }
    }

    /**
     * Converts both item payload columns to CLOB on H2 or LONGTEXT on MySQL, unless metadata
     * already reports a large text type.
     */
    private static void applyItemPayloadMigration(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        alterLargeText(connection, dialect, "rdq_bounty", "items_data");
        alterLargeText(connection, dialect, "rdq_bounty_claim", "reward_items_data");
    }

    /**
     * Refund envelopes are filled before delivery envelopes; both act only on rows whose
     * operation_uuid is still null.
     */
    private static void backfillDurableOperations(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        backfillBountyRefundOperations(connection, dialect);
        backfillClaimDeliveryOperations(connection);
    }

    /**
     * Reads rows without an envelope into seeds and closes the result set before the batch update.
     * An existing refund id is reused. A FUNDING or ACTIVE row that has a funding id but no refund
     * id gets one derived from the funding id. Rows left with no refund id are skipped and stay
     * envelope-free.
     */
    private static void backfillBountyRefundOperations(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        final List<BountyOperationSeed> seeds = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT id, funding_operation_id, refund_operation_id, status, placed_at, resolved_at "
                     + "FROM rdq_bounty WHERE operation_uuid IS NULL ORDER BY id")
        ) {
            while (result.next()) {
                final String status = result.getString("status");
                final UUID fundingOperation = uuid(result.getObject("funding_operation_id"));
                UUID refundOperation = uuid(result.getObject("refund_operation_id"));
                if (refundOperation == null
                    && fundingOperation != null
                    && ("FUNDING".equals(status) || "ACTIVE".equals(status))) {
                    // Derived by name, so rerunning after a rollback yields the same refund id for
                    // the same funding id.
                    refundOperation = deterministicUuid("refund-operation", fundingOperation);
                }
                if (refundOperation == null) {
                    continue;
                }
                // Throws for any status it does not map, such as RECONCILIATION_REQUIRED on a row
                // that still has a refund id, and the whole run rolls back.
                final OperationLifecycle lifecycle = refundLifecycle(status);
                // Uses resolved_at when present, else placed_at, else the current time.
                final Timestamp transitionedAt = timestamp(
                    result.getTimestamp("resolved_at"), result.getTimestamp("placed_at"));
                seeds.add(new BountyOperationSeed(
                    result.getLong("id"), refundOperation, lifecycle, transitionedAt));
            }
        }

        // COALESCE keeps an existing refund_operation_id and fills the derived one only when the
        // column is null. The operation_uuid IS NULL condition stops an envelope from being
        // overwritten.
        final String sql =
            "UPDATE rdq_bounty SET refund_operation_id = COALESCE(refund_operation_id, ?), "
                + "operation_uuid = ?, reservation_uuid = ?, idempotency_key = ?, outbox_uuid = ?, "
                + "operation_schema_version = 1, operation_state = ?, outbox_state = ?, "
                + "compensation_owner = ?, operation_revision = ?, operation_transitioned_at = ? "
                + "WHERE id = ? AND operation_uuid IS NULL";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (final BountyOperationSeed seed : seeds) {
                // Parameter layout: 1 is the legacy refund id in dialect form, 2 to 10 come from
                // setOperationSeed, and 11 is the row id.
                setLegacyUuid(statement, 1, seed.operationUuid(), dialect);
                setOperationSeed(
                    statement, 2, "refund", seed.operationUuid(),
                    seed.lifecycle(), seed.transitionedAt());
                statement.setLong(11, seed.id());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Builds delivery envelopes for claims that have an operation id; claims without one are
     * skipped. Rows are ordered by bounty and then claim id, so the lowest claim id on a
     * CLAIM_PENDING bounty with non-blank items becomes the items owner. For example, if claims 12
     * and 15 on bounty 7 both qualify, claim 12 gets the payload and claim 15 gets null.
     */
    private static void backfillClaimDeliveryOperations(final Connection connection) throws SQLException {
        final List<ClaimOperationSeed> seeds = new ArrayList<>();
        final Map<Long, Long> itemOwners = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT claim.id, claim.bounty_id, claim.operation_id, claim.payout_status, "
                     + "claim.claimed_at, claim.paid_at, bounty.status AS bounty_status, bounty.items_data "
                     + "FROM rdq_bounty_claim claim JOIN rdq_bounty bounty "
                     + "ON bounty.id = claim.bounty_id WHERE claim.operation_uuid IS NULL "
                     + "ORDER BY claim.bounty_id, claim.id")
        ) {
            while (result.next()) {
                final UUID operation = uuid(result.getObject("operation_id"));
                if (operation == null) {
                    continue;
                }
                final long bountyId = result.getLong("bounty_id");
                final String items = result.getString("items_data");
                // Because of short-circuit evaluation, putIfAbsent runs only when the bounty is
                // CLAIM_PENDING with items, so only such bounties register an owner.
                final boolean ownsPendingItems = "CLAIM_PENDING".equals(result.getString("bounty_status"))
                    && items != null && !items.isBlank()
                    && itemOwners.putIfAbsent(bountyId, result.getLong("id")) == null;
                final String payoutStatus = result.getString("payout_status");
                final OperationLifecycle lifecycle;
                // The items owner or a PENDING payout becomes a pending envelope, PAID becomes
                // applied, and anything else stops the migration.
                if (ownsPendingItems || "PENDING".equals(payoutStatus)) {
                    lifecycle = OperationLifecycle.pending();
                } else if ("PAID".equals(payoutStatus)) {
                    lifecycle = OperationLifecycle.applied();
                } else {
                    throw new MigrationException(
                        "Bounty claim " + result.getLong("id")
                            + " has no safe durable delivery lifecycle");
                }
                seeds.add(new ClaimOperationSeed(
                    result.getLong("id"), operation, lifecycle,
                    ownsPendingItems ? items : null,
                    timestamp(result.getTimestamp("paid_at"), result.getTimestamp("claimed_at"))));
            }
        }
        // Parameter layout: 1 to 9 come from setOperationSeed, 10 is the items payload, and 11 is
        // the row id.
        final String sql =
            "UPDATE rdq_bounty_claim SET operation_uuid = ?, reservation_uuid = ?, "
                + "idempotency_key = ?, outbox_uuid = ?, operation_schema_version = 1, "
                + "operation_state = ?, outbox_state = ?, compensation_owner = ?, "
                + "operation_revision = ?, operation_transitioned_at = ?, reward_items_data = ? "
                + "WHERE id = ? AND operation_uuid IS NULL";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (final ClaimOperationSeed seed : seeds) {
                setOperationSeed(
                    statement, 1, "claim", seed.operationUuid(),
                    seed.lifecycle(), seed.transitionedAt());
                // Null for claims that do not own the bounty's pending items.
                statement.setString(10, seed.rewardItemsData());
                statement.setLong(11, seed.id());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Fills nine consecutive parameters from start. They are the operation id, a reservation id
     * derived from subject plus -reservation, the idempotency key and an outbox id derived from
     * subject plus -outbox. The four lifecycle fields and the transition time follow. Values are
     * written as text to match the VARCHAR envelope columns, and the key has the exact form
     * requireDurableOperationValues checks.
     */
    private static void setOperationSeed(
        final PreparedStatement statement,
        final int start,
        final String subject,
        final UUID operation,
        final OperationLifecycle lifecycle,
        final Timestamp transitionedAt
    ) throws SQLException {
        statement.setString(start, operation.toString());
        statement.setString(
            start + 1, deterministicUuid(subject + "-reservation", operation).toString());
        statement.setString(start + 2, "rdq:bounty:" + subject + ":" + operation);
        statement.setString(
            start + 3, deterministicUuid(subject + "-outbox", operation).toString());
        statement.setString(start + 4, lifecycle.state());
        statement.setString(start + 5, lifecycle.outboxState());
        statement.setString(start + 6, lifecycle.compensationOwner());
        statement.setLong(start + 7, lifecycle.revision());
        statement.setTimestamp(start + 8, transitionedAt);
    }

    /**
     * Maps a bounty status to its refund lifecycle. Open or settled-by-claim states are pending,
     * refund-pending states are compensating, and cancelled or expired are compensated. Any other
     * status throws.
     */
    private static @NotNull OperationLifecycle refundLifecycle(final String status) {
        return switch (status) {
            case "FUNDING", "ACTIVE", "CLAIM_PENDING", "CHARGE_FAILED", "CLAIMED" ->
                OperationLifecycle.pending();
            case "CANCEL_REFUND_PENDING", "EXPIRE_REFUND_PENDING" ->
                OperationLifecycle.compensating();
            case "CANCELLED", "EXPIRED" -> OperationLifecycle.compensated();
            default -> throw new MigrationException(
                "Bounty refund operation has ambiguous status " + status);
        };
    }

    /**
     * Names are built per table. For example, rdq_bounty_claim gets
     * ck_rdq_bounty_claim_operation_state.
     */
    private static void applyDurableOperationGuards(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        for (final String table : TABLES) {
            addCheckConstraint(
                connection, dialect, table, "ck_" + table + "_operation_complete",
                durableCompletenessExpression());
            addCheckConstraint(
                connection, dialect, table, "ck_" + table + "_operation_state",
                "operation_state IS NULL OR operation_state IN "
                    + "('PENDING','APPLYING','APPLIED','COMPENSATING','COMPENSATED','RECONCILIATION_REQUIRED')");
            addCheckConstraint(
                connection, dialect, table, "ck_" + table + "_outbox_state",
                "outbox_state IS NULL OR outbox_state IN ('READY','CLAIMED','ACKNOWLEDGED')");
            addCheckConstraint(
                connection, dialect, table, "ck_" + table + "_compensation_owner",
                "compensation_owner IS NULL OR compensation_owner IN "
                    + "('NONE','SOURCE','DESTINATION','RECONCILER')");
            // Compensating and compensated states need an owner other than NONE, and an
            // ACKNOWLEDGED outbox needs an APPLIED or COMPENSATED state. All four
            // OperationLifecycle presets satisfy both rules.
            addCheckConstraint(
                connection, dialect, table, "ck_" + table + "_operation_consistency",
                "operation_state IS NULL OR ((operation_state IN ('COMPENSATING','COMPENSATED') "
                    + "AND compensation_owner <> 'NONE') OR (operation_state NOT IN "
                    + "('COMPENSATING','COMPENSATED'))) AND (outbox_state <> 'ACKNOWLEDGED' "
                    + "OR operation_state IN ('APPLIED','COMPENSATED'))");
        }
    }

    /**
     * Joins one test per envelope column with AND. For example, the all-null branch starts
     * "operation_uuid IS NULL AND reservation_uuid IS NULL AND …". The full branch also pins the
     * schema version to 1 and requires a non-negative revision. The list is non-empty, so
     * orElseThrow does not fire.
     */
    private static @NotNull String durableCompletenessExpression() {
        final String allNull = OPERATION_COLUMNS.stream()
            .map(column -> column + " IS NULL")
            .reduce((left, right) -> left + " AND " + right)
            .orElseThrow();
        final String allPresent = OPERATION_COLUMNS.stream()
            .map(column -> column + " IS NOT NULL")
            .reduce((left, right) -> left + " AND " + right)
            .orElseThrow();
        return "(" + allNull + ") OR (" + allPresent
            + " AND operation_schema_version = 1 AND operation_revision >= 0)";
    }

    /**
     * Re-checks the end state by metadata and data queries inside the same transaction. This
     * includes columns, DECIMAL(64,8) amounts, large text payloads, unique indexes, named
     * constraints, NOT NULL claim columns and the reconciliation ledger. An already-migrated
     * database passes through the same checks on each startup.
     */
    private static void validateCurrentSchema(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        for (final String table : TABLES) {
            requireColumn(connection, table, "version");
        }
        for (final String column : BOUNTY_EXACT_COLUMNS) {
            requireColumn(connection, "rdq_bounty", column);
        }
        for (final String column : CLAIM_EXACT_COLUMNS) {
            requireColumn(connection, "rdq_bounty_claim", column);
        }
        requireDecimal(connection, "rdq_bounty", "amount");
        requireDecimal(connection, "rdq_bounty_claim", "payout_amount");
        requireUniqueIndex(connection, "rdq_bounty", List.of("funding_operation_id"));
        requireUniqueIndex(connection, "rdq_bounty", List.of("refund_operation_id"));
        requireUniqueIndex(connection, "rdq_bounty_claim", List.of("operation_id"));
        for (final String column : BOUNTY_DURABLE_COLUMNS) {
            requireColumn(connection, "rdq_bounty", column);
        }
        for (final String column : CLAIM_DURABLE_COLUMNS) {
            requireColumn(connection, "rdq_bounty_claim", column);
        }
        requireLargeText(connection, "rdq_bounty", "items_data");
        requireLargeText(connection, "rdq_bounty_claim", "reward_items_data");
        for (final String table : TABLES) {
            requireUniqueIndex(connection, table, List.of("operation_uuid"));
            requireUniqueIndex(connection, table, List.of("reservation_uuid"));
            requireUniqueIndex(connection, table, List.of("idempotency_key"));
            requireUniqueIndex(connection, table, List.of("outbox_uuid"));
            requireConstraint(
                connection, dialect, table, "ck_" + table + "_operation_complete");
            requireConstraint(
                connection, dialect, table, "ck_" + table + "_operation_consistency");
        }
        // With the flag set, a row with a legacy operation id but no envelope now fails, because
        // the backfill should have covered it.
        requireDurableOperationValues(connection, "rdq_bounty", "refund_operation_id", "refund", true);
        requireDurableOperationValues(connection, "rdq_bounty_claim", "operation_id", "claim", true);
        // Every open funded bounty must have a refund id by now; backfillBountyRefundOperations
        // derives one for exactly these rows.
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT id FROM rdq_bounty WHERE funding_operation_id IS NOT NULL "
                     + "AND status IN ('FUNDING','ACTIVE') AND refund_operation_id IS NULL")
        ) {
            if (result.next()) {
                throw new MigrationException(
                    "Open funded bounty has no reserved refund owner: " + result.getLong(1));
            }
        }
        requireNotNullable(connection, "rdq_bounty_claim", "payout_currency");
        requireNotNullable(connection, "rdq_bounty_claim", "payout_status");
        requireConstraint(
            connection, dialect, "rdq_bounty", "ck_rdq_bounty_financial_identity");
        requireConstraint(
            connection, dialect, "rdq_bounty_claim", "ck_rdq_bounty_claim_delivery_identity");
        if (!tableExists(connection, "rdq_bounty_reconciliation")) {
            throw new MigrationException("RDQ reconciliation ledger is absent");
        }
        requireConstraint(
            connection,
            dialect,
            "rdq_bounty_reconciliation",
            "ck_rdq_reconciliation_decision_audit");
        // Should find nothing after quarantine; a hit means an ACTIVE row without funding identity
        // remains.
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT id FROM rdq_bounty WHERE status = 'ACTIVE' AND funding_operation_id IS NULL")
        ) {
            if (result.next()) {
                throw new MigrationException(
                    "Ambiguous legacy ACTIVE bounty escaped quarantine: " + result.getLong(1));
            }
        }
        // A reconciliation row is not itself permission to reopen, settle,
        // refund, or delete a bounty. Startup validates only consistency with
        // the current bounty state; authority decisions must update both atomically.
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT bounty.id FROM rdq_bounty bounty "
                     + "LEFT JOIN rdq_bounty_reconciliation reconciliation "
                     + "ON reconciliation.bounty_id = bounty.id "
                     + "WHERE (bounty.status = 'RECONCILIATION_REQUIRED' "
                     + "AND (reconciliation.bounty_id IS NULL "
                     + "OR reconciliation.reconciliation_state <> 'PENDING_AUTHORITY')) "
                     + "OR (reconciliation.reconciliation_state = 'PENDING_AUTHORITY' "
                     + "AND bounty.status <> 'RECONCILIATION_REQUIRED')")
        ) {
            // A hit is a RECONCILIATION_REQUIRED bounty with no ledger row or a non-pending one,
            // or a pending ledger row whose bounty is in another status. Only the first offending
            // id is reported.
            if (result.next()) {
                throw new MigrationException(
                    "Bounty reconciliation state is inconsistent at id "
                        + result.getLong(1)
                        + "; an authorized decision must update the bounty and "
                        + "its audit record atomically");
            }
        }
    }

    /**
     * Counts every PENDING_AUTHORITY ledger row while keeping at most the first 20 bounty ids, in
     * id order, for the diagnostic.
     */
    private static @NotNull PendingReconciliation pendingReconciliations(
        final Connection connection
    ) throws SQLException {
        long count = 0L;
        final List<Long> sampleIds = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT bounty_id FROM rdq_bounty_reconciliation "
                     + "WHERE reconciliation_state = 'PENDING_AUTHORITY' ORDER BY bounty_id")
        ) {
            while (result.next()) {
                count += 1L;
                if (sampleIds.size() < 20) {
                    sampleIds.add(result.getLong(1));
                }
            }
        }
        return new PendingReconciliation(count, sampleIds);
    }

    /**
     * The query must expose columns named id and migration_value. Scanning stops once 20 bad ids
     * are collected, so the message lists at most 20 even when more rows fail.
     */
    private static void requireRepresentable(
        final Connection connection,
        final String query,
        final boolean positive,
        final String field
    ) throws SQLException {
        final List<String> invalid = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)
        ) {
            while (result.next()) {
                final BigDecimal value = result.getBigDecimal("migration_value");
                if (!isRepresentable(value, positive)) {
                    invalid.add(Long.toString(result.getLong("id")));
                    if (invalid.size() == 20) {
                        break;
                    }
                }
            }
        }
        if (!invalid.isEmpty()) {
            throw new MigrationException(
                field + " contains null, non-positive, out-of-range, or over-scale values at row ids "
                    + invalid + "; no rounding or financial mutation was attempted");
        }
    }

    /**
     * The value must be non-null and above zero (at least zero when positive is false). It must
     * also fit DECIMAL(64,8) with no rounding. For example, 12.345 becomes 12.34500000, with
     * precision 10 and 2 integer digits, and passes. 0.123456789 throws under UNNECESSARY and
     * fails, and a value with 57 integer digits exceeds the 56 allowed.
     */
    private static boolean isRepresentable(final BigDecimal value, final boolean positive) {
        if (value == null || (positive ? value.signum() <= 0 : value.signum() < 0)) {
            return false;
        }
        try {
            final BigDecimal normalized = value.setScale(8, RoundingMode.UNNECESSARY);
            final int integerDigits = Math.max(0, normalized.precision() - normalized.scale());
            return normalized.precision() <= 64 && integerDigits <= 56;
        } catch (final ArithmeticException exception) {
            return false;
        }
    }

    /**
     * RoundingMode.valueOf is case-sensitive, so "half_up" fails while "HALF_UP" passes; the
     * accepted names are the same eight that the rounding check constraint lists.
     */
    private static boolean isRoundingMode(final String value) {
        if (value == null) {
            return false;
        }
        try {
            RoundingMode.valueOf(value);
            return true;
        } catch (final IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * The query returns only groups with a count above one, so any row at all means a duplicate
     * exists.
     */
    private static void requireNoDuplicate(
        final Connection connection,
        final String query,
        final String message
    ) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)
        ) {
            if (result.next()) {
                throw new MigrationException(
                    message + "; reconcile duplicates from a verified backup before startup");
            }
        }
    }

    /**
     * Skips the alter when metadata already reports size 64, 8 decimal digits and not nullable;
     * otherwise it rewrites the column as NOT NULL DECIMAL(64,8).
     */
    private static void alterDecimal(
        final Connection connection,
        final Dialect dialect,
        final String table,
        final String column
    ) throws SQLException {
        final ColumnInfo current = column(connection, table, column);
        if (current != null && current.columnSize() == 64
            && current.decimalDigits() == 8 && !current.nullable()) {
            return;
        }
        final String sql = switch (dialect) {
            case H2 -> "ALTER TABLE " + table + " ALTER COLUMN " + column
                + " DECIMAL(64,8) NOT NULL";
            case MYSQL -> "ALTER TABLE " + table + " MODIFY COLUMN " + column
                + " DECIMAL(64,8) NOT NULL";
        };
        executeDdl(connection, sql);
    }

    /**
     * Skips the alter when the column is at least the requested length and its nullability is
     * acceptable, so a wider column is not shrunk. For example, a NOT NULL status of VARCHAR(40)
     * is left alone.
     */
    private static void alterVarchar(
        final Connection connection,
        final Dialect dialect,
        final String table,
        final String column,
        final int length,
        final boolean nullable
    ) throws SQLException {
        final ColumnInfo current = column(connection, table, column);
        if (current != null && current.columnSize() >= length && (nullable || !current.nullable())) {
            return;
        }
        final String nullability = nullable ? "" : " NOT NULL";
        final String sql = switch (dialect) {
            case H2 -> "ALTER TABLE " + table + " ALTER COLUMN " + column
                + " VARCHAR(" + length + ")" + nullability;
            case MYSQL -> "ALTER TABLE " + table + " MODIFY COLUMN " + column
                + " VARCHAR(" + length + ")" + nullability;
        };
        executeDdl(connection, sql);
    }

    /**
     * Matches by type name rather than size, so an existing large text column of any accepted
     * spelling is left alone.
     */
    private static void alterLargeText(
        final Connection connection,
        final Dialect dialect,
        final String table,
        final String column
    ) throws SQLException {
        final ColumnInfo current = column(connection, table, column);
        if (current != null && isLargeText(current.typeName())) {
            return;
        }
        final String sql = switch (dialect) {
            case H2 -> "ALTER TABLE " + table + " ALTER COLUMN " + column + " CLOB";
            case MYSQL -> "ALTER TABLE " + table + " MODIFY COLUMN " + column + " LONGTEXT";
        };
        executeDdl(connection, sql);
    }

    /**
     * Matches by substring on the upper-cased name, so names such as CHARACTER LARGE OBJECT also
     * count; a null name counts as not large.
     */
    private static boolean isLargeText(final String typeName) {
        final String normalized = typeName == null ? "" : typeName.toUpperCase(Locale.ROOT);
        return normalized.contains("CLOB") || normalized.contains("LONGTEXT")
            || normalized.contains("LARGE OBJECT");
    }

    /**
     * Adds the column only when metadata does not report it, so a rerun adds nothing twice.
     */
    private static void addColumn(
        final Connection connection,
        final String table,
        final String column,
        final String definition
    ) throws SQLException {
        if (!columnExists(connection, table, column)) {
            executeDdl(connection,
                "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Returns an unmodifiable list holding the ten envelope columns followed by the given domain
     * columns.
     */
    private static @NotNull List<String> durableColumns(final String... domainColumns) {
        final List<String> columns = new ArrayList<>(OPERATION_COLUMNS);
        columns.addAll(List.of(domainColumns));
        return List.copyOf(columns);
    }

    /**
     * Builds a name-based UUID from the text rdq:<namespace>:<operation>, so the same namespace
     * and operation yield the same id on every run.
     */
    private static @NotNull UUID deterministicUuid(
        final @NotNull String namespace,
        final @NotNull UUID operationUuid
    ) {
        return UUID.nameUUIDFromBytes(
            ("rdq:" + namespace + ":" + operationUuid).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null for null. It accepts a UUID object, or exactly 16 bytes read as the most
     * significant and then the least significant half. Anything else is parsed from its trimmed
     * text, where malformed input throws IllegalArgumentException.
     */
    private static UUID uuid(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof UUID uuid) {
            return uuid;
        }
        if (value instanceof byte[] bytes && bytes.length == 16) {
            final ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new UUID(buffer.getLong(), buffer.getLong());
        }
        return UUID.fromString(value.toString().trim());
    }

    /**
     * H2 stores legacy ids in a UUID column and takes the object directly. MySQL stores them in
     * BINARY(16), so the UUID is written as 16 bytes in the order uuid() reads them back.
     */
    private static void setLegacyUuid(
        final PreparedStatement statement,
        final int index,
        final UUID value,
        final Dialect dialect
    ) throws SQLException {
        if (dialect == Dialect.H2) {
            statement.setObject(index, value);
            return;
        }
        final ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(value.getMostSignificantBits());
        bytes.putLong(value.getLeastSignificantBits());
        statement.setBytes(index, bytes.array());
    }

    /**
     * Falls back from the primary value to the fallback and then to the current time, so seeds
     * never carry a null timestamp.
     */
    private static @NotNull Timestamp timestamp(
        final Timestamp primary,
        final Timestamp fallback
    ) {
        if (primary != null) {
            return primary;
        }
        return fallback != null ? fallback : Timestamp.from(Instant.now());
    }

    /**
     * One ledger row per bounty through the bounty_id primary key, tied to an existing bounty by
     * the foreign key. The decision audit check requires a pending row to have no decision fields
     * and a resolved row to have all three.
     */
    private static void createReconciliationTable(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        executeDdl(connection,
            "CREATE TABLE IF NOT EXISTS rdq_bounty_reconciliation ("
                + "bounty_id BIGINT NOT NULL, "
                + "original_status VARCHAR(32) NOT NULL, "
                + "legacy_amount DECIMAL(64,8) NOT NULL, "
                + "currency VARCHAR(32) NOT NULL, "
                + "reason VARCHAR(255) NOT NULL, "
                + "reconciliation_state VARCHAR(32) NOT NULL, "
                + "detected_at TIMESTAMP NOT NULL, "
                + "decided_at TIMESTAMP NULL, "
                + "decided_by VARCHAR(128) NULL, "
                + "decision_note VARCHAR(512) NULL, "
                + "PRIMARY KEY (bounty_id), "
                + "CONSTRAINT fk_rdq_reconciliation_bounty "
                + "FOREIGN KEY (bounty_id) REFERENCES rdq_bounty(id))");
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty_reconciliation",
            "ck_rdq_reconciliation_state",
            "reconciliation_state IN ('PENDING_AUTHORITY','RESOLVED')");
        addCheckConstraint(
            connection,
            dialect,
            "rdq_bounty_reconciliation",
            "ck_rdq_reconciliation_decision_audit",
            "(reconciliation_state = 'PENDING_AUTHORITY' "
                + "AND decided_at IS NULL AND decided_by IS NULL AND decision_note IS NULL) "
                + "OR (reconciliation_state = 'RESOLVED' "
                + "AND decided_at IS NOT NULL "
                + "AND decided_by IS NOT NULL "
                + "AND decision_note IS NOT NULL)");
    }

    /**
     * Looks for an existing unique index by its exact column list, not by name, so a matching
     * index under another name counts as present.
     */
    private static void addUniqueIndex(
        final Connection connection,
        final String table,
        final String name,
        final List<String> columns
    ) throws SQLException {
        if (!hasUniqueIndex(connection, table, columns)) {
            executeDdl(connection,
                "CREATE UNIQUE INDEX " + name + " ON " + table
                    + " (" + String.join(", ", columns) + ")");
        }
    }

    /**
     * Checks by name only, so an existing constraint with the same name is kept even if its
     * expression differs.
     */
    private static void addCheckConstraint(
        final Connection connection,
        final Dialect dialect,
        final String table,
        final String name,
        final String expression
    ) throws SQLException {
        if (!constraintExists(connection, dialect, table, name)) {
            executeDdl(connection,
                "ALTER TABLE " + table + " ADD CONSTRAINT " + name
                    + " CHECK (" + expression + ")");
        }
    }

    private static void executeDdl(
        final Connection connection,
        final String sql
    ) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /**
     * Result runs from 0 to the size of TABLES; execute treats 0 and the full count differently
     * from anything in between.
     */
    private static int existingTableCount(final Connection connection) throws SQLException {
        int count = 0;
        for (final String table : TABLES) {
            if (tableExists(connection, table)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Scans every table in the current catalog and compares names ignoring case, so upper-case
     * metadata names still match the lower-case names used here.
     */
    private static boolean tableExists(
        final Connection connection,
        final String table
    ) throws SQLException {
        final DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet tables = metadata.getTables(
            connection.getCatalog(), null, "%", null)
        ) {
            while (tables.next()) {
                if (table.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean columnExists(
        final Connection connection,
        final String table,
        final String column
    ) throws SQLException {
        return column(connection, table, column) != null;
    }

    /**
     * Scans every column in the catalog on each call and matches table and column ignoring case.
     * nullable is true unless the driver reports columnNoNulls, so an unknown nullability counts
     * as nullable. It returns null when no match is found.
     */
    private static ColumnInfo column(
        final Connection connection,
        final String table,
        final String column
    ) throws SQLException {
        final DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet columns = metadata.getColumns(
            connection.getCatalog(), null, "%", "%")
        ) {
            while (columns.next()) {
                if (table.equalsIgnoreCase(columns.getString("TABLE_NAME"))
                    && column.equalsIgnoreCase(columns.getString("COLUMN_NAME"))) {
                    return new ColumnInfo(
                        columns.getInt("COLUMN_SIZE"),
                        columns.getInt("DECIMAL_DIGITS"),
                        columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
                        columns.getString("TYPE_NAME"));
                }
            }
        }
        return null;
    }

    private static void requireColumn(
        final Connection connection,
        final String table,
        final String column
    ) throws SQLException {
        if (!columnExists(connection, table, column)) {
            throw new MigrationException(
                "Required RDQ column is absent: " + table + "." + column);
        }
    }

    /**
     * Fails when the column is missing or metadata does not report it as NOT NULL.
     */
    private static void requireNotNullable(
        final Connection connection,
        final String table,
        final String column
    ) throws SQLException {
        final ColumnInfo info = column(connection, table, column);
        if (info == null || info.nullable()) {
            throw new MigrationException(
                "Required RDQ column is nullable: " + table + "." + column);
        }
    }

    /**
     * Checks precision and scale only; nullability is enforced by alterDecimal.
     */
    private static void requireDecimal(
        final Connection connection,
        final String table,
        final String column
    ) throws SQLException {
        final ColumnInfo info = column(connection, table, column);
        if (info == null || info.columnSize() != 64 || info.decimalDigits() != 8) {
            throw new MigrationException(
                "Exact bounty column has the wrong type: " + table + "." + column
                    + " (expected DECIMAL(64,8))");
        }
    }

    private static void requireLargeText(
        final Connection connection,
        final String table,
        final String column
    ) throws SQLException {
        final ColumnInfo info = column(connection, table, column);
        if (info == null || !isLargeText(info.typeName())) {
            throw new MigrationException(
                "Bounty item payload column has the wrong type: " + table + "." + column
                    + " (expected CLOB/LONGTEXT)");
        }
    }

    /**
     * Collects unique indexes for the name as given, and also for its upper-case form, which the
     * driver may store. Each index's columns are ordered by ORDINAL_POSITION and compared with the
     * lower-cased expected list. For example, a unique index on (operation_uuid, id) does not
     * satisfy a request for (operation_uuid).
     */
    private static boolean hasUniqueIndex(
        final Connection connection,
        final String table,
        final List<String> expectedColumns
    ) throws SQLException {
        final Map<String, Map<Integer, String>> indexes = new LinkedHashMap<>();
        collectIndexes(connection, table, indexes);
        if (!table.equals(table.toUpperCase(Locale.ROOT))) {
            collectIndexes(connection, table.toUpperCase(Locale.ROOT), indexes);
        }
        final List<String> normalized = expectedColumns.stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .toList();
        return indexes.values().stream().anyMatch(parts -> parts.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(Map.Entry::getValue)
            .toList()
            .equals(normalized));
    }

    /**
     * Asks the driver for unique indexes only and also skips rows flagged NON_UNIQUE. Column names
     * are lower-cased and keyed by position within each index name.
     */
    private static void collectIndexes(
        final Connection connection,
        final String table,
        final Map<String, Map<Integer, String>> indexes
    ) throws SQLException {
        final DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet result = metadata.getIndexInfo(
            connection.getCatalog(), null, table, true, false)) {
            while (result.next()) {
                final String index = result.getString("INDEX_NAME");
                final String column = result.getString("COLUMN_NAME");
                if (index != null && column != null && !result.getBoolean("NON_UNIQUE")) {
                    indexes.computeIfAbsent(index, ignored -> new HashMap<>())
                        .put(result.getInt("ORDINAL_POSITION"), column.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    private static void requireUniqueIndex(
        final Connection connection,
        final String table,
        final List<String> columns
    ) throws SQLException {
        if (!hasUniqueIndex(connection, table, columns)) {
            throw new MigrationException(
                "Required unique RDQ operation identity is absent on " + table + columns);
        }
    }

    /**
     * H2 matches table and constraint names ignoring case. MySQL matches them exactly within the
     * current schema. A count above zero means present.
     */
    private static boolean constraintExists(
        final Connection connection,
        final Dialect dialect,
        final String table,
        final String name
    ) throws SQLException {
        final String sql = switch (dialect) {
            case H2 -> "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                + "WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(CONSTRAINT_NAME) = UPPER(?)";
            case MYSQL -> "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?";
        };
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, table);
            statement.setString(2, name);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() && result.getInt(1) > 0;
            }
        }
    }

    private static void requireConstraint(
        final Connection connection,
        final Dialect dialect,
        final String table,
        final String name
    ) throws SQLException {
        if (!constraintExists(connection, dialect, table, name)) {
            throw new MigrationException(
                "Required RDQ financial constraint is absent: " + table + "." + name);
        }
    }

    /**
     * The shared ledger holds one row per module and version, enforced by the composite primary
     * key.
     */
    private static void createHistoryTable(final Connection connection) throws SQLException {
        executeDdl(connection,
            "CREATE TABLE IF NOT EXISTS rdc_schema_history ("
                + "module_id VARCHAR(64) NOT NULL, "
                + "version_number INTEGER NOT NULL, "
                + "checksum VARCHAR(64) NOT NULL, "
                + "description VARCHAR(255) NOT NULL, "
                + "installed_at TIMESTAMP NOT NULL, "
                + "PRIMARY KEY (module_id, version_number))");
    }

    /**
     * Returns the stored checksum for the RDQ module at that version, or null when no row exists.
     */
    private static String installedChecksum(
        final Connection connection,
        final int version
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT checksum FROM rdc_schema_history WHERE module_id = ? AND version_number = ?")
        ) {
            statement.setString(1, MODULE);
            statement.setInt(2, version);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    /**
     * MAX over no rows is SQL NULL, which getInt reads as 0, so an empty ledger passes.
     */
    private static void requireNoFutureVersion(final Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT MAX(version_number) FROM rdc_schema_history WHERE module_id = ?")
        ) {
            statement.setString(1, MODULE);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next() && result.getInt(1) > CURRENT_VERSION) {
                    throw new MigrationException(
                        "RDQ database schema is newer than this plugin; install the matching approved plugin version");
                }
            }
        }
    }

    /**
     * An absent version passes; a recorded checksum must equal the expected string exactly.
     */
    private static void requireChecksum(
        final int version,
        final String installed,
        final String expected
    ) {
        if (installed != null && !expected.equals(installed)) {
            throw new MigrationException(
                "RDQ schema version " + version
                    + " checksum mismatch; restore the approved plugin/schema pair before startup");
        }
    }

    /**
     * Inserts one ledger row stamped with the current time; a second insert for the same module
     * and version violates the primary key.
     */
    private static void recordMigration(
        final Connection connection,
        final int version,
        final String checksum,
        final String description
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO rdc_schema_history "
                + "(module_id, version_number, checksum, description, installed_at) "
                + "VALUES (?, ?, ?, ?, ?)")
        ) {
            statement.setString(1, MODULE);
            statement.setInt(2, version);
            statement.setString(3, checksum);
            statement.setString(4, description);
            statement.setTimestamp(5, Timestamp.from(Instant.now()));
            statement.executeUpdate();
        }
    }

    /**
     * MySQL GET_LOCK waits up to 30 seconds and returns 1 on success. Any other result, including
     * NULL read as 0, fails. H2 relies on the JVM lock alone.
     */
    private static void acquireLock(
        final Connection connection,
        final Dialect dialect
    ) throws SQLException {
        if (dialect != Dialect.MYSQL) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT GET_LOCK(?, 30)")) {
            statement.setString(1, "rdc-schema-" + MODULE);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next() || result.getInt(1) != 1) {
                    throw new MigrationException(
                        "Timed out waiting for the RDQ schema migration lock");
                }
            }
        }
    }

    /**
     * A fair lock is created once per URL and kept in the map. A ReentrantLock lets the same
     * thread enter again, so a nested call on one thread does not block itself. Interruption
     * restores the thread's interrupt flag before failing.
     */
    private static @NotNull ReentrantLock acquireJvmLock(final String databaseUrl) {
        final ReentrantLock lock = JVM_LOCKS.computeIfAbsent(
            databaseUrl, ignored -> new ReentrantLock(true));
        try {
            if (!lock.tryLock(30L, TimeUnit.SECONDS)) {
                throw new MigrationException(
                    "Timed out waiting for the in-process RDQ schema migration lock");
            }
            return lock;
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new MigrationException(
                "Interrupted while waiting for the RDQ schema migration lock",
                exception);
        }
    }

    /**
     * Release failures are ignored, and this method does nothing on H2.
     */
    private static void releaseLock(
        final Connection connection,
        final Dialect dialect
    ) {
        if (dialect != Dialect.MYSQL) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT RELEASE_LOCK(?)")) {
            statement.setString(1, "rdc-schema-" + MODULE);
            statement.executeQuery();
        } catch (final SQLException ignored) {
            // Session locks are released when the connection closes.
        }
    }

    /**
     * The original failure stays the primary exception; a rollback error is attached to it as
     * suppressed.
     */
    private static void rollback(
        final Connection connection,
        final Throwable cause
    ) {
        try {
            connection.rollback();
        } catch (final SQLException rollbackFailure) {
            cause.addSuppressed(rollbackFailure);
        }
    }

    /**
     * Describes the fail-closed result of migration preparation.
     *
     * @param requiresHibernateBootstrap true only when no released bounty tables exist
     * @param quarantinedBounties        ambiguous rows newly placed into reconciliation by this run
     * @param diagnostics                actionable migration diagnostics
     */
    public record Preparation(
        boolean requiresHibernateBootstrap,
        int quarantinedBounties,
        @NotNull List<String> diagnostics
    ) {
        /**
         * Copies into an unmodifiable list, so later changes to the caller's list do not affect
         * the result; List.copyOf rejects null elements.
         */
        public Preparation {
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Reports a migration condition that requires operator intervention.
     */
    public static final class MigrationException extends IllegalStateException {
        /**
         * Creates a migration exception with a message.
         *
         * @param message operator-facing failure detail
         */
        public MigrationException(final String message) {
            super(message);
        }

        /**
         * Creates a migration exception with a cause.
         *
         * @param message operator-facing failure detail
         * @param cause   underlying failure
         */
        public MigrationException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Metadata snapshot of one column: size, decimal digits, nullability as interpreted in
     * column(), and the driver's type name.
     */
    private record ColumnInfo(
        int columnSize,
        int decimalDigits,
        boolean nullable,
        String typeName
    ) {
    }

    /**
     * The total count of pending ledger rows plus at most 20 sample ids, copied into an
     * unmodifiable list.
     */
    private record PendingReconciliation(
        long count,
        @NotNull List<Long> sampleIds
    ) {
        private PendingReconciliation {
            sampleIds = List.copyOf(sampleIds);
        }
    }

    /**
     * One pending refund envelope update, built before the batch so the reading result set is
     * closed first.
     */
    private record BountyOperationSeed(
        long id,
        @NotNull UUID operationUuid,
        @NotNull OperationLifecycle lifecycle,
        @NotNull Timestamp transitionedAt
    ) {
    }

    /**
     * rewardItemsData is null unless this claim owns its bounty's pending items.
     */
    private record ClaimOperationSeed(
        long id,
        @NotNull UUID operationUuid,
        @NotNull OperationLifecycle lifecycle,
        String rewardItemsData,
        @NotNull Timestamp transitionedAt
    ) {
    }

    /**
     * Fixed envelope states as used by the backfill. Each preset pairs an operation state with an
     * outbox state, an owner and a starting revision, in combinations that pass the consistency
     * check.
     */
    private record OperationLifecycle(
        @NotNull String state,
        @NotNull String outboxState,
        @NotNull String compensationOwner,
        long revision
    ) {
        private static @NotNull OperationLifecycle pending() {
            return new OperationLifecycle("PENDING", "READY", "NONE", 0L);
        }

        private static @NotNull OperationLifecycle applied() {
            return new OperationLifecycle("APPLIED", "ACKNOWLEDGED", "NONE", 4L);
        }

        private static @NotNull OperationLifecycle compensating() {
            return new OperationLifecycle("COMPENSATING", "READY", "SOURCE", 1L);
        }

        private static @NotNull OperationLifecycle compensated() {
            return new OperationLifecycle("COMPENSATED", "ACKNOWLEDGED", "SOURCE", 4L);
        }
    }

    /**
     * The two supported databases, each giving the column type for legacy UUIDs and for large
     * text.
     */
    private enum Dialect {
        H2("UUID", "CLOB"),
        MYSQL("BINARY(16)", "LONGTEXT");

        private final String uuidType;
        private final String largeTextColumnType;

        Dialect(final String uuidType, final String largeTextType) {
            this.uuidType = uuidType;
            this.largeTextColumnType = largeTextType;
        }

        String uuidType() {
            return uuidType;
        }

        String largeTextType() {
            return largeTextColumnType;
        }
    }

    /**
     * Connection settings resolved from properties, with keys prefixed by the lower-cased database
     * type.
     */
    private record Settings(
        @NotNull Dialect dialect,
        @NotNull String url,
        @NotNull String driver,
        @NotNull String username,
        @NotNull String password
    ) {
        /**
         * database.type is upper-cased to pick a Dialect, and its lower-case form becomes the key
         * prefix. For example, database.type=mysql selects MYSQL and reads mysql.url and
         * mysql.driver. Username and password are optional and default to empty strings.
         */
        static @NotNull Settings from(final @NotNull Properties properties) {
            final String configuredType = required(
                properties, "database.type").toUpperCase(Locale.ROOT);
            final Dialect dialect;
            try {
                dialect = Dialect.valueOf(configuredType);
            } catch (final IllegalArgumentException exception) {
                throw new MigrationException(
                    "RDQ exact-bounty migrations support only the certified H2 and MySQL database types; configured: "
                        + configuredType,
                    exception);
            }
            final String prefix = configuredType.toLowerCase(Locale.ROOT);
            return new Settings(
                dialect,
                required(properties, prefix + ".url"),
                required(properties, prefix + ".driver"),
                properties.getProperty(prefix + ".username", ""),
                properties.getProperty(prefix + ".password", ""));
        }

        private static @NotNull String required(
            final Properties properties,
            final String key
        ) {
            final String value = properties.getProperty(key);
            // A missing or blank value fails; other values are trimmed before use.
            if (value == null || value.isBlank()) {
                throw new MigrationException("Missing required database property: " + key);
            }
            return value.trim();
        }
    }
}
