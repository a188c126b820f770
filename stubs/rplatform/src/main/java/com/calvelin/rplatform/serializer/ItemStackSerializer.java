// Stand-in for RPlatform's ItemStackSerializer: bounded, canonical Base64 of item arrays.
package com.calvelin.rplatform.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encodes item arrays as padded standard Base64 of {@code magic, slot count, (length, item bytes)*}
 * (length -1 marks an empty slot). Decoding is bounded in text length, slot count and item size. Data
 * that decodes but is not in canonical form (whitespace, missing padding, a different slot count) is
 * reported as needing migration.
 */
public final class ItemStackSerializer {

    /** Longest accepted Base64 text. */
    public static final int MAX_ENCODED_LENGTH = 4 * 1024 * 1024;
    /** Most slots in one array. */
    public static final int MAX_SLOTS = 1024;
    /** Largest serialized item. */
    public static final int MAX_ITEM_BYTES = 256 * 1024;

    private static final int MAGIC = 0x52495331;

    private ItemStackSerializer() {
    }

    /** Canonical Base64 of {@code items}; air and empty stacks are stored as empty slots. */
    public static @NotNull String encode(@Nullable final ItemStack @NotNull [] items) {
        if (items.length > MAX_SLOTS) {
            throw new IllegalArgumentException("Too many slots: " + items.length);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(items.length);
            for (final ItemStack item : items) {
                if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                    out.writeInt(-1);
                    continue;
                }
                final byte[] data = item.serializeAsBytes();
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (final IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Decodes {@code data}. With {@code slots > 0} the result has exactly that many slots (trailing
     * empty slots beyond it are dropped, missing ones added); with 0 it has the stored count. Null or
     * blank data gives empty slots and needs no migration.
     *
     * @throws ItemDataException when the data is too long, malformed, or holds items beyond {@code slots}
     */
    public static @NotNull Decoded decode(@Nullable final String data, final int slots) {
        if (data == null || data.isBlank()) {
            final ItemStack[] empty = new ItemStack[Math.max(0, slots)];
            return new Decoded(empty, false, encode(empty));
        }
        if (data.length() > MAX_ENCODED_LENGTH) {
            throw new ItemDataException(quarantine("encoded-too-long", data));
        }
        final byte[] raw;
        try {
            raw = Base64.getDecoder().decode(data.replaceAll("\\s", ""));
        } catch (final IllegalArgumentException exception) {
            throw new ItemDataException(quarantine("malformed-base64", data));
        }
        ItemStack[] items;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            if (in.readInt() != MAGIC) {
                throw new ItemDataException(quarantine("unknown-format", data));
            }
            final int count = in.readInt();
            if (count < 0 || count > MAX_SLOTS) {
                throw new ItemDataException(quarantine("slot-count-out-of-bounds", data));
            }
            items = new ItemStack[count];
            for (int slot = 0; slot < count; slot++) {
                final int length = in.readInt();
                if (length == -1) {
                    continue;
                }
                if (length < 0 || length > MAX_ITEM_BYTES) {
                    throw new ItemDataException(quarantine("item-size-out-of-bounds", data));
                }
                final byte[] item = new byte[length];
                in.readFully(item);
                items[slot] = ItemStack.deserializeBytes(item);
            }
            if (in.available() > 0) {
                throw new ItemDataException(quarantine("trailing-bytes", data));
            }
        } catch (final IOException exception) {
            throw new ItemDataException(quarantine("truncated", data));
        } catch (final RuntimeException exception) {
            if (exception instanceof ItemDataException known) {
                throw known;
            }
            throw new ItemDataException(quarantine("unreadable-item", data));
        }
        if (slots > 0 && items.length != slots) {
            for (int slot = slots; slot < items.length; slot++) {
                if (items[slot] != null) {
                    throw new ItemDataException(quarantine("items-beyond-slots", data));
                }
            }
            items = Arrays.copyOf(items, slots);
        }
        final String canonical = encode(items);
        return new Decoded(items, !canonical.equals(data), canonical);
    }

    private static @NotNull Quarantine quarantine(@NotNull final String reason, @NotNull final String data) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Quarantine(reason, HexFormat.of().formatHex(digest, 0, 8), data.length());
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A decoded array.
     *
     * @param items             the slots (null for empty)
     * @param requiresMigration true when {@code canonicalBase64} differs from the stored text
     * @param canonicalBase64   the canonical encoding of {@code items}
     */
    public record Decoded(@Nullable ItemStack @NotNull [] items, boolean requiresMigration, @NotNull String canonicalBase64) {
    }

    /**
     * Why stored item data was refused.
     *
     * @param reason        short reason code
     * @param fingerprint   first 16 hex digits of the data's SHA-256
     * @param encodedLength length of the stored text
     */
    public record Quarantine(@NotNull String reason, @NotNull String fingerprint, int encodedLength) {
    }

    /** Stored item data that cannot be decoded; it carries the {@link Quarantine} details. */
    public static final class ItemDataException extends RuntimeException {

        private final transient Quarantine quarantine;

        /** Creates the exception for {@code quarantine}. */
        public ItemDataException(@NotNull final Quarantine quarantine) {
            super("Item data quarantined: " + quarantine.reason());
            this.quarantine = quarantine;
        }

        /** The quarantine details. */
        public @NotNull Quarantine quarantine() {
            return this.quarantine;
        }
    }
}
