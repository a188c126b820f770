package com.calvelin.quests.machine;

import com.calvelin.rplatform.serializer.ItemStackSerializer;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stores item arrays (machine storage, recipes, bounty rewards) as canonical Base64. */
public final class MachineStorageCodec {

    private MachineStorageCodec() {
    }

    /**
     * Encodes items in canonical form.
     *
     * @param items slots, nulls allowed
     * @return canonical Base64
     */
    public static @NotNull String encode(final @Nullable ItemStack @NotNull [] items) {
        // Null slots are allowed and are kept as empty slots in the encoding.
        return ItemStackSerializer.encode(items);
    }

    /**
     * Decodes stored items.
     *
     * @param data  stored Base64, null or blank for none
     * @param slots exact slot count, or {@code 0} for the stored count
     * @return decoded slots
     * @throws ItemStackSerializer.ItemDataException when the data is unreadable
     */
    public static @Nullable ItemStack @NotNull [] decode(final @Nullable String data, final int slots) {
        return decodeDetailed(data, slots).items();
    }

    /**
     * Decodes stored items and tells whether the stored form differs from the canonical one.
     *
     * @param data  stored Base64, null or blank for none
     * @param slots exact slot count, or {@code 0} for the stored count
     * @return decoded slots, whether they must be rewritten, and their canonical encoding
     * @throws ItemStackSerializer.ItemDataException when the data is unreadable
     */
    public static @NotNull DecodedStorage decodeDetailed(final @Nullable String data, final int slots) {
        // With slots 0 the stored count is kept. Otherwise the result has exactly slots entries.
        // Null or blank data gives no items, and unreadable data throws. requiresMigration
        // together with canonicalBase64 lets a caller rewrite the row without encoding again.
        final ItemStackSerializer.Decoded decoded = ItemStackSerializer.decode(data, slots);
        return new DecodedStorage(decoded.items(), decoded.requiresMigration(), decoded.canonicalBase64());
    }

    /**
     * Result of {@link #decodeDetailed(String, int)}.
     *
     * @param items             decoded slots
     * @param requiresMigration whether the stored data is not in canonical form
     * @param canonicalBase64   canonical encoding of {@code items}
     */
    public record DecodedStorage(
        @Nullable ItemStack @NotNull [] items,
        boolean requiresMigration,
        @NotNull String canonicalBase64
    ) {
    }
}
