package com.calvelin.quests.machine;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.api.event.MachineTickEvent;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.serializer.ItemStackSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-type automation routines — thin coordinator.
 *
 * <p>Subscribes to {@link MachineTickEvent} and runs a runtime-specific
 * routine. {@code xp_absorber} and {@code item_collector} delegate to
 * {@link XpAbsorberRoutine} / {@link ItemCollectorRoutine}; every other
 * runtime runs the fabricator path (input/output hoppers + recipe craft).
 */
public final class MachineHopperRouter implements Listener {

    private final RDQ quests;

    /**
     * Creates the routine coordinator.
     *
     * @param quests host plugin
     */
    public MachineHopperRouter(@NotNull final RDQ quests) {
        this.quests = quests;
    }

    /**
     * Runs type-specific routing on each machine tick.
     *
     * @param event machine tick payload
     */
    @EventHandler(ignoreCancelled = true)
    public void onTick(@NotNull final MachineTickEvent event) {
        final long machineId = event.snapshot().id();
        if (machineId <= 0L) {
            return;
        }
        if (this.quests.machineService().isGuiLocked(machineId)) {
            return;
        }

        // Resolve the full Machine first so we can branch on runtime.
        // Pure-builder types (required_blocks=[], runtime="fabricator") are skipped
        // entirely — they have no physical hoppers and no valid craft path via the
        // tick router.
        this.quests.machineService().findByIdAsync(machineId).thenAccept(opt -> {
            if (opt.isEmpty()) return;
            // The GUI lock is checked again after the async lookup because a player may have
            // opened the machine while the row was loading.
            if (this.quests.machineService().isGuiLocked(machineId)) return;
            final Machine machine = opt.get();
            final MachineType type = this.quests.machineRegistry()
                    .get(machine.getMachineType()).orElse(null);
            if (type == null) {
                return;
            }
            // Only fabricator runtimes with no required blocks are skipped; other runtimes with no
            // blocks still reach route.
            if (type.requiredBlocks().isEmpty() && "fabricator".equalsIgnoreCase(type.runtime())) {
                // Builder choice: no physical components declared, no valid craft path.
                return;
            }
            // Block and inventory access must happen on the main server thread, so routing is
            // handed back to the sync scheduler.
            PlatformScheduler.of(this.quests.getPlugin()).runSync(() -> {
                // A third lock check on the main thread closes the window between the async
                // callback and the scheduled sync run; slot edits here would otherwise race the
                // open GUI.
                if (this.quests.machineService().isGuiLocked(machineId)) {
                    return;
                }
                route(machine, type);
            });
        });

    }

    private void route(@NotNull final Machine machine, @NotNull final MachineType type) {
        final World world = Bukkit.getWorld(machine.getWorld());
        if (world == null) return;
        final Location core = new Location(world, machine.getX(), machine.getY(), machine.getZ());

        switch (type.runtime()) {
            case "xp_absorber" -> XpAbsorberRoutine.tick(this.quests, machine, type, world, core);
            case "item_collector" -> ItemCollectorRoutine.tick(this.quests, machine, type, world, core);
            default -> {
                // Fabricator and other inventory-based machines
                final MachineType.FabricatorLens fab = type.fabricator();
                // Both slot counts are clamped to at least 1, so a type declaring zero still gets
                // one input and one output slot; with 0 and 3 the layout is input [0,1), output
                // [1,4).
                final int inputSlots = Math.max(1, fab.inputSlots());
                final int outputSlots = Math.max(1, fab.outputSlots());
                final int total = inputSlots + outputSlots;
                final ItemStack[] slots;
                final boolean migrationMutated;
                try {
                    final MachineStorageCodec.DecodedStorage decoded =
                            MachineStorageCodec.decodeDetailed(machine.getStorageData(), total);
                    slots = decoded.items();
                    migrationMutated = decoded.requiresMigration();
                } catch (final ItemStackSerializer.ItemDataException exception) {
                    final ItemStackSerializer.Quarantine q = exception.quarantine();
                    this.quests.logger().error(
                            "machine storage quarantined: machineId={}, reason={}, fingerprint={}, encodedLength={}",
                            machine.getId(),
                            q.reason(),
                            q.fingerprint(),
                            q.encodedLength()
                    );
                    // Undecodable storage aborts the whole tick, so no hopper items are moved into
                    // or out of a slot array that could not be read and would be overwritten on
                    // save.
                    return;
                }
                // A decode that upgraded an older storage format counts as a change, so the
                // migrated form is saved even when nothing else moves.
                boolean mutated = migrationMutated;

                for (final MachineType.RequiredBlock spec : type.requiredBlocks()) {
                    for (final MachineType.RelativePosition off : spec.positions()) {
                        final Block at = core.clone().add(off.x(), off.y(), off.z()).getBlock();
                        if (spec.isInput() && at.getState() instanceof Hopper hopper) {
                            if (pullOneStack(hopper, slots, 0, inputSlots)) mutated = true;
                            // An input hopper position never falls through to the output or fuel
                            // checks, so a position flagged as several roles acts only as the
                            // first role whose block type matches.
                            continue;
                        }
                        if (spec.isOutput() && at.getState() instanceof Container container) {
                            if (pushOneStack(container, slots, inputSlots, total)) mutated = true;
                            continue;
                        }
                        if (spec.isFuel() && at.getState() instanceof Hopper hopper) {
                            final FuelConsumption consumed = consumeFuel(machine, type, hopper);
                            if (consumed.consumed()) mutated = true;
                        }
                    }
                }

                // The core furnace's fuel slot is polled every tick in addition to any fuel
                // hoppers, so one tick can take one fuel item from each source.
                final FuelConsumption coreConsumed = consumeFuelFromCore(machine, type, core.getBlock());
                if (coreConsumed.consumed()) {
                    mutated = true;
                }

                final String upgradeDataBeforeCraft = machine.getUpgradeData();
                final boolean crafted = attemptCraft(machine, type, slots, inputSlots, total);
                if (crafted) {
                    mutated = true;
                }
                // Custom-recipe normalisation can rewrite upgrade data even when no craft happens;
                // comparing before and after catches that so the rewritten state is still
                // persisted.
                if (!Objects.equals(upgradeDataBeforeCraft, machine.getUpgradeData())) {
                    mutated = true;
                }

                if (mutated) {
                    // Capture state locally before the lambda runs, then persist it onto
                    // the freshly loaded entity via applyAsync.
                    final String storageBlob = MachineStorageCodec.encode(slots);
                    final String upgradeBlob = machine.getUpgradeData();
                    this.quests.machineService().applyAsync(
                            machine.getId() != null ? machine.getId() : 0L,
                            fresh -> {
                                fresh.setStorageData(storageBlob);
                                fresh.setUpgradeData(upgradeBlob);
                            });
                }
            }
        }
    }

    /* ===== Fabricator craft ============================================= */

    /**
     * Attempts a single craft cycle on a fabricator machine. Operates against the raw
     * slot array and machine object rather than a live inventory-holder, so it can run
     * from the hopper router without an open GUI.
     *
     * <p>Steps: resolve recipe → check cooldown → check fuel → verify inputs →
     * verify output room → consume fuel → consume inputs → produce output → update cooldown.
     *
     * @param machine    machine row (mutable — upgradeData updated in-place if changed)
     * @param type       resolved machine type
     * @param slots      full decoded slot array (inputs [0,inputSlots), outputs [inputSlots,total))
     * @param inputSlots number of input slots
     * @param total      total slot count (inputSlots + outputSlots)
     * @return {@code true} when a craft occurred
     */
    private boolean attemptCraft(
            @NotNull final Machine machine,
            @NotNull final MachineType type,
            @NotNull final ItemStack[] slots,
            final int inputSlots,
            final int total
    ) {
        // 1. Decode upgrade state and resolve the active recipe.
        final Map<String, Object> state = MachineUpgradeCodec.decode(machine.getUpgradeData());
        final String activeId = MachineUpgradeCodec.activeRecipe(state);

        final Map<Material, Integer> required;
        final ItemStack output;
        final int recipeFuelCost;
        final int recipeCraftTicks;

        if (!activeId.isBlank()) {
            final Optional<MachineType.Recipe> recipeOpt = type.fabricator().recipe(activeId);
            if (recipeOpt.isEmpty()) {
                return false;
            }
            final MachineType.Recipe recipe = recipeOpt.get();
            if (recipe.hasRequirement() && !MachineUpgradeCodec.hasRecipeGrant(state, activeId)) {
                return false;
            }
            required = countByItemRefs(recipe.inputs());
            output = buildOutputStack(recipe.output());
            recipeFuelCost = recipe.fuelCost();
            recipeCraftTicks = recipe.craftTicks();
        } else {
            if (!CustomRecipeCodec.has(state)) {
                return false;
            }
            final Object inputsBefore = state.get("_custom_inputs");
            final Object outputBefore = state.get("_custom_output");
            final ItemStack[] recipeInputs = CustomRecipeCodec.readInputs(state);
            final ItemStack outputItem = CustomRecipeCodec.readOutput(state);
            // Reading a custom recipe may normalise the stored entries in the state map; if either
            // raw value changed, the upgrade data is rewritten so the normalised form persists.
            if (!Objects.equals(inputsBefore, state.get("_custom_inputs"))
                    || !Objects.equals(outputBefore, state.get("_custom_output"))) {
                // This write happens before the null check below, so normalisation is kept even
                // when the recipe is unusable.
                machine.setUpgradeData(MachineUpgradeCodec.encode(state));
            }
            if (recipeInputs == null || outputItem == null) {
                return false;
            }
            required = countByMaterial(recipeInputs);
            output = outputItem;
            recipeFuelCost = type.fabricator().fuelBaseConsumption();
            recipeCraftTicks = type.fabricator().baseCraftTicks();
        }

        if (required.isEmpty() || output == null) {
            return false;
        }

        // 2. Cooldown check
        final long requiredCraftMs = Math.max(0L, recipeCraftTicks * 50L);
        final Object lastRaw = state.get("_last_craft");
        // A missing or non-numeric last-craft time reads as 0, so the first craft is never blocked
        // by the cooldown.
        final long lastCraftMs = lastRaw instanceof Number n ? n.longValue() : 0L;
        final long sinceCraftMs = System.currentTimeMillis() - lastCraftMs;
        if (sinceCraftMs < requiredCraftMs) {
            return false;
        }

        // 3. Fuel check
        final boolean fuelRequired = type.fabricator().fuelEnabled() && recipeFuelCost > 0;
        // Fuel is checked only when fuel is enabled and the recipe costs more than zero; otherwise
        // crafting ignores the buffer entirely.
        if (fuelRequired) {
            final Object raw = state.get("_fuel");
            final int fuel = raw instanceof Number n ? n.intValue() : 0;
            if (fuel < recipeFuelCost) {
                return false;
            }
        }

        // 4. Input availability
        if (!hasIngredients(slots, 0, inputSlots, required)) {
            return false;
        }

        // 5. Output room
        if (!hasOutputRoom(slots, inputSlots, total, output)) {
            return false;
        }

        // 6. Consume fuel
        if (fuelRequired) {
            final Object raw = state.get("_fuel");
            final int fuel = raw instanceof Number n ? n.intValue() : 0;
            state.put("_fuel", fuel - recipeFuelCost);
            machine.setUpgradeData(MachineUpgradeCodec.encode(state));
        }

        // 7. Consume inputs
        consumeIngredients(slots, 0, inputSlots, required);

        // 8. Produce output
        depositOutput(slots, inputSlots, total, output.clone());

        // 9. Update cooldown
        state.put("_last_craft", System.currentTimeMillis());
        machine.setUpgradeData(MachineUpgradeCodec.encode(state));

        return true;
    }

    /* ===== Fabricator recipe helpers ==================================== */

    /**
     * Converts a list of {@link MachineType.ItemRef} definitions into a material→amount map.
     *
     * @param refs recipe input refs
     * @return item count map
     */
    @NotNull
    private static Map<Material, Integer> countByItemRefs(@NotNull final List<MachineType.ItemRef> refs) {
        final Map<Material, Integer> out = new HashMap<>();
        for (final MachineType.ItemRef ref : refs) {
            try {
                final Material mat = Material.valueOf(ref.material().trim().toUpperCase(Locale.ROOT));
                // Duplicate material refs are summed, e.g. two entries of 2 and 3 iron give a
                // requirement of 5.
                out.merge(mat, ref.amount(), Integer::sum);
            } catch (final IllegalArgumentException ignored) {
                // Silently skip unresolvable material refs.
            }
        }
        return out;
    }

    /**
     * Builds a runtime {@link ItemStack} from a recipe output ref.
     * Returns {@code null} when the material name is invalid.
     *
     * @param ref recipe output ref
     * @return built stack, or null on invalid material
     */
    private static ItemStack buildOutputStack(@NotNull final MachineType.ItemRef ref) {
        try {
            final Material mat = Material.valueOf(ref.material().trim().toUpperCase(Locale.ROOT));
            // Amounts below 1 are raised to 1 so a recipe never yields an empty stack.
            final ItemStack stack = new ItemStack(mat, Math.max(1, ref.amount()));
            if (ref.hasDisplayName()) {
                final ItemMeta meta = stack.getItemMeta();
                if (meta != null) {
                    meta.displayName(
                            MiniMessage.miniMessage()
                                    .deserialize(ref.displayName())
                    );
                    stack.setItemMeta(meta);
                }
            }
            return stack;
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Counts item materials in an array of slots (for simple recipe ingredient checking).
     *
     * @param grid source array (may contain nulls)
     * @return material→count map
     */
    @NotNull
    private static Map<Material, Integer> countByMaterial(@NotNull final ItemStack[] grid) {
        final Map<Material, Integer> out = new HashMap<>();
        for (final ItemStack stack : grid) {
            if (stack == null || stack.getType().isAir()) continue;
            out.merge(stack.getType(), stack.getAmount(), Integer::sum);
        }
        return out;
    }

    /**
     * Checks that the input slots contain at least {@code required} materials.
     *
     * @param slots       full slot array
     * @param from        start index (inclusive)
     * @param toExclusive end index (exclusive)
     * @param required    material→amount needed
     * @return {@code true} when all requirements are met
     */
    private static boolean hasIngredients(
            @NotNull final ItemStack[] slots,
            final int from,
            final int toExclusive,
            @NotNull final Map<Material, Integer> required
    ) {
        final Map<Material, Integer> have = new HashMap<>();
        // Counts are summed across all input slots, so a requirement may be met by several partial
        // stacks of the same material.
        for (int i = from; i < toExclusive && i < slots.length; i++) {
            final ItemStack stack = slots[i];
            if (stack == null || stack.getType().isAir()) continue;
            have.merge(stack.getType(), stack.getAmount(), Integer::sum);
        }
        for (final Map.Entry<Material, Integer> e : required.entrySet()) {
            if (have.getOrDefault(e.getKey(), 0) < e.getValue()) return false;
        }
        return true;
    }

    /**
     * Consumes {@code required} materials from the input slots in-place.
     *
     * @param slots       full slot array (mutated)
     * @param from        start index (inclusive)
     * @param toExclusive end index (exclusive)
     * @param required    material→amount to consume
     */
    private static void consumeIngredients(
            @NotNull final ItemStack[] slots,
            final int from,
            final int toExclusive,
            @NotNull final Map<Material, Integer> required
    ) {
        final Map<Material, Integer> remaining = new HashMap<>(required);
        for (int i = from; i < toExclusive && i < slots.length; i++) {
            final ItemStack stack = slots[i];
            if (stack == null || stack.getType().isAir()) continue;
            final Integer need = remaining.get(stack.getType());
            // Materials not required, or already fully taken, are left untouched.
            if (need == null || need <= 0) continue;
            final int take = Math.min(need, stack.getAmount());
            if (take >= stack.getAmount()) {
                slots[i] = null;
            } else {
                stack.setAmount(stack.getAmount() - take);
            }
            remaining.merge(stack.getType(), -take, Integer::sum);
            // Entries drop out once satisfied so the loop can end early when every requirement has
            // been taken.
            if (remaining.get(stack.getType()) <= 0) remaining.remove(stack.getType());
            if (remaining.isEmpty()) return;
        }
    }

    /**
     * Checks that output slots have room for the crafted stack.
     *
     * @param slots       full slot array
     * @param from        start of output range (inclusive)
     * @param toExclusive end of output range (exclusive)
     * @param output      stack to deposit
     * @return {@code true} when there is room
     */
    private static boolean hasOutputRoom(
            @NotNull final ItemStack[] slots,
            final int from,
            final int toExclusive,
            @NotNull final ItemStack output
    ) {
        // This mirrors depositOutput: room counts against partial similar stacks and against empty
        // slots at full max stack size each.
        int remaining = output.getAmount();
        final int max = output.getMaxStackSize();
        for (int i = from; i < toExclusive && i < slots.length && remaining > 0; i++) {
            final ItemStack slot = slots[i];
            if (slot == null || slot.getType().isAir()) {
                // An empty slot holds up to a full stack, e.g. output 70 with max 64 uses one
                // empty slot for 64 and leaves 6 to place.
                remaining -= Math.min(max, remaining);
                continue;
            }
            if (slot.isSimilar(output)) {
                remaining -= Math.min(max - slot.getAmount(), remaining);
            }
        }
        return remaining <= 0;
    }

    /**
     * Deposits an output stack into the output slots section of the slot array.
     *
     * @param slots       full slot array (mutated)
     * @param from        start of output range (inclusive)
     * @param toExclusive end of output range (exclusive)
     * @param output      stack to deposit
     */
    private static void depositOutput(
            @NotNull final ItemStack[] slots,
            final int from,
            final int toExclusive,
            @NotNull final ItemStack output
    ) {
        int remaining = output.getAmount();
        final int max = output.getMaxStackSize();
        for (int i = from; i < toExclusive && i < slots.length && remaining > 0; i++) {
            final ItemStack slot = slots[i];
            // The first pass only tops up similar stacks; empty slots are filled in the second
            // pass, so partial stacks are preferred over starting new ones.
            if (slot == null || slot.getType().isAir()) continue;
            if (slot.isSimilar(output)) {
                final int space = max - slot.getAmount();
                if (space > 0) {
                    final int move = Math.min(space, remaining);
                    slot.setAmount(slot.getAmount() + move);
                    remaining -= move;
                }
            }
        }
        for (int i = from; i < toExclusive && i < slots.length && remaining > 0; i++) {
            if (slots[i] == null || slots[i].getType().isAir()) {
                final ItemStack copy = output.clone();
                copy.setAmount(Math.min(max, remaining));
                slots[i] = copy;
                remaining -= copy.getAmount();
            }
        }
    }

    /* ===== Hopper I/O helpers (used by fabricator only) ================= */

    /**
     * Pulls one stack from the hopper's inventory into {@code slots[from..toExclusive]}.
     * Returns true if anything moved.
     *
     * @param hopper      source hopper
     * @param slots       destination slot range
     * @param from        start of slot range (inclusive)
     * @param toExclusive end of slot range (exclusive)
     * @return {@code true} when items were pulled
     */
    private static boolean pullOneStack(
            @NotNull final Hopper hopper,
            @NotNull final ItemStack[] slots,
            final int from,
            final int toExclusive
    ) {
        final Inventory inv = hopper.getInventory();
        // Only the first non-empty hopper slot is tried each tick; if it cannot be placed, the
        // call returns without trying later slots.
        for (int i = 0; i < inv.getSize(); i++) {
            final ItemStack taken = inv.getItem(i);
            if (taken == null || taken.getType() == Material.AIR) {
                continue;
            }
            final int placed = mergeInto(slots, taken, from, toExclusive);
            // When the first stack finds no room, nothing moves this tick even if a later hopper
            // item would fit.
            if (placed <= 0) {
                return false;
            }
            // A partial merge leaves the remainder in the hopper, e.g. 64 offered with 10 room
            // places 10 and leaves 54.
            if (placed >= taken.getAmount()) {
                inv.setItem(i, null);
            } else {
                taken.setAmount(taken.getAmount() - placed);
                inv.setItem(i, taken);
            }
            return true;
        }
        return false;
    }

    /**
     * Pushes one stack from {@code slots[from..toExclusive]} into {@code container}.
     * Returns true if anything moved.
     *
     * @param container target container
     * @param slots     source slot range
     * @param from      start of slot range (inclusive)
     * @param toExclusive end of slot range (exclusive)
     * @return {@code true} when items were pushed
     */
    private static boolean pushOneStack(
            @NotNull final Container container,
            @NotNull final ItemStack[] slots,
            final int from,
            final int toExclusive
    ) {
        for (int i = from; i < toExclusive && i < slots.length; i++) {
            final ItemStack stack = slots[i];
            if (stack == null || stack.getType() == Material.AIR) continue;
            final ItemStack copy = stack.clone();
            final Map<Integer, ItemStack> leftover =
                    container.getInventory().addItem(copy);
            if (leftover.isEmpty()) {
                slots[i] = null;
            } else {
                // addItem is given a single stack, so at most one leftover entry is expected and
                // its amount is what stayed behind.
                final int leftoverAmount = leftover.values().iterator().next().getAmount();
                final int moved = stack.getAmount() - leftoverAmount;
                // A container that accepted nothing ends the push for this tick without trying
                // later output slots.
                if (moved <= 0) return false;
                stack.setAmount(leftoverAmount);
                slots[i] = stack;
            }
            if (container.getBlock().getState() instanceof BlockState bs) {
                // The container's block state is updated with force set and physics off after each
                // successful push.
                bs.update(true, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Merges a stack into a range of slots and returns the count successfully placed.
     *
     * @param slots       destination slot array
     * @param stack       stack to merge
     * @param from        start of range (inclusive)
     * @param toExclusive end of range (exclusive)
     * @return amount placed
     */
    private static int mergeInto(
            @NotNull final ItemStack[] slots,
            @NotNull final ItemStack stack,
            final int from,
            final int toExclusive
    ) {
        final int max = stack.getMaxStackSize();
        int remaining = stack.getAmount();
        // first pass: similar existing stacks
        for (int i = from; i < toExclusive && i < slots.length && remaining > 0; i++) {
            final ItemStack slot = slots[i];
            if (slot == null || slot.getType() == Material.AIR) continue;
            if (!slot.isSimilar(stack)) continue;
            final int space = max - slot.getAmount();
            if (space <= 0) continue;
            final int move = Math.min(space, remaining);
            slot.setAmount(slot.getAmount() + move);
            remaining -= move;
        }
        // second pass: empty slots
        for (int i = from; i < toExclusive && i < slots.length && remaining > 0; i++) {
            if (slots[i] == null || slots[i].getType() == Material.AIR) {
                final ItemStack copy = stack.clone();
                copy.setAmount(Math.min(max, remaining));
                slots[i] = copy;
                remaining -= copy.getAmount();
            }
        }
        // The return value is how many were placed; the caller removes exactly that many from the
        // source.
        return stack.getAmount() - remaining;
    }

    /* ===== Fuel ========================================================= */

    /**
     * Reads fuel from a fabricator fuel hopper and increments the
     * machine's {@code _fuel} buffer up to {@code fuelBufferCapacity}.
     *
     * @param machine machine row (mutated in place)
     * @param type    resolved type
     * @param hopper  fuel hopper
     * @return fuel consumption result
     */
    @NotNull
    private FuelConsumption consumeFuel(
            @NotNull final Machine machine,
            @NotNull final MachineType type,
            @NotNull final Hopper hopper
    ) {
        final Inventory inventory = hopper.getInventory();
        return consumeFuel(machine, type, inventory, 0, inventory.getSize());
    }

    /**
     * Pulls fabricator fuel from the fuel slot of a furnace at the machine core.
     *
     * @param machine machine row (mutated in place)
     * @param type    resolved type
     * @param core    block at the machine core
     * @return fuel consumption result
     */
    @NotNull
    private FuelConsumption consumeFuelFromCore(
            @NotNull final Machine machine,
            @NotNull final MachineType type,
            @NotNull final Block core
    ) {
        if (!(core.getState() instanceof Furnace furnace)) {
            return FuelConsumption.none();
        }
        // Only furnace slot 1 (the fuel slot) is inspected.
        return consumeFuel(machine, type, furnace.getInventory(), 1, 2);
    }

    /**
     * Reads one fuel item from an inventory range and increments the machine fuel buffer.
     *
     * @param machine machine row (mutated in place)
     * @param type    resolved machine type
     * @param inv     source inventory
     * @param firstSlot first inventory slot to inspect
     * @param endSlot exclusive last inventory slot to inspect
     * @return fuel consumption result
     */
    @NotNull
    private FuelConsumption consumeFuel(
            @NotNull final Machine machine,
            @NotNull final MachineType type,
            @NotNull final Inventory inv,
            final int firstSlot,
            final int endSlot
    ) {
        final MachineType.FabricatorLens fab = type.fabricator();
        if (!fab.fuelEnabled()) return FuelConsumption.none();
        final Map<String, Object> upgradeState = MachineUpgradeCodec.decode(machine.getUpgradeData());
        final int currentFuel = readFuel(upgradeState);
        final int cap = fab.fuelBufferCapacity();
        // Once the buffer is full, no fuel item is taken, so items stay in the hopper instead of
        // being wasted.
        if (currentFuel >= cap) return FuelConsumption.none();
        for (int i = firstSlot; i < Math.min(endSlot, inv.getSize()); i++) {
            final ItemStack item = inv.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            final MachineType.FuelEntry fuel = matchFuel(fab, item.getType());
            if (fuel == null || fuel.energyValue() <= 0) continue;
            // The buffer is capped, so extra energy is lost, e.g. fuel 90, cap 100 and an item
            // worth 30 gives 100 and discards 20.
            final int nextFuel = Math.min(cap, currentFuel + fuel.energyValue());
            upgradeState.put("_fuel", nextFuel);
            machine.setUpgradeData(MachineUpgradeCodec.encode(upgradeState));
            // Exactly one fuel item is consumed per call, however much room the buffer has.
            if (item.getAmount() <= 1) {
                inv.setItem(i, null);
            } else {
                item.setAmount(item.getAmount() - 1);
                inv.setItem(i, item);
            }
            return FuelConsumption.consumed(nextFuel, fuel);
        }
        return FuelConsumption.none();
    }

    private static int readFuel(@NotNull final Map<String, Object> state) {
        final Object raw = state.get("_fuel");
        // Negative stored fuel reads as 0 here, while attemptCraft reads the raw value without
        // clamping.
        return raw instanceof Number n ? Math.max(0, n.intValue()) : 0;
    }

    @Nullable
    private static MachineType.FuelEntry matchFuel(
            @NotNull final MachineType.FabricatorLens fab,
            @NotNull final Material material
    ) {
        for (final MachineType.FuelEntry entry : fab.fuelTypes()) {
            try {
                // Entries with unresolvable material names are skipped silently, so a bad entry
                // never stops later entries from matching.
                if (Material.valueOf(entry.material().trim().toUpperCase(Locale.ROOT)) == material) {
                    return entry;
                }
            } catch (final IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Fuel item consumed during a routing pass.
     *
     * @param consumed whether an item was consumed
     * @param bufferAfter fuel buffer after consumption
     * @param fuel fuel definition used, or {@code null} when none was consumed
     */
    public record FuelConsumption(boolean consumed, int bufferAfter, @Nullable MachineType.FuelEntry fuel) {

        /**
         * Creates the no-op fuel result.
         *
         * @return empty fuel consumption result
         */
        public static FuelConsumption none() {
            // The no-op result reports a buffer of 0, which is not the real buffer level; callers
            // should check consumed first.
            return new FuelConsumption(false, 0, null);
        }

        /**
         * Creates a consumed fuel result.
         *
         * @param after fuel buffer after consumption
         * @param f fuel definition consumed
         * @return fuel consumption result
         */
        public static FuelConsumption consumed(final int after, @NotNull final MachineType.FuelEntry f) {
            return new FuelConsumption(true, after, f);
        }

        /**
         * Returns the consumed fuel definition.
         *
         * @return fuel definition, or {@code null} when none was consumed
         */
        @Override
        @Nullable
        public MachineType.FuelEntry fuel() {
            return this.fuel;
        }
    }

}
