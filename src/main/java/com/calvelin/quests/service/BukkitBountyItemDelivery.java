/*
 * Delivers serialized reward items to an online player so that repeating the same operation does
 * not hand them out twice. deliver decodes and filters the payload, looks the player up on the
 * global scheduler, then adds items on the player's entity thread. Each operation leaves two
 * traces: a receipt byte in the player's persistent data and a provenance tag on every delivered
 * item. A later call first checks the receipt, then the tagged items, to decide between applied,
 * retryable and reconciliation. acknowledge, called after a finished operation, removes the
 * receipt when the player is online.
 */
package com.calvelin.quests.service;

import com.calvelin.quests.machine.MachineStorageCodec;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.serializer.ItemStackSerializer;
import com.calvelin.rplatform.utility.item.InventoryFit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/** Applies serialized bounty rewards only to online players with capacity and receipt checks. */
public final class BukkitBountyItemDelivery implements BountyItemDelivery {

    /**
     * Only the presence of a BYTE entry under the receipt key is checked; this value is simply
     * what gets written.
     */
    private static final byte RECEIPT_VALUE = 1;
    private final JavaPlugin plugin;
    private final PlatformScheduler scheduler;
    private final JExLogger logger;
    /**
     * Item-level tag holding the operation UUID as a string, shared by tag and hasProvenance.
     */
    private final NamespacedKey provenanceKey;

    /**
     * Creates a delivery boundary that applies items through Bukkit entity scheduling.
     *
     * @param plugin plugin owning delivery receipts
     * @param scheduler platform scheduler provider
     * @param logger plugin logger
     */
    public BukkitBountyItemDelivery(
            final @NotNull JavaPlugin plugin,
            final @NotNull PlatformScheduler scheduler,
            final @NotNull JExLogger logger
    ) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.logger = logger;
        this.provenanceKey = new NamespacedKey(plugin, "bounty_operation");
    }

    @Override
    public @NotNull CompletableFuture<Result> deliver(
            final @NotNull UUID recipientUuid,
            final @NotNull UUID operationUuid,
            final @NotNull String itemsData
    ) {
        final ItemStack[] decoded;
        try {
            // A payload that fails decoding is reported as reconciliation, not retryable, because
            // retrying the same stored data would fail the same way.
            decoded = MachineStorageCodec.decodeDetailed(itemsData, 0).items();
        } catch (final ItemStackSerializer.ItemDataException exception) {
            return CompletableFuture.completedFuture(Result.reconciliation(
                    "Stored bounty item snapshot failed bounded validation"));
        }
        // Air, null and zero-amount entries are dropped. Clones keep later tagging from touching
        // the decoded array.
        final ItemStack[] items = Arrays.stream(decoded)
                .filter(BukkitBountyItemDelivery::isDeliverable)
                .map(ItemStack::clone)
                .toArray(ItemStack[]::new);
        final CompletableFuture<Result> completion = new CompletableFuture<>();
        try {
            // The player lookup runs on the global scheduler; entity mutation is nested below.
            scheduler.runGlobal(() -> scheduleForPlayer(recipientUuid, operationUuid, items, completion));
        } catch (final RuntimeException exception) {
            // If the global task cannot be scheduled, nothing was applied, so the result is
            // retryable.
            completion.complete(Result.retryable("Bounty item scheduler rejected delivery"));
        }
        return completion;
    }

    @Override
    public @NotNull CompletableFuture<Void> acknowledge(
            final @NotNull UUID recipientUuid,
            final @NotNull UUID operationUuid
    ) {
        // Every path completes this future normally with null, including when the player is
        // offline or scheduling fails. An offline player therefore keeps the receipt.
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        try {
            scheduler.runGlobal(() -> {
                final Player player = Bukkit.getPlayer(recipientUuid);
                if (player == null || !player.isOnline()) {
                    // Receipt removal is best effort; do not wait for the player.
                    completion.complete(null);
                    return;
                }
                try {
                    scheduler.runAtEntity(player, () -> {
                        try {
                            player.getPersistentDataContainer().remove(receiptKey(operationUuid));
                        } catch (final RuntimeException removalFailure) {
                            logger.warn("Could not remove acknowledged bounty receipt {}", operationUuid);
                        }
                        // Completes even after a failed removal, so callers are never left waiting
                        // on cleanup.
                        completion.complete(null);
                    });
                } catch (final RuntimeException schedulingFailure) {
                    logger.warn("Could not remove acknowledged bounty receipt {}", operationUuid);
                    completion.complete(null);
                }
            });
        } catch (final RuntimeException exception) {
            // Receipt removal is best effort; complete even when scheduling fails.
            completion.complete(null);
        }
        return completion;
    }

    /** Runs inventory reads and mutations only on the online recipient's owning entity thread. */
    private void scheduleForPlayer(
            final UUID recipientUuid,
            final UUID operationUuid,
            final ItemStack[] items,
            final CompletableFuture<Result> completion
    ) {
        // An offline recipient is retryable because no inventory was touched.
        final Player player = Bukkit.getPlayer(recipientUuid);
        if (player == null || !player.isOnline()) {
            completion.complete(Result.retryable("Bounty item recipient is offline"));
            return;
        }
        try {
            scheduler.runAtEntity(player, () -> applyAtPlayer(player, operationUuid, items, completion));
        } catch (final RuntimeException exception) {
            completion.complete(Result.retryable("Bounty item entity scheduler rejected delivery"));
        }
    }

    /** Applies all items or none, recording a receipt on success. */
    private void applyAtPlayer(
            final Player player,
            final UUID operationUuid,
            final ItemStack[] rawItems,
            final CompletableFuture<Result> completion
    ) {
        try {
            // Checked again on the entity thread, since the player can disconnect between the
            // global lookup and this task.
            if (!player.isOnline()) {
                completion.complete(Result.retryable("Bounty item recipient disconnected"));
                return;
            }
            final NamespacedKey receiptKey = receiptKey(operationUuid);
            final PersistentDataContainer root = player.getPersistentDataContainer();
            // An existing receipt means this operation already finished, so a duplicate call
            // reports applied without adding any items.
            if (root.has(receiptKey, PersistentDataType.BYTE)) {
                completion.complete(Result.applied());
                return;
            }

            // The expected items are tagged first so that isSimilar comparisons in the recovery
            // scan include the provenance tag, and so that the items actually added carry it.
            final ItemStack[] items = Arrays.stream(rawItems)
                    .map(item -> tag(item, operationUuid))
                    .toArray(ItemStack[]::new);
            // Covers an earlier run that added the items but never wrote the receipt.
            final TaggedRecovery taggedRecovery = inspectTaggedItems(player, operationUuid, items);
            if (taggedRecovery == TaggedRecovery.COMPLETE) {
                // Recover a receipt lost after a fully tagged inventory write succeeded.
                root.set(receiptKey, PersistentDataType.BYTE, RECEIPT_VALUE);
                completion.complete(Result.applied());
                return;
            }
            if (taggedRecovery == TaggedRecovery.PARTIAL) {
                completion.complete(Result.reconciliation(
                        "Bounty item inventory contains a partial prior operation"));
                return;
            }
            // The capacity preflight fails with retryable before any mutation, so the inventory is
            // left untouched.
            if (!fits(player, items)) {
                completion.complete(Result.retryable("Bounty item recipient inventory is full"));
                return;
            }
            // addItem returns the stacks it could not place, so a non-empty result means some
            // items may already sit in the inventory.
            final HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(items);
            if (!overflow.isEmpty()) {
                // Some items may already have been added, so this cannot be retried automatically.
                completion.complete(Result.reconciliation(
                        "Bounty item provider partially applied despite capacity preflight"));
                return;
            }
            // The receipt is written only after every item was placed; a crash before this line is
            // caught by the tagged-item recovery on the next call.
            root.set(receiptKey, PersistentDataType.BYTE, RECEIPT_VALUE);
            completion.complete(Result.applied());
        } catch (final RuntimeException exception) {
            // A failure can happen after items were added, so the result is reconciliation rather
            // than retry.
            logger.warn("Bounty item operation {} requires reconciliation", operationUuid);
            completion.complete(Result.reconciliation("Bounty item provider failed during entity-owned application"));
        }
    }

    /** Matches items tagged with this operation against the expected payload. */
    private @NotNull TaggedRecovery inspectTaggedItems(
            final Player player,
            final UUID operationUuid,
            final ItemStack[] expected
    ) {
        // Each tagged inventory stack is consumed against the expected amounts. For example, with
        // expected 16 diamonds and 3 apples, a tagged stack of 16 diamonds brings remaining from
        // [16, 3] to [0, 3]. A tagged stack of 3 apples then brings it to [0, 0], which is
        // COMPLETE. If no tagged apples are found, the result is PARTIAL.
        final int[] remaining = Arrays.stream(expected).mapToInt(ItemStack::getAmount).toArray();
        boolean found = false;
        for (final ItemStack actual : player.getInventory().getStorageContents()) {
            if (!hasProvenance(actual, operationUuid)) continue;
            found = true;
            int unmatched = actual.getAmount();
            for (int index = 0; index < expected.length && unmatched > 0; index++) {
                if (remaining[index] == 0 || !actual.isSimilar(expected[index])) continue;
                final int matched = Math.min(unmatched, remaining[index]);
                unmatched -= matched;
                remaining[index] -= matched;
            }
            // A tagged stack that exceeds or matches no expected item cannot belong to a clean
            // delivery of this payload.
            if (unmatched > 0) {
                return TaggedRecovery.PARTIAL;
            }
        }
        if (!found) {
            return TaggedRecovery.NONE;
        }
        // No tagged stack at all means nothing of this operation was applied, so normal delivery
        // proceeds.
        return Arrays.stream(remaining).allMatch(amount -> amount == 0)
                ? TaggedRecovery.COMPLETE
                : TaggedRecovery.PARTIAL;
    }

    private boolean fits(final Player player, final ItemStack[] items) {
        // The simulation runs on clones of both the inventory and the candidates, so whatever
        // canFit does to its arrays never changes the player's real inventory.
        final ItemStack[] storage = Arrays.stream(player.getInventory().getStorageContents())
                .map(item -> item == null ? null : item.clone())
                .toArray(ItemStack[]::new);
        final ItemStack[] candidates = Arrays.stream(items).map(ItemStack::clone).toArray(ItemStack[]::new);
        return InventoryFit.canFit(storage, candidates);
    }

    private ItemStack tag(final ItemStack item, final UUID operationUuid) {
        final ItemStack tagged = item.clone();
        final ItemMeta meta = tagged.getItemMeta();
        // Items without meta cannot carry the tag and are returned as plain clones.
        if (meta != null) {
            meta.getPersistentDataContainer()
                    .set(provenanceKey, PersistentDataType.STRING, operationUuid.toString());
            tagged.setItemMeta(meta);
        }
        return tagged;
    }

    private boolean hasProvenance(final ItemStack item, final UUID operationUuid) {
        if (!isDeliverable(item)) {
            return false;
        }
        final ItemMeta meta = item.getItemMeta();
        return meta != null
                && operationUuid.toString().equals(meta.getPersistentDataContainer()
                .get(provenanceKey, PersistentDataType.STRING));
    }

    private @NotNull NamespacedKey receiptKey(final UUID operationUuid) {
        // One key per operation, for example "bounty_receipt_" followed by the UUID's 32 hex
        // digits.
        return new NamespacedKey(plugin, "bounty_receipt_" + operationUuid.toString().replace("-", ""));
    }

    private static boolean isDeliverable(final ItemStack item) {
        // The same rule filters the decoded payload and skips empty slots when scanning for
        // provenance.
        return item != null && !item.getType().isAir() && item.getAmount() > 0;
    }

    private enum TaggedRecovery { NONE, COMPLETE, PARTIAL }
}
