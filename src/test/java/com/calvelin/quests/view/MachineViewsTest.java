/*
 * Opens the machine screens through the plug-in's view frame and drives them with slot clicks from
 * stub players. It checks what is drawn, the messages sent and the machine row each action leaves
 * behind. One server, plug-in and world serve every test. They come with a "coins" currency (two
 * decimals, HALF_UP) for upgrade costs, and a shaped recipe that turns two diamonds side by side
 * into a diamond block for the recipe builder. Each test stores its own machine 100 blocks further
 * along x, so rows and drops from different tests stay apart. Most checks poll on the main thread
 * until the expected state appears.
 */
package com.calvelin.quests.view;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.RDQPlugin;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.machine.MachineItem;
import com.calvelin.quests.machine.MachineStorageCodec;
import com.calvelin.quests.machine.MachineTrustCodec;
import com.calvelin.quests.machine.MachineUpgradeCodec;
import com.calvelin.remapped.me.devnatan.inventoryframework.View;

import de.selrelin.economy.api.InMemoryEconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;
import de.selrelin.economy.api.MoneyPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubPlayer;
import stubhost.StubServer;

/** The machine screens opened for players on the host stand-in and driven by clicks on their slots. */
class MachineViewsTest {

    /**
     * static so the one plug-in data folder lasts for the whole class.
     */
    @TempDir
    static Path dataFolder;
    static StubServer server;
    static RDQ rdq;
    static World world;
    static InMemoryEconomyProvider economy;
    /**
     * Last x used; store() adds 100 before each machine, so the first one is at 200.
     */
    static int nextX = 100;

    @BeforeAll
    static void start() {
        server = StubServer.start();
        // Loads the plug-in with its data in the class's temp folder and keeps its quests facade
        // for services and views.
        rdq = ((RDQPlugin) server.loadPlugin(dataFolder.toFile())).quests();
        world = server.getWorld("world");
        economy = new InMemoryEconomyProvider();
        economy.createCurrency("coins", new MoneyPolicy(2, RoundingMode.HALF_UP));
        JExEconomyAPI.register(economy);
        // "DD" with D as diamond: two diamonds in adjacent grid slots craft one diamond block, the
        // recipe the builder test matches.
        server.addRecipe(new ShapedRecipe(new NamespacedKey("test", "block"), new ItemStack(DIAMOND_BLOCK))
                .shape("DD").setIngredient('D', DIAMOND));
    }

    @AfterAll
    static void stop() {
        JExEconomyAPI.unregister();
        server.shutdown();
    }

    // ---- G1 controller ---------------------------------------------------------------------

    @Test
    void controllerDrawsTilesPerRuntimeAndAccess() {
        final StubPlayer owner = server.addPlayer("g1owner");
        final StubPlayer friend = server.addPlayer("g1friend");
        final StubPlayer stranger = server.addPlayer("g1stranger");
        final Machine fab = store("fabricator", owner, Map.of());
        // Trusts friend on the stored machine; fresh() re-reads the row so the view sees the trust
        // list.
        rdq.machineService().applyAsync(fab.getId(),
                m -> m.setTrustedUuids(MachineTrustCodec.encode(Set.of(friend.getUniqueId())))).join();
        final Machine trusted = fresh(fab);

        open(owner, trusted);
        assertTrue(plain(owner.getOpenInventory().title()).contains("Fabricator Controller"));
        // The owner sees every listed control tile; slots 37, 41 and 42 stay empty for a
        // fabricator.
        assertDrawn(owner, List.of(10, 13, 16, 28, 29, 30, 31, 32, 33), List.of(37, 41, 42));

        open(friend, trusted);
        // A trusted player sees fewer tiles, and slot 33 stays empty.
        assertDrawn(friend, List.of(10, 16, 28, 31, 32), List.of(33));
        friend.click(31);
        awaitMessage(friend, "You do not have permission");
        // The refused click leaves the friend on the 45-slot controller.
        assertEquals(45, top(friend).getSize());

        open(stranger, trusted);
        awaitMessage(stranger, "You do not have permission");
        // A player who is neither owner nor trusted is refused, and the controller never opens.
        assertNotEquals(45, top(stranger).getSize());

        open(owner, store("xp_absorber", owner, Map.of()));
        // Other machine types draw a different set of tiles in the same slots.
        assertDrawn(owner, List.of(10, 16, 29, 31, 33, 37), List.of(28, 30, 32, 41));
        open(owner, store("item_collector", owner, Map.of()));
        assertDrawn(owner, List.of(10, 16, 31, 32, 33, 41, 42), List.of(28, 29, 30, 37));
    }

    @Test
    void refresherUpdatesStatusAndFuelAndStopsWhenTheViewerLeaves() {
        final StubPlayer owner = server.addPlayer("refresh");
        // _fuel in the state map is stored as upgrade data and drawn as 100/1000 in slot 29's
        // lore.
        final Machine m = store("fabricator", owner, Map.of("_fuel", 100));
        open(owner, m);
        assertTrue(lore(top(owner).getItem(29)).contains("100/1000"));
        // Changes the row behind the open view; the refresher picks it up without a reopen.
        rdq.machineService().applyAsync(m.getId(), row -> row.setUpgradeData("{\"_fuel\":500}")).join();
        await(() -> lore(top(owner).getItem(29)).contains("500/1000"));

        owner.closeView();
        // Opens a plain 45-slot chest, the controller's size, so a refresher still running would
        // show up drawing into it.
        final Inventory other = server.callSync(() -> {
            final Inventory chest = Bukkit.createInventory(null, 45, Component.text("other"));
            owner.openInventory(chest);
            return chest;
        });
        // After 45 ticks, slots 16 and 29 of the chest must still be empty, showing no refresh
        // drew into it.
        server.awaitTicks(45);
        assertNull(other.getItem(16));
        assertNull(other.getItem(29));
    }

    // ---- G2 drain, G3 dismantle, G4 storage ---------------------------------------------------

    @Test
    void drainEmptiesTheBufferOnceThenSaysEmpty() {
        final StubPlayer owner = server.addPlayer("drain");
        final Machine m = store("xp_absorber", owner, Map.of("_xp_buffer", 50));
        open(owner, m);
        // Both clicks run in one main-thread task, so the second arrives while the first drain is
        // still in flight.
        server.callSync(() -> {
            owner.click(37);
            owner.click(37);  // in flight: ignored
            return null;
        });
        awaitMessage(owner, "You drained 50 XP");
        // Once the buffer is emptied, the drain tile is redrawn showing 0 XP.
        await(() -> top(owner).getSize() == 45 && name(top(owner).getItem(37)).contains("Drain 0 XP"));
        // The 50 buffered XP reach the player exactly once.
        assertEquals(50, owner.getTotalExperience());
        assertEquals(0, (Integer) state(m).get("_xp_buffer"));

        owner.click(37);
        // A drain on an empty buffer only sends a message; XP stays at 50.
        awaitMessage(owner, "holds no XP");
        assertEquals(50, owner.getTotalExperience());
    }

    @Test
    void dismantleRemovesTheRowAndDropsTheMachineAndItsContents() {
        final StubPlayer owner = server.addPlayer("dismantle");
        final Machine m = store("fabricator", owner, Map.of());
        // 3 diamonds are stored before any view opens.
        rdq.machineService().applyAsync(m.getId(), row -> row.setStorageData(
                MachineStorageCodec.encode(new ItemStack[]{new ItemStack(DIAMOND, 3)}))).join();
        server.callSync(() -> {
            // Places a block at the machine's position so the dismantle can be seen turning it to
            // AIR.
            world.getBlockAt(m.getX(), m.getY(), m.getZ()).setType(FURNACE);
            return null;
        });
        final StubPlayer admin = server.addPlayer("dismantleAdmin");
        // The permission lets admin open the same machine and try a second dismantle.
        admin.addPermission("rdq.machine.admin");
        open(owner, fresh(m));
        open(admin, fresh(m));
        // Output stored while both views are open is what drops; the second dismantle drops nothing.
        rdq.machineService().applyAsync(m.getId(), row -> row.setStorageData(
                MachineStorageCodec.encode(new ItemStack[]{new ItemStack(DIAMOND, 5)}))).join();
        owner.click(33);
        // Waits for three effects together: row deleted, block gone, and two item entities at the
        // machine's x.
        await(() -> rdq.machineService().findByIdAsync(m.getId()).join().isEmpty()
                && world.getBlockAt(m.getX(), m.getY(), m.getZ()).getType() == AIR && drops(m).size() == 2);
        // The dropped machine item is a blast furnace whose persistent data names its type.
        final ItemStack machineItem = drops(m).stream().filter(i -> i.getType() == BLAST_FURNACE).findFirst().orElseThrow();
        assertEquals("fabricator", machineItem.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(rdq.getPlugin(), MachineItem.TYPE_KEY), PersistentDataType.STRING));
        // 5 diamonds, the storage written after the views opened, not the 3 present when they did.
        assertTrue(drops(m).contains(new ItemStack(DIAMOND, 5)));
        admin.click(33);
        server.awaitTicks(10);
        // The admin's dismantle of the removed machine drops nothing more.
        assertEquals(2, drops(m).size());
    }

    @Test
    void storageHoldsTheGuiLockAndSavesOnClose() {
        final StubPlayer owner = server.addPlayer("storage");
        final Machine m = store("fabricator", owner, Map.of());
        rdq.machineService().applyAsync(m.getId(), row -> row.setStorageData(
                MachineStorageCodec.encode(new ItemStack[]{new ItemStack(IRON_INGOT, 5)}))).join();
        open(owner, m);
        owner.click(32);
        // Slot 32 opens an 18-slot storage screen.
        await(() -> top(owner).getSize() == 18);
        assertEquals(new ItemStack(IRON_INGOT, 5), top(owner).getItem(0));
        // The machine stays GUI-locked while the storage screen is open.
        assertTrue(rdq.machineService().isGuiLocked(m.getId()));
        // Edits on the main thread: empties slot 0 and puts 2 coal in the last slot.
        server.callSync(() -> {
            top(owner).setItem(0, null);
            top(owner).setItem(17, new ItemStack(COAL, 2));
            return null;
        });
        owner.closeView();
        // Closing saves and releases the lock; the check waits for the release.
        await(() -> !rdq.machineService().isGuiLocked(m.getId()));
        // The stored data is decoded into 18 slots, the screen's size.
        final ItemStack[] stored = MachineStorageCodec.decode(fresh(m).getStorageData(), 18);
        assertNull(stored[0]);
        assertEquals(new ItemStack(COAL, 2), stored[17]);
    }

    // ---- G5 recipes, G6 builder --------------------------------------------------------------

    @Test
    void recipeChoiceSelectsOpenRecipesRefusesGatedOnesAndOpensTheBuilder() {
        final StubPlayer owner = server.addPlayer("recipes");
        final Machine m = store("fabricator", owner, Map.of());
        open(owner, m);
        owner.click(28);
        assertTrue(plain(owner.getOpenInventory().title()).contains("Recipes"));
        // Slot 0 is the iron_block recipe.
        owner.click(0);
        awaitMessage(owner, "Recipe iron_block selected");
        await(() -> name(top(owner).getItem(0)).contains("(active)"));
        assertEquals("iron_block", state(m).get("_recipe"));
        // Selecting also records the recipe as _recipe_grant.
        assertEquals("iron_block", state(m).get("_recipe_grant"));

        owner.click(1);
        awaitMessage(owner, "Recipe diamond_block cannot be selected");
        // A refused selection leaves the earlier recipe in place.
        assertEquals("iron_block", state(m).get("_recipe"));

        // Slot 22 opens the 54-slot builder, which holds the GUI lock.
        owner.click(22);
        await(() -> top(owner).getSize() == 54);
        assertTrue(rdq.machineService().isGuiLocked(m.getId()));
        owner.closeView();
        // Closing the builder releases the lock and returns to the 45-slot controller.
        await(() -> !rdq.machineService().isGuiLocked(m.getId()) && top(owner).getSize() == 45);
    }

    @Test
    void builderLocksAMatchingGridAndReturnsTheItems() {
        final StubPlayer owner = server.addPlayer("builder");
        // Starts with a recipe selected so the lock can be seen removing it.
        final Machine m = store("fabricator", owner, Map.of("_recipe", "iron_block"));
        openBuilder(owner, m);
        place(owner, 10, DIAMOND);
        place(owner, 11, DIAMOND);
        // Diamonds in slots 10 and 11 match the test recipe, and slot 24 previews its output.
        await(() -> top(owner).getItem(24) != null && top(owner).getItem(24).getType() == DIAMOND_BLOCK);
        // The preview slot cannot be taken from.
        assertTrue(owner.click(24).isCancelled());
        // Slot 48 locks the grid in as a custom recipe.
        owner.click(48);
        awaitMessage(owner, "Custom recipe locked: DIAMOND_BLOCK");
        await(() -> !rdq.machineService().isGuiLocked(m.getId()) && top(owner).getSize() == 45);
        final Map<String, Object> state = state(m);
        assertTrue(state.containsKey("_custom_inputs") && state.containsKey("_custom_output"));
        // Locking a custom recipe removes the selected _recipe.
        assertFalse(state.containsKey("_recipe"));
        // Both placed diamonds come back and stack in inventory slot 0.
        assertEquals(new ItemStack(DIAMOND, 2), owner.getInventory().getItem(0));
    }

    @Test
    void builderLockWithoutMatchCancelAndCloseSaveNothingAndReturnTheItems() {
        final StubPlayer owner = server.addPlayer("abort");
        final Machine m = store("fabricator", owner, Map.of());
        int returned = 0;
        // 48 locks with no match, 50 cancels, and -1 means closing the view.
        for (final int end : new int[]{48, 50, -1}) {  // lock without a match, cancel, close
            openBuilder(owner, m);
            place(owner, 10, COAL);
            if (end < 0) owner.closeView(); else owner.click(end);
            // After a lock without a match the top inventory has 5 slots, not the 45-slot
            // controller the other two return to.
            await(() -> !rdq.machineService().isGuiLocked(m.getId()) && top(owner).getSize() == (end == 48 ? 5 : 45));
            // The coal comes back each round and stacks in slot 0, so the count goes 1, 2, 3.
            assertEquals(new ItemStack(COAL, ++returned), owner.getInventory().getItem(0), "end " + end);
        }
        // The failed lock reports the missing match and stores no custom recipe.
        awaitMessage(owner, "matches no crafting recipe");
        assertFalse(state(m).containsKey("_custom_inputs"));
    }

    // ---- G7 sub-screens ----------------------------------------------------------------------

    @Test
    void fuelAndFootprintScreensShowTheType() {
        final StubPlayer owner = server.addPlayer("fuel");
        final Machine m = store("fabricator", owner, Map.of("_fuel", 300));
        open(owner, m);
        // Slot 29 opens the fuel screen.
        owner.click(29);
        assertTrue(plain(owner.getOpenInventory().title()).contains("Fuel"));
        // The buffer shows the stored 300 out of 1000.
        assertTrue(lore(top(owner).getItem(4)).contains("Buffer 300/1000"));
        assertEquals("Coal", name(top(owner).getItem(9)));

        open(owner, m);
        // Slot 13 opens the footprint screen for the same machine.
        owner.click(13);
        assertEquals("Volume 3×2×1", name(top(owner).getItem(4)));
        assertEquals("HOPPER (INPUT)", name(top(owner).getItem(9)));
        assertEquals("Positions: -1,0,0", lore(top(owner).getItem(10)));
        assertEquals("CHEST (OUTPUT)", name(top(owner).getItem(11)));
    }

    @Test
    void upgradeRaisesOneLevelWhenPaidElseSaysWhy() {
        final StubPlayer owner = server.addPlayer("upgrade");
        final Machine m = store("fabricator", owner, Map.of());
        // The owner starts with 150 coins.
        economy.depositExact(owner, "coins", new BigDecimal("150"), UUID.randomUUID(), null).join();
        open(owner, m);
        // Slot 30 opens the upgrades; slot 9 there is the speed upgrade.
        owner.click(30);
        owner.click(9);
        // With no iron the purchase is refused and the full cost is listed.
        awaitMessage(owner, "You need 4x IRON_INGOT, 100 coins");

        // 8 iron ingots, twice the 4 needed.
        server.callSync(() -> owner.getInventory().addItem(new ItemStack(IRON_INGOT, 8)));
        owner.click(9);
        awaitMessage(owner, "Upgrade speed raised");
        await(() -> name(top(owner).getItem(9)).contains("1/3"));
        assertEquals(1, MachineUpgradeCodec.levelOf(state(m), "speed"));
        // 8 − 4 leaves 4 ingots and 150 − 100 leaves 50 coins.
        assertEquals(new ItemStack(IRON_INGOT, 4), owner.getInventory().getItem(0));
        assertEquals(0, new BigDecimal("50").compareTo(economy.getBalance(owner, "coins").join()));

        owner.click(9);
        // 50 coins cannot cover the next level.
        awaitMessage(owner, "You cannot pay");
        // Waits until the iron reads 4 again, so the refused purchase kept none.
        await(() -> Objects.equals(new ItemStack(IRON_INGOT, 4), owner.getInventory().getItem(0)));
        assertEquals(1, MachineUpgradeCodec.levelOf(state(m), "speed"));

        // A second click while the first purchase is in flight buys nothing.
        rdq.machineService().applyAsync(m.getId(), row -> row.setUpgradeData("{\"speed\":2}")).join();
        // 50 + 200 gives 250 coins, and 4 + 8 gives 12 ingots.
        economy.depositExact(owner, "coins", new BigDecimal("200"), UUID.randomUUID(), null).join();
        server.callSync(() -> owner.getInventory().addItem(new ItemStack(IRON_INGOT, 8)));
        open(owner, fresh(m));
        owner.click(30);
        // Two clicks with no wait between them; only one level is bought.
        owner.click(9);
        owner.click(9);
        awaitMessage(owner, "Upgrade speed raised");
        await(() -> name(top(owner).getItem(9)).contains("3/3"));
        // 250 − 100 = 150 shows a single charge.
        assertEquals(0, new BigDecimal("150").compareTo(economy.getBalance(owner, "coins").join()));
        owner.click(9);
        // At 3/3 a further click is refused.
        awaitMessage(owner, "Upgrade speed is at its maximum level");
    }

    @Test
    void trustAddsAndRemovesPlayersUpToTheTrustSlots() {
        final StubPlayer owner = server.addPlayer("trustowner");
        final StubPlayer friend = server.addPlayer("trustfriend");
        final Machine m = store("fabricator", owner, Map.of());
        open(owner, m);
        owner.click(31);
        // Searches from slot 27 for the head named after the friend.
        owner.click(slotNamed(owner, "trustfriend", 27));
        // The added player shows in the first slot of the trusted list.
        await(() -> "trustfriend".equals(name(top(owner).getItem(0))));
        assertEquals(Set.of(friend.getUniqueId()), MachineTrustCodec.decode(fresh(m).getTrustedUuids()));
        owner.click(0);
        await(() -> top(owner).getItem(0) == null);
        // Removing the last trusted player leaves the column null, not an empty encoded set.
        assertNull(fresh(m).getTrustedUuids());

        // Eight distinct random ids fill every trust slot.
        final Set<UUID> eight = new HashSet<>();
        while (eight.size() < 8) eight.add(UUID.randomUUID());
        rdq.machineService().applyAsync(m.getId(), row -> row.setTrustedUuids(MachineTrustCodec.encode(eight))).join();
        open(owner, fresh(m));
        owner.click(31);
        owner.click(slotNamed(owner, "trustfriend", 27));
        // A ninth is refused and the stored set is unchanged.
        awaitMessage(owner, "All 8 trust slots are used");
        assertEquals(eight, MachineTrustCodec.decode(fresh(m).getTrustedUuids()));
    }

    @Test
    void collectorRadiusIsClampedAndBlacklistEditsTheHandMaterial() {
        final StubPlayer owner = server.addPlayer("collector");
        final Machine m = store("item_collector", owner, Map.of());
        open(owner, m);
        // Slot 41 opens the radius screen, starting at 8.
        owner.click(41);
        assertEquals("Radius 8", name(top(owner).getItem(13)));
        owner.click(15);
        // One click adds 5, so 8 becomes 13.
        await(() -> "Radius 13".equals(name(top(owner).getItem(13))));
        owner.click(15);
        // A second click would give 18 but is clamped to 16, the value stored.
        await(() -> "Radius 16".equals(name(top(owner).getItem(13))));
        assertEquals(16, state(m).get("_collector_radius"));

        open(owner, m);
        owner.click(42);
        // Slot 42 opens the blacklist, whose slot 31 adds the material held in the main hand.
        owner.click(31);
        // An empty hand is refused.
        awaitMessage(owner, "Hold an item");
        server.callSync(() -> {
            owner.getInventory().setItemInMainHand(new ItemStack(SUGAR));
            return null;
        });
        owner.click(31);
        await(() -> top(owner).getItem(0) != null && top(owner).getItem(0).getType() == SUGAR);
        // The blacklist is stored as a list of material names.
        assertEquals(List.of("SUGAR"), state(m).get("_collector_blacklist"));
        owner.click(0);
        await(() -> top(owner).getItem(0) == null);
        // Removing the last entry drops the key from the state.
        assertFalse(state(m).containsKey("_collector_blacklist"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Machine store(final String type, final StubPlayer owner, final Map<String, Object> state) {
        // x grows by 100 per machine; y 64, z 500 and facing NORTH stay fixed.
        final Machine m = new Machine(type, owner.getUniqueId(), "world", nextX += 100, 64, 500, "NORTH");
        // The given state map becomes the machine's upgrade data.
        m.setUpgradeData(MachineUpgradeCodec.encode(new LinkedHashMap<>(state)));
        // Blocks for the created row, which carries its id.
        return rdq.machineService().createAsync(m).join();
    }

    private static Machine fresh(final Machine m) {
        // Re-reads the row so later screens and checks see what the service stored.
        return rdq.machineService().findByIdAsync(m.getId()).join().orElseThrow();
    }

    private static Map<String, Object> state(final Machine m) {
        return MachineUpgradeCodec.decode(fresh(m).getUpgradeData());
    }

    private static void open(final StubPlayer player, final Machine m) {
        openView(player, MachineControllerView.class, m);
    }

    private static void openView(final StubPlayer player, final Class<? extends View> view, final Machine m) {
        server.callSync(() -> {
            // Views get the plug-in and the machine in their open context.
            rdq.viewFrame().open(view, player, Map.of("plugin", rdq, "machine", m));
            return null;
        });
    }

    private static void openBuilder(final StubPlayer player, final Machine m) {
        openView(player, MachineRecipeView.class, m);
        // Slot 22 of the recipe screen opens the builder.
        player.click(22);
        await(() -> top(player).getSize() == 54);
    }

    private static void place(final StubPlayer player, final int slot, final Material material) {
        server.callSync(() -> {
            // Puts one item of the material on the cursor; the click then drops it into the slot.
            player.setItemOnCursor(new ItemStack(material));
            return null;
        });
        // A cancelled click would mean the slot refused the item.
        assertFalse(player.click(slot).isCancelled());
    }

    private static Inventory top(final StubPlayer player) {
        return player.getOpenInventory().getTopInventory();
    }

    private static void assertDrawn(final StubPlayer player, final List<Integer> drawn, final List<Integer> empty) {
        drawn.forEach(slot -> assertNotNull(top(player).getItem(slot), "slot " + slot));
        empty.forEach(slot -> assertNull(top(player).getItem(slot), "slot " + slot));
    }

    private static int slotNamed(final StubPlayer player, final String name, final int from) {
        for (int slot = from; slot < top(player).getSize(); slot++) {
            if (name.equals(name(top(player).getItem(slot)))) return slot;
        }
        throw new AssertionError("no slot named " + name);
    }

    private static List<ItemStack> drops(final Machine m) {
        // Machines sit 100 blocks apart on x, so item entities at this machine's block x are its
        // drops.
        return world.getEntities().stream().filter(e -> e instanceof Item && e.getLocation().getBlockX() == m.getX())
                .map(e -> ((Item) e).getItemStack()).toList();
    }

    private static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String name(final ItemStack item) {
        // An empty slot gives ""; an item with no display name fails with a NullPointerException.
        return item == null ? "" : plain(Objects.requireNonNull(item.getItemMeta().displayName()));
    }

    private static String lore(final ItemStack item) {
        // Joins the lore lines as plain text separated by newlines.
        return item == null ? "" : String.join("\n", item.getItemMeta().lore().stream().map(MachineViewsTest::plain).toList());
    }

    private static void awaitMessage(final StubPlayer player, final String text) {
        await(() -> player.messages().stream().anyMatch(message -> message.contains(text)));
    }

    private static void await(final BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        // Each check runs on the main thread through callSync, with one server tick between
        // checks, for up to 10 seconds.
        while (!server.callSync(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            server.awaitTicks(1);
        }
    }
}
