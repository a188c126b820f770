/*
 * Shows the collector's effective radius for the machine type passed in as the "type" initial
 * data, with four step buttons around it. Each click recomputes the radius from the fresh row's
 * state rather than the rendered one, adds the step, hands the sum to storeRadius, and then the
 * screen reopens with the saved row.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.machine.ItemCollectorRoutine;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.state.State;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Collector radius screen: shows the radius; buttons change it by -5, -1, +1 or +5, clamped to the type's range. */
public class MachineCollectorRadiusInputView extends MachineSubView {

    /**
     * Maps layout characters to signed steps; Map.of has no fixed iteration order, which affects
     * only the order the slots are registered, not where they appear.
     */
    private static final Map<Character, Integer> STEPS = Map.of('a', -5, 'b', -1, 'c', 1, 'd', 5);

    private final State<MachineType> collectorType = initialState("type");

    @Override
    protected String translationKey() {
        return "machine_collector_radius_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"         ", "  abRcd  ", "         "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final MachineType type = collectorType.get(render);
        // Read from the rendered snapshot for display only; clicks do not reuse this value.
        final int radius = ItemCollectorRoutine.effectiveRadius(state(render), type);
        render.layoutSlot('R', tile(Material.SPYGLASS, "radius", player,
                Map.of("radius", radius, "max", type.getInt("max-radius", 16))));
        // A step of 5 is labelled "+5" and a step of -1 "-1", because String.valueOf already
        // carries the minus sign.
        STEPS.forEach((slot, step) -> render.layoutSlot(slot, tile(Material.PAPER, "step", player,
                        Map.of("step", step > 0 ? "+" + step : String.valueOf(step))))
                .onClick(click -> updateState(click, state -> ItemCollectorRoutine.storeRadius(state, type,
                        ItemCollectorRoutine.effectiveRadius(state, type) + step))));
    }
}
