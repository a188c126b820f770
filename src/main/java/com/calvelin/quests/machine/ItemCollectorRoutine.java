package com.calvelin.quests.machine;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.rplatform.serializer.ItemStackSerializer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Item Collector routine: scans the chunk the machine core sits in, gathers dropped items
 * into the machine's internal buffer, and pushes buffered stacks into the containers at the
 * machine type's output positions.
 *
 * <p>Upgrade-data keys used here: the scan radius ({@code _collector_radius}), the
 * player blacklist ({@code _collector_blacklist}) and the lifetime counter
 * ({@code _items_collected}).</p>
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>Decode the persisted buffer once into a 36-slot working array; a quarantined
 *       buffer is logged and the tick is skipped.</li>
 *   <li>For each dropped {@link Item} in the chunk (filtered by scan radius in radius mode
 *       and by the blacklist), top up similar buffered stacks first, then fill empty slots.
 *       Anything that doesn't fit stays on the ground.</li>
 *   <li>Push one stack from the working array into every output {@link Container}.</li>
 *   <li>If anything changed, persist the new buffer and bump {@code _items_collected}.</li>
 * </ol>
 */
public final class ItemCollectorRoutine {

    /**
     * Static helpers only; there is no instance state.
     */
    private ItemCollectorRoutine() {
    }

    /** Slot count of the collector's internal buffer. */
    private static final int BUFFER_SLOTS = 36;

    /**
     * Resolves the effective scan radius. In chunk mode returns {@code -1}; in radius mode
     * reads {@code _collector_radius} from {@code upgradeState} and clamps it to
     * {@code [1, max-radius]}, falling back to {@code default-radius}.
     */
    public static int effectiveRadius(@NotNull final Map<String, Object> upgradeState,
                                       @NotNull final MachineType type) {
        // Any mode other than "radius", including a missing mode, counts as chunk mode.
        final boolean radiusMode = "radius".equalsIgnoreCase(String.valueOf(
                type.properties().getOrDefault("mode", "chunk")));
        if (!radiusMode) {
            return -1;
        }
        // Both limits are forced to at least 1. For example, with max-radius 16, a stored radius
        // of 40 becomes 16 and a stored radius of 0 becomes 1.
        final int max = Math.max(1, type.getInt("max-radius", 16));
        final int defaultRadius = Math.max(1, Math.min(max, type.getInt("default-radius", 8)));
        final Object raw = upgradeState.get("_collector_radius");
        // Only numeric values are honoured; a string or other type falls back to the default
        // radius.
        if (raw instanceof Number n) {
            return Math.max(1, Math.min(max, n.intValue()));
        }
        return defaultRadius;
    }

    /**
     * Returns the admin blacklist parsed from the type's {@code blacklist} property.
     * Unknown material names are skipped.
     */
    @NotNull
    public static Set<Material> parseBlacklist(@NotNull final MachineType type) {
        final Object raw = type.properties().get("blacklist");
        if (!(raw instanceof List<?> list) || list.isEmpty()) {
            return EnumSet.noneOf(Material.class);
        }
        final EnumSet<Material> out = EnumSet.noneOf(Material.class);
        for (final Object entry : list) {
            if (entry == null) {
                continue;
            }
            // Names are trimmed and upper-cased, so " stone " resolves to STONE.
            final String name = entry.toString().trim().toUpperCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            try {
                out.add(Material.valueOf(name));
            } catch (final IllegalArgumentException ignored) {
                // unknown material name — skip rather than throw on stale content
            }
        }
        return out;
    }

    /**
     * Returns the player-editable blacklist stored under {@code _collector_blacklist}.
     * Empty set when absent.
     */
    @NotNull
    public static Set<Material> playerBlacklist(@NotNull final Map<String, Object> upgradeState) {
        final Object raw = upgradeState.get("_collector_blacklist");
        if (!(raw instanceof List<?> list) || list.isEmpty()) {
            return EnumSet.noneOf(Material.class);
        }
        final EnumSet<Material> out = EnumSet.noneOf(Material.class);
        for (final Object entry : list) {
            if (entry == null) {
                continue;
            }
            try {
                out.add(Material.valueOf(entry.toString().trim().toUpperCase(Locale.ROOT)));
            } catch (final IllegalArgumentException ignored) {
                // skip stale entries
            }
        }
        return out;
    }

    /**
     * Returns the union of the admin blacklist and the player blacklist.
     */
    @NotNull
    public static Set<Material> combinedBlacklist(@NotNull final MachineType type,
                                                   @NotNull final Map<String, Object> upgradeState) {
        // Returns a fresh set that is the union of both lists, so adding to it never changes
        // either source.
        final EnumSet<Material> combined = EnumSet.copyOf(parseBlacklist(type).isEmpty()
                ? EnumSet.noneOf(Material.class) : parseBlacklist(type));
        combined.addAll(playerBlacklist(upgradeState));
        return combined;
    }

    /** Adds a material to the player-editable blacklist; returns true if the set changed. */
    public static boolean addToPlayerBlacklist(@NotNull final Map<String, Object> upgradeState,
                                               @NotNull final Material material) {
        final LinkedHashSet<String> current = readBlacklistList(upgradeState);
        final boolean added = current.add(material.name());
        if (added) {
            // Stored as a list in insertion order, which is what playerBlacklist and
            // readBlacklistList read back.
            upgradeState.put("_collector_blacklist", new ArrayList<>(current));
        }
        return added;
    }

    /** Removes a material from the player-editable blacklist; returns true if the set changed. */
    public static boolean removeFromPlayerBlacklist(@NotNull final Map<String, Object> upgradeState,
                                                     @NotNull final Material material) {
        final LinkedHashSet<String> current = readBlacklistList(upgradeState);
        final boolean removed = current.remove(material.name());
        if (removed) {
            if (current.isEmpty()) {
                // The key is removed once the list is empty, so "no blacklist" and "empty
                // blacklist" end up stored the same way.
                upgradeState.remove("_collector_blacklist");
            } else {
                upgradeState.put("_collector_blacklist", new ArrayList<>(current));
            }
        }
        return removed;
    }

    @NotNull
    private static LinkedHashSet<String> readBlacklistList(@NotNull final Map<String, Object> upgradeState) {
        final LinkedHashSet<String> out = new LinkedHashSet<>();
        final Object raw = upgradeState.get("_collector_blacklist");
        if (raw instanceof List<?> list) {
            for (final Object e : list) {
                if (e != null) {
                    // Upper-cased without trimming, so entries compare against Material.name().
                    out.add(e.toString().toUpperCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    /**
     * Stores a new radius. Clamps to {@code [1, max-radius]} and writes the clamped value
     * back into the upgrade state.
     */
    public static int storeRadius(@NotNull final Map<String, Object> upgradeState,
                                  @NotNull final MachineType type,
                                  final int requested) {
        final int max = Math.max(1, type.getInt("max-radius", 16));
        // The same clamp as effectiveRadius, so the value read back later equals the returned
        // value.
        final int clamped = Math.max(1, Math.min(max, requested));
        upgradeState.put("_collector_radius", clamped);
        return clamped;
    }

    /**
     * Runs one tick of the collector routine.
     *
     * @param quests     plugin services
     * @param machine    persisted machine entity
     * @param type       resolved machine type
     * @param world      world containing the core
     * @param core       block location of the core
     */
    public static void tick(@NotNull final RDQ quests,
                            @NotNull final Machine machine,
                            @NotNull final MachineType type,
                            @NotNull final World world,
                            @NotNull final Location core) {
        final Map<String, Object> upgradeState = MachineUpgradeCodec.decode(machine.getUpgradeData());
        final boolean radiusMode = "radius".equalsIgnoreCase(String.valueOf(
                type.properties().getOrDefault("mode", "chunk")));
        // -1 disables the distance filter. In radius mode the radius is always at least 1.
        final int radius = radiusMode ? effectiveRadius(upgradeState, type) : -1;
        final Set<Material> blacklist = combinedBlacklist(type, upgradeState);

        final Chunk chunk = core.getChunk();
        final MachineStorageCodec.DecodedStorage decoded;
        try {
            // A decode failure is only logged with the quarantine details; the tick ends without
            // touching storage or dropped items, so nothing is overwritten.
            decoded = MachineStorageCodec.decodeDetailed(machine.getStorageData(), BUFFER_SLOTS);
        } catch (final ItemStackSerializer.ItemDataException exception) {
            final ItemStackSerializer.Quarantine quarantine = exception.quarantine();
            quests.logger().error(
                    "machine storage quarantined: machineId={}, reason={}, fingerprint={}, encodedLength={}",
                    machine.getId(), quarantine.reason(), quarantine.fingerprint(), quarantine.encodedLength()
            );
            return;
        }
        final ItemStack[] slots = decoded.items();
        // A buffer that needs migration counts as changed, so its canonical encoding is saved even
        // on a tick that collects nothing.
        boolean mutated = decoded.requiresMigration();
        int collectedThisTick = 0;

        // --- phase 1: gather loose drops inside the configured radius ---
        for (final Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Item item)) {
                continue;
            }
            if (item.isDead() || !item.isValid()) {
                continue;
            }
            if (radius > 0) {
                // Squared distances are compared to avoid a square root. For example, radius 8
                // admits items up to 64 squared blocks away.
                final double distanceSquared = item.getLocation().distanceSquared(core);
                if (distanceSquared > (double) radius * radius) {
                    continue;
                }
            }
            final ItemStack stack = item.getItemStack();
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
                continue;
            }
            if (blacklist.contains(stack.getType())) {
                continue;
            }
            final int placed = mergeInto(slots, stack);
            if (placed <= 0) {
                continue;
            }
            // A full absorb removes the entity. A partial absorb shrinks the ground stack so that
            // the items are not duplicated.
            if (placed >= stack.getAmount()) {
                item.remove();
            } else {
                stack.setAmount(stack.getAmount() - placed);
                item.setItemStack(stack);
            }
            collectedThisTick += placed;
            mutated = true;
        }

        // --- phase 2: push buffer into the output containers ---
        for (final MachineType.RequiredBlock spec : type.requiredBlocks()) {
            if (!spec.isOutput()) {
                continue;
            }
            for (final MachineType.RelativePosition off : spec.positions()) {
                final Block block = core.clone().add(off.x(), off.y(), off.z()).getBlock();
                if (!(block.getState() instanceof Container container)) {
                    continue;
                }
                // Each output container receives at most one buffer stack per tick.
                if (pushOneStack(container.getInventory(), slots)) {
                    mutated = true;
                }
            }
        }

        if (!mutated) {
            return;
        }

        // Persist the new buffer and add this tick's pickups to the lifetime _items_collected counter.
        final Map<String, Object> state = MachineUpgradeCodec.decode(machine.getUpgradeData());
        // A missing or non-numeric counter starts from 0. For example, 120 earlier plus 5 this
        // tick stores 125.
        final long lifetime = state.get("_items_collected") instanceof Number n ? n.longValue() : 0L;
        if (collectedThisTick > 0) {
            state.put("_items_collected", lifetime + collectedThisTick);
        }
        machine.setStorageData(MachineStorageCodec.encode(slots));
        machine.setUpgradeData(MachineUpgradeCodec.encode(state));

        // Hand the encoded blobs to the async write, which applies them to the stored row.
        final String storageBlob = machine.getStorageData();
        final String upgradeBlob = machine.getUpgradeData();
        quests.machineService().applyAsync(machine.getId() != null ? machine.getId() : 0L, fresh -> {
            fresh.setStorageData(storageBlob);
            fresh.setUpgradeData(upgradeBlob);
        });
    }

    /**
     * Best-effort merge of {@code stack} into the buffer. Returns the number of items
     * absorbed (0..stack.getAmount()); the caller compares to decide whether to despawn
     * the entity (full absorb) or shrink it (partial).
     */
    private static int mergeInto(@NotNull final ItemStack[] slots, @NotNull final ItemStack stack) {
        // For example, with a limit of 64, putting 40 items into a buffer holding a 50-stack moves
        // 14 into that stack and puts the remaining 26 in an empty slot, returning 40.
        final int max = stack.getMaxStackSize();
        int remaining = stack.getAmount();

        // Pass 1: top up existing stacks.
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            final ItemStack at = slots[i];
            if (at == null || at.getType() == Material.AIR) {
                continue;
            }
            // isSimilar compares everything except amount, so stacks with different metadata are
            // never merged.
            if (!at.isSimilar(stack)) {
                continue;
            }
            final int space = max - at.getAmount();
            if (space <= 0) {
                continue;
            }
            final int move = Math.min(space, remaining);
            at.setAmount(at.getAmount() + move);
            remaining -= move;
        }

        // Pass 2: spill into empty slots.
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            if (slots[i] == null || slots[i].getType() == Material.AIR) {
                // The buffer holds clones, so later changes to the ground entity's stack don't
                // alter buffered items.
                final ItemStack copy = stack.clone();
                copy.setAmount(Math.min(max, remaining));
                slots[i] = copy;
                remaining -= copy.getAmount();
            }
        }
        return stack.getAmount() - remaining;
    }

    /**
     * Tries to push the first non-empty stack in {@code slots} into the destination
     * inventory. On success the slot is cleared or shrunk to the leftover amount.
     */
    private static boolean pushOneStack(@NotNull final Inventory dest,
                                        @NotNull final ItemStack[] slots) {
        // Only the first non-empty slot is tried. If the destination accepts none of it, later
        // slots are not attempted this tick.
        for (int i = 0; i < slots.length; i++) {
            final ItemStack stack = slots[i];
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            // A clone is offered because addItem may change the stack it is given; the buffer slot
            // is adjusted separately.
            final ItemStack copy = stack.clone();
            final HashMap<Integer, ItemStack> leftover = dest.addItem(copy);
            if (leftover.isEmpty()) {
                slots[i] = null;
            } else {
                // One stack is offered, so there is at most one leftover entry. For example,
                // offering 64 with 20 left over moves 44 and leaves 20 in the slot.
                final int leftoverAmount = leftover.values().iterator().next().getAmount();
                final int moved = stack.getAmount() - leftoverAmount;
                if (moved <= 0) {
                    return false;
                }
                stack.setAmount(leftoverAmount);
                slots[i] = stack;
            }
            return true;
        }
        return false;
    }
}
