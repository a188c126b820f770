/*
 * Keeps one pending reward-item draft per issuer UUID in a static concurrent map, so staged item
 * stacks persist between GUI screens. storeItems clones each stack before storing it, and refund
 * and Draft.copy clone again on the way out. peek reads a draft without removing it, take removes
 * and returns it, and refund gives a draft's items back to a player.
 */
package com.calvelin.quests.bounty;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BountyRewardDraft {

    private static final Map<UUID, Draft> PENDING = new ConcurrentHashMap<>();

    private BountyRewardDraft() {}

        public static void storeItems(@NotNull UUID issuer, @Nullable ItemStack[] items) {
        // A null or all-empty array deletes any existing draft instead of storing one. A slot
        // counts as empty when it is null or its amount is zero or less.
        if (items == null || allEmpty(items)) {
            PENDING.remove(issuer);
            return;
        }
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] != null ? items[i].clone() : null;
        }
        // The newest snapshot replaces any earlier draft for this issuer; the merge never combines
        // the old and new arrays.
        PENDING.merge(issuer, new Draft(copy), (old, incoming) -> new Draft(incoming.items));
    }

        @Nullable
    public static Draft peek(@NotNull UUID issuer) {
        return PENDING.get(issuer);
    }

    @Nullable
    public static Draft take(@NotNull UUID issuer) {
        // Removes the draft so it is handed out only once; returns null when none exists.
        return PENDING.remove(issuer);
    }

    public static void clear(@NotNull UUID issuer) {
        PENDING.remove(issuer);
    }

        public static void refund(@NotNull Player player, @Nullable Draft draft) {
        if (draft == null) {
            return;
        }
        for (ItemStack stack : draft.items) {
            // Null, air and non-positive stacks are skipped so nothing empty is given back.
            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
                continue;
            }
            // Whatever does not fit into the inventory is dropped at the player's feet
            player.getInventory()
                .addItem(stack.clone())
                .values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
    }

        /**
         * Sums the amounts across non-null slots; for example, stacks of 64 and 10 give 74.
         * Returns 0 when no draft exists.
         */
        public static int itemCount(@NotNull UUID issuer) {
        Draft d = PENDING.get(issuer);
        if (d == null) {
            return 0;
        }
        int total = 0;
        for (ItemStack s : d.items) {
            if (s != null) {
                total += s.getAmount();
            }
        }
        return total;
    }

        /**
         * Counts only slots with a positive amount. By contrast, itemCount adds the amount of
         * every non-null stack.
         */
        public static int stackCount(@NotNull UUID issuer) {
        Draft d = PENDING.get(issuer);
        if (d == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack s : d.items) {
            if (s != null && s.getAmount() > 0) {
                count++;
            }
        }
        return count;
    }

    private static boolean allEmpty(@NotNull ItemStack[] items) {
        for (ItemStack s : items) {
            if (s != null && s.getAmount() > 0) {
                return false;
            }
        }
        return true;
    }

        public record Draft(@NotNull ItemStack[] items) {
                /**
                 * Returns a new array of cloned stacks, so the caller's changes do not reach the
                 * record's array.
                 */
                public ItemStack[] copy() {
            ItemStack[] out = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = items[i] != null ? items[i].clone() : null;
            }
            return out;
        }
    }
}
