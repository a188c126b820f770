/*
 * Lists the type's fabricator recipes in the top two rows, each marked active, locked or
 * selectable by its translation key. Selecting an ungated recipe writes both the active id and a
 * grant into the fresh row's upgrade state through updateState, which saves the row and reopens
 * the screen. The custom tile instead takes the machine's GUI lock from the machine service,
 * closes this screen and opens the recipe builder on a later tick.
 */
package com.calvelin.quests.view;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.machine.MachineRecipeBuilderInventory;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.quests.machine.MachineUpgradeCodec;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Recipe choice: lists the type's recipes with the active one marked. A recipe without a required rank or
 * quest becomes active and granted on click; a gated one cannot be granted here. The custom tile locks the
 * machine for the GUI and opens the custom recipe builder.
 */
public class MachineRecipeView extends MachineSubView {

    @Override
    protected String translationKey() {
        return "machine_recipe_ui";
    }

    @Override
    protected String[] layout() {
        return new String[]{"         ", "         ", "    C    "};
    }

    @Override
    protected void onRender(@NotNull final RenderContext render, @NotNull final Player player) {
        final MachineType type = type(render);
        if (type == null) return;
        // Active recipe id from the snapshot the screen was rendered with; it only decides which
        // tile gets the "active" key.
        final String active = MachineUpgradeCodec.activeRecipe(state(render));
        final List<MachineType.Recipe> recipes = type.fabricator().recipes();
        // Capped at 18 recipes in slots 0 to 17, which leaves the third row for the custom tile.
        for (int i = 0; i < Math.min(18, recipes.size()); i++) {
            final MachineType.Recipe recipe = recipes.get(i);
            // Active takes precedence, so a gated recipe that is already active still shows as
            // active; its gate is still checked on click.
            final String key = recipe.identifier().equals(active) ? "active"
                    : recipe.hasRequirement() ? "locked" : "recipe";
            render.slot(i, tile(material(recipe.icon(), Material.PAPER), key, player, Map.of(
                    "recipe", recipe.displayName(),
                    "output", recipe.output().amount() + "x " + recipe.output().material(),
                    "inputs", recipe.inputs().stream().map(in -> in.amount() + "x " + in.material())
                            .collect(Collectors.joining(", ")),
                    "seconds", recipe.baseSeconds(),
                    "fuel", recipe.fuelCost()))).onClick(click -> {
                // Only the presence of a requirement is checked; this screen does not evaluate
                // rank or quest, so every gated recipe is refused here.
                if (recipe.hasRequirement()) {
                    tell(click.getPlayer(), "select-failed", Map.of("recipe", recipe.identifier()));
                    return;
                }
                updateState(click, state -> {
                    MachineUpgradeCodec.setActiveRecipe(state, recipe.identifier());
                    MachineUpgradeCodec.grantRecipe(state, recipe.identifier());
                });
                // Sent as soon as the save starts, before it completes; a failed save is only
                // logged by update.
                tell(click.getPlayer(), "selected", Map.of("recipe", recipe.identifier()));
            });
        }
        render.layoutSlot('C', tile(Material.CRAFTING_TABLE, "custom", player, Map.of())).onClick(click -> {
            final RDQ quests = plugin.get(click);
            final Machine m = machine.get(click);
            // An unsaved machine has no id to lock, so the click does nothing.
            if (m.getId() == null) return;
            // lockForGui returns false when the id is already in the lock set, so a second builder
            // on the same machine is refused.
            if (!quests.machineService().lockForGui(m.getId())) {
                tell(click.getPlayer(), "busy", Map.of());
                return;
            }
            // Closed first; the builder then opens in a scheduler task on the next server tick
            // rather than inside this click handler.
            click.closeForPlayer();
            quests.getPlugin().getServer().getScheduler().runTask(quests.getPlugin(),
                    () -> MachineRecipeBuilderInventory.open(click.getPlayer(), m.getId()));
        });
    }
}
