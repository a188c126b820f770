/*
 * Seeds a fresh in-memory H2 database for each case with a schema the migrator must reject, or
 * alters only the start-up settings. It then checks that RdqDatabase.start throws a
 * MigrationException whose message contains an expected fragment. refusals supplies each case as a
 * name, a message fragment, setup statements and a settings tweak, and refusal fills in a tweak
 * that changes nothing. shape snapshots the columns of the RDQ_ tables and the history rows before
 * and after the start, and the two snapshots must match.
 */
package com.calvelin.quests.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.quests.database.migration.RdqSchemaMigrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Every database the migrator must refuse is refused at start-up, and its bounty tables are left as they were. */
class MigrationRefusalTest {

    /**
     * Gives each case its own in-memory database name, so no case sees another's tables.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();
    /**
     * The history table is created by hand, so cases can record any version and checksum directly.
     */
    private static final String HISTORY = "CREATE TABLE rdc_schema_history (module_id VARCHAR(64) NOT NULL, "
        + "version_number INTEGER NOT NULL, checksum VARCHAR(64) NOT NULL, description VARCHAR(255) NOT NULL, "
        + "installed_at TIMESTAMP NOT NULL, PRIMARY KEY (module_id, version_number))";
    /**
     * The template fills in version number and checksum; the module is always 'rdq'.
     */
    private static final String RECORD = "INSERT INTO rdc_schema_history VALUES ('rdq', %d, '%s', 'x', CURRENT_TIMESTAMP)";
    /**
     * Adding only the first of these columns makes the partial-column-group case; adding all five
     * gives bounties the exact funding fields.
     */
    private static final String[] EXACT_COLUMNS = {
        "ALTER TABLE rdq_bounty ADD COLUMN charged_amount DECIMAL(64,8)",
        "ALTER TABLE rdq_bounty ADD COLUMN money_scale SMALLINT",
        "ALTER TABLE rdq_bounty ADD COLUMN rounding_mode VARCHAR(24)",
        "ALTER TABLE rdq_bounty ADD COLUMN funding_operation_id UUID",
        "ALTER TABLE rdq_bounty ADD COLUMN refund_operation_id UUID"
    };
    /**
     * Every row gets the same funding operation id, so with the two legacy rows that id repeats,
     * which drives the duplicate-identifier case.
     */
    private static final String FUNDED = "UPDATE rdq_bounty SET funding_operation_id = "
        + "'00000000-0000-0000-0000-000000000001', charged_amount = 26, money_scale = 2, rounding_mode = 'DOWN'";

    static Stream<Arguments> refusals() {
        return Stream.of(
            refusal("newer version", "newer than this plugin", HISTORY, RECORD.formatted(4, "x")),
            refusal("checksum mismatch", "version 1 checksum mismatch", HISTORY, RECORD.formatted(1, "x")),
            refusal("version gap", "version 2 without required version 1", HISTORY,
                RECORD.formatted(2, "33c8aa90683ea636110c6cd3ecd225be2a99c8553255d2bf1378a716684f4ae9")),
            refusal("one table of two", "found 1 of 2 required tables", Db.legacy(false)[0]),
            refusal("partial column group", "exact-funding columns are only partially installed",
                concat(Db.legacy(false), EXACT_COLUMNS[0])),
            refusal("non-representable amount", "rdq_bounty.amount contains null, non-positive",
                concat(Db.legacy(false), "UPDATE rdq_bounty SET amount = 0 WHERE id = 2")),
            refusal("duplicate operation ids", "Duplicate RDQ funding operation identifiers",
                concat(Db.legacy(false), concat(EXACT_COLUMNS, FUNDED))),
            refusal("partial financial identity", "Bounty 1 has a partial financial identity",
                concat(Db.legacy(false), concat(EXACT_COLUMNS, "UPDATE rdq_bounty SET charged_amount = 26 WHERE id = 1"))),
            Arguments.of("unsupported type", "support only the certified H2 and MySQL", new String[0],
                (Consumer<Properties>) settings -> settings.setProperty("database.type", "POSTGRES")),
            Arguments.of("missing property", "Missing required database property: h2.url", new String[0],
                (Consumer<Properties>) settings -> settings.remove("h2.url")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("refusals")
    void refusesAndChangesNothing(final String name, final String message, final String[] setup,
                                  final Consumer<Properties> settings) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so setup,
        // start and snapshots all see the same data.
        final Properties properties = Db.h2("jdbc:h2:mem:refusal" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        Db.sql(properties, setup);
        final List<String> before = shape(properties);
        // The tweak goes into a clone, so properties still reaches the database for shape even
        // after h2.url is removed from the started copy.
        final Properties started = (Properties) properties.clone();
        settings.accept(started);
        final RdqSchemaMigrator.MigrationException refused =
            assertThrows(RdqSchemaMigrator.MigrationException.class, () -> RdqDatabase.start(started));
        assertTrue(refused.getMessage().contains(message), refused.getMessage());
        // Equal snapshots mean the refused start added, removed or altered no RDQ_ column and no
        // history row.
        assertEquals(before, shape(properties));
    }

    /** Columns of the bounty tables and the schema history rows. */
    private static List<String> shape(final Properties properties) throws Exception {
        // ORDER BY 1 keeps the list order fixed, so the two snapshots compare as lists.
        final List<String> shape = new ArrayList<>(Db.query(properties, "SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ':', "
            + "DATA_TYPE, ':', IS_NULLABLE) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME LIKE 'RDQ_%' ORDER BY 1"));
        // History rows are read only when the table exists, because cases without it would
        // otherwise fail on the query.
        if (!Db.query(properties, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'RDC_SCHEMA_HISTORY'").isEmpty()) {
            shape.addAll(Db.query(properties, "SELECT CONCAT(version_number, checksum) FROM rdc_schema_history ORDER BY 1"));
        }
        return shape;
    }

    private static Arguments refusal(final String name, final String message, final String... setup) {
        return Arguments.of(name, message, setup, (Consumer<Properties>) settings -> { });
    }

    private static String[] concat(final String[] first, final String... second) {
        return Stream.concat(Stream.of(first), Stream.of(second)).toArray(String[]::new);
    }
}
