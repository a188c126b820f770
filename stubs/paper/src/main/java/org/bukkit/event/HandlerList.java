// Stand-in for Paper's org.bukkit.event.HandlerList: a marker per event type; the plugin manager keeps the handlers.
package org.bukkit.event;

/** The handlers of one event type (kept by the plugin manager here). */
public class HandlerList {
}
