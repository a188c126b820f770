package com.calvelin.quests.listener;

import com.calvelin.quests.bounty.BountyRewardDraft;
import com.calvelin.quests.bounty.BountyRewardLootInventory;

import de.selrelin.jextranslate.R18nManager;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Routes clicks and closes of the bounty loot inventory to {@link BountyRewardLootInventory}.
 */
public final class BountyRewardLootListener implements Listener {

    /** Cancels and handles control-row clicks; other clicks move items freely. @param event click */
    @EventHandler
    public void onClick(@NotNull final InventoryClickEvent event) {
        final HumanEntity who = event.getWhoClicked();
        // Control slots of an open loot view are cancelled even when onClick did not handle the
        // click. This keeps the buttons from being picked up. Any other slot moves items freely.
        if (BountyRewardLootInventory.onClick(who, event.getView().getTopInventory(), event.getRawSlot(),
            decision -> {
                if (decision.closeAfter()) {
                    who.closeInventory();
                }
            }) || BountyRewardLootInventory.isOpen(who, event.getView().getTopInventory())
                && BountyRewardLootInventory.isControlSlot(event.getRawSlot())) {
            event.setCancelled(true);
        }
    }

    /** Captures the drop area into the draft on any close but a cancel. @param event close */
    @EventHandler
    public void onClose(@NotNull final InventoryCloseEvent event) {
        BountyRewardLootInventory.onClose(event.getPlayer(), event.getInventory(), (issuer, target) -> {
            // Nothing is sent when the closer is not a player or no translation manager is set.
            // The capture itself still happens in onClose.
            if (event.getPlayer() instanceof Player player && R18nManager.getInstance() != null) {
                R18nManager.getInstance().msg("bounty.loot.captured")
                    .with("items", BountyRewardDraft.itemCount(issuer)).send(player);
            }
        });
    }
}
