// Stand-in for Paper's org.bukkit.inventory.ShapelessRecipe.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

/** A recipe whose ingredients may sit anywhere in the grid. */
public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    /** A recipe producing the result. */
    public ShapelessRecipe(@NotNull final NamespacedKey key, @NotNull final ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** Adds an ingredient. */
    public @NotNull ShapelessRecipe addIngredient(@NotNull final RecipeChoice choice) {
        if (ingredients.size() == 9) throw new IllegalArgumentException("at most 9 ingredients");
        ingredients.add(choice);
        return this;
    }

    /** The recipe's key. */
    public @NotNull NamespacedKey getKey() { return key; }

    /** The ingredients. */
    public @NotNull List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }

    @Override public @NotNull ItemStack getResult() { return result.clone(); }
}
