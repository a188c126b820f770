// Stand-in for Paper's org.bukkit.block.Hopper.
package org.bukkit.block;

/** A hopper (5 slots). */
public interface Hopper extends Container {
}
