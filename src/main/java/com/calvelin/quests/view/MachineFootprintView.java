/*
 * Shows a machine type's footprint, taken from the "type" initial data rather than looked up for
 * the machine. The 'V' tile summarises volume, core block and structure hint, and each required
 * block gets a tile listing its role, material and coordinates. No tile here is clickable, so
 * nothing is saved.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.machine.MachineType;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.state.State;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Read-only footprint screen: the machine's volume and its required blocks with role, material and positions. */
public class MachineFootprintView extends MachineSubView {

    private final State<MachineType> footprintType = initialState("type");

    @Override
    protected String translationKey() {
        return "machine_footprint_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"    V    ", "         ", "         "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final MachineType t = footprintType.get(render);
        render.layoutSlot('V', tile(Material.SCAFFOLDING, "volume", player,
                Map.of("volume", t.volume(), "core_block", t.coreBlock(), "hint", t.structureHint())));
        final List<MachineType.RequiredBlock> blocks = t.requiredBlocks();
        // At most 18 blocks, filling slots 9 to 26 (the two rows below the summary); further
        // entries are not shown.
        for (int i = 0; i < Math.min(18, blocks.size()); i++) {
            final MachineType.RequiredBlock block = blocks.get(i);
            // Unknown or air material names fall back to a barrier icon while the placeholder
            // still shows the configured name; positions join as "x,y,z" separated by spaces, so
            // two positions become e.g. "0,1,0 1,1,0".
            render.slot(9 + i, tile(material(block.material(), Material.BARRIER), "block", player,
                    Map.of("role", block.role(), "material", block.material(),
                            "positions", block.positions().stream().map(p -> p.x() + "," + p.y() + "," + p.z())
                                    .collect(Collectors.joining(" ")))));
        }
    }
}
