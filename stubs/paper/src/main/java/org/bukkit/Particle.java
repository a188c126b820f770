// Stand-in for Paper's org.bukkit.Particle (only the particles the project spawns).
package org.bukkit;

import org.jetbrains.annotations.NotNull;

/** Particle types. */
public enum Particle {
    DUST;

    /** Options of {@link #DUST}. */
    public record DustOptions(@NotNull Color color, float size) {
    }
}
