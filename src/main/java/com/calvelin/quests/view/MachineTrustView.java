/*
 * Edits who is trusted on a machine. Stored trusted UUIDs fill the top two rows, and a click
 * removes one; online players who are neither the owner nor already trusted fill the bottom three
 * rows, and a click adds one. Each edit goes through update, which reloads the row, applies the
 * change to a freshly decoded set, saves it and reopens the screen. The limit is the type's trust
 * slots, or zero when the type is unknown, which blocks every addition.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.machine.MachineTrustCodec;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Trust screen: the trusted players (up to the type's {@code trust-slots}) in the top rows, a click removes
 * one; online players not yet trusted below, a click adds one. Saved with {@link MachineTrustCodec#encode}.
 */
public class MachineTrustView extends MachineSubView {

    @Override
    protected String translationKey() {
        return "machine_trust_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"         ", "         ", "    I    ", "         ", "         ", "         "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final Machine m = machine.get(render);
        final MachineType type = type(render);
        final int slots = type != null ? type.fabricator().trustSlots() : 0;
        // Copied into a list so it can be indexed for slots; the contains checks below use this
        // rendered snapshot.
        final List<UUID> trusted = new ArrayList<>(MachineTrustCodec.decode(m.getTrustedUuids()));
        render.layoutSlot('I', tile(Material.PAPER, "info", player, Map.of("count", trusted.size(), "slots", slots)));
        // Only 18 trusted players fit in slots 0 to 17, while the 'I' tile still counts all of
        // them.
        for (int i = 0; i < Math.min(18, trusted.size()); i++) {
            final UUID uuid = trusted.get(i);
            render.slot(i, tile(Material.PLAYER_HEAD, "trusted", player, Map.of("player", nameOf(uuid))))
                    .onClick(click -> update(click, fresh -> {
                        final Set<UUID> set = MachineTrustCodec.decode(fresh.getTrustedUuids());
                        set.remove(uuid);
                        fresh.setTrustedUuids(MachineTrustCodec.encode(set));
                    }));
        }
        // getOnlinePlayers is typed with a wildcard, so the cast only narrows the stream's element
        // type to Player.
        final List<Player> candidates = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.getUniqueId().equals(m.getOwnerUuid()) && !trusted.contains(p.getUniqueId()))
                .map(Player.class::cast).toList();
        // Candidates fill slots 27 to 53, so at most 27 are shown.
        for (int i = 0; i < Math.min(27, candidates.size()); i++) {
            final UUID uuid = candidates.get(i).getUniqueId();
            render.slot(27 + i, tile(Material.PLAYER_HEAD, "candidate", player,
                    Map.of("player", candidates.get(i).getName()))).onClick(click -> {
                // Checked against the rendered count for a quick message: with 3 slots and 3
                // trusted, the click is refused without saving.
                if (trusted.size() >= slots) {
                    tell(click.getPlayer(), "full", Map.of("slots", slots));
                    return;
                }
                update(click, fresh -> {
                    final Set<UUID> set = MachineTrustCodec.decode(fresh.getTrustedUuids());
                    // Checked again on the fresh set, because others may have been added since the
                    // render; when the set is full the add is skipped, but the row is still saved
                    // and the screen reopened.
                    if (set.size() < slots) set.add(uuid);
                    fresh.setTrustedUuids(MachineTrustCodec.encode(set));
                });
            });
        }
    }

    private static @NotNull String nameOf(@NotNull final UUID uuid) {
        // A player never seen on this server can have no stored name, so the UUID text is shown
        // instead.
        final String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : uuid.toString();
    }
}
