package com.calvelin.quests.database;

import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.database.entity.PlayerRank;
import com.calvelin.quests.database.entity.QuestsPlayer;
import com.calvelin.quests.database.entity.Rank;
import com.calvelin.quests.database.entity.RankTree;
import com.calvelin.quests.database.migration.RdqSchemaMigrator;
import com.calvelin.quests.database.repository.BountyClaimRepository;
import com.calvelin.quests.database.repository.BountyRepository;
import com.calvelin.quests.database.repository.PlayerRankRepository;
import com.calvelin.quests.database.repository.RankRepository;
import com.calvelin.quests.database.repository.RankTreeRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts RDQ's persistence: reads {@code database.properties}, lets {@link RdqSchemaMigrator} prepare the schema,
 * builds Hibernate (creating the tables only on an empty database, validating them otherwise), finishes a fresh
 * bootstrap and restarts Hibernate validating it, and hands out the repositories with a daemon executor.
 */
public final class RdqDatabase implements AutoCloseable {

    /** Settings file in the data folder, copied from the shipped default when missing. */
    private static final String PROPERTIES_FILE = "database.properties";

    /** Every mapped entity; tables added later are listed here. */
    private static final List<Class<?>> ENTITIES = List.of(Bounty.class, BountyClaim.class,
        QuestsPlayer.class, RankTree.class, Rank.class, PlayerRank.class, Machine.class);

    private static final Logger LOGGER = LoggerFactory.getLogger(RdqDatabase.class);

    private final SessionFactory sessionFactory;
    private final ExecutorService executor;
    private final RdqSchemaMigrator.Preparation preparation;
    private final BountyRepository bounties;
    private final BountyClaimRepository claims;
    private final RankTreeRepository rankTrees;
    private final RankRepository ranks;
    private final PlayerRankRepository playerRanks;

    private RdqDatabase(final @NotNull SessionFactory sessionFactory,
                        final @NotNull RdqSchemaMigrator.Preparation preparation) {
        this.sessionFactory = sessionFactory;
        this.preparation = preparation;
        // Four daemon threads named rdq-db-0, rdq-db-1 and so on, so pending work cannot keep the
        // JVM alive. This pool is separate from the Hibernate connection pool.
        this.executor = Executors.newFixedThreadPool(4, Thread.ofPlatform().daemon().name("rdq-db-", 0).factory());
        this.bounties = new BountyRepository(sessionFactory, this.executor);
        this.claims = new BountyClaimRepository(sessionFactory, this.executor);
        // The rank tree and rank repositories get no executor.
        this.rankTrees = new RankTreeRepository(sessionFactory);
        this.ranks = new RankRepository(sessionFactory);
        this.playerRanks = new PlayerRankRepository(sessionFactory, this.executor);
    }

    /**
     * Reads {@code database.properties} from the data folder (writing the shipped default first when it is
     * missing) and replaces {@code {dataFolder}} in its values with the folder's path.
     *
     * @param dataFolder the plug-in's data folder
     * @return the settings
     * @throws IOException when the file cannot be written or read
     */
    public static @NotNull Properties loadProperties(final @NotNull Path dataFolder) throws IOException {
        final Path file = dataFolder.resolve(PROPERTIES_FILE);
        // The shipped default is copied only when the file is missing, so edits survive.
        // createDirectories covers a first start with no data folder yet.
        if (Files.notExists(file)) {
            Files.createDirectories(dataFolder);
            try (InputStream shipped = Objects.requireNonNull(
                RdqDatabase.class.getResourceAsStream("/" + PROPERTIES_FILE), "shipped " + PROPERTIES_FILE)) {
                Files.copy(shipped, file);
            }
        }
        final Properties properties = new Properties();
        // Files.newBufferedReader decodes UTF-8, unlike Properties.load(InputStream), which uses
        // ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        // Forward slashes keep a Windows path usable inside a JDBC URL, for example C:\srv\RDQ
        // becomes C:/srv/RDQ.
        final String folder = dataFolder.toAbsolutePath().toString().replace('\\', '/');
        // Applied to every value, including ones without the placeholder.
        properties.replaceAll((key, value) -> value.toString().replace("{dataFolder}", folder));
        return properties;
    }

    /**
     * Starts persistence from the data folder's settings.
     *
     * @param dataFolder the plug-in's data folder
     * @return the started database
     * @throws IOException when the settings cannot be read
     * @throws RdqSchemaMigrator.MigrationException when the schema is refused
     */
    public static @NotNull RdqDatabase open(final @NotNull Path dataFolder) throws IOException {
        return start(loadProperties(dataFolder));
    }

    /**
     * Starts persistence: prepare, build Hibernate, complete a fresh bootstrap when one was needed.
     *
     * @param properties database settings ({@code database.type}, {@code h2.*} or {@code mysql.*}, optional
     *                   {@code hibernate.*})
     * @return the started database
     * @throws RdqSchemaMigrator.MigrationException when the schema is refused
     */
    public static @NotNull RdqDatabase start(final @NotNull Properties properties) {
        RdqSchemaMigrator.Preparation preparation = RdqSchemaMigrator.prepare(properties);
        preparation.diagnostics().forEach(LOGGER::info);
        // On an empty database this first factory creates the tables. Otherwise it validates them.
        SessionFactory factory = build(RdqSchemaMigrator.hibernateProperties(properties, preparation));
        if (preparation.requiresHibernateBootstrap()) {
            // Hibernate has created the tables; the migrator completes them, and Hibernate starts again
            // validating the finished schema, so no connection outlives the migrator's DDL.
            try {
                // Reassigned so the returned database carries the preparation of the finished
                // schema. If completion throws, the first factory is still closed and the
                // exception propagates.
                preparation = RdqSchemaMigrator.completeFreshBootstrap(properties);
            } finally {
                factory.close();
            }
            preparation.diagnostics().forEach(LOGGER::info);
            factory = build(RdqSchemaMigrator.hibernateProperties(properties, preparation));
        } else if (preparation.quarantinedBounties() > 0) {
            LOGGER.warn("{} legacy bounties were quarantined for reconciliation", preparation.quarantinedBounties());
        }
        return new RdqDatabase(factory, preparation);
    }

    private static @NotNull SessionFactory build(final @NotNull Properties settings) {
        // The migrator has already checked the type and the required keys.
        final String type = settings.getProperty("database.type").trim().toLowerCase(Locale.ROOT);
        final Configuration configuration = new Configuration();
        ENTITIES.forEach(configuration::addAnnotatedClass);
        // Added first so the connection keys set below override any hibernate.connection.* values
        // from the file.
        configuration.addProperties(settings);
        configuration.setProperty("hibernate.connection.url", settings.getProperty(type + ".url").trim());
        configuration.setProperty("hibernate.connection.driver_class", settings.getProperty(type + ".driver").trim());
        // Username and password default to empty and, unlike url and driver, are not trimmed.
        configuration.setProperty("hibernate.connection.username", settings.getProperty(type + ".username", ""));
        configuration.setProperty("hibernate.connection.password", settings.getProperty(type + ".password", ""));
        // Applies 8 only when the file sets no pool size.
        configuration.setProperty("hibernate.connection.pool_size", settings.getProperty("hibernate.connection.pool_size", "8"));
        if ("mysql".equals(type)) {
            // The migrator stores UUID columns as BINARY(16) on MySQL.
            configuration.setProperty("hibernate.type.preferred_uuid_jdbc_type", "BINARY");
        }
        return configuration.buildSessionFactory();
    }

    /** @return the migrator's final preparation (diagnostics, quarantined rows) */
    public @NotNull RdqSchemaMigrator.Preparation preparation() {
        return this.preparation;
    }

    /** @return the Hibernate session factory */
    public @NotNull SessionFactory sessionFactory() {
        return this.sessionFactory;
    }

    /** @return the daemon executor for blocking database work */
    public @NotNull ExecutorService executor() {
        return this.executor;
    }

    /** @return the bounty repository */
    public @NotNull BountyRepository bounties() {
        return this.bounties;
    }

    /** @return the bounty claim repository */
    public @NotNull BountyClaimRepository claims() {
        return this.claims;
    }

    /** @return the rank tree repository */
    public @NotNull RankTreeRepository rankTrees() {
        return this.rankTrees;
    }

    /** @return the rank repository */
    public @NotNull RankRepository ranks() {
        return this.ranks;
    }

    /** @return the player rank repository */
    public @NotNull PlayerRankRepository playerRanks() {
        return this.playerRanks;
    }

    /** Lets in-flight and queued work finish (up to five seconds), then closes Hibernate. */
    @Override
    public void close() {
        // Chained work submits its next step from a running one, so new work is refused only once the pool is idle.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) this.executor;
        // Polls every 5 ms for up to 5 s until no task runs and the queue is empty.
        // awaitTermination can then add up to 5 s more.
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5L);
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.nanoTime() < end) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5L));
        }
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            // Restores the interrupt flag. The finally block still closes Hibernate.
            Thread.currentThread().interrupt();
        } finally {
            this.sessionFactory.close();
        }
    }
}
