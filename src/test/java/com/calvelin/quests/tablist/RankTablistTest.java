/*
 * Starts the real plug-in on a fresh stub server for each test, with a config.yml whose tablist
 * section is overridden for that test. Rank trees, ranks and player ranks are persisted through
 * the plug-in's Hibernate session factory before players join. The tests then poll each player's
 * tab-list name and order until the service has applied them. Promotions are simulated by updating
 * the row and firing RankPromotedEvent. Disabling the plug-in checks that names and orders go back
 * to what they were.
 */
package com.calvelin.quests.tablist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.RDQPlugin;
import com.calvelin.quests.api.RankPromotionSnapshot;
import com.calvelin.quests.api.event.RankPromotedEvent;
import com.calvelin.quests.database.entity.PlayerRank;
import com.calvelin.quests.database.entity.QuestsPlayer;
import com.calvelin.quests.database.entity.Rank;
import com.calvelin.quests.database.entity.RankTree;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import stubhost.StubPlayer;
import stubhost.StubServer;

/** T1: rank tab-list names through the plug-in on the host stand-in. */
class RankTablistTest {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    @TempDir
    Path folder;

    /**
     * A new server per test instance; stop() shuts it down after each test.
     */
    private final StubServer server = StubServer.start();
    private RDQPlugin plugin;
    private RDQ rdq;

    @AfterEach
    void stop() {
        this.server.shutdown();
    }

    @Test
    void configuredTreeNamesRankedPlayersAndDefaultsTheRest() throws Exception {
        // The format puts prefix, player name and suffix first, then the rank's display name in
        // gray.
        start(Map.of("enabled", true, "tree", "warrior", "format", "{prefix}{player}{suffix} <gray>{rank}"));
        final RankTree warrior = tree("warrior");
        // Gives the knight rank the display name "Knight", prefix "<red>[K]</red> ", suffix " *"
        // and the number 3.
        rows(new Rank(warrior, "knight", "Knight", "<red>[K]</red> ", " *", 3),
            new PlayerRank(uuid("alice"), warrior, "knight"));

        final Player alice = this.server.addPlayer("alice");
        final Player bob = this.server.addPlayer("bob");
        // Prefix, "alice", suffix and " <gray>Knight" are the format filled in for alice.
        awaitName(alice, "<red>[K]</red> alice * <gray>Knight");
        // The rank built with 3 gives order 4; in the next test 0 gives 1 and 250 gives 100.
        assertEquals(4, alice.getPlayerListOrder());
        // bob has no player rank, so he gets the default format and order 0.
        awaitName(bob, "<gray>bob</gray>");
        assertEquals(0, bob.getPlayerListOrder());
    }

    @Test
    void activeTreeFollowsPromotionsQuitForgetsAndStopRestores() throws Exception {
        // The blank default-format resets the name of players with no active tree.
        start(Map.of("enabled", true, "tree", "active", "default-format", ""));
        final RankTree mage = tree("mage");
        rows(new QuestsPlayer(uuid("alice"), "mage"), new Rank(mage, "apprentice", null, "[A] ", null, 0),
            new Rank(mage, "archmage", "Archmage", "[M] ", null, 250), new PlayerRank(uuid("alice"), mage, "apprentice"));
        final StubPlayer alice = this.server.addPlayer("alice");
        awaitName(alice, "[A] alice");
        // The quit forgets the order kept from the first join; the rejoin keeps 7 as the original.
        this.server.removePlayer(alice);
        // Set while alice is offline, 7 becomes the order restored later.
        alice.setPlayerListOrder(7);
        this.server.addPlayer("alice");
        // The apprentice rank, built with 0, gives order 1.
        await(() -> alice.getPlayerListOrder() == 1);

        // Promotes alice only in the database; the service learns of it through the event fired
        // next.
        this.rdq.database().sessionFactory().inTransaction(session -> session
            .createMutationQuery("update PlayerRank set currentRankIdentifier = 'archmage' where playerUuid = :p")
            .setParameter("p", alice.getUniqueId()).executeUpdate());
        this.server.fire(new RankPromotedEvent(new RankPromotionSnapshot(alice.getUniqueId())));
        awaitName(alice, "[M] alice");
        assertEquals(100, alice.getPlayerListOrder(), "order clamped");

        // bob has no player row, so no active tree: the blank default resets his name.
        final StubPlayer bob = this.server.addPlayer("bob");
        // Lets bob's join handling finish before his name is changed.
        this.server.awaitTicks(20);
        // The custom name and the event happen in one main-thread call, so no refresh runs between
        // them.
        this.server.callSync(() -> {
            bob.playerListName(Component.text("custom"));
            return this.server.fire(new RankPromotedEvent(new RankPromotionSnapshot(bob.getUniqueId())));
        });
        awaitName(bob, "bob");

        this.server.disablePlugin(this.plugin);
        assertEquals(Component.text("alice"), alice.playerListName());
        // Disabling restores the plain name and the order 7 alice had before the service changed
        // it.
        assertEquals(7, alice.getPlayerListOrder());
    }

    @Test
    void overtakenRequestsAreDiscarded() throws Exception {
        start(Map.of("enabled", true, "tree", "warrior"));
        final RankTree warrior = tree("warrior");
        rows(new Rank(warrior, "knight", null, "[K] ", null, 3), new PlayerRank(uuid("alice"), warrior, "knight"));
        final StubPlayer alice = this.server.addPlayer("alice");
        awaitName(alice, "[K] alice");
        final RankTablistService service = this.rdq.rankTablist();

        // A stop while the lookup runs resets the names and drops the pending result.
        this.server.callSync(() -> {
            // refreshPlayer and stop run in one main-thread task, so the lookup started here
            // cannot report back before stop.
            service.refreshPlayer(alice);
            service.stop();
            return null;
        });
        this.server.awaitTicks(20);
        // Twenty ticks later the name is still the reset one, so the late result was dropped.
        assertEquals(Component.text("alice"), alice.playerListName());
    }

    @Test
    void disabledConfigChangesNothing() throws Exception {
        // No overrides, so the tablist keys stay as shipped.
        start(Map.of());
        final Player alice = this.server.addPlayer("alice");
        this.server.awaitTicks(20);
        assertEquals(Component.text("alice"), alice.playerListName());
        assertEquals(0, alice.getPlayerListOrder());
        // Nor does the stop: a name set by someone else stays.
        alice.playerListName(Component.text("custom"));
        this.server.disablePlugin(this.plugin);
        assertEquals(Component.text("custom"), alice.playerListName());
    }

    /** Writes the shipped config with the given {@code tablist:} keys replaced, then starts the plug-in. */
    @SuppressWarnings("unchecked")
    private void start(final Map<String, Object> tablist) throws Exception {
        final Map<String, Object> config;
        // Reads the shipped config from the test class path; try-with-resources closes the stream.
        try (InputStream shipped = getClass().getResourceAsStream("/config.yml")) {
            config = new Yaml().load(shipped);
        }
        ((Map<String, Object>) config.get("tablist")).putAll(tablist);
        Files.writeString(this.folder.resolve("config.yml"), new Yaml().dump(config));
        // Loads the plug-in from the temp folder, which now holds the written config.yml.
        this.plugin = (RDQPlugin) this.server.loadPlugin(this.folder.toFile());
        this.rdq = this.plugin.quests();
    }

    private RankTree tree(final String identifier) {
        final RankTree tree = new RankTree(identifier);
        // Persists the tree so ranks and player ranks can refer to it.
        rows(tree);
        return tree;
    }

    private void rows(final Object... rows) {
        // All rows are persisted in one transaction in argument order, so a rank passed earlier is
        // stored before a row that refers to it.
        this.rdq.database().sessionFactory().inTransaction(session -> {
            for (final Object row : rows) {
                session.persist(row);
            }
        });
    }

    private static java.util.UUID uuid(final String name) {
        // Builds a name-based UUID from "OfflinePlayer:" plus the name; the tests expect it to
        // match the id of a stub player added with that name.
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private void awaitName(final Player player, final String miniMessage) {
        // Parsed from MiniMessage so the expected name compares as a Component.
        final Component expected = MINI.deserialize(miniMessage);
        await(() -> expected.equals(player.playerListName()));
        // Checks again after the wait so a timeout reports the expected and actual names.
        assertEquals(expected, player.playerListName());
    }

    private void await(final BooleanSupplier condition) {
        // Polls once per tick for at most 100 ticks, then asserts once more.
        for (int tick = 0; tick < 100 && !condition.getAsBoolean(); tick++) {
            this.server.awaitTicks(1);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached in 100 ticks");
    }
}
