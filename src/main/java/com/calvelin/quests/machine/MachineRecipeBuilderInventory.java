package com.calvelin.quests.machine;

import de.selrelin.jextranslate.R18nManager;

import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The custom-recipe builder: a 54-slot chest with a 3×3 grid, the output preview of the crafting recipe the
 * grid matches ({@link CustomRecipeCodec#matchRecipe}), and lock and cancel buttons. The builder ends once:
 * lock, cancel, or any other close (abort). Grid items go back to the player in every case; lock with a
 * matching grid hands the grid and output to the dispatcher.
 */
public final class MachineRecipeBuilderInventory {

    private static final int SIZE = 54;
    /**
     * These are raw chest slots with 9 per row. 10 to 12, 19 to 21 and 28 to 30 are columns 1 to 3
     * of rows 1 to 3. Output 24 is row 2, column 6. Lock 48 and cancel 50 sit in the bottom row.
     */
    private static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    private static final int OUTPUT_SLOT = 24;
    private static final int LOCK_SLOT = 48;
    private static final int CANCEL_SLOT = 50;

    private MachineRecipeBuilderInventory() {
    }

    /** How a builder ended. */
    public enum Outcome { LOCK, CANCEL, ABORT }

    /** One open builder: its machine, viewer and, after a matching lock, the locked grid and output. */
    public static final class Holder implements InventoryHolder {

        private final long machineId;
        private final UUID viewer;
        private final World world;
        private Inventory inventory;
        /**
         * Set by the first end path, so each builder ends exactly once. Afterwards every click is
         * cancelled and pending preview tasks do nothing.
         */
        private boolean done;
        private ItemStack[] lockedGrid;
        private ItemStack lockedOutput;

        private Holder(final long machineId, @NotNull final UUID viewer, @NotNull final World world) {
            this.machineId = machineId;
            this.viewer = viewer;
            this.world = world;
        }

        /** @return the machine the recipe is built for */
        public long machineId() { return this.machineId; }

        /** @return the viewer's UUID */
        public @NotNull UUID viewer() { return this.viewer; }

        /** @return the locked 3×3 grid, or {@code null} unless a matching grid was locked */
        public ItemStack @Nullable [] lockedGrid() { return this.lockedGrid; }

        /** @return the locked output, or {@code null} unless a matching grid was locked */
        public @Nullable ItemStack lockedOutput() { return this.lockedOutput; }

        @Override
        public @NotNull Inventory getInventory() { return this.inventory; }
    }

    /**
     * Opens a builder for {@code player}; the caller holds the machine's GUI lock.
     *
     * @param player the viewer
     * @param machineId the machine
     */
    public static void open(@NotNull final Player player, final long machineId) {
        final Holder holder = new Holder(machineId, player.getUniqueId(), player.getWorld());
        // createInventory needs the holder, so the holder exists first. Its inventory field is
        // null only until this line.
        holder.inventory = Bukkit.createInventory(holder, SIZE, text("title"));
        final ItemStack filler = button(Material.GRAY_STAINED_GLASS_PANE, "filler");
        for (int slot = 0; slot < SIZE; slot++) {
            // Grid and output slots stay empty. Lock and cancel overwrite their filler just below.
            if (!isGridSlot(slot) && slot != OUTPUT_SLOT) holder.inventory.setItem(slot, filler);
        }
        holder.inventory.setItem(LOCK_SLOT, button(Material.LIME_CONCRETE, "lock"));
        holder.inventory.setItem(CANCEL_SLOT, button(Material.BARRIER, "cancel"));
        player.openInventory(holder.inventory);
    }

    /** @return whether {@code top} is a builder opened for {@code who} */
    public static boolean isOpen(@NotNull final HumanEntity who, @NotNull final Inventory top) {
        // The viewer check keeps one player's close or click from acting on another player's
        // builder.
        return top.getHolder() instanceof Holder holder && holder.viewer.equals(who.getUniqueId());
    }

    /** @return whether raw slot {@code slot} is one of the grid's nine slots */
    public static boolean isGridSlot(final int slot) {
        for (final int grid : GRID) {
            if (grid == slot) return true;
        }
        return false;
    }

    /**
     * Handles a click while the builder is open: grid and own-inventory clicks move items (the preview is
     * recomputed at the next tick); other builder slots are cancelled; lock and cancel end the builder.
     */
    public static void handleClick(@NotNull final InventoryClickEvent event, @NotNull final Plugin plugin,
                                   @NotNull final BiConsumer<Holder, Outcome> dispatch) {
        // This assumes the caller has already checked isOpen. Otherwise the cast fails.
        final Holder holder = (Holder) event.getView().getTopInventory().getHolder();
        final int slot = event.getRawSlot();
        // Raw slots below 54 are the chest. Higher ones are the player's own inventory, which
        // stays free, as do the grid slots.
        if (holder.done || (slot < SIZE && !isGridSlot(slot))) event.setCancelled(true);
        if (holder.done) return;
        if (slot == LOCK_SLOT || slot == CANCEL_SLOT) {
            // The close is queued before the dispatch can queue the controller's reopen.
            Bukkit.getScheduler().runTask(plugin, () -> event.getWhoClicked().closeInventory());
            finish(holder, slot == LOCK_SLOT ? Outcome.LOCK : Outcome.CANCEL, event.getWhoClicked(), dispatch);
        } else if (!event.isCancelled()) {
            // The click's item movement is applied only after the event, so the preview is
            // recomputed one tick later.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A preview queued before the builder ended must not write into a finished
                // builder.
                if (!holder.done) holder.inventory.setItem(OUTPUT_SLOT, CustomRecipeCodec.resultOf(match(holder)));
            });
        }
    }

    /** Ends a builder that closes without lock or cancel (abort). */
    public static void handleClose(@NotNull final HumanEntity who, @NotNull final Inventory inventory,
                                   @NotNull final BiConsumer<Holder, Outcome> dispatch) {
        // finish returns at once for the close that follows a lock or cancel, because done is
        // already set.
        if (isOpen(who, inventory)) finish((Holder) inventory.getHolder(), Outcome.ABORT, who, dispatch);
    }

    private static void finish(@NotNull final Holder holder, @NotNull final Outcome outcome,
                               @NotNull final HumanEntity who, @NotNull final BiConsumer<Holder, Outcome> dispatch) {
        if (holder.done) return;
        // Set before any items move, so the scheduled close and any late click or preview see the
        // builder as ended.
        holder.done = true;
        if (outcome == Outcome.LOCK) {
            // The match is recomputed from the grid itself, not the preview slot, so a stale
            // preview cannot be locked.
            final ItemStack output = CustomRecipeCodec.resultOf(match(holder));
            if (output != null) {
                holder.lockedGrid = new ItemStack[GRID.length];
                for (int i = 0; i < GRID.length; i++) {
                    final ItemStack cell = holder.inventory.getItem(GRID[i]);
                    // Cells are cloned so the snapshot stays independent of the stacks handed back
                    // to the player below.
                    holder.lockedGrid[i] = cell == null ? null : cell.clone();
                }
                holder.lockedOutput = output;
            } else if (who instanceof Player player) {
                // A lock without a match still ends the builder and dispatches LOCK, with
                // lockedGrid and lockedOutput left null.
                R18nManager.getInstance().msg("machine_recipe_builder.no-match").prefix().send(player);
            }
        }
        for (final int slot : GRID) {
            final ItemStack cell = holder.inventory.getItem(slot);
            if (cell == null) continue;
            holder.inventory.setItem(slot, null);
            // Whatever does not fit in the player's inventory drops at their feet, so grid items
            // always leave the chest.
            who.getInventory().addItem(cell).values()
                    .forEach(left -> who.getWorld().dropItemNaturally(who.getLocation(), left));
        }
        // Dispatch comes last, after the grid is emptied and any lock snapshot is set.
        dispatch.accept(holder, outcome);
    }

    private static @Nullable org.bukkit.inventory.Recipe match(@NotNull final Holder holder) {
        return CustomRecipeCodec.matchRecipe(
                CustomRecipeCodec.extractGrid(holder.inventory.getContents(), GRID), holder.world);
    }

    private static @NotNull ItemStack button(@NotNull final Material material, @NotNull final String key) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(text(key));
        item.setItemMeta(meta);
        return item;
    }

    private static @NotNull net.kyori.adventure.text.Component text(@NotNull final String key) {
        return R18nManager.getInstance().msg("machine_recipe_builder." + key).asComponent();
    }
}
