package com.calvelin.quests.machine;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import de.selrelin.jextranslate.R18nManager;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A machine's stored items shown in a chest. The machine stays locked for the GUI while the chest is
 * open; closing it saves the edited contents and releases the lock.
 */
public final class MachineStorageInventory implements InventoryHolder {

    private final RDQ quests;
    private final long machineId;
    /**
     * The decoded storage array. save copies the chest back into it slot for slot and encodes it
     * whole.
     */
    private final ItemStack[] stored;
    private Inventory inventory;

    private MachineStorageInventory(@NotNull final RDQ quests, final long machineId, @NotNull final ItemStack[] stored) {
        this.quests = quests;
        this.machineId = machineId;
        this.stored = stored;
    }

    /**
     * Locks the machine for the GUI and opens its fresh stored items for {@code player}.
     *
     * @param player the viewer
     * @param machine the machine
     * @param type its type (sets the slot count: 36 for item collectors, input plus output slots otherwise)
     * @param quests plug-in services
     */
    public static void open(@NotNull final Player player, @NotNull final Machine machine,
                            @NotNull final MachineType type, @NotNull final RDQ quests) {
        final Long id = machine.getId();
        // A machine without an id has no row to lock or load, so nothing opens.
        if (id == null) return;
        // The lock is taken before the asynchronous load. Every path below that does not open the
        // chest releases it. Once the chest opens, the close listener releases it.
        if (!quests.machineService().lockForGui(id)) {
            R18nManager.getInstance().msg("machine_storage.busy").prefix().send(player);
            return;
        }
        // For example, 2 input and 1 output slots give 3. Zero input or output slots each count as
        // 1.
        final int slots = MachineType.RUNTIME_ITEM_COLLECTOR.equalsIgnoreCase(type.runtime()) ? 36
                : Math.max(1, type.fabricator().inputSlots()) + Math.max(1, type.fabricator().outputSlots());
        // The row is read fresh, then the inventory work continues on the main thread.
        quests.machineService().findByIdAsync(id).thenAccept(row -> PlatformScheduler.of(quests.getPlugin()).runSync(() -> {
            final ItemStack[] items;
            try {
                // A missing row, or a player who left during the load, yields null, and the lock
                // is released without opening.
                items = row.isPresent() && player.isOnline()
                        ? MachineStorageCodec.decode(row.get().getStorageData(), slots) : null;
            } catch (final RuntimeException unreadable) {
                quests.machineService().unlockForGui(id);
                R18nManager.getInstance().msg("machine_storage.unreadable").prefix().send(player);
                return;
            }
            if (items == null) {
                quests.machineService().unlockForGui(id);
                return;
            }
            final MachineStorageInventory holder = new MachineStorageInventory(quests, id, items);
            // Rows round up, so 3 slots give 9 and 37 give 45, capped at 54.
            holder.inventory = Bukkit.createInventory(holder, Math.min(54, (slots + 8) / 9 * 9),
                    R18nManager.getInstance().msg("machine_storage.title").asComponent());
            // Above 54 slots only the first 54 are shown. The rest keep their stored values on
            // save.
            holder.inventory.setContents(Arrays.copyOf(items, Math.min(slots, holder.inventory.getSize())));
            player.openInventory(holder.inventory);
        }));
    }

    @Override
    public @NotNull Inventory getInventory() {
        return this.inventory;
    }

    /** Saves the chest's contents onto the fresh row, returns slots beyond the storage to the viewer, unlocks. */
    private void save(@NotNull final HumanEntity viewer) {
        final ItemStack[] contents = this.inventory.getContents();
        // Chest slots past the storage, such as 6 of 9 for 3 storage slots, are padding. Items put
        // there go back to the viewer or drop.
        for (int slot = 0; slot < contents.length; slot++) {
            if (slot < this.stored.length) {
                this.stored[slot] = contents[slot];
            } else if (contents[slot] != null) {
                viewer.getInventory().addItem(contents[slot]).values()
                        .forEach(left -> viewer.getWorld().dropItemNaturally(viewer.getLocation(), left));
            }
        }
        final String data = MachineStorageCodec.encode(this.stored);
        // Only the storage column is set on the freshly loaded row.
        this.quests.machineService().applyAsync(this.machineId, fresh -> fresh.setStorageData(data))
                .whenComplete((saved, failure) -> {
                    // The lock is released only once the write has finished, whether it succeeded
                    // or failed. A reopen therefore cannot read the old contents.
                    this.quests.machineService().unlockForGui(this.machineId);
                    if (failure != null) {
                        this.quests.logger().error("machine {} storage save failed: {}", this.machineId, failure.getMessage());
                    }
                });
    }

    /** Saves a machine's storage when its chest closes. */
    public static final class CloseListener implements Listener {

        /** Saves the storage chest being closed. */
        @EventHandler
        public void onClose(@NotNull final InventoryCloseEvent event) {
            // Closes of any other inventory are ignored.
            if (event.getInventory().getHolder() instanceof MachineStorageInventory storage) {
                storage.save(event.getPlayer());
            }
        }
    }
}
