/*
 * Renders the collector's player blacklist as clickable tiles plus an add button. Each click goes
 * through updateState, which decodes the fresh row's upgrade state, applies the change, saves it
 * and reopens this screen with the saved row, so the list is rebuilt from stored data after every
 * edit. Entries fill the three blank rows, and the add tile sits on 'A' in the fourth row.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.machine.ItemCollectorRoutine;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Collector blacklist screen: the player's blacklist, a click removes an entry; the add tile blacklists the
 * material in the clicking player's main hand.
 */
public class MachineCollectorBlacklistView extends MachineSubView {

    @Override
    protected String translationKey() {
        return "machine_collector_blacklist_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"         ", "         ", "         ", "    A    "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final List<Material> entries = List.copyOf(ItemCollectorRoutine.playerBlacklist(state(render)));
        // Capped at 27 because slots 0 to 26 are the three empty rows; with 30 entries only the
        // first 27 are shown.
        for (int i = 0; i < Math.min(27, entries.size()); i++) {
            final Material material = entries.get(i);
            render.slot(i, tile(material, "entry", player, Map.of("material", material.name())))
                    .onClick(click -> updateState(click,
                            state -> ItemCollectorRoutine.removeFromPlayerBlacklist(state, material)));
        }
        render.layoutSlot('A', tile(Material.HOPPER, "add", player, Map.of())).onClick(click -> {
            final ItemStack hand = click.getPlayer().getInventory().getItemInMainHand();
            // An empty hand gives no material to store, so the player is told and nothing is
            // saved.
            if (hand.isEmpty()) {
                tell(click.getPlayer(), "empty-hand", Map.of());
                return;
            }
            // Captured at click time, because the mutation may run later against the fresh row,
            // after the player's hand has changed.
            final Material material = hand.getType();
            updateState(click, state -> ItemCollectorRoutine.addToPlayerBlacklist(state, material));
        });
    }
}
