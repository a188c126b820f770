/*
 * Wires BountyService for the subclasses and gives them blocking helpers. The stub server, plugin,
 * scheduler, event dispatch and translation manager start once per test class and stop after it.
 * Each test gets a fresh database in its temp folder and a new in-memory provider with a "coins"
 * currency registered with JExEconomyAPI. It also gets a FlakyEconomy wrapped around the runtime
 * economy. Helpers place bounties, read rows and balances, and wait on futures or conditions with
 * a time limit, so the async service can be driven from plain test code.
 */
package com.calvelin.quests.service;

import com.calvelin.quests.bounty.BountyConfig;
import com.calvelin.quests.database.RdqDatabase;
import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.quests.database.entity.BountyClaim;
import com.calvelin.quests.machine.MachineStorageCodec;
import com.calvelin.quests.util.EventDispatch;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import de.selrelin.economy.api.CurrencySnapshot;
import de.selrelin.economy.api.ExactTransactionResult;
import de.selrelin.economy.api.InMemoryEconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;
import de.selrelin.economy.api.MoneyPolicy;
import de.selrelin.jextranslate.R18nManager;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubPlayer;
import stubhost.StubServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Builds BountyService as the plug-in does: H2 repositories, the runtime economy, Bukkit item delivery. */
abstract class BountyTestSupport {

    static final String COINS = "coins";
    static final JExLogger LOGGER = JExLogger.of("RDQTest");
    static StubServer server;
    static JavaPlugin plugin;
    static PlatformScheduler scheduler;
    /**
     * Counter shared by all subclasses that suffixes player names, so "target" becomes "target1",
     * then "target2", and names never collide on the shared server.
     */
    private static int players;

    @TempDir
    Path folder;
    RdqDatabase database;
    InMemoryEconomyProvider provider;
    FlakyEconomy economy;
    BountyService service;

    @BeforeAll
    static void startServer(@TempDir final Path pluginFolder) {
        server = StubServer.start();
        plugin = server.loadPlugin(new JavaPlugin() { }, "RDQTest", pluginFolder.toFile());
        scheduler = PlatformScheduler.of(plugin);
        EventDispatch.install(plugin, scheduler);
        R18nManager.initialize(plugin);
    }

    @AfterAll
    static void stopServer() {
        EventDispatch.uninstall(plugin);
        R18nManager.shutdown();
        JExEconomyAPI.unregister();
        server.shutdown();
    }

    @BeforeEach
    void openDatabase() throws Exception {
        // folder is a per-test TempDir, so each test opens an empty database.
        this.database = RdqDatabase.open(this.folder);
        this.provider = new InMemoryEconomyProvider();
        // Two decimal places, rounding down; the balances checked in these tests are whole
        // amounts.
        this.provider.createCurrency(COINS, new MoneyPolicy(2, RoundingMode.DOWN));
        // A new provider is registered for each test; only stopServer unregisters, once after the
        // class.
        JExEconomyAPI.register(this.provider);
        // Services built here reach the provider through this wrapper, so a test turns faults on
        // and off by setting economy.mode.
        this.economy = new FlakyEconomy(BountyEconomy.runtime());
        this.service = service(config(Map.of()));
    }

    @AfterEach
    void closeDatabase() {
        // Only the database is closed; the next openDatabase registers a new provider.
        this.database.close();
    }

    BountyService service(final BountyConfig config) {
        // Builds a service over this test's repositories and executor, FlakyEconomy and a Bukkit
        // item delivery on the shared plugin and scheduler.
        return new BountyService(this.database.bounties(), this.database.claims(), LOGGER, config, this.economy,
            new BukkitBountyItemDelivery(plugin, scheduler, LOGGER), this.database.executor());
    }

    /** The shipped {@code bounty:} section with {@code overrides} (keys relative to it). */
    static BountyConfig config(final Map<String, Object> overrides) {
        // Loads config.yml from the test class path; requireNonNull fails at once if the resource
        // is absent.
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
            Objects.requireNonNull(BountyTestSupport.class.getResourceAsStream("/config.yml")), StandardCharsets.UTF_8));
        // Each key goes under "bounty.", so "refund-on-expire" sets bounty.refund-on-expire; keys
        // not given keep their shipped values.
        overrides.forEach((key, value) -> yaml.set("bounty." + key, value));
        return BountyConfig.load(yaml.getConfigurationSection("bounty"));
    }

    /** A new online player with a unique name. */
    static StubPlayer player(final String name) {
        // Pre-increment makes the first suffix 1.
        return server.addPlayer(name + ++players);
    }

    /**
     * Deposits through the provider directly with a random operation id, bypassing FlakyEconomy,
     * so test funding is never faulted.
     */
    void give(final Player player, final String amount) {
        get(this.provider.depositExact(player, COINS, new BigDecimal(amount), UUID.randomUUID(), "test"));
    }

    BigDecimal balance(final Player player) {
        // Also read from the provider directly, so a balance check does not depend on the current
        // mode.
        return get(this.provider.getBalance(player, COINS));
    }

    /**
     * An empty items array sends null item data; otherwise the stacks are encoded with
     * MachineStorageCodec.
     */
    BountyService.PlaceResult place(final Player target, final Player issuer, final String amount, final ItemStack... items) {
        return get(this.service.placeWithItemsAsync(target.getUniqueId(), issuer.getUniqueId(), COINS,
            new BigDecimal(amount), items.length == 0 ? null : MachineStorageCodec.encode(items)));
    }

    Bounty row(final long id) {
        // Reads all rows and picks the one with this id; orElseThrow throws NoSuchElementException
        // if it is gone.
        return rows().stream().filter(bounty -> bounty.getId() == id).findFirst().orElseThrow();
    }

    List<Bounty> rows() {
        return get(this.database.bounties().findAllAsync());
    }

    List<BountyClaim> claimRows() {
        return get(this.database.claims().findAllAsync());
    }

    static int count(final Player player, final Material material) {
        // Sums the amounts of one material over the storage slots and skips null (empty) slots.
        return Arrays.stream(player.getInventory().getStorageContents())
            .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    static void assertMoney(final String expected, final BigDecimal actual) {
        // compareTo ignores scale, so "100" matches a balance of 100.00; the message is built only
        // on failure.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    static <T> T get(final CompletableFuture<T> future) {
        // The 20-second timeout makes a hung future fail the test through join instead of blocking
        // forever.
        return future.orTimeout(20, TimeUnit.SECONDS).join();
    }

    static void awaitTrue(final BooleanSupplier condition) {
        // 15 seconds of wall-clock time; each failed check advances the server one tick so
        // scheduled tasks can run.
        final long end = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            server.awaitTicks(1);
        }
    }

    /** The runtime economy with injectable provider faults. */
    static final class FlakyEconomy implements BountyEconomy {

        /** PASS calls through; FAIL fails without moving money; LOSE_REPLY moves money, then fails; REJECT answers REJECTED. */
        enum Mode { PASS, FAIL, LOSE_REPLY, REJECT }

        private final BountyEconomy delegate;
        /**
         * volatile so a mode set by the test thread is seen by whichever thread calls withdraw or
         * deposit.
         */
        volatile Mode mode = Mode.PASS;

        FlakyEconomy(final BountyEconomy delegate) {
            this.delegate = delegate;
        }

        @Override
        public Optional<CurrencySnapshot> currency(final String identifier) {
            // Currency lookups pass through whatever the mode.
            return this.delegate.currency(identifier);
        }

        @Override
        public CompletableFuture<ExactTransactionResult> withdraw(final UUID player, final String currency,
                                                                  final BigDecimal amount, final UUID operation, final String reason) {
            return apply(() -> this.delegate.withdraw(player, currency, amount, operation, reason));
        }

        @Override
        public CompletableFuture<ExactTransactionResult> deposit(final UUID player, final String currency,
                                                                 final BigDecimal amount, final UUID operation, final String reason) {
            return apply(() -> this.delegate.deposit(player, currency, amount, operation, reason));
        }

        private CompletableFuture<ExactTransactionResult> apply(final Supplier<CompletableFuture<ExactTransactionResult>> call) {
            // Only PASS and LOSE_REPLY call the delegate; FAIL and REJECT answer without touching
            // any balance.
            return switch (this.mode) {
                case PASS -> call.get();
                case FAIL -> CompletableFuture.failedFuture(new IllegalStateException("provider down"));
                // thenCompose waits for the real transaction to finish before failing, so the
                // money has moved by the time the caller sees the error.
                case LOSE_REPLY -> call.get().thenCompose(ignored ->
                    CompletableFuture.failedFuture(new IllegalStateException("reply lost")));
                case REJECT -> CompletableFuture.completedFuture(
                    new ExactTransactionResult(ExactTransactionResult.Status.REJECTED, "rejected"));
            };
        }
    }
}
