// Stand-in for Paper's org.bukkit.event.EventPriority.
package org.bukkit.event;

/** Handler order: NORMAL first, MONITOR last. */
public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW and HIGHEST.
     */
    NORMAL, HIGH, MONITOR
}
