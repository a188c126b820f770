/*
 * Checks the fabricator, item collector and XP absorber routines and the access rules on a server
 * started once for the whole class. Each test stores machines through the machine service at
 * coordinates far apart, then builds blocks, drops items or spawns orbs on the server thread via
 * callSync. It then polls with await until the plug-in's ticks have produced the expected
 * inventories and stored state. store, load, state and num go through the service and the codecs,
 * so assertions read the state as saved after each tick.
 */
package com.calvelin.quests.machine;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.RDQPlugin;
import com.calvelin.quests.database.entity.Machine;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubPlayer;
import stubhost.StubServer;

/** Machines stored in the database and ticked by the plug-in's own ticker on the host stand-in. */
class MachineRoutinesTest {

    /**
     * Static because the single server loaded in start keeps this data folder for the whole class.
     */
    @TempDir
    static Path dataFolder;
    static StubServer server;
    static RDQ rdq;
    static World world;

    @BeforeAll
    static void start() {
        server = StubServer.start();
        // The plug-in is loaded with the temporary folder as its data folder, and its services are
        // reached through quests().
        rdq = ((RDQPlugin) server.loadPlugin(dataFolder.toFile())).quests();
        world = server.getWorld("world");
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    // ---- M1: fabricator ---------------------------------------------------------------------

    @Test
    void fabricatorCraftsConfiguredRecipeWithHopperAndCoreFuel() {
        // Fabricator at x 0, whose state names the iron_block recipe and holds no fuel.
        final Machine m = store("fabricator", 0, 0, Map.of("_recipe", "iron_block"), null);
        final Inventory[] b = fabricator(0, true, new ItemStack(IRON_INGOT, 9), new ItemStack(COAL, 2));
        // One coal goes into slot 1 of the furnace core, index 3, the second fuel source named
        // below; the fuel hopper keeps its own two coal.
        server.callSync(() -> { b[3].setItem(1, new ItemStack(COAL)); return null; });
        // tick 1: both fuel sources (+160), craft (-10); tick 2: second hopper coal (+80), output pushed
        await(() -> count(b[2], IRON_BLOCK) == 1 && num(m, "_fuel") == 230);
        // All nine ingots went into the one block, and all three coal are burnt, leaving none in
        // the hopper or the core.
        assertEquals(0, count(b[0], IRON_INGOT));
        assertEquals(0, count(b[1], COAL) + count(b[3], COAL));
        // _last_craft is written on a craft; the cooldown case below stores a time in the future
        // there.
        assertTrue(num(m, "_last_craft") > 0);
    }

    @Test
    void fabricatorCraftsStoredCustomRecipe() {
        // Starts with 100 fuel, so the fabricator call below passes no fuel hopper content.
        final Map<String, Object> state = new HashMap<>(Map.of("_fuel", 100));
        final ItemStack[] grid = new ItemStack[9];
        grid[0] = new ItemStack(DIAMOND);
        grid[4] = new ItemStack(DIAMOND);
        // The custom recipe lives in the state map instead of a named _recipe: diamonds at grid
        // slots 0 and 4 make one diamond block.
        CustomRecipeCodec.store(state, grid, new ItemStack(DIAMOND_BLOCK));
        final Machine m = store("fabricator", 20, 0, state, null);
        // Two diamonds in the input hopper match the two filled grid slots.
        final Inventory[] b = fabricator(20, true, new ItemStack(DIAMOND, 2), null);
        await(() -> count(b[2], DIAMOND_BLOCK) == 1);
        assertEquals(90, num(m, "_fuel"));  // base-consumption 10
    }

    @Test
    void fabricatorRefusesOnCooldownShortFuelShortInputsFullOutputAndUngrantedRecipe() {
        final ItemStack nineIngots = new ItemStack(IRON_INGOT, 9);
        // Five machines, each blocked for one reason, sit at x 100 to 180 so their blocks never
        // overlap; the cooldown machine's last craft lies an hour ahead.
        final Map<String, Machine> blocked = Map.of(
                "cooldown", store("fabricator", 100, 0, Map.of("_recipe", "iron_block", "_fuel", 100,
                        "_last_craft", System.currentTimeMillis() + 3_600_000L), null),
                "fuel short", store("fabricator", 120, 0, Map.of("_recipe", "iron_block", "_fuel", 5), null),
                "inputs short", store("fabricator", 140, 0, Map.of("_recipe", "iron_block", "_fuel", 100), null),
                "output full", store("fabricator", 160, 0, Map.of("_recipe", "iron_block", "_fuel", 100), fullOutputs()),
                "no grant", store("fabricator", 180, 0, Map.of("_recipe", "diamond_block", "_fuel", 100), null));
        // This machine differs from the no-grant one only by _recipe_grant, so the no-grant
        // refusal comes from the missing grant.
        final Machine granted = store("fabricator", 200, 0,
                Map.of("_recipe", "diamond_block", "_recipe_grant", "diamond_block", "_fuel", 100), null);
        fabricator(100, true, nineIngots, null);
        fabricator(120, true, nineIngots, null);
        // Eight ingots, one short of the nine the recipe needs.
        fabricator(140, true, new ItemStack(IRON_INGOT, 8), null);
        // No output chest here; the output-full machine's stored slots 9 to 17 already hold paper.
        fabricator(160, false, nineIngots, null);
        fabricator(180, true, new ItemStack(DIAMOND, 9), null);
        final Inventory[] ok = fabricator(200, true, new ItemStack(DIAMOND, 9), null);
        // every blocked machine has pulled its hopper stack into its input slots and saved it
        await(() -> count(ok[2], DIAMOND_BLOCK) == 1
                && blocked.values().stream().allMatch(m -> inputCount(m) > 0));
        // The granted machine spends 20 fuel on its diamond block: 100 - 20 = 80.
        assertEquals(80, num(granted, "_fuel"));
        blocked.forEach((why, m) -> {
            // Slots 9 to 17 are the outputs; being empty or holding only paper shows that no
            // blocked machine crafted.
            final ItemStack[] slots = slots(m, 18);
            assertTrue(Arrays.stream(slots, 9, 18).allMatch(s -> s == null || s.getType() == PAPER), why);
        });
        // Refusals spend no fuel: the short machine keeps its 5 and the cooldown machine keeps its
        // 100.
        assertEquals(5, num(blocked.get("fuel short"), "_fuel"));
        assertEquals(100, num(blocked.get("cooldown"), "_fuel"));
    }

    @Test
    void guiLockedAndQuarantinedFabricatorsAreLeftAlone() {
        final Map<String, Object> ready = Map.of("_recipe", "iron_block", "_fuel", 100);
        final Machine locked = store("fabricator", 300, 0, ready, null);
        final Machine quarantined = store("fabricator", 320, 0, ready, null);
        // Storage data the codec cannot read quarantines this machine; it is checked below to be
        // left exactly as written.
        rdq.machineService().applyAsync(quarantined.getId(), f -> f.setStorageData("%%not-storage%%")).join();
        store("fabricator", 340, 0, ready, null);
        // The second lock attempt fails, so only one GUI lock is held per machine.
        assertTrue(rdq.machineService().lockForGui(locked.getId()));
        assertFalse(rdq.machineService().lockForGui(locked.getId()));
        final Inventory[] l = fabricator(300, true, new ItemStack(IRON_INGOT, 9), null);
        final Inventory[] q = fabricator(320, true, new ItemStack(IRON_INGOT, 9), null);
        // The control machine crafting shows the ticker has reached these machines.
        final Inventory[] control = fabricator(340, true, new ItemStack(IRON_INGOT, 9), null);
        await(() -> count(control[2], IRON_BLOCK) == 1);
        // Forty more ticks give the skipped machines time to act if they were going to.
        server.awaitTicks(40);
        assertEquals(9, count(l[0], IRON_INGOT));
        assertEquals(9, count(q[0], IRON_INGOT));
        assertEquals("%%not-storage%%", load(quarantined).getStorageData());
        // Once unlocked, the locked machine crafts on a later tick like any other.
        rdq.machineService().unlockForGui(locked.getId());
        await(() -> count(l[2], IRON_BLOCK) == 1);
    }

    // ---- M2: item collector -----------------------------------------------------------------

    @Test
    void collectorGathersNearbyDropsSkippingBothBlacklists() {
        // Collector at (1600, 1600) with COAL on its own blacklist.
        final Machine m = store("item_collector", 1600, 1600, Map.of("_collector_blacklist", List.of("COAL")), null);
        // The machine's own block is a hopper, with the output chest one block east.
        block(1600, 64, 1600, HOPPER);
        final Inventory chest = block(1601, 64, 1600, CHEST);
        final Item iron = drop(1602, 1600, new ItemStack(IRON_INGOT, 10));
        // These stay on the ground: rotten flesh although it is not in this list, blacklisted
        // coal, and diamonds 11 blocks away, beyond the default radius of 8.
        final List<Item> left = List.of(drop(1602, 1601, new ItemStack(ROTTEN_FLESH, 3)),
                drop(1603, 1600, new ItemStack(COAL, 4)), drop(1611, 1600, new ItemStack(DIAMOND, 2)));
        // Ten ingots moved give _items_collected 10, so the count is by item, not by stack.
        await(() -> count(chest, IRON_INGOT) == 10 && num(m, "_items_collected") == 10);
        assertFalse(iron.isValid());
        assertTrue(left.stream().allMatch(Entity::isValid));
    }

    @Test
    void collectorShrinksPartlyPickedStacksAndClampsItsRadius() {
        // The 36 stored slots hold 35 full paper stacks and 60 ingots in the last, leaving room
        // for exactly 4 more ingots.
        final ItemStack[] full = new ItemStack[36];
        Arrays.fill(full, new ItemStack(PAPER, 64));
        full[35] = new ItemStack(IRON_INGOT, 60);
        final Machine partial = store("item_collector", 3200, 3200, Map.of(), full);
        // Ten ingots two blocks away; only 4 fit, so the ground stack must shrink to 6 and stay
        // valid.
        final Item ground = drop(3202, 3200, new ItemStack(IRON_INGOT, 10));
        // A radius of 40 asks for more than the clamp of 16.
        store("item_collector", 4800, 4800, Map.of("_collector_radius", 40), null);
        final Inventory chest = block(4801, 64, 4800, CHEST);
        final Item far = drop(4815, 4808, new ItemStack(DIAMOND));  // 17 blocks: beyond the clamp of 16
        drop(4812, 4800, new ItemStack(IRON_INGOT));                 // 12 blocks: beyond the default of 8
        await(() -> count(chest, IRON_INGOT) == 1 && num(partial, "_items_collected") == 4);
        assertEquals(6, ground.getItemStack().getAmount());
        assertTrue(ground.isValid() && far.isValid());
        // The last slot was topped up from 60 to 64.
        assertEquals(64, slots(partial, 36)[35].getAmount());
    }

    // ---- M3: XP absorber --------------------------------------------------------------------

    @Test
    void absorberTakesOrbsAndPadPlayersForFuelAndDrains() {
        // The absorber starts with an empty state.
        final Machine m = store("xp_absorber", 6400, 6400, Map.of(), null);
        block(6400, 64, 6400, BEACON);
        // The gold block one step along z is the pad the player is teleported onto, one block up.
        block(6400, 64, 6401, GOLD_BLOCK);
        // The hopper west of the beacon holds one coal for fuel.
        block(6399, 64, 6400, HOPPER, new ItemStack(COAL));
        final StubPlayer player = server.addPlayer("Absorbee");
        server.callSync(() -> {
            player.teleport(new Location(world, 6400.5, 65, 6401.5));
            player.setTotalExperience(50);
            return null;
        });
        // An orb worth 30 points, three blocks away.
        final ExperienceOrb orb = orb(6403, 6400, 30);
        // coal gives 80 fuel at 1 per point: the orb's 30, then 10 per tick from the player
        await(() -> player.getTotalExperience() == 0 && XpAbsorberRoutine.readBuffer(state(m)) == 80);
        assertFalse(orb.isValid());
        // All 80 fuel is spent at one per point: 30 from the orb plus the player's 50.
        assertEquals(0, XpAbsorberRoutine.readFuelBuffer(state(m)));
        assertEquals(80, num(m, "_xp_lifetime"));
        assertTrue(num(m, "_xp_last_absorb") > 0);
        final AtomicInteger drained = new AtomicInteger();
        // drain runs inside applyAsync, whose true result means the change was applied; it returns
        // the 80 buffered points and leaves the buffer empty.
        assertTrue(rdq.machineService().applyAsync(m.getId(), f -> drained.set(XpAbsorberRoutine.drain(f))).join());
        assertEquals(80, drained.get());
        assertEquals(0, XpAbsorberRoutine.readBuffer(state(m)));
    }

    @Test
    void absorberStopsAtBufferCapAndWhenFuelRunsOut() {
        // A buffer of 995 under the cap of 1000 leaves room for only 5 of the orb's 30 points.
        final Machine capped = store("xp_absorber", 8000, 8000, Map.of("_xp_buffer", 995, "_fuel", 500), null);
        final ExperienceOrb cappedOrb = orb(8002, 8000, 30);
        // With only 12 fuel, the orb gives 12 points and keeps 18.
        final Machine starved = store("xp_absorber", 9600, 9600, Map.of("_fuel", 12), null);
        final ExperienceOrb starvedOrb = orb(9602, 9600, 30);
        await(() -> XpAbsorberRoutine.readBuffer(state(capped)) == 1000 && XpAbsorberRoutine.readBuffer(state(starved)) == 12);
        // The extra ticks show nothing more moves after the cap is hit or the fuel runs out.
        server.awaitTicks(40);
        assertEquals(25, cappedOrb.getExperience());
        // Five points cost five fuel: 500 - 5 = 495.
        assertEquals(495, num(capped, "_fuel"));
        assertEquals(18, starvedOrb.getExperience());
        assertEquals(12, XpAbsorberRoutine.readBuffer(state(starved)));
        assertEquals(0, num(starved, "_fuel"));
    }

    // ---- M4: access -------------------------------------------------------------------------

    @Test
    void ownerAndAdminManageTrustedOnlyInteract() {
        final StubPlayer owner = server.addPlayer("Owner");
        final StubPlayer admin = server.addPlayer("Admin");
        final StubPlayer friend = server.addPlayer("Friend");
        final StubPlayer stranger = server.addPlayer("Stranger");
        admin.addPermission(MachineAccessPolicy.ADMIN_PERMISSION);
        // Owned by owner and placed at x -500, away from the other tests' blocks.
        final Machine stored = rdq.machineService().createAsync(new Machine("fabricator", owner.getUniqueId(), "world",
                -500, 64, 0, "NORTH")).join();
        // Friend becomes trusted through the encoded trust list saved with applyAsync.
        rdq.machineService().applyAsync(stored.getId(),
                f -> f.setTrustedUuids(MachineTrustCodec.encode(Set.of(friend.getUniqueId())))).join();
        // Reloaded so the checks see the saved trust list.
        final Machine m = load(stored);
        final MachineType type = rdq.machineRegistry().get("fabricator").orElseThrow();
        for (final StubPlayer p : List.of(owner, admin)) {
            assertTrue(MachineAccessPolicy.canInteract(p, m, type) && MachineAccessPolicy.canManage(p, m), p.getName());
        }
        assertTrue(MachineAccessPolicy.canInteract(friend, m, type));
        assertFalse(MachineAccessPolicy.canManage(friend, m));
        assertFalse(MachineAccessPolicy.canInteract(stranger, m, type) || MachineAccessPolicy.canManage(stranger, m));
        // A machine type whose settings turn off allow-trusted-interact.
        final MachineType closed = new MachineType("closed", "Closed", "", "", "BEACON", 1, 1, 1, "", "", "", "fabricator",
                List.of(), Map.of("allow-trusted-interact", false));
        assertFalse(MachineAccessPolicy.canInteract(friend, m, closed));
        // With no type, the trusted friend is refused while the admin still gets in.
        assertFalse(MachineAccessPolicy.canInteract(friend, m, null));
        assertTrue(MachineAccessPolicy.canInteract(admin, m, null));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Machine store(final String type, final int x, final int z, final Map<String, Object> state,
                                 final ItemStack[] storage) {
        // Every helper machine sits at y 64 facing NORTH with a random owner, so no test player
        // owns it.
        final Machine m = new Machine(type, UUID.randomUUID(), "world", x, 64, z, "NORTH");
        m.setUpgradeData(MachineUpgradeCodec.encode(new HashMap<>(state)));
        // A null storage leaves the storage data unset.
        if (storage != null) m.setStorageData(MachineStorageCodec.encode(storage));
        // join waits for the stored machine, whose id the later loads use.
        return rdq.machineService().createAsync(m).join();
    }

    private static Machine load(final Machine m) {
        // Re-reads through the service, so the values asserted are the ones the routine saved.
        return rdq.machineService().findByIdAsync(m.getId()).join().orElseThrow();
    }

    private static Map<String, Object> state(final Machine m) {
        return MachineUpgradeCodec.decode(load(m).getUpgradeData());
    }

    private static long num(final Machine m, final String key) {
        // A missing or non-numeric key reads as 0, so awaits on it keep polling.
        return state(m).get(key) instanceof Number n ? n.longValue() : 0L;
    }

    private static ItemStack[] slots(final Machine m, final int size) {
        return MachineStorageCodec.decode(load(m).getStorageData(), size);
    }

    private static int inputCount(final Machine m) {
        // Slots 0 to 8 of the 18 storage slots are the inputs.
        return Arrays.stream(slots(m, 18), 0, 9).mapToInt(s -> s == null ? 0 : s.getAmount()).sum();
    }

    private static ItemStack[] fullOutputs() {
        final ItemStack[] slots = new ItemStack[18];
        // All nine output slots hold full paper stacks and the inputs stay empty.
        Arrays.fill(slots, 9, 18, new ItemStack(PAPER, 64));
        return slots;
    }

    /** Furnace core at (x, 64, 0), input hopper above, fuel hopper west, output chest east: {input, fuel, chest, core}. */
    private static Inventory[] fabricator(final int x, final boolean chest, final ItemStack input, final ItemStack fuel) {
        // The hoppers get clones, so one ItemStack argument can seed several machines; without a
        // chest, index 2 is null.
        return new Inventory[]{
                block(x, 65, 0, HOPPER, input.clone()),
                fuel == null ? block(x - 1, 64, 0, HOPPER) : block(x - 1, 64, 0, HOPPER, fuel.clone()),
                chest ? block(x + 1, 64, 0, CHEST) : null,
                block(x, 64, 0, FURNACE)};
    }

    private static Inventory block(final int x, final int y, final int z, final Material type, final ItemStack... items) {
        // World changes run on the server thread; blocks that are not containers return null, as
        // the beacon and the gold block do.
        return server.callSync(() -> {
            final Block b = world.getBlockAt(x, y, z);
            b.setType(type);
            if (!(b.getState() instanceof Container c)) return null;
            c.getInventory().addItem(items);
            return c.getInventory();
        });
    }

    private static Item drop(final int x, final int z, final ItemStack stack) {
        return server.callSync(() -> world.dropItem(new Location(world, x, 64, z), stack));
    }

    private static ExperienceOrb orb(final int x, final int z, final int xp) {
        return server.callSync(() -> {
            final ExperienceOrb orb = world.spawn(new Location(world, x, 64, z), ExperienceOrb.class);
            orb.setExperience(xp);
            return orb;
        });
    }

    private static int count(final Inventory inv, final Material type) {
        // Counts on the server thread across every slot, so split stacks add up.
        return server.callSync(() -> Arrays.stream(inv.getContents())
                .filter(s -> s != null && s.getType() == type).mapToInt(ItemStack::getAmount).sum());
    }

    private static void await(final BooleanSupplier condition) {
        // Polls up to 100 times, 5 ticks apart, for 500 ticks in all; the final check fails with a
        // message if the condition was never met.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) server.awaitTicks(5);
        assertTrue(condition.getAsBoolean(), "condition not reached in 500 ticks");
    }
}
