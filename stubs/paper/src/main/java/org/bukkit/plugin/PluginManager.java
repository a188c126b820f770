// Stand-in for Paper's org.bukkit.plugin.PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

/** Plug-ins and event dispatch. */
public interface PluginManager {
    /** Registers every {@code @EventHandler} method of the listener for the plug-in. */
    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);

    /** Calls the handlers of the event in priority order on the calling thread. */
    void callEvent(@NotNull Event event);

    /** Disables a plug-in: its handlers and tasks go away. */
    void disablePlugin(@NotNull Plugin plugin);
}
