/*
 * Runs bounty scenarios against one plug-in started for the whole class with claim mode
 * MOST_DAMAGE. Helpers fire damage and death events, fund issuers and poll the stub server tick by
 * tick, since payouts and visual refreshes land asynchronously. Tests share the server, economy
 * and database, so every player gets a fresh name from the counter and config changes are restored
 * in finally.
 */
package com.calvelin.quests.bounty;

import static com.calvelin.quests.bounty.BountyRewardLootInventory.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.RDQPlugin;

import de.selrelin.economy.api.InMemoryEconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;
import de.selrelin.economy.api.MoneyPolicy;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubPlayer;
import stubhost.StubServer;

/** S2–S4 through the enabled plug-in: bounty hooks, visuals and the loot inventory. */
class BountyHooksTest {

    @TempDir
    static Path folder;
    static StubServer server;
    static RDQ rdq;
    static InMemoryEconomyProvider economy;
    /**
     * Counter behind player(), giving names p1, p2 and so on.
     */
    static int players;

    @BeforeAll
    static void start() throws IOException {
        final String shipped = new String(Objects.requireNonNull(BountyHooksTest.class.getResourceAsStream("/config.yml"))
            .readAllBytes(), StandardCharsets.UTF_8);
        // The shipped config is copied with its claim mode switched before the plug-in loads, so
        // the plug-in starts with MOST_DAMAGE.
        Files.writeString(folder.resolve("config.yml"), shipped.replace("claim-mode: LAST_HIT", "claim-mode: MOST_DAMAGE"));
        server = StubServer.start();
        economy = new InMemoryEconomyProvider();
        economy.createCurrency("coins", new MoneyPolicy(2, RoundingMode.DOWN));
        JExEconomyAPI.register(economy);
        rdq = ((RDQPlugin) server.loadPlugin(folder.toFile())).quests();
    }

    @AfterAll
    static void stop() {
        JExEconomyAPI.unregister();
        server.shutdown();
    }

    @Test
    void damageAndDeathPayTheMostDamageHunterAndQuitForgetsTheHunter() {
        final StubPlayer target = player(), strong = player(), weak = player(), bystander = player();
        place(target, "100");
        hit(strong, target, 8);
        hit(weak, target, 2);
        // weak lands the killing blow but strong dealt 8 of 10 damage, so under MOST_DAMAGE strong
        // receives the whole 100.
        kill(target, weak);
        awaitTrue(() -> balance(strong).compareTo(new BigDecimal("100")) == 0);
        assertEquals(0, balance(weak).signum());

        place(target, "50");
        hit(strong, target, 8);
        // strong quits before the kill, so its damage is forgotten and weak, the only hunter left,
        // is paid 50.
        server.removePlayer(strong);
        hit(weak, target, 2);
        kill(target, weak);
        awaitTrue(() -> balance(weak).compareTo(new BigDecimal("50")) == 0);

        final int claims = get(rdq.database().claims().findAllAsync()).size();
        // bystander has no bounty, so this death must add no claim rows and move no money; the ten
        // ticks give any async work a chance to show.
        kill(bystander, weak);
        server.awaitTicks(10);
        assertEquals(claims, get(rdq.database().claims().findAllAsync()).size());
        assertEquals(0, balance(bystander).signum());
        // weak still holds only the 50 from the second bounty.
        assertMoney("50", balance(weak));
    }

    @Test
    void visualsFollowTheActiveBountiesAndAnEmptyPrefixDisablesThem() {
        final StubPlayer target = player(), ended = player(), near = player(), far = player(), late = player();
        // Moved 100 blocks away so far must receive no particles, while near stays beside target.
        far.teleport(new Location(far.getWorld(), 100, 64, 0));
        place(target, "20");
        place(ended, "20");
        get(rdq.bountyService().cancelAsync(ended.getUniqueId()));
        final BountyVisualsService visuals = rdq.bountyVisuals();
        // Restarting the visuals and seeding the cancelled bounty's player makes the join decorate
        // ended even though its bounty is over, which the later refresh must undo.
        server.callSync(() -> { visuals.stop(); visuals.start(); visuals.seed(List.of(ended.getUniqueId())); return null; });
        server.removePlayer(ended);
        server.addPlayer(ended.getName());
        assertEquals("[Bounty] " + ended.getName(), plain(ended.playerListName()), "join decorates a bountied player");

        // The refresh (40 ticks after start) adds the target and clears the ended bounty's prefix.
        awaitTrue(() -> plain(target.playerListName()).equals("[Bounty] " + target.getName())
            && plain(ended.playerListName()).equals(ended.getName()));
        // A DUST spawn seen by near shows the particle effect is running.
        awaitTrue(() -> near.particles().stream().anyMatch(spawn -> spawn.particle() == Particle.DUST));
        assertTrue(far.particles().isEmpty());

        final ConfigurationSection section = rdq.getPlugin().getConfig().getConfigurationSection("bounty");
        final String prefix = section.getString("tab-prefix");
        // An empty tab prefix, applied through reloadConfig, must turn decoration off entirely:
        // the name stays a bare text component.
        section.set("tab-prefix", "");
        rdq.bountyService().reloadConfig(BountyConfig.load(section));
        try {
            server.removePlayer(late);
            visuals.seed(List.of(late.getUniqueId()));
            server.addPlayer(late.getName());
            assertEquals(Component.text(late.getName()), late.playerListName(), "no decoration at all");
        } finally {
            // Restored even on failure because the server and config are shared with the other
            // tests.
            section.set("tab-prefix", prefix);
            rdq.bountyService().reloadConfig(BountyConfig.load(section));
        }
    }

    @Test
    void lootInventoryCancelConfirmAndPlainClose() {
        final StubPlayer issuer = player(), target = player();
        BountyRewardDraft.storeItems(issuer.getUniqueId(), new ItemStack[] {new ItemStack(Material.DIAMOND, 2)});
        // The stored draft of two diamonds fills slot 0 when the inventory opens.
        Inventory top = open(issuer, target);
        assertEquals(2, top.getItem(0).getAmount(), "the draft fills the drop area");
        issuer.setItemOnCursor(new ItemStack(Material.IRON_INGOT, 3));
        // Placing the cursor's three iron into the drop area is allowed.
        assertFalse(issuer.click(1).isCancelled());
        assertEquals(Material.IRON_INGOT, top.getItem(1).getType());
        assertFalse(issuer.click(top.getSize() + 4).isCancelled(), "own inventory clicks stay free");
        assertTrue(issuer.click(STATUS_SLOT).isCancelled());
        assertTrue(issuer.click(FIRST_BUTTON_SLOT).isCancelled(), "filler panes stay put");
        assertTrue(top.getItem(STATUS_SLOT).getItemMeta().lore().stream().map(BountyHooksTest::plain)
            .anyMatch("Total items: 5"::equals));
        // Confirm saves the area as the issuer's draft, closes the view and reports the count.
        assertTrue(issuer.click(CONFIRM_SLOT).isCancelled());
        assertFalse(isOpen(issuer, top));
        assertEquals(5, BountyRewardDraft.itemCount(issuer.getUniqueId()));
        assertEquals("Saved 5 items as your bounty loot draft.", issuer.messages().getLast());

        final int messages = issuer.messages().size();
        top = open(issuer, target);
        // Cancel on the reopened inventory, which holds the saved draft, clears the draft and
        // gives the 2 diamonds and 3 iron back without a message.
        assertTrue(issuer.click(CANCEL_SLOT).isCancelled());
        assertFalse(isOpen(issuer, top));
        assertNull(BountyRewardDraft.peek(issuer.getUniqueId()));
        assertEquals(List.of(2, 3), List.of(count(issuer, Material.DIAMOND), count(issuer, Material.IRON_INGOT)));
        assertEquals(messages, issuer.messages().size(), "a cancel captures nothing");

        top = open(issuer, target);
        issuer.setItemOnCursor(new ItemStack(Material.DIAMOND, 4));
        issuer.click(0);
        // A plain close with 4 diamonds in the area saves them as the draft, the same as confirm.
        issuer.closeView();
        assertEquals(4, BountyRewardDraft.itemCount(issuer.getUniqueId()));
        assertEquals("Saved 4 items as your bounty loot draft.", issuer.messages().getLast());
    }

    static Inventory open(final Player player, final Player target) {
        server.callSync(() -> { BountyRewardLootInventory.open(player, target, rdq.viewFrame()); return null; });
        final Inventory top = player.getOpenInventory().getTopInventory();
        assertTrue(isOpen(player, top));
        return top;
    }

    static int count(final Player player, final Material material) {
        // Storage contents only, so armour and off-hand slots are not counted; null slots are
        // skipped.
        return Arrays.stream(player.getInventory().getStorageContents())
            .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    static StubPlayer player() {
        return server.addPlayer("p" + ++players);
    }

    static void place(final Player target, final String amount) {
        // Each bounty gets a new issuer funded with exactly the amount, so placing it is the only
        // thing that spends the money.
        final Player issuer = player();
        get(economy.depositExact(issuer, "coins", new BigDecimal(amount), UUID.randomUUID(), "test"));
        assertTrue(get(rdq.bountyService().placeAsync(target.getUniqueId(), issuer.getUniqueId(), "coins",
            new BigDecimal(amount))).ok());
    }

    static void hit(final Player hunter, final Player victim, final double damage) {
        server.fire(new EntityDamageByEntityEvent(hunter, victim, damage));
    }

    static void kill(final StubPlayer victim, final Player killer) {
        // Killer set first so the fired death event carries it.
        victim.setKiller(killer);
        server.fire(new PlayerDeathEvent(victim));
    }

    static BigDecimal balance(final Player player) {
        return get(economy.getBalance(player, "coins"));
    }

    static void assertMoney(final String expected, final BigDecimal actual) {
        // compareTo ignores scale, so 50 matches 50.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static <T> T get(final CompletableFuture<T> future) {
        // A 20 second cap turns a hung future into a failure instead of a stuck test.
        return future.orTimeout(20, TimeUnit.SECONDS).join();
    }

    static void awaitTrue(final BooleanSupplier condition) {
        // Polls once per server tick for up to 15 seconds, failing with a message when time runs
        // out.
        final long end = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            server.awaitTicks(1);
        }
    }
}
