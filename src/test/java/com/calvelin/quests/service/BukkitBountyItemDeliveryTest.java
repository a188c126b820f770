/*
 * Drives BukkitBountyItemDelivery directly against stub players. Each delivery is keyed by an
 * operation UUID, and the tests read a byte flag in the player's persistent data, named after that
 * UUID, as its receipt. The first test takes one operation through four stages: first delivery, a
 * repeat, a repeat after the receipt is acknowledged with the items still held, and a repeat after
 * acknowledging with items removed. The second covers a full inventory, an offline player and
 * unreadable data.
 */
package com.calvelin.quests.service;

import com.calvelin.quests.machine.MachineStorageCodec;
import com.calvelin.quests.service.BountyItemDelivery.Outcome;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import stubhost.StubPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B6: all-or-nothing item delivery with receipts and tagged-item recovery. */
class BukkitBountyItemDeliveryTest extends BountyTestSupport {

    /**
     * One delivery per test instance, on the shared plugin and scheduler.
     */
    private final BukkitBountyItemDelivery delivery = new BukkitBountyItemDelivery(plugin, scheduler, LOGGER);
    /**
     * Encodes 3 diamonds, an empty slot and 10 coal as one item array.
     */
    private final String items = MachineStorageCodec.encode(new ItemStack[] {
        new ItemStack(Material.DIAMOND, 3), null, new ItemStack(Material.COAL, 10)});

    private Outcome deliver(final StubPlayer player, final UUID operation, final String data) {
        return get(this.delivery.deliver(player.getUniqueId(), operation, data)).outcome();
    }

    private static boolean hasReceipt(final StubPlayer player, final UUID operation) {
        // The key is "bounty_receipt_" plus the operation UUID without dashes; only its presence
        // as a BYTE is checked.
        return player.getPersistentDataContainer().has(
            new NamespacedKey(plugin, "bounty_receipt_" + operation.toString().replace("-", "")), PersistentDataType.BYTE);
    }

    @Test
    void deliversOnceHonoursReceiptAndRecoversALostReceipt() {
        final StubPlayer player = player("hunter");
        final UUID operation = UUID.randomUUID();
        assertEquals(Outcome.APPLIED, deliver(player, operation, this.items));
        assertTrue(hasReceipt(player, operation));
        // A repeat while the receipt exists still reports APPLIED; the counts below show no extra
        // items were given.
        assertEquals(Outcome.APPLIED, deliver(player, operation, this.items));

        get(this.delivery.acknowledge(player.getUniqueId(), operation));
        assertFalse(hasReceipt(player, operation));
        assertEquals(Outcome.APPLIED, deliver(player, operation, this.items)); // tagged items prove the delivery
        assertTrue(hasReceipt(player, operation));
        // Three diamonds and ten coal after three APPLIED calls show the items went in once.
        assertEquals(3, count(player, Material.DIAMOND));
        assertEquals(10, count(player, Material.COAL));

        get(this.delivery.acknowledge(player.getUniqueId(), operation));
        // Removes whatever stack sits in storage slot 1, on the main thread, with the receipt
        // already acknowledged away.
        server.callSync(() -> player.getInventory().removeItem(player.getInventory().getStorageContents()[1]));
        // With no receipt and the delivered items no longer all present, the outcome is
        // RECONCILIATION_REQUIRED.
        assertEquals(Outcome.RECONCILIATION_REQUIRED, deliver(player, operation, this.items));
    }

    @Test
    void offlineFullOrUnreadableIsNotApplied() {
        final StubPlayer full = player("full");
        server.callSync(() -> {
            // Fills every storage slot with a full stack so no part of the reward fits.
            for (int slot = 0; slot < full.getInventory().getStorageContents().length; slot++) {
                full.getInventory().setItem(slot, new ItemStack(Material.IRON_BLOCK, 64));
            }
            return null;
        });
        // With no room nothing is given, not even the part that would fit, and the outcome allows
        // a retry.
        assertEquals(Outcome.RETRYABLE, deliver(full, UUID.randomUUID(), this.items));
        assertEquals(0, count(full, Material.DIAMOND));

        final StubPlayer offline = player("offline");
        server.removePlayer(offline);
        assertEquals(Outcome.RETRYABLE, deliver(offline, UUID.randomUUID(), this.items));
        // Unreadable data needs reconciliation, not a retry, even for an offline player.
        assertEquals(Outcome.RECONCILIATION_REQUIRED, deliver(offline, UUID.randomUUID(), "garbage"));
    }
}
