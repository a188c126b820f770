// Stand-in for Paper's org.bukkit.block.Furnace.
package org.bukkit.block;

/** A furnace (slots: 0 smelting, 1 fuel, 2 result). */
public interface Furnace extends Container {
}
