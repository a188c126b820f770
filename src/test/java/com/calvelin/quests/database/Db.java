/*
 * Builds the settings that the tests pass to RdqDatabase.start and runs plain JDBC against them.
 * There are H2 settings for a URL or a folder, and MariaDB settings read from system properties or
 * environment variables. connect picks the URL, user and password keys by lower-casing
 * database.type, so every SQL helper works with either kind of settings. mariadb drops every table
 * of the configured schema before returning, so each MariaDB run begins empty. legacy returns the
 * statements for a released two-table schema holding two bounties and one claim, and bounty builds
 * an entity for repository calls.
 */
package com.calvelin.quests.database;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvelin.quests.database.entity.Bounty;

import de.selrelin.economy.api.MoneyPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/** Test settings and SQL helpers; MariaDB comes from RDQ_TEST_MYSQL_URL/_USER/_PASSWORD (or rdq.test.mysql.*). */
final class Db {

    private Db() {
    }

    /**
     * The keys use the "h2." prefix that connect derives from the type "H2"; no password is set,
     * so connect falls back to an empty one.
     */
    static Properties h2(final String url) {
        final Properties properties = new Properties();
        properties.setProperty("database.type", "H2");
        properties.setProperty("h2.url", url);
        properties.setProperty("h2.driver", "org.h2.Driver");
        properties.setProperty("h2.username", "sa");
        return properties;
    }

    static Properties h2(final Path folder) {
        // Gives a file database named rdq inside the folder; for example, folder /tmp/x becomes
        // jdbc:h2:file:/tmp/x/rdq.
        return h2("jdbc:h2:file:" + folder.toAbsolutePath() + "/rdq");
    }

    /** MariaDB settings, or the test is skipped when none are given; every table of the database is dropped. */
    static Properties mariadb() throws SQLException {
        final String url = setting("url");
        // A blank URL counts as none, the same as a missing one.
        assumeTrue(url != null && !url.isBlank(), "no MariaDB configured (RDQ_TEST_MYSQL_URL)");
        final Properties properties = new Properties();
        properties.setProperty("database.type", "MYSQL");
        properties.setProperty("mysql.url", url);
        properties.setProperty("mysql.driver", "org.mariadb.jdbc.Driver");
        // String.valueOf turns a missing user or password into the text "null" rather than leaving
        // the property out.
        properties.setProperty("mysql.username", String.valueOf(setting("user")));
        properties.setProperty("mysql.password", String.valueOf(setting("password")));
        // DATABASE() limits the listing to the schema named in the URL, so other schemas on the
        // server are left alone.
        final List<String> tables = query(properties, "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()");
        // Foreign key checks are switched off first, on the same connection as the drops, so
        // tables go in any order even while rdq_bounty_claim still references rdq_bounty.
        final List<String> drops = new ArrayList<>(List.of("SET FOREIGN_KEY_CHECKS = 0"));
        tables.forEach(table -> drops.add("DROP TABLE `" + table + "`"));
        sql(properties, drops.toArray(String[]::new));
        return properties;
    }

    private static String setting(final String name) {
        final String value = System.getProperty("rdq.test.mysql." + name);
        // A system property wins over the environment; for example, name "url" reads
        // rdq.test.mysql.url, then RDQ_TEST_MYSQL_URL.
        return value != null ? value : System.getenv("RDQ_TEST_MYSQL_" + name.toUpperCase());
    }

    static boolean mysql(final Properties properties) {
        return "MYSQL".equals(properties.getProperty("database.type"));
    }

    static Connection connect(final Properties properties) throws SQLException {
        // Type "MYSQL" gives prefix "mysql", so the keys read are mysql.url, mysql.username and
        // mysql.password; a missing type fails here with a NullPointerException.
        final String prefix = properties.getProperty("database.type").toLowerCase();
        return DriverManager.getConnection(properties.getProperty(prefix + ".url"),
            properties.getProperty(prefix + ".username"), properties.getProperty(prefix + ".password", ""));
    }

    static void sql(final Properties properties, final String... statements) throws SQLException {
        // All statements run in order on one connection, which is closed afterwards; the first
        // failing statement throws, and the rest never run.
        try (Connection connection = connect(properties); Statement statement = connection.createStatement()) {
            for (final String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** First column of every row, as text. */
    static List<String> query(final Properties properties, final String sql) throws SQLException {
        final List<String> values = new ArrayList<>();
        try (Connection connection = connect(properties); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                values.add(result.getString(1));
            }
        }
        return values;
    }

    /** A released database: both tables without exact and durable columns, an ACTIVE row and a CLAIMED row. */
    static String[] legacy(final boolean mysql) {
        // MySQL has no UUID column type, so ids are stored there as 16 raw bytes; random makes a
        // fresh id for each inserted row in either dialect.
        final String uuid = mysql ? "BINARY(16)" : "UUID";
        final String random = mysql ? "UNHEX(REPLACE(UUID(), '-', ''))" : "RANDOM_UUID()";
        final String bounty = "INSERT INTO rdq_bounty (target_uuid, issuer_uuid, currency, amount, status, placed_at) "
            + "VALUES (" + random + ", " + random + ", 'coins', 25.50, '%s', CURRENT_TIMESTAMP)";
        // The claim row refers to bounty id 2, the CLAIMED row, which relies on the two inserts
        // getting ids 1 and 2 from a fresh AUTO_INCREMENT.
        return new String[] {
            "CREATE TABLE rdq_bounty (id BIGINT AUTO_INCREMENT PRIMARY KEY, target_uuid " + uuid + " NOT NULL, "
                + "issuer_uuid " + uuid + " NOT NULL, currency VARCHAR(32) NOT NULL, amount DECIMAL(19,2) NOT NULL, "
                + "status VARCHAR(16) NOT NULL, placed_at TIMESTAMP NOT NULL, expires_at TIMESTAMP NULL, "
                + "resolved_at TIMESTAMP NULL, items_data VARCHAR(4000))",
            "CREATE TABLE rdq_bounty_claim (id BIGINT AUTO_INCREMENT PRIMARY KEY, bounty_id BIGINT NOT NULL, "
                + "killer_uuid " + uuid + " NOT NULL, payout_amount DECIMAL(19,2) NOT NULL, claimed_at TIMESTAMP NOT NULL, "
                + "FOREIGN KEY (bounty_id) REFERENCES rdq_bounty(id))",
            bounty.formatted("ACTIVE"),
            bounty.formatted("CLAIMED"),
            "INSERT INTO rdq_bounty_claim (bounty_id, killer_uuid, payout_amount, claimed_at) "
                + "VALUES (2, " + random + ", 25.50, CURRENT_TIMESTAMP)"
        };
    }

    static Bounty bounty(final String amount) {
        // The given amount is the net and one more is charged: "12.50" gives a charge of 13.50 and
        // a net of 12.50, at scale 2 with HALF_EVEN rounding, plus three random UUIDs.
        final BigDecimal net = new BigDecimal(amount);
        return new Bounty(UUID.randomUUID(), UUID.randomUUID(), "coins", net.add(BigDecimal.ONE), net,
            new MoneyPolicy(2, RoundingMode.HALF_EVEN), UUID.randomUUID());
    }
}
