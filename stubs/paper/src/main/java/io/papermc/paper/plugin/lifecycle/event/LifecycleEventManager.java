// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager (a marker here; platform detection looks it up).
package io.papermc.paper.plugin.lifecycle.event;

/** Registers handlers for a plug-in's lifecycle events. */
public interface LifecycleEventManager {
}
