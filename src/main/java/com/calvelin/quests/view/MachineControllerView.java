package com.calvelin.quests.view;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.machine.ItemCollectorRoutine;
import com.calvelin.quests.machine.MachineAccessPolicy;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.quests.machine.MachineUpgradeCodec;
import com.calvelin.quests.machine.XpAbsorberRoutine;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.state.State;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;
import com.calvelin.rplatform.view.BaseView;

import de.selrelin.jextranslate.R18nManager;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class MachineControllerView extends BaseView {

    private static final String NO_PERMISSION_KEY = "error.no-permission";

    private final State<RDQ> plugin = initialState("plugin");
    private final State<Machine> machine = initialState("machine");

    @Override
    protected String translationKey() {
        return "machine_controller_ui";
    }

    // Raw slot indices (0-44) matching the positions of I, S and F in layout();
    // the refresher writes the status and fuel tiles directly by index.
    private static final int ICON_SLOT_INDEX = 10;
    private static final int STATUS_SLOT_INDEX = 16;
    private static final int FUEL_SLOT_INDEX = 29; // row 3, col 2 — the fuel tile's layout() position
    /**
     * Per-viewer repeating task. It re-fetches the machine row once a second
     * and re-stamps only the status and fuel slots, avoiding a full
     * {@link #onRender(RenderContext, Player)} pass.
     */
    private static final Map<UUID, TaskHandle> REFRESHERS = new ConcurrentHashMap<>();

    /**
     * Layout (45 slots).
     * <ul>
     *   <li>Row 0: spacer</li>
     *   <li>Row 1: I (icon) + P (footprint) + S (status)</li>
     *   <li>Row 2: spacer</li>
     *   <li>Row 3: R (recipes) + F (fuel) + U (upgrades) + T (trust) + G (storage) + D (dismantle)</li>
     *   <li>Row 4: X (XP drain) + Y (collector radius) + B (collector blacklist)</li>
     * </ul>
     */
    @Override
    protected String[] layout() {
        return new String[]{
                "         ",     // 0: spacer
                " I  P  S ",     // 1: icon, footprint tile, status — read-only information.
                "         ",     // 2: spacer
                " RFUTGD  ",     // 3: actions, with the destructive Dismantle as the rightmost slot.
                " X   YB  ",     // 4: runtime actions — X (xp_absorber drain), Y + B (item_collector
                                 //    radius + blacklist); each drawn only for the matching runtime.
        };
    }

    /**
     * Placeholder values for the view title, recomputed on every open.
     */
    @Override
    protected Map<String, Object> titlePlaceholders(@NotNull final OpenContext open) {
        final var m = machine.get(open);
        final var quests = plugin.get(open);
        final var type = quests.machineRegistry().get(m.getMachineType()).orElse(null);
        return Map.of(
                "type", type != null ? type.displayName() : m.getMachineType(),
                "identifier", m.getMachineType()
        );
    }

    @Override
    public void onOpen(@NotNull final OpenContext open) {
        super.onOpen(open);
        final var player = open.getPlayer();
        final var m = machine.get(open);
        final var quests = plugin.get(open);
        final var type = quests.machineRegistry().get(m.getMachineType()).orElse(null);
        // A viewer without access gets the no-permission message and the view closes before any
        // refresher starts.
        if (!MachineAccessPolicy.canInteract(player, m, type)) {
            R18nManager.getInstance().msg("error.no-permission").prefix().send(player);
            player.closeInventory();
            return;
        }
        // A refresher left over from an earlier open by this player is cancelled first. Only one
        // task per viewer should ever exist in REFRESHERS.
        cancelRefresher(player.getUniqueId());
        // Refresh the live tiles once a second while the view is open.
        final var task = PlatformScheduler.of(quests.getPlugin()).runRepeating(
                () -> refreshStatusItem(player, quests, m, type),
                /* initialDelayTicks */ 20L,
                /* periodTicks */ 20L);
        // Keyed by player UUID. onClose and the self-cancel checks in refreshStatusItem remove the
        // entry.
        REFRESHERS.put(player.getUniqueId(), task);
    }

    @Override
    public void onClose(@NotNull final CloseContext close) {
        // Closing the view stops that viewer's repeating task, so it does not keep running after
        // the menu is gone.
        cancelRefresher(close.getPlayer().getUniqueId());
    }

    /**
     * Re-stamp the status and fuel slots. Awaits {@code findByIdAsync}, then
     * moves to the main thread for the actual inventory write (Bukkit
     * inventories are not safe to mutate off-thread). Cancels itself if the
     * top inventory no longer matches the layout size.
     */
    private void refreshStatusItem(
            @NotNull final Player player,
            @NotNull final RDQ quests,
            @NotNull final Machine m,
            final MachineType type
    ) {
        final var top = player.getOpenInventory().getTopInventory();
        // If the player has moved to another inventory, such as a sub-view or storage, the size no
        // longer matches 45. The task then stops itself instead of writing into someone else's
        // slots.
        if (top == null || top.getSize() != layoutSize()) {
            cancelRefresher(player.getUniqueId());
            return;
        }
        // A machine that has not been saved has no id to fetch, so this tick is skipped and the
        // task keeps running.
        if (m.getId() == null) {
            return;
        }
        quests.machineService().findByIdAsync(m.getId()).thenAccept(opt -> {
            // If the row was deleted, for example by dismantling, this tick is skipped without
            // cancelling the task.
            if (opt.isEmpty()) return;
            final var fresh = opt.get();
            // The fetch finishes off the main thread. Reading and writing inventories must happen
            // back on the main thread.
            PlatformScheduler.of(quests.getPlugin()).runSync(() -> {
                // The size is checked again because the player may have changed views while the
                // fetch was running.
                final var topNow = player.getOpenInventory().getTopInventory();
                if (topNow == null || topNow.getSize() != layoutSize()) {
                    cancelRefresher(player.getUniqueId());
                    return;
                }
                final long lastWriteMillis = quests.machineService().lastWriteMillis(
                        fresh.getId(), fresh);
                // Any failure while building or writing the items stops the refresher, so a broken
                // machine does not throw every second.
                try {
                    topNow.setItem(STATUS_SLOT_INDEX, buildStatusItem(player, fresh, type, lastWriteMillis));
                    // Keep the fuel tile's buffer fill current, or clear it when it is not shown.
                    topNow.setItem(FUEL_SLOT_INDEX,
                            shouldRenderFuel(type) ? buildFuelItem(player, fresh, type) : null);
                } catch (RuntimeException ex) {
                    cancelRefresher(player.getUniqueId());
                }
            });
        });
    }

    /** Build the fuel tile ItemStack — kept in lock-step with {@link #renderFuel}. */
    @NotNull
    private ItemStack buildFuelItem(
            @NotNull final Player player,
            @NotNull final Machine m,
            final MachineType type
    ) {
        final int fuelTypes = type != null ? type.fabricator().fuelTypes().size() : 0;
        final int bufferCap = type != null ? type.fabricator().fuelBufferCapacity() : 0;
        // An unknown type counts as fuel-enabled, matching the fabricator-style rendering used for
        // null types.
        final boolean enabled = type == null || type.fabricator().fuelEnabled();
        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final Object bufferRaw = state.get("_fuel");
        // A missing, non-numeric or negative _fuel value reads as 0.
        final int bufferNow = bufferRaw instanceof Number n ? Math.max(0, n.intValue()) : 0;
        // The fill is rounded to the nearest percent and is 0 when the capacity is not positive.
        // Example: 37 of 64 gives 58. It is not capped, so an overfull buffer can show more than
        // 100.
        final int pct = bufferCap > 0 ? (int) Math.round((bufferNow * 100.0) / bufferCap) : 0;
        return createItem(
                enabled ? Material.BLAST_FURNACE : Material.FURNACE,
                i18n("fuel.name", player).build().component(),
                i18n("fuel.lore", player)
                        .withPlaceholders(Map.of(
                                "enabled", enabled ? "yes" : "no",
                                "types", String.valueOf(fuelTypes),
                                "buffer_now", String.valueOf(bufferNow),
                                "buffer_cap", String.valueOf(bufferCap),
                                "buffer_pct", String.valueOf(pct),
                                "buffer", String.valueOf(bufferCap)))
                        .build().children());
    }

    /**
     * Size of the 5-row × 9-col chest layout this view declares.
     */
    private static int layoutSize() {
        return 5 * 9;
    }

    /**
     * True when the fuel tile should be rendered. Fabricators (and unknown
     * types) always show it; an {@code xp_absorber} shows it only when fuel is
     * enabled for its type; other runtimes never do.
     */
    private static boolean shouldRenderFuel(final MachineType type) {
        // A null type counts as a fabricator here too, matching onRender.
        if (type == null || "fabricator".equalsIgnoreCase(type.runtime())) return true;
        return "xp_absorber".equalsIgnoreCase(type.runtime()) && type.fabricator().fuelEnabled();
    }

    /** Cancel and remove the refresher for {@code viewer}, if any. Idempotent. */
    private static void cancelRefresher(@NotNull final UUID viewer) {
        // Removing the entry before cancelling makes repeated calls no-ops. A failure during
        // cancel is swallowed so the entry still stays removed.
        final var existing = REFRESHERS.remove(viewer);
        if (existing != null) {
            try {
                existing.cancel();
            } catch (final RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final var m = machine.get(render);
        final var quests = plugin.get(render);
        // A type that is not in the registry stays null. Null types are drawn as fabricators
        // below.
        final var type = quests.machineRegistry().get(m.getMachineType()).orElse(null);

        // Paint nothing for viewers who may not interact with this machine;
        // click handlers re-check access at click time.
        if (!MachineAccessPolicy.canInteract(player, m, type)) {
            return;
        }

        renderIcon(render, player, m, type);
        renderStatus(render, player, m, type);
        renderTrust(render, player, m, quests, type);
        renderDismantle(render, player, m, quests);
        renderFootprintTile(render, player, m, type);
        renderRuntimeAction(render, player, m, quests, type);
        // A null type takes the fabricator branch, so unknown machines still get the recipe,
        // upgrade, storage and fuel tiles.
        if (type == null || "fabricator".equalsIgnoreCase(type.runtime())) {
            renderRecipes(render, player, m, quests, type);
            renderUpgrades(render, player, m, quests, type);
            renderStorage(render, player, m, quests, type);
            renderFuel(render, player, m, type);
        } else if ("xp_absorber".equalsIgnoreCase(type.runtime())) {
            // Absorbers only show the fuel tile, and only when fuel is enabled.
            if (shouldRenderFuel(type)) renderFuel(render, player, m, type);
        } else if ("item_collector".equalsIgnoreCase(type.runtime())) {
            renderStorage(render, player, m, quests, type);
            renderCollectorRadius(render, player, m, quests, type);
            renderCollectorBlacklist(render, player, m, quests, type);
        }
    }

    /**
     * Blacklist editor slot ('B') for item collectors. The lore shows the
     * player and server blacklist sizes; clicking opens
     * {@link MachineCollectorBlacklistView} after an access check.
     */
    private void renderCollectorBlacklist(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        if (type == null) return;
        if (!"item_collector".equalsIgnoreCase(type.runtime())) return;

        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final int playerCount = ItemCollectorRoutine.playerBlacklist(state).size();
        final int serverCount = ItemCollectorRoutine.parseBlacklist(type).size();

        render.layoutSlot('B', createItem(
                Material.BARRIER,
                i18n("collector_blacklist.name", player)
                        .withPlaceholder("count", String.valueOf(playerCount))
                        .build().component(),
                i18n("collector_blacklist.lore", player)
                        .withPlaceholders(Map.of(
                                "player_count", String.valueOf(playerCount),
                                "server_count", String.valueOf(serverCount)))
                        .build().children()
        )).onClick(click -> {
            if (!authorize(click.getPlayer(), m, type)) return;
            click.openForPlayer(MachineCollectorBlacklistView.class,
                    Map.of("plugin", quests, "machine", m));
        });
    }

    /**
     * Footprint tile ('P'). Shows how many blocks the machine type requires and
     * opens {@link MachineFootprintView} on click. Only drawn when the type
     * declares required blocks.
     */
    private void renderFootprintTile(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine machine,
            final MachineType type
    ) {
        // The tile is left out for unknown types and for types with no required blocks. Its count
        // is the total number of positions across all block specs.
        if (type == null || type.requiredBlocks().isEmpty()) return;
        render.layoutSlot('P', createItem(
                Material.SCAFFOLDING,
                i18n("footprint.name", player).build().component(),
                i18n("footprint.lore", player)
                        .withPlaceholder("blocks", String.valueOf(
                                type.requiredBlocks().stream().mapToInt(b -> b.positions().size()).sum()))
                        .build().children()
        )).onClick(click -> click.openForPlayer(
                com.calvelin.quests.view.MachineFootprintView.class,
                Map.of("plugin", plugin.get(click), "machine", machine, "type", type)));
    }

    /**
     * Collector radius editor slot ('Y'). Only rendered for item collectors
     * whose {@code mode} property is {@code radius}; clicking opens
     * {@link MachineCollectorRadiusInputView} after an access check.
     */
    private void renderCollectorRadius(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        if (type == null) return;
        if (!"item_collector".equalsIgnoreCase(type.runtime())) return;
        // The mode defaults to "chunk" when the property is missing. Only "radius", in any letter
        // case, shows this tile.
        final String mode = String.valueOf(type.properties().getOrDefault("mode", "chunk"));
        if (!"radius".equalsIgnoreCase(mode)) return;

        // A type without max-radius shows 16 as the maximum.
        final int maxRadius = type.getInt("max-radius", 16);
        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final int currentRadius = ItemCollectorRoutine.effectiveRadius(state, type);
        final int blacklistSize = ItemCollectorRoutine.parseBlacklist(type).size();

        render.layoutSlot('Y', createItem(
                Material.SPYGLASS,
                i18n("collector_radius.name", player)
                        .withPlaceholder("radius", String.valueOf(currentRadius))
                        .build().component(),
                i18n("collector_radius.lore", player)
                        .withPlaceholders(Map.of(
                                "radius", String.valueOf(currentRadius),
                                "max", String.valueOf(maxRadius),
                                "blacklist_size", String.valueOf(blacklistSize)))
                        .build().children()
        )).onClick(click -> {
            if (!authorize(click.getPlayer(), m, type)) return;
            click.openForPlayer(MachineCollectorRadiusInputView.class,
                    Map.of("plugin", quests, "machine", m, "type", type));
        });
    }

    /**
     * Runtime-action slot ('X'). Only drawn for {@code xp_absorber} machines:
     * a drain button that shows {@link XpAbsorberRoutine#readBuffer(Map)} and,
     * on click, drains the buffer and grants the amount to the clicking
     * player via {@link Player#giveExp(int)}.
     */
    private void renderRuntimeAction(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        if (type == null) return;
        if (!"xp_absorber".equalsIgnoreCase(type.runtime())) return;

        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final int buffered = XpAbsorberRoutine.readBuffer(state);
        // 'X' slot in row 4, col 1.
        render.layoutSlot('X', createItem(
                Material.EXPERIENCE_BOTTLE,
                i18n("xp_drain.name", player)
                        .withPlaceholder("amount", String.valueOf(buffered))
                        .build().component(),
                i18n("xp_drain.lore", player)
                        .withPlaceholders(Map.of(
                                "amount", String.valueOf(buffered),
                                "cap", String.valueOf(type.getInt("buffer-cap", 100_000))))
                        .build().children()
        )).onClick(click -> {
            if (!authorize(click.getPlayer(), m, type)) return;
            // A null id is treated as 0, and any non-positive id stops here, so an unsaved machine
            // is never drained.
            final long machineId = m.getId() != null ? m.getId() : 0L;
            if (machineId <= 0L) return;
            // In-flight guard: a second click before the first drain completes
            // would schedule an overlapping applyAsync write. The first click
            // wins; later ones are ignored until its callback removes the id.
            if (!XP_DRAINS_IN_FLIGHT.add(machineId)) return;
            final java.util.concurrent.atomic.AtomicInteger drained = new java.util.concurrent.atomic.AtomicInteger();
            // The drained amount is written inside the apply callback and read later in
            // thenAccept, so it is held in an atomic holder.
            quests.machineService().applyAsync(machineId, fresh -> {
                drained.set(XpAbsorberRoutine.drain(fresh));
            }).thenAccept(saved -> {
                // The id is released whether or not the save worked. The exceptionally branch
                // releases it on failure, so the machine is never left locked.
                XP_DRAINS_IN_FLIGHT.remove(machineId);
                // XP is granted only after the drain was saved, so a failed write never hands out
                // experience.
                if (!saved) return;
                PlatformScheduler.of(quests.getPlugin()).runSync(() -> {
                    // The player may have logged off while the save was running. In that case no
                    // XP is granted.
                    if (!player.isOnline()) return;
                    final int amount = drained.get();
                    // Draining an empty buffer sends the "empty" message instead of granting zero
                    // XP.
                    if (amount <= 0) {
                        R18nManager.getInstance().msg("machine_controller_ui.xp_drain.empty").prefix().send(player);
                        return;
                    }
                    player.giveExp(amount);
                    R18nManager.getInstance().msg("machine_controller_ui.xp_drain.drained").prefix().with("amount", String.valueOf(amount)).send(player);
                    // Re-open to refresh the buffer gauge.
                    quests.machineService().findByIdAsync(machineId).thenAccept(opt -> opt.ifPresent(refreshed ->
                            PlatformScheduler.of(quests.getPlugin()).runSync(() -> {
                                if (!player.isOnline()) return;
                                click.openForPlayer(MachineControllerView.class,
                                        Map.of("plugin", quests, "machine", refreshed));
                            })));
                });
            }).exceptionally(ex -> {
                XP_DRAINS_IN_FLIGHT.remove(machineId);
                quests.logger().error("machine XP drain failed: {}", ex.getMessage());
                return null;
            });
        });
    }

    private void renderIcon(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            final MachineType type
    ) {
        // A null type shows a beacon. An unknown material name also falls back to a beacon through
        // parseMaterial.
        final Material icon = type != null ? parseMaterial(type.iconMaterial()) : Material.BEACON;
        final String displayName = type != null ? type.displayName() : m.getMachineType();
        // Count input, output and fuel positions of the footprint for the lore.
        int inputs = 0;
        int outputs = 0;
        int fuel = 0;
        if (type != null) {
            for (final var spec : type.requiredBlocks()) {
                if (spec.isInput()) inputs += spec.positions().size();
                if (spec.isOutput()) outputs += spec.positions().size();
                if (spec.isFuel()) fuel += spec.positions().size();
            }
        }
        // 'I' slot in row 1, col 1.
        render.layoutSlot('I', createItem(icon,
                i18n("icon.name", player)
                        .withPlaceholder("display_name", displayName).build().component(),
                i18n("icon.lore", player)
                        .withPlaceholders(Map.ofEntries(
                                Map.entry("identifier", m.getMachineType()),
                                Map.entry("owner", nameOf(m.getOwnerUuid())),
                                Map.entry("facing", m.getFacing()),
                                Map.entry("world", m.getWorld()),
                                Map.entry("x", String.valueOf(m.getX())),
                                Map.entry("y", String.valueOf(m.getY())),
                                Map.entry("z", String.valueOf(m.getZ())),
                                Map.entry("core_block", type != null
                                        ? (type.coreBlock().isBlank() ? type.iconMaterial() : type.coreBlock())
                                        : "?"),
                                Map.entry("inputs", String.valueOf(inputs)),
                                Map.entry("outputs", String.valueOf(outputs)),
                                Map.entry("fuel_hoppers", String.valueOf(fuel))))
                        .build().children()));
    }

    private void renderStatus(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            final MachineType type
    ) {
        // An unsaved machine is looked up with id 0 and passes the snapshot itself.
        final long lastWriteMillis = plugin.get(render).machineService().lastWriteMillis(
                m.getId() != null ? m.getId() : 0L, m);
        render.layoutSlot('S', buildStatusItem(player, m, type, lastWriteMillis));
    }

    /**
     * Build the status tile ItemStack from the {@link Machine} snapshot plus the
     * {@code lastWriteMillis} hint. Separate from {@link #renderStatus} so the
     * refresher can re-stamp only this slot.
     */
    @NotNull
    private ItemStack buildStatusItem(
            @NotNull final Player player,
            @NotNull final Machine m,
            final MachineType type,
            final long lastWriteMillis
    ) {
        // Per-runtime status tile: absorbers and collectors have their own;
        // everything else gets the fabricator status below.
        if (type != null && "xp_absorber".equalsIgnoreCase(type.runtime())) {
            return buildAbsorberStatus(player, m, type);
        }
        if (type != null && "item_collector".equalsIgnoreCase(type.runtime())) {
            return buildCollectorStatus(player, m, type);
        }
        final int recipes = type != null ? type.fabricator().recipes().size() : 0;
        final int upgrades = type != null ? type.fabricator().upgrades().size() : 0;
        final int inputs = type != null ? type.fabricator().inputSlots() : 0;
        final int outputs = type != null ? type.fabricator().outputSlots() : 0;
        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final String upgradeSummary = MachineUpgradeCodec.summary(state);
        // Active recipe + ETA: look up the active recipe's display name and
        // craft ticks, then derive a 0-100 progress value from the time since
        // {@code _last_craft} (or the last write when that is missing).
        final String activeRecipeId = MachineUpgradeCodec.activeRecipe(state);
        // The type's base craft time is the default, and an active recipe found on the type
        // overrides it. With no type, 100 ticks (5 s) is used.
        int recipeCraftTicks = type != null ? type.fabricator().baseCraftTicks() : 100;
        final String activeRecipe;
        // A blank active recipe id means no recipe is selected. The label then depends only on
        // whether a custom recipe is stored.
        if (activeRecipeId.isBlank()) {
            activeRecipe = com.calvelin.quests.machine.CustomRecipeCodec.has(state)
                    ? "<gradient:#86efac:#16a34a>Custom Recipe</gradient>"
                    : "<gray>none selected</gray>";
        } else if (type != null) {
            final var recipeOpt = type.fabricator().recipe(activeRecipeId);
            activeRecipe = recipeOpt
                    .map(com.calvelin.quests.machine.MachineType.Recipe::displayName)
                    .orElse(activeRecipeId);
            if (recipeOpt.isPresent()) recipeCraftTicks = recipeOpt.get().craftTicks();
        } else {
            activeRecipe = activeRecipeId;
        }
        final Object lastCraftRaw = state.get("_last_craft");
        // When _last_craft is missing or not a number, the last write time stands in for it. If
        // that is also 0, the tile shows idle with 0% progress.
        final long lastCraftMillis = lastCraftRaw instanceof Number n ? n.longValue() : lastWriteMillis;
        // One server tick is 50 ms. Without the 50 ms floor, a recipe with 0 craft ticks would
        // make craftMs zero and the division below would throw.
        final long craftMs = Math.max(50L, recipeCraftTicks * 50L); // ticks → ms
        // A zero start time means no craft has run yet. A clock that runs backwards is clamped to
        // 0 so the percentage never goes negative.
        final long sinceMs = lastCraftMillis > 0L
                ? Math.max(0L, System.currentTimeMillis() - lastCraftMillis)
                : 0L;
        // Progress is capped at 100 and craftMs is at least 50, so a zero or negative craftTicks
        // never divides by zero. Example: 100 ticks gives 5000 ms; 2500 ms since the last craft
        // gives 50%.
        final int pct = (int) Math.min(100L, (sinceMs * 100L) / craftMs);
        final long etaMs = Math.max(0L, craftMs - sinceMs);
        final String progressBar = renderProgressBar(pct);
        // The ETA is rounded down to whole seconds but never shows below 1s while time remains.
        // For example, 400 ms left shows "~1s".
        final String etaLabel = etaMs <= 0L
                ? "<gradient:#86efac:#16a34a>ready</gradient>"
                : "<gray>~" + Math.max(1L, etaMs / 1000L) + "s</gray>";
        // Ready requires a recorded craft time and full progress. Working requires only a recorded
        // time. With neither, the machine counts as idle.
        final String stateLabel = lastCraftMillis > 0L && pct >= 100
                ? "<gradient:#86efac:#16a34a>▸ ready to craft</gradient>"
                : lastCraftMillis > 0L
                        ? "<gradient:#fde047:#f59e0b>▸ working</gradient>"
                        : "<gradient:#93c5fd:#2563eb>○ idle</gradient>";
        return createItem(
                Material.COMPARATOR,
                i18n("status.name", player)
                        .withPlaceholder("state", stateLabel).build().component(),
                i18n("status.lore", player)
                        .withPlaceholders(Map.ofEntries(
                                Map.entry("state", stateLabel),
                                Map.entry("recipes", String.valueOf(recipes)),
                                Map.entry("upgrades", String.valueOf(upgrades)),
                                Map.entry("inputs", String.valueOf(inputs)),
                                Map.entry("outputs", String.valueOf(outputs)),
                                Map.entry("active_recipe", activeRecipe),
                                Map.entry("upgrade_summary", upgradeSummary),
                                Map.entry("progress", progressBar),
                                Map.entry("progress_pct", String.valueOf(pct)),
                                Map.entry("eta", etaLabel)))
                        .build().children());
    }

    /**
     * Status tile for {@code xp_absorber} machines. The state label is "buffer
     * full" at capacity, "out of fuel" when fuel is required but short,
     * "absorbing" when {@code _xp_last_absorb} is within the last 3 s, and
     * "idle" otherwise. Includes a 20-cell bar driven by buffer fill.
     */
    @NotNull
    private ItemStack buildAbsorberStatus(
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final MachineType type
    ) {
        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final int buffer = XpAbsorberRoutine.readBuffer(state);
        final int bufferCap = Math.max(1, type.getInt("buffer-cap", 100_000));
        // The buffer cap is clamped to at least 1, so this division is always safe. Example:
        // 25,000 of 100,000 gives 25%.
        final int bufferPct = (int) Math.min(100L, (buffer * 100L) / bufferCap);

        final boolean fuelEnabled = type.fabricator().fuelEnabled();
        final int fuelNow = XpAbsorberRoutine.readFuelBuffer(state);
        final int fuelCap = type.fabricator().fuelBufferCapacity();
        // A non-positive fuel capacity shows 0% instead of dividing by zero. The percentage never
        // goes above 100.
        final int fuelPct = fuelCap > 0 ? (int) Math.min(100L, (fuelNow * 100L) / fuelCap) : 0;
        final int costPerPoint = Math.max(0, type.getInt("xp-fuel-cost-per-point", 0));
        final int drainRate = Math.max(0, type.getInt("xp-drain-rate-per-tick", 0));
        final int radius = Math.max(1, type.getInt("radius", 8));
        final long lifetime = state.get("_xp_lifetime") instanceof Number n
                ? n.longValue() : 0L;
        final long lastAbsorb = state.get("_xp_last_absorb") instanceof Number n
                ? n.longValue() : 0L;
        // Absorption within the last 3,000 ms counts as active. A zero timestamp means the machine
        // has never absorbed.
        final boolean recentlyActive = lastAbsorb > 0L
                && System.currentTimeMillis() - lastAbsorb < 3_000L;
        // The machine is starved only when fuel is enabled and costs something per point, and the
        // fuel on hand is less than one point's cost.
        final boolean fuelStarved = fuelEnabled && costPerPoint > 0 && fuelNow < costPerPoint;
        final String stateLabel;
        // The order of these checks sets priority: a full buffer hides starvation, and starvation
        // hides recent activity.
        if (buffer >= bufferCap) {
            stateLabel = "<gradient:#fde047:#f59e0b>▸ buffer full</gradient>";
        } else if (fuelStarved) {
            stateLabel = "<gradient:#fca5a5:#dc2626>○ out of fuel</gradient>";
        } else if (recentlyActive) {
            stateLabel = "<gradient:#86efac:#22c55e>▸ absorbing</gradient>";
        } else {
            stateLabel = "<gradient:#93c5fd:#2563eb>○ idle</gradient>";
        }
        // Number of drain-pad positions in the footprint.
        int drainPads = 0;
        for (final var spec : type.requiredBlocks()) {
            if (spec.isDrainPad()) drainPads += spec.positions().size();
        }
        return createItem(
                Material.EXPERIENCE_BOTTLE,
                i18n("status_absorber.name", player).withPlaceholder("state", stateLabel).build().component(),
                i18n("status_absorber.lore", player)
                        .withPlaceholders(Map.ofEntries(
                                Map.entry("state", stateLabel),
                                Map.entry("buffer_now", String.valueOf(buffer)),
                                Map.entry("buffer_cap", String.valueOf(bufferCap)),
                                Map.entry("buffer_pct", String.valueOf(bufferPct)),
                                Map.entry("buffer_bar", renderProgressBar(bufferPct)),
                                Map.entry("fuel_enabled", fuelEnabled ? "yes" : "no"),
                                Map.entry("fuel_now", String.valueOf(fuelNow)),
                                Map.entry("fuel_cap", String.valueOf(fuelCap)),
                                Map.entry("fuel_pct", String.valueOf(fuelPct)),
                                Map.entry("cost_per_point", String.valueOf(costPerPoint)),
                                Map.entry("drain_rate", String.valueOf(drainRate)),
                                Map.entry("drain_pads", String.valueOf(drainPads)),
                                Map.entry("radius", String.valueOf(radius)),
                                Map.entry("lifetime", String.valueOf(lifetime))))
                        .build().children());
    }

    /**
     * Status tile for item collectors. Shows the mode, the active radius (radius
     * mode only), lifetime items collected and both blacklist sizes.
     */
    @NotNull
    private ItemStack buildCollectorStatus(
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final MachineType type
    ) {
        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final boolean radiusMode = "radius".equalsIgnoreCase(
                String.valueOf(type.properties().getOrDefault("mode", "chunk")));
        // -1 marks "no radius" in chunk mode. The lore then shows a dash instead of this value.
        final int radius = radiusMode ? ItemCollectorRoutine.effectiveRadius(state, type) : -1;
        final long lifetime = state.get("_items_collected") instanceof Number n
                ? n.longValue() : 0L;
        final int blacklistServer = ItemCollectorRoutine.parseBlacklist(type).size();
        final int blacklistPlayer = ItemCollectorRoutine.playerBlacklist(state).size();
        return createItem(
                Material.HOPPER,
                i18n("status_collector.name", player).build().component(),
                i18n("status_collector.lore", player)
                        .withPlaceholders(Map.of(
                                "mode", radiusMode ? "radius" : "chunk",
                                "radius", radiusMode ? String.valueOf(radius) : "—",
                                "lifetime", String.valueOf(lifetime),
                                "blacklist_server", String.valueOf(blacklistServer),
                                "blacklist_player", String.valueOf(blacklistPlayer)))
                        .build().children());
    }

    /**
     * 20-cell MiniMessage-formatted progress bar. Filled cells use {@code ▰},
     * empty cells {@code ▱}.
     */
    @NotNull
    private static String renderProgressBar(final int pct) {
        final int width = 20;
        // The width is clamped to 0-20, so values outside 0-100 still give exactly 20 cells.
        // Example: 50% fills 10 cells; 7% fills 1 cell, because of integer division.
        final int filled = Math.max(0, Math.min(width, (pct * width) / 100));
        final StringBuilder bar = new StringBuilder();
        bar.append("<gradient:#86efac:#fde047>");
        for (int i = 0; i < filled; i++) bar.append('▰');
        bar.append("</gradient><dark_gray>");
        for (int i = filled; i < width; i++) bar.append('▱');
        bar.append("</dark_gray>");
        return bar.toString();
    }

    private void renderRecipes(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        final int recipeCount = type != null ? type.fabricator().recipes().size() : 0;
        // 'R' slot — crafting table opening the recipe picker.
        render.layoutSlot('R', createItem(
                Material.CRAFTING_TABLE,
                i18n("recipes.name", player).build().component(),
                i18n("recipes.lore", player).withPlaceholder("count", String.valueOf(recipeCount)).build().children()
        )).onClick(click -> {
            // Tiles drawn for a null type have nothing to open, so clicking just closes the view.
            if (type == null) {
                click.closeForPlayer();
                return;
            }
            if (!authorize(click.getPlayer(), m, type)) return;
            click.openForPlayer(com.calvelin.quests.view.MachineRecipeView.class,
                    Map.of("plugin", quests, "machine", m));
        });
    }

    /**
     * F-tile: opens {@link com.calvelin.quests.view.MachineFuelView}.
     * The lore shows whether fuel is enabled, the allowed-types count and the
     * current fuel buffer fill.
     */
    private void renderFuel(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            final MachineType type
    ) {
        final int fuelTypes = type != null ? type.fabricator().fuelTypes().size() : 0;
        final int bufferCap = type != null ? type.fabricator().fuelBufferCapacity() : 0;
        final boolean enabled = type == null || type.fabricator().fuelEnabled();
        // Current buffer fill, read from the machine's upgrade data.
        final Map<String, Object> state = MachineUpgradeCodec.decode(m.getUpgradeData());
        final Object bufferRaw = state.get("_fuel");
        // A missing, non-numeric or negative _fuel value reads as 0, which must match
        // buildFuelItem.
        final int bufferNow = bufferRaw instanceof Number n ? Math.max(0, n.intValue()) : 0;
        // This uses the same rounding as buildFuelItem. The refresher overwrites this tile every
        // second, so the two must stay in step.
        final int pct = bufferCap > 0 ? (int) Math.round((bufferNow * 100.0) / bufferCap) : 0;
        render.layoutSlot('F', createItem(
                enabled ? Material.BLAST_FURNACE : Material.FURNACE,
                i18n("fuel.name", player).build().component(),
                i18n("fuel.lore", player)
                        .withPlaceholders(Map.of(
                                "enabled", enabled ? "yes" : "no",
                                "types", String.valueOf(fuelTypes),
                                "buffer_now", String.valueOf(bufferNow),
                                "buffer_cap", String.valueOf(bufferCap),
                                "buffer_pct", String.valueOf(pct),
                                "buffer", String.valueOf(bufferCap)))
                        .build().children()
        )).onClick(click -> {
            if (type == null) {
                click.closeForPlayer();
                return;
            }
            if (!authorize(click.getPlayer(), m, type)) return;
            click.openForPlayer(com.calvelin.quests.view.MachineFuelView.class,
                    Map.of("plugin", plugin.get(click), "machine", m));
        });
    }

    private void renderUpgrades(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        final int upgradeCount = type != null ? type.fabricator().upgrades().size() : 0;
        // 'U' slot — anvil opening the upgrade picker.
        render.layoutSlot('U', createItem(
                Material.ANVIL,
                i18n("upgrades.name", player).build().component(),
                i18n("upgrades.lore", player).withPlaceholder("count", String.valueOf(upgradeCount)).build().children()
        )).onClick(click -> {
            if (type == null) {
                click.closeForPlayer();
                return;
            }
            if (!authorize(click.getPlayer(), m, type)) return;
            click.openForPlayer(com.calvelin.quests.view.MachineUpgradeView.class,
                    Map.of("plugin", quests, "machine", m));
        });
    }

    /**
     * Trust tile ({@code T}). Always painted; clicking opens
     * {@link com.calvelin.quests.view.MachineTrustView} only for players
     * who pass {@link MachineAccessPolicy#canManage}, others get the
     * no-permission message.
     */
    private void renderTrust(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        final int slots = type != null ? type.fabricator().trustSlots() : 0;
        render.layoutSlot('T', createItem(
                Material.PLAYER_HEAD,
                i18n("trust.name", player).build().component(),
                i18n("trust.lore", player).withPlaceholder("slots", String.valueOf(slots)).build().children()
        )).onClick(click -> {
            // Trust uses canManage, not canInteract, so players who may only interact cannot edit
            // trust.
            if (!MachineAccessPolicy.canManage(click.getPlayer(), m)) {
                R18nManager.getInstance().msg("error.no-permission").prefix().send(click.getPlayer());
                return;
            }
            click.openForPlayer(com.calvelin.quests.view.MachineTrustView.class,
                    Map.of("plugin", quests, "machine", m));
        });
    }

    private void renderStorage(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests,
            final MachineType type
    ) {
        // 'G' slot — closes this view and opens the machine's storage inventory.
        render.layoutSlot('G', createItem(
                Material.CHEST,
                i18n("storage.name", player).build().component(),
                i18n("storage.lore", player).build().children()
        )).onClick(click -> {
            if (type == null) {
                click.closeForPlayer();
                return;
            }
            if (!authorize(click.getPlayer(), m, type)) return;
            // The view is closed first. The storage inventory is then opened on the next tick so
            // the two inventory changes do not overlap.
            click.closeForPlayer();
            // Hop to next tick — closeForPlayer() queues; opening a Bukkit
            // inventory inside the same tick stacks two transitions.
            quests.getPlugin().getServer().getScheduler().runTask(quests.getPlugin(),
                    () -> com.calvelin.quests.machine.MachineStorageInventory.open(player, m, type, quests));
        });
    }

    private void renderDismantle(
            @NotNull final RenderContext render,
            @NotNull final Player player,
            @NotNull final Machine m,
            @NotNull final RDQ quests
    ) {
        // Only viewers who may manage the machine see the dismantle button;
        // the click handler checks again.
        if (!MachineAccessPolicy.canManage(player, m)) {
            return;
        }
        render.layoutSlot('D', createItem(
                Material.TNT,
                i18n("dismantle.name", player).build().component(),
                i18n("dismantle.lore", player).build().children()
        )).onClick(click -> {
            if (!MachineAccessPolicy.canManage(click.getPlayer(), m)) {
                R18nManager.getInstance().msg("error.no-permission").prefix().send(click.getPlayer());
                return;
            }
            click.closeForPlayer();
            // Remove the machine record asynchronously, then, only when this click removed it, do
            // the Bukkit block and drop work on the main thread with the row as it was deleted.
            quests.machineService().dismantleAsync(m).thenAccept(removed -> removed.ifPresent(row ->
            quests.getPlugin().getServer().getScheduler().runTask(quests.getPlugin(), () -> {
                final World world = Bukkit.getWorld(m.getWorld());
                // If the machine's world is not loaded, the block is left in place and nothing
                // drops.
                if (world == null) return;
                final org.bukkit.block.Block block = world.getBlockAt(m.getX(), m.getY(), m.getZ());
                block.setType(Material.AIR);
                // Drop a fresh machine item so the player can re-place it elsewhere.
                final var type = quests.machineRegistry().get(m.getMachineType()).orElse(null);
                final org.bukkit.Location dropAt =
                        new org.bukkit.Location(world, m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5);
                // A fresh machine item is dropped only for a registered type. Stored contents are
                // dropped either way.
                if (type != null) {
                    world.dropItemNaturally(dropAt,
                            com.calvelin.quests.machine.MachineItem.createFor(quests.getPlugin(), type));
                }
                // Drop the stored contents as well.
                if (row.getStorageData() != null && !row.getStorageData().isBlank()) {
                    try {
                        final var items = com.calvelin.quests.machine.MachineStorageCodec.decode(
                                row.getStorageData(), 0);
                        for (final org.bukkit.inventory.ItemStack stack : items) {
                            // Empty, air or zero-count slots are skipped. Each stack is cloned
                            // before it is dropped.
                            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) continue;
                            world.dropItemNaturally(dropAt, stack.clone());
                        }
                    } catch (final RuntimeException ignored) {
                    }
                }
            })));
        });
    }

    // --- helpers --------------------------------------------------------------------------------

    /**
     * Click-time access check via {@link MachineAccessPolicy#canInteract}.
     * Returns {@code true} when allowed; otherwise sends the standard
     * no-permission message and returns {@code false}.
     */
    private static boolean authorize(
            @NotNull final Player player,
            @NotNull final Machine machine,
            final MachineType type
    ) {
        if (MachineAccessPolicy.canInteract(player, machine, type)) return true;
        R18nManager.getInstance().msg("error.no-permission").prefix().send(player);
        return false;
    }

    @NotNull
    private static Material parseMaterial(@NotNull final String key) {
        try {
            // Matching ignores letter case and surrounding spaces. Any name that is not a material
            // becomes a beacon.
            return Material.valueOf(key.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return Material.BEACON;
        }
    }

    @NotNull
    private static String nameOf(@NotNull final UUID uuid) {
        try {
            final OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
            // An owner who has never joined has no name, so the UUID text is shown instead.
            return off.getName() != null ? off.getName() : uuid.toString();
        } catch (final RuntimeException ex) {
            return uuid.toString();
        }
    }

    // Machine ids with an XP drain currently in progress; guards against
    // overlapping drains from repeated clicks.
    private static final java.util.Set<Long> XP_DRAINS_IN_FLIGHT =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
}
