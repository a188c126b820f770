package com.calvelin.quests.view;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.quests.machine.MachineUpgradeCodec;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.IFContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.state.State;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.view.BaseView;

import de.selrelin.jextranslate.R18nManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the machine controller's sub-screens: reads {@code plugin} and {@code machine} from the initial
 * data, saves changes onto the fresh row and reopens the screen with the saved row.
 */
abstract class MachineSubView extends BaseView {

    /** Plug-in services. */
    protected final State<RDQ> plugin = initialState("plugin");

    /** Machine snapshot the screen was opened with. */
    protected final State<Machine> machine = initialState("machine");

    /** The machine's configured type, or {@code null}. */
    protected final @Nullable MachineType type(@NotNull final IFContext context) {
        // Returns null for a type missing from the registry, so every caller has to handle null.
        return plugin.get(context).machineRegistry().get(machine.get(context).getMachineType()).orElse(null);
    }

    /** The machine's decoded upgrade state. */
    protected final @NotNull Map<String, Object> state(@NotNull final IFContext context) {
        // Decoded from the snapshot, which may be older than the stored row. Changes must go
        // through updateState.
        return MachineUpgradeCodec.decode(machine.get(context).getUpgradeData());
    }

    /** An item named and described by {@code <key>.name} / {@code <key>.lore} with {@code placeholders}. */
    protected final @NotNull ItemStack tile(@NotNull final Material material, @NotNull final String key,
                                            @NotNull final Player player, @NotNull final Map<String, ?> placeholders) {
        // The name is the single component of "<key>.name"; the lore lines are the children of
        // "<key>.lore". Both use the same placeholders.
        return createItem(material, i18n(key + ".name", player).withPlaceholders(placeholders).build().component(),
                i18n(key + ".lore", player).withPlaceholders(placeholders).build().children());
    }

    /** Sends {@code <translationKey>.<key>} with {@code placeholders} to {@code player}. */
    protected final void tell(@NotNull final Player player, @NotNull final String key,
                              @NotNull final Map<String, ?> placeholders) {
        // The key is prefixed with the screen's translationKey, e.g. "machine_trust_ui.full".
        final var message = R18nManager.getInstance().msg(translationKey() + "." + key).prefix();
        placeholders.forEach(message::with);
        message.send(player);
    }

    /** The material named {@code name}, or {@code fallback}. */
    protected static @NotNull Material material(@NotNull final String name, @NotNull final Material fallback) {
        final Material material = Material.matchMaterial(name);
        // A null or air result falls back, so a tile never gets an air icon.
        return material == null || material.isAir() ? fallback : material;
    }

    /** Applies {@code mutation} to the fresh row's upgrade state, saves it and reopens this screen. */
    protected final @NotNull CompletableFuture<Void> updateState(@NotNull final IFContext click,
                                                                @NotNull final Consumer<Map<String, Object>> mutation) {
        // Decode, mutate and encode run on the row applyAsync loads, so changes others saved since
        // the render are kept.
        return update(click, fresh -> {
            final Map<String, Object> state = MachineUpgradeCodec.decode(fresh.getUpgradeData());
            mutation.accept(state);
            fresh.setUpgradeData(MachineUpgradeCodec.encode(state));
        });
    }

    /**
     * Applies {@code mutation} to the fresh row, saves it and reopens this screen with the saved row.
     *
     * @return completes once the screen was reopened, or the save failed
     */
    protected final @NotNull CompletableFuture<Void> update(@NotNull final IFContext click,
                                                           @NotNull final Consumer<Machine> mutation) {
        final RDQ quests = plugin.get(click);
        final Long id = machine.get(click).getId();
        final CompletableFuture<Void> reopened = new CompletableFuture<>();
        // An unsaved machine saves nothing, and the future completes at once.
        if (id == null) return CompletableFuture.completedFuture(null);
        final Player player = click.getPlayer();
        // The row is reloaded even when nothing was saved. A deleted row then comes back empty and
        // the screen is not reopened.
        quests.machineService().applyAsync(id, mutation)
                .thenCompose(saved -> quests.machineService().findByIdAsync(id))
                .thenAccept(fresh -> PlatformScheduler.of(quests.getPlugin()).runSync(() -> {
                    try {
                        // If the player left or the row is gone, nothing reopens, but the future
                        // still completes.
                        if (fresh.isEmpty() || !player.isOnline()) return;
                        // Other initial data such as "plugin" or "type" carries over. Only
                        // "machine" is replaced by the saved row.
                        final Map<String, Object> data = new HashMap<>(click.getInitialData());
                        data.put("machine", fresh.get());
                        click.openForPlayer(getClass(), data);
                    } finally {
                        // In finally, so waiters are released even if reopening throws.
                        reopened.complete(null);
                    }
                }))
                .exceptionally(failure -> {
                    // Only logged: the player gets no message and the screen stays as it was.
                    quests.logger().error("machine {} screen save failed: {}", id, failure.getMessage());
                    reopened.complete(null);
                    return null;
                });
        return reopened;
    }
}
