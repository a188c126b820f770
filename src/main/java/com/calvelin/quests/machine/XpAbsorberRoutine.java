package com.calvelin.quests.machine;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Machine;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * XP absorber routine: takes one fuel item per FUEL hopper into {@code _fuel} (when fuel is enabled),
 * then absorbs experience orbs within {@code radius} and drains players standing on DRAIN_PAD blocks
 * (up to {@code xp-drain-rate-per-tick} each) into {@code _xp_buffer}, up to {@code buffer-cap}. Each
 * point costs {@code xp-fuel-cost-per-point} fuel when fuel is enabled. Lifetime points go to
 * {@code _xp_lifetime}, the time of the last absorption to {@code _xp_last_absorb}.
 */
public final class XpAbsorberRoutine {

    private XpAbsorberRoutine() {
    }

    /**
     * Runs one absorber tick on the main thread and saves the changes as deltas onto the fresh row.
     *
     * @param quests  plugin services
     * @param machine machine row
     * @param type    its type
     * @param world   world of the core
     * @param core    core block location
     */
    public static void tick(@NotNull final RDQ quests, @NotNull final Machine machine, @NotNull final MachineType type,
                            @NotNull final World world, @NotNull final Location core) {
        final MachineType.FabricatorLens fab = type.fabricator();
        // This state only sets this tick's budgets. The write below decodes the fresh row again.
        final Map<String, Object> state = MachineUpgradeCodec.decode(machine.getUpgradeData());
        final boolean fuelEnabled = fab.fuelEnabled();
        final int fuelCap = fab.fuelBufferCapacity();
        int fuel = readFuelBuffer(state);
        // Kept so that only the change in fuel is written.
        final int fuelBefore = fuel;
        if (fuelEnabled) {
            for (final MachineType.RequiredBlock spec : type.requiredBlocks()) {
                if (!spec.isFuel()) continue;
                for (final MachineType.RelativePosition off : spec.positions()) {
                    final Block at = core.clone().add(off.x(), off.y(), off.z()).getBlock();
                    // takeFuel takes at most one item per hopper per tick. Hoppers are skipped
                    // once fuel reaches the cap.
                    if (fuel < fuelCap && at.getState() instanceof Hopper hopper) {
                        fuel = takeFuel(fab, hopper.getInventory(), fuel, fuelCap);
                    }
                }
            }
        }
        // A cost of 0, or fuel turned off, means fuel never limits absorption.
        final int cost = fuelEnabled ? Math.max(0, type.getInt("xp-fuel-cost-per-point", 0)) : 0;
        final int cap = Math.max(1, type.getInt("buffer-cap", 100_000));
        final int radius = Math.max(1, type.getInt("radius", 8));
        final int drainRate = Math.max(0, type.getInt("xp-drain-rate-per-tick", 0));
        // The room left under the cap, measured against this tick's row.
        int room = Math.max(0, cap - readBuffer(state));
        int absorbed = 0;
        for (final Entity entity : world.getNearbyEntities(core, radius, radius, radius)) {
            // For example, room 50, fuel 30 and cost 2 give a budget of 15 points.
            final int budget = Math.min(room, cost > 0 ? (fuel / cost) : Integer.MAX_VALUE);
            if (budget <= 0) break;
            if (!(entity instanceof ExperienceOrb orb) || !orb.isValid()
                    || orb.getLocation().distanceSquared(core) > (double) radius * radius) continue;
            final int take = Math.min(budget, orb.getExperience());
            if (take <= 0) continue;
            // A partial take leaves the orb in place with the rest of its experience.
            if (take >= orb.getExperience()) orb.remove(); else orb.setExperience(orb.getExperience() - take);
            room -= take;
            fuel -= take * cost;
            absorbed += take;
        }
        for (final Player player : world.getPlayers()) {
            // Each player is limited separately by drainRate, while room and fuel are shared
            // across all players.
            final int budget = Math.min(Math.min(room, drainRate), cost > 0 ? (fuel / cost) : Integer.MAX_VALUE);
            // Once room or fuel runs out, or when drainRate is 0, the remaining players are
            // skipped.
            if (budget <= 0) break;
            if (!onDrainPad(type, core, player.getLocation())) continue;
            final int take = Math.min(budget, player.getTotalExperience());
            if (take <= 0) continue;
            // A negative amount lowers the player's total experience.
            player.giveExp(-take);
            room -= take;
            fuel -= take * cost;
            absorbed += take;
        }
        final int fuelDelta = fuel - fuelBefore;
        // When nothing changed, no write is queued.
        if (absorbed == 0 && fuelDelta == 0) return;
        final int gained = absorbed;
        final long now = System.currentTimeMillis();
        // Deltas are applied to the fresh row, so changes made between this tick and the write are
        // kept.
        quests.machineService().applyAsync(machine.getId() != null ? machine.getId() : 0L, fresh -> {
            final Map<String, Object> s = MachineUpgradeCodec.decode(fresh.getUpgradeData());
            // The fuel buffer never goes below 0.
            s.put(MachineUpgradeCodec.FUEL_BUFFER_KEY, Math.max(0, readFuelBuffer(s) + fuelDelta));
            if (gained > 0) {
                s.put(MachineUpgradeCodec.XP_BUFFER_KEY, readBuffer(s) + gained);
                s.put(MachineUpgradeCodec.LIFETIME_XP_KEY, readLong(s, MachineUpgradeCodec.LIFETIME_XP_KEY) + gained);
                s.put(MachineUpgradeCodec.LAST_ABSORB_MILLIS_KEY, now);
            }
            fresh.setUpgradeData(MachineUpgradeCodec.encode(s));
        });
    }

    /**
     * @param state decoded upgrade state
     * @return buffered XP points ({@code _xp_buffer}, 0 when absent or negative)
     */
    public static int readBuffer(@NotNull final Map<String, Object> state) {
        // Negative values are clamped to 0 before the cast.
        return (int) Math.max(0, readLong(state, MachineUpgradeCodec.XP_BUFFER_KEY));
    }

    /**
     * @param state decoded upgrade state
     * @return fuel buffer ({@code _fuel}, 0 when absent or negative)
     */
    public static int readFuelBuffer(@NotNull final Map<String, Object> state) {
        return (int) Math.max(0, readLong(state, MachineUpgradeCodec.FUEL_BUFFER_KEY));
    }

    /**
     * Empties the machine's XP buffer in its upgrade data.
     *
     * @param machine machine row (mutated)
     * @return the drained amount
     */
    public static int drain(@NotNull final Machine machine) {
        final Map<String, Object> state = MachineUpgradeCodec.decode(machine.getUpgradeData());
        final int amount = readBuffer(state);
        // Only the passed row is changed, and saving it is left to the caller.
        state.put(MachineUpgradeCodec.XP_BUFFER_KEY, 0);
        machine.setUpgradeData(MachineUpgradeCodec.encode(state));
        return amount;
    }

    private static long readLong(final Map<String, Object> state, final String key) {
        return state.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    private static boolean onDrainPad(final MachineType type, final Location core, final Location feet) {
        // This is the block under the player's feet.
        final Block below = feet.clone().add(0, -1, 0).getBlock();
        for (final MachineType.RequiredBlock spec : type.requiredBlocks()) {
            // The pad's material is compared with the Material name, ignoring case.
            if (!spec.isDrainPad() || !below.getType().name().equalsIgnoreCase(spec.material())) continue;
            for (final MachineType.RelativePosition off : spec.positions()) {
                if (below.getX() == core.getBlockX() + off.x() && below.getY() == core.getBlockY() + off.y()
                        && below.getZ() == core.getBlockZ() + off.z()) return true;
            }
        }
        return false;
    }

    private static int takeFuel(final MachineType.FabricatorLens fab, final Inventory inv, final int fuel, final int cap) {
        for (int i = 0; i < inv.getSize(); i++) {
            final ItemStack item = inv.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            for (final MachineType.FuelEntry entry : fab.fuelTypes()) {
                // Fuel entries with an energy of 0 or less are never consumed. Names are trimmed
                // and uppercased to match Material names.
                if (entry.energyValue() > 0 && entry.material().trim().toUpperCase(Locale.ROOT).equals(item.getType().name())) {
                    // Only one item is taken per call. An emptied slot is cleared.
                    item.setAmount(item.getAmount() - 1);
                    inv.setItem(i, item.getAmount() > 0 ? item : null);
                    // Energy over the cap is lost. For example, fuel 90, cap 100 and energy 25
                    // give 100.
                    return Math.min(cap, fuel + entry.energyValue());
                }
            }
        }
        return fuel;
    }
}
