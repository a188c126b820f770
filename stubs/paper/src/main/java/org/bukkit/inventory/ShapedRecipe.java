// Stand-in for Paper's org.bukkit.inventory.ShapedRecipe.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

/** A recipe whose ingredients sit in a shape (rows of up to 3 keys; a space is an empty cell). */
public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    /** A recipe producing the result. */
    public ShapedRecipe(@NotNull final NamespacedKey key, @NotNull final ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** Sets the shape: 1 to 3 rows of equal length 1 to 3. */
    public @NotNull ShapedRecipe shape(@NotNull final String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("1 to 3 rows");
        for (final String row : shape) {
            if (row.isEmpty() || row.length() > 3 || row.length() != shape[0].length()) throw new IllegalArgumentException("bad row");
        }
        this.rows = shape.clone();
        return this;
    }

    /** Binds a shape key to a material. */
    public @NotNull ShapedRecipe setIngredient(final char key, @NotNull final Material material) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(material));
    }

    /** Binds a shape key to a choice. */
    public @NotNull ShapedRecipe setIngredient(final char key, @NotNull final RecipeChoice choice) {
        ingredients.put(key, choice);
        return this;
    }

    /** The recipe's key. */
    public @NotNull NamespacedKey getKey() { return key; }

    /** The shape rows. */
    public @NotNull String[] getShape() { return rows.clone(); }

    /** Choices by shape key. */
    public @NotNull Map<Character, RecipeChoice> getChoiceMap() { return new HashMap<>(ingredients); }

    @Override public @NotNull ItemStack getResult() { return result.clone(); }
}
