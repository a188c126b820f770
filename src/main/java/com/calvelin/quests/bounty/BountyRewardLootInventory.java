/*
 * Builds a four-row chest view where an issuer places reward items for a bounty on a target
 * player. Slots 0 to 26 are the drop area, prefilled from the issuer's existing draft, and slots
 * 27 to 35 hold panes and buttons. render binds a Holder to the opened inventory and registers it
 * under the viewer's UUID. onClick and onClose act only when holderFor matches that exact
 * inventory instance. Cancel returns drop-area items to the player and clears the draft, while
 * confirm and any non-cancelled close snapshot the drop area into BountyRewardDraft.
 */
package com.calvelin.quests.bounty;

import com.calvelin.remapped.me.devnatan.inventoryframework.ViewFrame;
import com.calvelin.rplatform.view.MutableContainerView;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("deprecation")
public final class BountyRewardLootInventory {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * 36 slots, four rows of nine, matching the row count returned by size().
     */
    private static final int SIZE = 36;

        /**
         * Also the length of the drop area: slots below 27 hold loot, and slots 27 to 35 are
         * controls.
         */
        public static final int FIRST_BUTTON_SLOT = 27;
    public static final int CANCEL_SLOT = 28;
        public static final int STATUS_SLOT = 31;
    public static final int CONFIRM_SLOT = 34;

    /**
     * Maps each viewer's UUID to the holder of the loot view that viewer has open. There is one
     * entry per viewer, so a later render for the same viewer replaces the earlier entry.
     */
    private static final Map<UUID, Holder> OPEN_HOLDERS = new ConcurrentHashMap<>();

    private BountyRewardLootInventory() {}

        public static void open(@NotNull Player player, @NotNull OfflinePlayer target, @NotNull ViewFrame frame) {
        Holder holder = new Holder(player.getUniqueId(), target.getUniqueId());
        // Falls back to the UUID text when the offline player has no known name.
        String targetName = target.getName() != null ? target.getName() : target.getUniqueId().toString();
        Component title = MINI.deserialize("<gradient:#fca5a5:#dc2626>Bounty Loot → " + targetName + "</gradient>");

        // Read without removing, so the draft stays stored while the view is open.
        BountyRewardDraft.Draft existing = BountyRewardDraft.peek(player.getUniqueId());

        frame.open(
            MutableContainerView.class,
            player,
            Map.of(
                "session",
                new MutableContainerView.Session() {
                    @Override
                    public int size() {
                        // This is a row count, not a slot count: 4 rows of 9 give the 36 slots
                        // that SIZE assumes.
                        return 4;
                    }

                    @Override
                    public @NotNull Component title() {
                        return title;
                    }

                    @Override
                    public void render(@NotNull Inventory inventory) {
                        // Already initialised for this inventory
                        if (holder.inventory == inventory) {
                            return;
                        }
                        holder.inventory = inventory;

                                                if (existing != null) {
                            ItemStack[] items = existing.items();
                            // Only the first 27 entries are copied, so a longer draft array never
                            // spills into the control row. Each stack is cloned so edits in the
                            // view do not change the stored draft.
                            for (int i = 0; i < Math.min(items.length, FIRST_BUTTON_SLOT); i++) {
                                if (items[i] != null) {
                                    inventory.setItem(i, items[i].clone());
                                }
                            }
                        }

                                                ItemStack pane = pane();
                        // Fills the whole control row with panes, then overwrites the three button
                        // slots.
                        for (int slot = FIRST_BUTTON_SLOT; slot < SIZE; slot++) {
                            inventory.setItem(slot, pane);
                        }
                        inventory.setItem(CANCEL_SLOT, cancelButton());
                        // The summary starts at zero stacks and zero items and is recomputed only
                        // when the status slot is clicked.
                        inventory.setItem(STATUS_SLOT, statusButton(0, 0));
                        inventory.setItem(CONFIRM_SLOT, confirmButton());

                        // Registered only after the inventory is bound, so holderFor can match
                        // this instance from here on.
                        OPEN_HOLDERS.put(player.getUniqueId(), holder);
                    }
                })
        );
    }

    @NotNull
    private static ItemStack cancelButton() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MINI.deserialize("<gradient:#fca5a5:#dc2626>✘ Cancel</gradient>"));
            meta.lore(List.of(
                MINI.deserialize("<gray>Discard the loot edit + close."),
                MINI.deserialize("<gray>Items in the drop area return to your inventory.")
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    @NotNull
    private static ItemStack confirmButton() {
        ItemStack item = new ItemStack(Material.LIME_CONCRETE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MINI.deserialize("<gradient:#86efac:#16a34a>✔ Confirm</gradient>"));
            meta.lore(List.of(
                MINI.deserialize("<gray>Save the loot to your draft and"),
                MINI.deserialize("<gray>return to the bounty creation view.")
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    @NotNull
    private static ItemStack statusButton(int stacks, int total) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MINI.deserialize("<gradient:#fde047:#f59e0b>Loot summary</gradient>"));
            meta.lore(List.of(
                MINI.deserialize("<gray>Stacks queued: <white>" + stacks + "</white>"),
                MINI.deserialize("<gray>Total items: <white>" + total + "</white>")
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    @NotNull
    private static ItemStack pane() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" "));
            pane.setItemMeta(meta);
        }
        return pane;
    }

        /**
         * True for raw slots 27 to 35. For example, slot 26 is in the drop area and slot 31 is a
         * control.
         */
        public static boolean isControlSlot(int slot) {
        return slot >= FIRST_BUTTON_SLOT && slot < SIZE;
    }

public static boolean isOpen(
    @NotNull final HumanEntity who,
    @NotNull final Inventory inventory
) {
    return holderFor(who, inventory) != null;
}

private static void captureDraft(@NotNull Inventory inventory, @NotNull UUID issuer) {
        // Copies all 27 drop slots, with empty ones as null, so item positions are kept.
        // storeItems removes the draft instead if every slot is empty.
        ItemStack[] snapshot = new ItemStack[FIRST_BUTTON_SLOT];
        for (int slot = 0; slot < FIRST_BUTTON_SLOT; slot++) {
            ItemStack held = inventory.getItem(slot);
            snapshot[slot] = held != null ? held.clone() : null;
        }
        BountyRewardDraft.storeItems(issuer, snapshot);
    }

    private static void refundDropArea(@NotNull HumanEntity who, @NotNull Inventory inventory) {
        for (int slot = 0; slot < FIRST_BUTTON_SLOT; slot++) {
            ItemStack held = inventory.getItem(slot);
            if (held == null || held.getType().isAir()) continue;
            who.getInventory()
                .addItem(held.clone())
                .values()
                .forEach(left -> who.getWorld().dropItemNaturally(who.getLocation(), left));
            // Each slot is emptied after its stack is handed back, so the items do not also stay
            // in the view.
            inventory.setItem(slot, null);
        }
    }

    /**
     * Returns true only when the click hit the cancel, confirm or status button of this viewer's
     * registered loot view. It returns false for other views, raw slots outside the 36-slot view,
     * drop-area slots and decorative panes, leaving those clicks to the caller.
     */
    public static boolean onClick(
        @NotNull HumanEntity who,
        @NotNull Inventory inventory,
        int rawSlot,
        @NotNull Consumer<HoldingDecision> dispatch
    ) {
        Holder holder = holderFor(who, inventory);
        if (holder == null) {
            return false;
        }
        if (rawSlot < 0 || rawSlot >= SIZE) {
            return false;
        }
                if (!isControlSlot(rawSlot)) {
            return false;
        }
        if (rawSlot == CANCEL_SLOT) {
            // Set before dispatch so the close that follows makes onClose return early, without
            // capturing a draft or calling onCaptured.
            holder.cancelled = true;
            refundDropArea(who, inventory);
            BountyRewardDraft.clear(holder.issuer);
            dispatch.accept(new HoldingDecision(holder, true, true));
            return true;
        }
        if (rawSlot == CONFIRM_SLOT) {
            // Saved before dispatch, so the draft already holds these items when the caller
            // reacts.
            captureDraft(inventory, holder.issuer);
            holder.confirmed = true;
            dispatch.accept(new HoldingDecision(holder, true, false));
            return true;
        }
        if (rawSlot == STATUS_SLOT) {
                        // For example, two stacks of 16 and 5 give 2 stacks and 21 items in total.
                        int stacks = countStacks(inventory);
            int total = countTotal(inventory);
            inventory.setItem(STATUS_SLOT, statusButton(stacks, total));
            // closeAfter is false here, so the view stays open after a summary refresh.
            dispatch.accept(new HoldingDecision(holder, false, false));
            return true;
        }
        return false;
    }

    private static int countStacks(@NotNull Inventory inventory) {
        int n = 0;
        for (int slot = 0; slot < FIRST_BUTTON_SLOT; slot++) {
            ItemStack held = inventory.getItem(slot);
            if (held != null && !held.getType().isAir()) n++;
        }
        return n;
    }

    private static int countTotal(@NotNull Inventory inventory) {
        int n = 0;
        for (int slot = 0; slot < FIRST_BUTTON_SLOT; slot++) {
            ItemStack held = inventory.getItem(slot);
            if (held != null && !held.getType().isAir()) n += held.getAmount();
        }
        return n;
    }

public static boolean onClose(
    @NotNull HumanEntity who,
    @NotNull Inventory inventory,
    @NotNull BiConsumer<UUID, UUID> onCaptured
) {
    Holder holder = holderFor(who, inventory);
    if (holder == null) {
        return false;
    }
    // Unregistered first, so later events for this viewer no longer match a holder.
    OPEN_HOLDERS.remove(who.getUniqueId());
    if (holder.cancelled) {
        return true;
    }
    // Any close that was not a cancel, including confirm or simply closing the view, saves the
    // drop area and reports the issuer and target to the caller.
    captureDraft(inventory, holder.issuer);
    onCaptured.accept(holder.issuer, holder.target);
    return true;
}

    /**
     * Removes every registered holder, after which onClick and onClose return false for views that
     * are still open.
     */
    public static void clearLifecycleReferences() {
        OPEN_HOLDERS.clear();
    }

    static Holder holderFor(
        @NotNull final HumanEntity viewer,
        @NotNull final Inventory inventory
    ) {
        if (viewer == null || inventory == null || viewer.getUniqueId() == null) {
            return null;
        }
        final Holder holder = OPEN_HOLDERS.get(viewer.getUniqueId());
        // Matches by reference rather than equality, so another inventory opened by the same
        // viewer is ignored.
        return holder != null && holder.inventory == inventory ? holder : null;
    }

    /**
     * closeAfter tells the caller to close the view, and cancelled marks the cancel-button path.
     */
    public record HoldingDecision(
        @NotNull Holder holder,
        boolean closeAfter,
        boolean cancelled
    ) {}

    /**
     * Per-view state: issuer and target UUIDs, the bound inventory, and whether cancel or confirm
     * was pressed.
     */
    public static final class Holder implements InventoryHolder {
        private final UUID issuer;
        private final UUID target;
        private Inventory inventory;
        private boolean cancelled;
        private boolean confirmed;

            private Holder(UUID issuer, UUID target) {
            this.issuer = issuer;
            this.target = target;
        }

        public UUID issuer() { return issuer; }
        public UUID target() { return target; }
        public boolean cancelled() { return cancelled; }
        public boolean confirmed() { return confirmed; }

        @Override
        @NotNull
        public Inventory getInventory() {
            return inventory;
        }
    }
}
