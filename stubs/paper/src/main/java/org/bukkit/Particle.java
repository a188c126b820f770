// Stand-in for Paper's org.bukkit.Particle (only the particles the project spawns).
package org.bukkit;

import org.jetbrains.annotations.NotNull;

/** Particle types. */
public enum Particle {
    DUST;

    /** Options of {@link #DUST}. */
    public record DustOptions(@NotNull Color color, float size) {
        /** Colour of the dust. */
        public @NotNull Color getColor() { return color; }

        /** Size of the dust. */
        public float getSize() { return size; }
    }
}
