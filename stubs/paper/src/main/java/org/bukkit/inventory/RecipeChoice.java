// Stand-in for Paper's org.bukkit.inventory.RecipeChoice.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/** Which items an ingredient accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {
    /** Accepts any item of the materials. */
    record MaterialChoice(@NotNull List<Material> choices) implements RecipeChoice {
        /** Accepts the given materials. */
        public MaterialChoice(@NotNull final Material... choices) {
            this(List.of(choices));
        }

        @Override public boolean test(@NotNull final ItemStack item) { return choices.contains(item.getType()); }
    }
}
