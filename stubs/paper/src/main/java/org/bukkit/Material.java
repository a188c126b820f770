// Stand-in for Paper's org.bukkit.Material: only the names the project's code and shipped data use.
package org.bukkit;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Item and block types. */
public enum Material {
    /**
     * Any other Bukkit material name makes matchMaterial give null here.
     */
    AIR,
    ANVIL, BARRIER, BEACON, BLAST_FURNACE, CHEST, COMPARATOR, CRAFTING_TABLE, EXPERIENCE_BOTTLE, FURNACE,
    GRAY_STAINED_GLASS_PANE, HOPPER, LIME_CONCRETE, PAPER, PLAYER_HEAD, SCAFFOLDING, TNT,
    COAL, DIAMOND, DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK, IRON_INGOT, ROTTEN_FLESH, SUGAR,
    SPYGLASS(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(final int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    /** Whether this is air. */
    public boolean isAir() { return this == AIR; }

    /** Largest stack of this type. */
    public int getMaxStackSize() { return maxStackSize; }

    /** Material by name (case-insensitive, optional {@code minecraft:} prefix), or null. */
    public static @Nullable Material matchMaterial(@NotNull final String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }
}
