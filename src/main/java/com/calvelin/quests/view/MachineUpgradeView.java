/*
 * Shows a machine's upgrade tracks and sells one level per click. onRender places up to nine track
 * tiles from the machine type and its state map, each wired to buy. buy rechecks the level, claims
 * the machine's id in a static in-flight set and takes the item cost. It then withdraws currency
 * asynchronously and, back on the server thread, either returns the items or writes level plus one
 * into the state. The id is released on every exit path; on success, only once the state update
 * completes.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.quests.machine.MachineUpgradeCodec;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import de.selrelin.economy.api.EconomyProvider;
import de.selrelin.economy.api.ExactTransactionResult;
import de.selrelin.economy.api.JExEconomyAPI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Upgrade screen: each track's level and effect. A click raises the track by one level up to its maximum
 * when the player gives the track's item costs and pays its currency cost through the economy provider.
 */
public class MachineUpgradeView extends MachineSubView {

    /**
     * Ids of machines with a purchase under way, shared by every view instance; a concurrent set
     * because entries are removed from scheduler callbacks and from the state update's completion.
     */
    private static final Set<Long> UPGRADES_IN_FLIGHT = ConcurrentHashMap.newKeySet();

    @Override
    protected String translationKey() {
        return "machine_upgrade_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"         ", "         ", "         "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final MachineType type = type(render);
        if (type == null) return;
        final Map<String, Object> state = state(render);
        final List<MachineType.UpgradeTrack> tracks = type.fabricator().upgrades();
        // Only the first nine tracks get tiles, at slots 9 to 17; with twelve tracks the last
        // three are not shown.
        for (int i = 0; i < Math.min(9, tracks.size()); i++) {
            final MachineType.UpgradeTrack track = tracks.get(i);
            final int level = MachineUpgradeCodec.levelOf(state, track.identifier());
            // The click handler captures the track, not the rendered level, so buy works from the
            // state at click time.
            render.slot(9 + i, tile(material(track.icon(), Material.PAPER), "track", player, Map.of(
                    "track", track.displayName(),
                    "level", level,
                    "max", track.maxLevel(),
                    "effect", track.percentAtLevel(level),
                    "next_effect", track.percentAtLevel(level + 1),
                    "cost", costText(track)))).onClick(click -> buy(click, track));
        }
    }

    private void buy(@NotNull final SlotClickContext click, @NotNull final MachineType.UpgradeTrack track) {
        final Player player = click.getPlayer();
        // Checked before the in-flight claim so a maxed track never enters the set and needs no
        // release.
        if (MachineUpgradeCodec.levelOf(state(click), track.identifier()) >= track.maxLevel()) {
            tell(player, "max-level", Map.of("track", track.identifier()));
            return;
        }
        // One purchase per machine at a time: the next click waits for the reopened screen's fresh level.
        final Long id = machine.get(click).getId();
        // A machine without an id is ignored; add returns false while another purchase for the
        // same id is pending, so the click is dropped without a message.
        if (id == null || !UPGRADES_IN_FLIGHT.add(id)) return;
        final List<ItemStack> items = new ArrayList<>();
        for (final MachineType.ItemRef ref : track.itemCosts()) {
            // Entries resolving to AIR, including the fallback, are left out and so cost nothing.
            final Material material = material(ref.material(), Material.AIR);
            if (material != Material.AIR) items.add(new ItemStack(material, ref.amount()));
        }
        if (!items.stream().allMatch(item -> count(player, item) >= item.getAmount())) {
            tell(player, "missing-items", Map.of("cost", costText(track)));
            // Every return after the add must remove the id, or later clicks on this machine would
            // be ignored.
            UPGRADES_IN_FLIGHT.remove(id);
            return;
        }
        // Items are taken before the currency is charged; clones are passed so the stacks in items
        // stay untouched for the refund path.
        player.getInventory().removeItem(items.stream().map(ItemStack::clone).toArray(ItemStack[]::new));
        final RDQ quests = plugin.get(click);
        // The payment future may complete off the server thread; runSync moves the inventory and
        // state changes back onto it.
        pay(player, track).thenAccept(paid -> PlatformScheduler.of(quests.getPlugin()).runSync(() -> {
            if (!paid) {
                // addItem returns the stacks that did not fit, which are dropped at the player's
                // location.
                player.getInventory().addItem(items.toArray(ItemStack[]::new)).values()
                        .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                tell(player, "unpaid", Map.of("cost", costText(track)));
                UPGRADES_IN_FLIGHT.remove(id);
                return;
            }
            // The level is read again inside the updater and capped, e.g. level 4 of max 5 becomes
            // 5 and a level already at 5 stays 5; the id is released when the update finishes,
            // succeeded or failed.
            updateState(click, state -> MachineUpgradeCodec.setLevel(state, track.identifier(),
                    Math.min(track.maxLevel(), MachineUpgradeCodec.levelOf(state, track.identifier()) + 1)))
                    .whenComplete((done, failure) -> UPGRADES_IN_FLIGHT.remove(id));
            tell(player, "upgraded", Map.of("track", track.identifier()));
        }));
    }

    /** Withdraws the track's currency cost; true when nothing is owed or the withdrawal succeeded. */
    private static @NotNull CompletableFuture<Boolean> pay(@NotNull final Player player,
                                                          @NotNull final MachineType.UpgradeTrack track) {
        // A zero or negative cost counts as paid without contacting the economy.
        if (track.currencyAmount() <= 0) return CompletableFuture.completedFuture(true);
        final EconomyProvider economy = JExEconomyAPI.get();
        // With no provider registered the purchase fails and the items are returned.
        if (economy == null) return CompletableFuture.completedFuture(false);
        // Each withdrawal gets a fresh UUID; an unsuccessful result or an exceptional completion
        // both become false.
        return economy.withdrawExact(player, track.currencyType(), BigDecimal.valueOf(track.currencyAmount()),
                        UUID.randomUUID(), "rdq machine upgrade " + track.identifier())
                .thenApply(ExactTransactionResult::isSuccess)
                .exceptionally(failure -> false);
    }

    /**
     * Sums the amounts of inventory stacks similar to the cost (same type and meta, amount
     * ignored); empty slots are null and do not match.
     */
    private static int count(@NotNull final Player player, @NotNull final ItemStack cost) {
        int total = 0;
        for (final ItemStack item : player.getInventory().getContents()) {
            if (cost.isSimilar(item)) total += item.getAmount();
        }
        return total;
    }

    private static @NotNull String costText(@NotNull final MachineType.UpgradeTrack track) {
        // For 2 DIAMOND and 150 coins this gives "2x DIAMOND, 150 coins"; stripTrailingZeros with
        // toPlainString turns 150.0 into 150 rather than 1.5E+2.
        final String items = track.itemCosts().stream().map(ref -> ref.amount() + "x " + ref.material())
                .collect(Collectors.joining(", "));
        final String money = track.currencyAmount() > 0
                ? BigDecimal.valueOf(track.currencyAmount()).stripTrailingZeros().toPlainString() + " " + track.currencyType()
                : "";
        // Joins only the non-empty parts, giving an empty string when there is neither item nor
        // currency cost.
        return items.isEmpty() ? money : money.isEmpty() ? items : items + ", " + money;
    }
}
