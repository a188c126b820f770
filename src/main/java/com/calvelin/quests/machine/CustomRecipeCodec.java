package com.calvelin.quests.machine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves and persists the <em>custom crafting</em> recipes a Machine player authors through
 * the in-game recipe builder.
 *
 * <p>Custom recipes are stored in a machine's upgrade data map under the fixed keys
 * {@code _custom_inputs} and {@code _custom_output}, so the player's 9-slot pattern + 1-slot
 * output round-trip through the same encoded path the machine storage uses.</p>
 *
 * <p>The codec holds no state: callers stay in charge of blob persistence and GUI state.
 * {@link #store(java.util.Map, ItemStack[], ItemStack)} mutates the given map, and the read
 * methods may rewrite a stored entry into its canonical encoding. Use
 * {@link #matchRecipe(ItemStack[], World)} to consult Bukkit's crafting registry for recipes
 * matching a 3x3 grid; use {@link #store(java.util.Map, ItemStack[], ItemStack)} and
 * {@link #readInputs(java.util.Map)} / {@link #readOutput(java.util.Map)} to persist a
 * player's authored recipe.</p>
 */
public final class CustomRecipeCodec {

    /** Reserved keys we keep custom recipe payloads under. */
    private static final String KEY_CUSTOM_INPUTS = "_custom_inputs";
    /**
     * Both keys must be present for has() to report a stored recipe.
     */
    private static final String KEY_CUSTOM_OUTPUT = "_custom_output";

    /** Number of slots in the craft grid. */
    public static final int GRID_SLOTS = 9;

    private CustomRecipeCodec() {
    }

    /**
     * Looks up a Bukkit crafting recipe matching the provided 3x3 grid in row-major order.
     * If the registry lookup throws, a manual scan over the server's shaped and shapeless
     * recipes is used instead.
     *
     * @param grid 9-slot row-major snapshot
     * @param world world the lookup is performed for
     * @return matching {@link Recipe}, or {@code null} if none fits the input
     */
    @Nullable
    @SuppressWarnings("deprecation")
    public static Recipe matchRecipe(@NotNull final ItemStack[] grid, @NotNull final World world) {
        // Any grid that is not exactly 9 slots is treated as matching nothing; neither lookup path
        // runs.
        if (grid.length != GRID_SLOTS) {
            return null;
        }
        try {
            // Throwable is caught so that any failure of the registry call, including a linkage
            // error, falls back to the manual scan instead of failing the click.
            return Bukkit.getCraftingRecipe(grid, world);
        } catch (final Throwable ignored) {
            return manualLookup(grid);
        }
    }

    /**
     * Returns the result item stack of the supplied recipe, or {@code null} when no recipe is given.
     */
    @Nullable
    public static ItemStack resultOf(@Nullable final Recipe recipe) {
        if (recipe == null) {
            return null;
        }
        return recipe.getResult();
    }

    /**
     * Pulls just the {@value #GRID_SLOTS} craft-grid contents out of a full inventory snapshot.
     * Slot indices outside the snapshot yield empty cells.
     *
     * @param snapshot the full inventory contents
     * @param gridSlots ordered craft-grid slot indices (row-major)
     * @return positional 9-slot snapshot for {@link #matchRecipe(ItemStack[], World)}
     */
    @NotNull
    public static ItemStack[] extractGrid(@NotNull final ItemStack[] snapshot, final int @NotNull [] gridSlots) {
        // Exactly 9 indices are required. Index i maps to grid cell i, so indices
        // {0,1,2,9,10,11,18,19,20} read a 3x3 block out of a 9-wide inventory.
        if (gridSlots.length != GRID_SLOTS) {
            throw new IllegalArgumentException("gridSlots must have exactly " + GRID_SLOTS + " entries");
        }
        final ItemStack[] grid = new ItemStack[GRID_SLOTS];
        for (int i = 0; i < GRID_SLOTS; i++) {
            final int slot = gridSlots[i];
            // An out-of-range slot yields an empty cell rather than an exception.
            grid[i] = slot >= 0 && slot < snapshot.length ? snapshot[slot] : null;
        }
        return grid;
    }

    /**
     * Stores a custom {@code (inputs, output)} pair on the given upgrade data map.
     *
     * <p>Two fields are persisted under the reserved {@code _custom_*} keys:</p>
     * <ul>
     *   <li>{@code _custom_inputs}: encoded grid snapshot via {@link MachineStorageCodec}</li>
     *   <li>{@code _custom_output}: single-stack encoded blob carrying just the output item</li>
     * </ul>
     *
     * <p>Mutates {@code state} in place; the caller must still write the map back into the
     * machine's upgrade data via {@link MachineUpgradeCodec#encode(Map)}.</p>
     */
    public static void store(@NotNull final Map<String, Object> state, @NotNull final ItemStack[] inputs, @NotNull final ItemStack output) {
        // Both entries are overwritten together, so any previous custom recipe is replaced whole.
        state.put(KEY_CUSTOM_INPUTS, MachineStorageCodec.encode(inputs));
        state.put(KEY_CUSTOM_OUTPUT, MachineStorageCodec.encode(new ItemStack[]{output}));
    }

    /**
     * Clears any persisted custom recipe payload from the upgrade data map. Safe to call
     * even when no payload was ever stored.
     */
    public static void clear(@NotNull final Map<String, Object> state) {
        // Map.remove on a missing key is a no-op, so clearing an empty map does nothing.
        state.remove(KEY_CUSTOM_INPUTS);
        state.remove(KEY_CUSTOM_OUTPUT);
    }

    /**
     * Predicate: does {@code state} already carry a custom-recipe payload?
     */
    public static boolean has(@NotNull final Map<String, Object> state) {
        return state.containsKey(KEY_CUSTOM_INPUTS) && state.containsKey(KEY_CUSTOM_OUTPUT);
    }

    /**
     * Reads the stored custom recipe's pattern, in row-major slot order. Returns {@code null}
     * if no payload is persisted or the blob is unreadable.
     */
    @Nullable
    public static ItemStack[] readInputs(@NotNull final Map<String, Object> state) {
        final Object raw = state.get(KEY_CUSTOM_INPUTS);
        // A missing, non-string or blank entry reads as no recipe.
        if (!(raw instanceof String s) || s.isBlank()) {
            return null;
        }
        try {
            final MachineStorageCodec.DecodedStorage decoded = MachineStorageCodec.decodeDetailed(s, GRID_SLOTS);
            // A blob decoded from an older encoding is written back in canonical form. A read can
            // therefore change the map, which the caller must persist to keep.
            if (decoded.requiresMigration()) {
                state.put(KEY_CUSTOM_INPUTS, decoded.canonicalBase64());
            }
            return decoded.items();
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads the stored custom recipe's output stack. Returns {@code null} if absent or unreadable.
     */
    @Nullable
    public static ItemStack readOutput(@NotNull final Map<String, Object> state) {
        final Object raw = state.get(KEY_CUSTOM_OUTPUT);
        if (!(raw instanceof String s) || s.isBlank()) {
            return null;
        }
        try {
            // Decoded as a single slot, matching the one-element array written by store().
            final MachineStorageCodec.DecodedStorage decoded = MachineStorageCodec.decodeDetailed(s, 1);
            if (decoded.requiresMigration()) {
                state.put(KEY_CUSTOM_OUTPUT, decoded.canonicalBase64());
            }
            final ItemStack[] arr = decoded.items();
            // An empty decoded array reads as no output.
            return arr.length > 0 ? arr[0] : null;
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    // ---- internals ----

    /**
     * Fallback lookup that walks the server's {@link Recipe} iterator and returns the first
     * shaped or shapeless recipe matching the 3x3 grid. Only used when
     * {@link Bukkit#getCraftingRecipe(ItemStack[], World)} throws.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    private static Recipe manualLookup(@NotNull final ItemStack[] grid) {
        // Returns the first match in iterator order, so if two recipes overlap, the earlier
        // registered one wins.
        for (final Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext();) {
            final Recipe recipe = it.next();
            if (recipe instanceof ShapedRecipe shaped && matchesShaped(shaped, grid)) {
                return shaped;
            }
            if (recipe instanceof ShapelessRecipe shapeless && matchesShapeless(shapeless, grid)) {
                return shapeless;
            }
        }
        return null;
    }

    /**
     * Shapeless match: the grid holds exactly as many non-empty stacks as {@code r} has
     * ingredients, and each ingredient is satisfied by a distinct stack.
     */
    private static boolean matchesShapeless(@NotNull final ShapelessRecipe r, @NotNull final ItemStack[] grid) {
        // The lists are copied so that matched stacks can be removed without touching the recipe
        // or the grid.
        final List<RecipeChoice> required = new ArrayList<>(r.getChoiceList());
        final List<ItemStack> have = new ArrayList<>();
        for (final ItemStack item : grid) {
            if (item != null && item.getType() != Material.AIR) {
                have.add(item);
            }
        }
        // Counts must match exactly, so extra items anywhere in the grid mean no match.
        if (required.size() != have.size()) {
            return false;
        }
        // Each ingredient takes a stack that fits, and that stack cannot serve another ingredient.
        return assign(required, 0, have);
    }

    /**
     * Gives ingredients {@code index..} distinct stacks of {@code have} (taken ones are null),
     * handing a stack back to try the next one when the later ingredients cannot all be met.
     */
    private static boolean assign(@NotNull final List<RecipeChoice> required, final int index,
                                  @NotNull final List<ItemStack> have) {
        for (int i = 0; index < required.size() && i < have.size(); i++) {
            final ItemStack stack = have.get(i);
            if (stack != null && required.get(index).test(stack)) {
                have.set(i, null);
                if (assign(required, index + 1, have)) {
                    return true;
                }
                have.set(i, stack);
            }
        }
        return index == required.size();
    }

    /**
     * Shaped match: the recipe's shape may sit at any offset on the 3x3 grid; every cell
     * outside the shape must be empty. The recipe's {@link RecipeChoice} map keys each cell
     * of the shape to the accepted items.
     */
    private static boolean matchesShaped(@NotNull final ShapedRecipe r, @NotNull final ItemStack[] grid) {
        final String[] shape = r.getShape();
        // Shapes with zero rows or more than three rows cannot fit the 3x3 grid.
        if (shape.length == 0 || shape.length > 3) {
            return false;
        }
        final int rows = shape.length;
        // The width comes from the first row only; the other rows are assumed to be the same
        // length.
        final int cols = shape[0].length();
        if (cols == 0 || cols > 3) {
            return false;
        }
        // try every offset of the shape within the 3x3 grid.
        for (int oy = 0; oy + rows <= 3; oy++) {
            for (int ox = 0; ox + cols <= 3; ox++) {
                if (matchesAtOffset(r, shape, grid, ox, oy, rows, cols)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cell-by-cell check for {@link #matchesShaped(ShapedRecipe, ItemStack[])} at one offset. */
    @SuppressWarnings("deprecation")
    private static boolean matchesAtOffset(@NotNull final ShapedRecipe r, @NotNull final String[] shape,
                                            @NotNull final ItemStack[] grid, final int ox, final int oy,
                                            final int rows, final int cols) {
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // The grid is row-major, so cell (x, y) is index y*3+x; for example, (2,1) is
                // index 5.
                final ItemStack cell = grid[y * 3 + x];
                // Cells outside the placed shape must be empty, which stops a small shape matching
                // a grid that holds stray items.
                final boolean inShape = x >= ox && x < ox + cols && y >= oy && y < oy + rows;
                if (!inShape) {
                    if (cell != null && cell.getType() != Material.AIR) {
                        return false;
                    }
                    continue;
                }
                final char key = shape[y - oy].charAt(x - ox);
                final RecipeChoice expected = r.getChoiceMap().get(key);
                // A shape character with no choice entry, such as a space, marks a cell that must
                // stay empty.
                if (expected == null) {
                    if (cell != null && cell.getType() != Material.AIR) {
                        return false;
                    }
                    continue;
                }
                if (cell == null || cell.getType() == Material.AIR) {
                    return false;
                }
                if (!expected.test(cell)) {
                    return false;
                }
            }
        }
        return true;
    }
}
