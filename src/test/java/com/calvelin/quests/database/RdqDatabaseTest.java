/*
 * Runs full start-ups of RdqDatabase on an H2 file in a temporary folder and on a configured
 * MariaDB, skipping the latter when none is set. freshThenRestart starts an empty database and
 * checks that versions 1 to 3 are recorded. It then moves one bounty through funding into a
 * refund, races pairs of claims, and restarts to expect a validation-only start with the data
 * intact. legacyMigration swaps in a released schema for the bounty tables and history, starts
 * once to migrate and checks the quarantine, then starts again and expects nothing more
 * quarantined.
 */
package com.calvelin.quests.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyStatus;
import com.calvelin.quests.database.repository.BountyRepository.ClaimPayout;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P1: fresh start, validating restart, and the released-database migration, on H2 and MariaDB. */
class RdqDatabaseTest {

    /**
     * JUnit gives each test a new folder, so the H2 file database starts empty every time.
     */
    @TempDir
    Path folder;

    @Test
    void freshStartThenValidatingRestartOnH2WithShippedSettings() throws Exception {
        // Loading also writes database.properties into the folder, as the next assertion checks.
        final Properties properties = RdqDatabase.loadProperties(this.folder);
        assertTrue(Files.exists(this.folder.resolve("database.properties")));
        // Backslashes become slashes, so the expected URL also matches on Windows paths.
        assertEquals("jdbc:h2:file:" + this.folder.toAbsolutePath().toString().replace('\\', '/') + "/rdq",
            properties.getProperty("h2.url"));
        freshThenRestart(properties);
    }

    @Test
    void freshStartThenValidatingRestartOnMariaDb() throws Exception {
        freshThenRestart(Db.mariadb());
    }

    @Test
    void legacyMigrationQuarantinesAmbiguousActiveRowOnH2() throws Exception {
        legacyMigration(Db.h2(this.folder));
    }

    @Test
    void legacyMigrationQuarantinesAmbiguousActiveRowOnMariaDb() throws Exception {
        legacyMigration(Db.mariadb());
    }

    private static void freshThenRestart(final Properties properties) throws Exception {
        final long id;
        try (RdqDatabase database = RdqDatabase.start(properties)) {
            assertFalse(database.preparation().requiresHibernateBootstrap());
            assertEquals(List.of("1", "2", "3"), Db.query(properties,
                "SELECT version_number FROM rdc_schema_history WHERE module_id = 'rdq' ORDER BY version_number"));
            // Db.bounty("12.50") charges 13.50, the amount read back after the restart.
            id = database.bounties().createFunding(Db.bounty("12.50")).getId();
            database.bounties().finishFunding(id, true);
            // The restart later expects the first stored bounty in CANCEL_REFUND_PENDING with this
            // charge.
            database.bounties().beginRefund(id, false);
            // Rival claims of one bounty: one starts, the other is refused (no deadlock on MariaDB).
            for (int round = 0; round < 3; round++) {
                final long rivalled = database.bounties().createFunding(Db.bounty("1.00")).getId();
                database.bounties().finishFunding(rivalled, true);
                // Both claims are submitted to the database executor before any join, because
                // toList drains the lazy map first; exactly one of the two may report started.
                assertEquals(1, Stream.of(1, 2).map(rival -> CompletableFuture.supplyAsync(() -> database.bounties()
                    .beginClaim(rivalled, List.of(new ClaimPayout(UUID.randomUUID(), BigDecimal.ONE, UUID.randomUUID(),
                        UUID.randomUUID(), UUID.randomUUID(), null))).started(), database.executor()))
                    .toList().stream().filter(CompletableFuture::join).count());
            }
        }
        try (RdqDatabase database = RdqDatabase.start(properties)) {
            // A second start on an installed schema only validates and reports a single diagnostic
            // line.
            assertEquals(List.of("RDQ exact-bounty schema version 3 is installed and validated"),
                database.preparation().diagnostics());
            final Bounty stored = database.bounties().findAllAsync().join().getFirst();
            assertEquals(BountyStatus.CANCEL_REFUND_PENDING, stored.getStatus());
            // compareTo ignores scale, so 13.50 matches however many decimals the column returns.
            assertEquals(0, new BigDecimal("13.50").compareTo(stored.getChargedAmount()));
            assertEquals(id, database.bounties().findByIssuerAsync(stored.getIssuerUuid()).join().getFirst().getId());
        }
    }

    /** The other tables come from a fresh start; the bounty tables and the history are replaced by released ones. */
    private static void legacyMigration(final Properties properties) throws Exception {
        // The first start is closed at once; it is needed only for the tables it creates.
        RdqDatabase.start(properties).close();
        // Tables holding bounty ids go before rdq_bounty so no foreign key blocks the drop, and
        // dropping the history leaves the next start an unversioned database.
        Db.sql(properties, "DROP TABLE rdq_bounty_reconciliation", "DROP TABLE rdq_bounty_claim",
            "DROP TABLE rdq_bounty", "DROP TABLE rdc_schema_history");
        // The legacy DDL dialect follows the configured database type.
        Db.sql(properties, Db.legacy(Db.mysql(properties)));
        try (RdqDatabase database = RdqDatabase.start(properties)) {
            // Only the ACTIVE row, id 1, is quarantined; the CLAIMED row keeps its status.
            assertEquals(1, database.preparation().quarantinedBounties());
            // The quarantine notice is the second diagnostic line.
            assertTrue(database.preparation().diagnostics().get(1).startsWith("FINANCIAL RECONCILIATION REQUIRED: 1"));
            assertEquals(List.of("RECONCILIATION_REQUIRED", "CLAIMED"),
                Db.query(properties, "SELECT status FROM rdq_bounty ORDER BY id"));
            assertEquals(List.of("1:PENDING_AUTHORITY"), Db.query(properties,
                "SELECT CONCAT(bounty_id, ':', reconciliation_state) FROM rdq_bounty_reconciliation"));
            // The single legacy claim is kept, marked unverified, and given the legacy bounty's
            // currency.
            assertEquals(List.of("LEGACY_UNVERIFIED:coins"), Db.query(properties,
                "SELECT CONCAT(payout_status, ':', payout_currency) FROM rdq_bounty_claim"));
            final Bounty quarantined = database.bounties().findByStatusAsync(BountyStatus.RECONCILIATION_REQUIRED).join().getFirst();
            // The quarantined bounty is stored without a refund operation.
            assertNull(quarantined.getRefundOperation());
        }
        // A third start finds the schema already migrated, so it quarantines nothing new and both
        // bounties remain.
        try (RdqDatabase database = RdqDatabase.start(properties)) {
            assertEquals(0, database.preparation().quarantinedBounties());
            assertEquals(2, database.bounties().findAllAsync().join().size());
        }
    }
}
