// Stand-in for Paper's org.bukkit.Color.
package org.bukkit;

import org.jetbrains.annotations.NotNull;

/** An RGB colour. */
public record Color(int red, int green, int blue) {
    /** Colour from components 0..255. */
    public static @NotNull Color fromRGB(final int red, final int green, final int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) throw new IllegalArgumentException("rgb out of range");
        return new Color(red, green, blue);
    }
}
