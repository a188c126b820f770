/*
 * Boots the plug-in on a stub server with an in-memory economy, places a bounty and opens its loot
 * inventory, disables the plug-in and checks its resources are released, then starts a new server
 * on the same folder and finds the bounty again.
 */
package com.calvelin.quests;

import static org.junit.jupiter.api.Assertions.*;

import com.calvelin.quests.bounty.BountyRewardLootInventory;

import de.selrelin.economy.api.InMemoryEconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;
import de.selrelin.economy.api.MoneyPolicy;
import de.selrelin.jextranslate.R18nManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubPlayer;
import stubhost.StubServer;

/** S1: the plug-in of plugin.yml starts on a fresh data folder, stops cleanly and starts again on it. */
class RDQPluginTest {

    /**
     * A fresh temp folder per test, reused by both starts so the second one sees the first one's
     * files and database.
     */
    @TempDir
    Path folder;
    StubServer server;

    @AfterEach
    void stop() {
        // Clears the globally registered economy so the next test can register its own.
        JExEconomyAPI.unregister();
        this.server.shutdown();
    }

    @Test
    void startsStopsAndRestartsOnTheSameFolder() {
        this.server = StubServer.start();
        final InMemoryEconomyProvider economy = new InMemoryEconomyProvider();
        economy.createCurrency("coins", new MoneyPolicy(2, RoundingMode.DOWN));
        JExEconomyAPI.register(economy);
        final RDQPlugin plugin = (RDQPlugin) this.server.loadPlugin(this.folder.toFile());
        final RDQ rdq = plugin.quests();
        assertTrue(Files.exists(this.folder.resolve("config.yml")) && Files.exists(this.folder.resolve("database.properties")));
        assertNotNull(R18nManager.getInstance());

        final StubPlayer issuer = this.server.addPlayer("issuer");
        final StubPlayer target = this.server.addPlayer("target");
        // The issuer is funded with 50 coins so the 20 coin bounty can be charged.
        economy.depositExact(issuer, "coins", new BigDecimal("50"), UUID.randomUUID(), "test").join();
        assertTrue(rdq.bountyService().placeAsync(target.getUniqueId(), issuer.getUniqueId(), "coins",
            new BigDecimal("20")).join().ok());
        this.server.callSync(() -> { BountyRewardLootInventory.open(issuer, target, rdq.viewFrame()); return null; });
        final Inventory loot = issuer.getOpenInventory().getTopInventory();
        assertTrue(issuer.click(BountyRewardLootInventory.STATUS_SLOT).isCancelled(), "the loot listener handles the control row");

        // Disabling must clear the plug-in's handle and the translation manager, close the open
        // loot view and close the database session factory.
        this.server.disablePlugin(plugin);
        assertNull(plugin.quests());
        assertNull(R18nManager.getInstance());
        assertFalse(BountyRewardLootInventory.isOpen(issuer, loot));
        assertTrue(rdq.database().sessionFactory().isClosed());

        this.server.shutdown();
        this.server = StubServer.start();
        final RDQ again = ((RDQPlugin) this.server.loadPlugin(this.folder.toFile())).quests();
        // The bounty placed before shutdown is read back as active, showing it was persisted.
        assertEquals(target.getUniqueId(), again.bountyService().activeAsync().join().getFirst().getTargetUuid());
    }
}
