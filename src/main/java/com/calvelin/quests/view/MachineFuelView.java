/*
 * Shows the machine's fuel settings and current buffer, with no clicks. The type is looked up from
 * the registry for the machine's stored type name, and the screen stays empty when that type is
 * not configured.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.machine.MachineType;
import com.calvelin.quests.machine.XpAbsorberRoutine;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Read-only fuel screen: the fuel buffer and the fuel types the machine burns. */
public class MachineFuelView extends MachineSubView {

    @Override
    protected String translationKey() {
        return "machine_fuel_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"    B    ", "         ", "         "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final MachineType type = type(render);
        if (type == null) return;
        final MachineType.FabricatorLens fab = type.fabricator();
        // The icon switches to a blast furnace when fuel is enabled; the buffer level comes from
        // the row's decoded upgrade state, while capacity and consumption come from the type.
        render.layoutSlot('B', tile(fab.fuelEnabled() ? Material.BLAST_FURNACE : Material.FURNACE, "buffer", player,
                Map.of("enabled", fab.fuelEnabled() ? "yes" : "no",
                        "buffer_now", XpAbsorberRoutine.readFuelBuffer(state(render)),
                        "buffer_cap", fab.fuelBufferCapacity(),
                        "consumption", fab.fuelBaseConsumption())));
        final List<MachineType.FuelEntry> fuels = fab.fuelTypes();
        // Up to 18 fuel types fill slots 9 to 26; names that match no material, or match air, are
        // shown as coal.
        for (int i = 0; i < Math.min(18, fuels.size()); i++) {
            final MachineType.FuelEntry fuel = fuels.get(i);
            render.slot(9 + i, tile(material(fuel.material(), Material.COAL), "type", player,
                    Map.of("display", fuel.display(), "material", fuel.material(), "energy", fuel.energyValue())));
        }
    }
}
