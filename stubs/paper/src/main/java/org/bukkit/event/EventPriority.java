// Stand-in for Paper's org.bukkit.event.EventPriority.
package org.bukkit.event;

/** Handler order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
