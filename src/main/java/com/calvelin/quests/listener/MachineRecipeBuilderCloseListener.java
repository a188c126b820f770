package com.calvelin.quests.listener;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.machine.CustomRecipeCodec;
import com.calvelin.quests.machine.MachineRecipeBuilderInventory;
import com.calvelin.quests.machine.MachineUpgradeCodec;
import com.calvelin.quests.view.MachineControllerView;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import de.selrelin.jextranslate.R18nManager;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Routes clicks, drags and closes of the custom-recipe builder to {@link MachineRecipeBuilderInventory} and
 * dispatches its terminal outcome.
 *
 * <p>Drags touching any top-inventory slot other than the grid are cancelled. A lock outcome saves the locked
 * grid and output into the machine's upgrade data; cancel and abort save nothing. After the outcome has been
 * handled the machine's GUI lock is released, a save failure is logged, and the controller view is reopened on
 * the main thread if the viewer is still online.</p>
 */
public final class MachineRecipeBuilderCloseListener implements Listener {

    /**
     * Plugin services; the machine service, logger, scheduler and view frame are all reached
     * through this.
     */
    private final RDQ quests;

    public MachineRecipeBuilderCloseListener(@NotNull final RDQ quests) {
        this.quests = quests;
    }

    /**
     * HIGH priority, so the builder's handling runs after lower-priority listeners have had their
     * say on the click.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(@NotNull final InventoryClickEvent event) {
        // Every inventory click on the server passes through here; only clicks while this player
        // has the builder open as the top inventory are handled.
        if (!MachineRecipeBuilderInventory.isOpen(event.getWhoClicked(), event.getView().getTopInventory())) {
            return;
        }
        MachineRecipeBuilderInventory.handleClick(event, this.quests.getPlugin(), this::dispatch);
    }

    /**
     * Drags inside the builder are allowed only when every dragged-over top slot is a grid slot.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(@NotNull final InventoryDragEvent event) {
        if (!MachineRecipeBuilderInventory.isOpen(event.getWhoClicked(), event.getView().getTopInventory())) {
            return;
        }
        // Raw slots below 54 are treated as the top inventory, so a drag touching any non-grid top
        // slot (such as the output or buttons) is cancelled as a whole. Slots from 54 up are the
        // player's own inventory and never cause a cancel.
        if (event.getRawSlots().stream()
                .anyMatch(slot -> slot < 54 && !MachineRecipeBuilderInventory.isGridSlot(slot))) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR priority, so the close is acted on only after every other listener has seen the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(@NotNull final InventoryCloseEvent event) {
        MachineRecipeBuilderInventory.handleClose(event.getPlayer(), event.getInventory(), this::dispatch);
    }

    /**
     * Handles the builder's final outcome. The GUI lock is released only from the whenComplete
     * stage below, or from the early return when nothing is locked.
     */
    private void dispatch(@NotNull final MachineRecipeBuilderInventory.Holder holder,
                          @NotNull final MachineRecipeBuilderInventory.Outcome outcome) {
        long machineId = holder.machineId();
        // A holder without a positive machine id has no machine to save to. It returns before any
        // unlock or reopen.
        if (machineId <= 0) {
            return;
        }
        R18nManager r = R18nManager.getInstance();
        // Starts as an already-completed future, so outcomes that save nothing go straight to the
        // unlock-and-reopen stage.
        CompletableFuture<?> persistence = CompletableFuture.completedFuture(null);
        switch (outcome) {
            case LOCK -> {
                final ItemStack[] grid = holder.lockedGrid();
                final ItemStack output = holder.lockedOutput();
                if (grid == null || output == null) {
                    // Nothing resolved to lock: release the GUI lock without writing or changing the active recipe.
                    this.quests.machineService().unlockForGui(machineId);
                    return;
                }
                // Decodes the upgrade data, stores the custom grid and output, and sets the active
                // recipe to an empty string before encoding the map back. The player message is
                // sent only once the apply result is known.
                persistence = this.quests.machineService().applyAsync(machineId, machine -> {
                    Map<String, Object> state = MachineUpgradeCodec.decode(machine.getUpgradeData());
                    CustomRecipeCodec.store(state, grid, output);
                    MachineUpgradeCodec.setActiveRecipe(state, "");
                    machine.setUpgradeData(MachineUpgradeCodec.encode(state));
                }).thenAccept(saved -> withOnlineViewer(holder, p -> {
                    // Boolean.TRUE.equals treats both a null and a false result as a failed save.
                    if (Boolean.TRUE.equals(saved)) {
                        r.msg("machine_recipe_ui.custom-locked").prefix()
                                .with("output", output.getType().name()).send(p);
                    } else {
                        r.msg("machine_recipe_ui.select-failed").prefix()
                                .with("recipe", "custom").send(p);
                    }
                }));
            }
            // Neither outcome writes anything, so the completed future leads straight to unlock
            // and reopen.
            case CANCEL, ABORT -> persistence = CompletableFuture.completedFuture(null);
            default -> {
            }
        }
        // Cancel, abort, a failed lock save, and a persisted custom recipe all exit the builder. Release the lock only after
        // the storage attempt completes, then return the viewer to the Machine controller if still connected.
        persistence.whenComplete((ignored, failure) -> {
            // Runs whether the save succeeded, failed or threw, so the machine never stays locked
            // for the GUI after a lock attempt.
            this.quests.machineService().unlockForGui(machineId);
            if (failure != null) {
                this.quests.logger().error("custom recipe save failed for machine {}: {}", machineId, failure.getMessage());
            }
            // The controller is reopened even after a failed save.
            reopenController(holder, machineId);
        });
    }

    /**
     * Reopens the controller view for the viewer. It reloads the machine first, so the view shows
     * the state after any save.
     */
    private void reopenController(@NotNull final MachineRecipeBuilderInventory.Holder holder, final long machineId) {
        Player viewer = Bukkit.getPlayer(holder.viewer());
        // A viewer who went offline gets nothing reopened.
        if (viewer == null) {
            return;
        }
        // The lookup finishes off the main thread, so the view is opened through runSync. A
        // machine that no longer exists opens nothing.
        this.quests.machineService().findByIdAsync(machineId).thenAccept(opt ->
                opt.ifPresent(machine -> PlatformScheduler.of(this.quests.getPlugin()).runSync(() ->
                        this.quests.viewFrame().open(MachineControllerView.class, viewer,
                                Map.of("plugin", this.quests, "machine", machine)))));
    }

    /** Applies an action to the viewer only if they are still online. */
    private void withOnlineViewer(@NotNull final MachineRecipeBuilderInventory.Holder holder,
                             @NotNull final Consumer<Player> action) {
        // The viewer is looked up again at send time because this runs after an async save, by
        // which point the player may have left.
        Player p = Bukkit.getPlayer(holder.viewer());
        if (p != null) {
            action.accept(p);
        }
    }
}
